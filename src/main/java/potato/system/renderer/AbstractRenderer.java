/*
 * Base for the renderers: holds the pixel buffer, frame size, target container and the Graphics to
 * paint on, and leaves drawing a window of the frame to subclasses. initialize records the
 * container and size. setGraphics then takes the Graphics, reads the container's current size as
 * the view size, and clears that area.
 */
package potato.system.renderer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

public abstract class AbstractRenderer {
    
    protected int[] pixels = null;
    
    protected boolean hasGraphics = false;
    protected Graphics graphics = null;
    
    protected int width, height;
    protected Container target;
    protected boolean enabled;
    protected int viewWidth;
    protected int viewHeight;
    
    public final void setGraphics(Graphics _g) {
        
        // A null Graphics is ignored, so once hasGraphics is set it never goes back to false.
        if(_g == null) { return; }
        
        graphics = _g;
        hasGraphics = (graphics != null);
        
        if(target == null) { return; }
        
        Dimension _s = target.getSize();
        
        viewWidth = (int)_s.getWidth();
        viewHeight = (int)_s.getHeight();
        
        graphics.setColor(Color.black);
        graphics.clearRect(0, 0, viewWidth, viewHeight);
    }
    
    public final Graphics getGraphics() { return graphics; }
    public final void setPixels(int[] rgbPixelBuffer) { pixels = rgbPixelBuffer; }
    
    public void initialize(Container c, int[] p, int w, int h) {
        
        target = c;
        pixels = p;
        width = w;
        height = h;
    }
    
    public abstract void draw(int firstX, int firstY, int endX, int endY, float xRatio);
    
    public static void noOp() { }
}
