/*
 * Doubles the whole frame with a scanline effect and draws the visible window of it centered in
 * the view. Each draw rebuilds scaledImage from the parent's buffer, copies the doubled window to
 * the screen, and points the driver back at the input buffer.
 */
package potato.system.renderer;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;

import potato.driver.PotatoDriver;

/**
 * Software scanline renderer
 */
public final class PotatoTvRenderer extends PotatoBasicRenderer {
    
    private int[] buffer;
    
    protected BufferedImage scaledImage = null;
    
    private MemoryImageSource scaledImageSource;
    
    @Override
    public final void initialize(Container c, int[] p, int w, int h) {
        
        super.initialize(c, p, w, h);
        
        scaledImage = new BufferedImage(width*2, height*2, BufferedImage.TYPE_INT_RGB);
    }
    
    @Override
    public final void draw(int firstX, int firstY, int endX, int endY, float xRatio) {
        
        if(hasGraphics == false) { return; }
        
        xOffset = (viewWidth - ((endX-firstX)*2))/2;
        yOffset = (viewHeight - ((endY-firstY)*2))/2;
        
        ensureVolatileImage();
        
        g2d = (Graphics2D)graphics;
        
        DataBufferInt in = dataBuffer;
        
        DataBufferInt out = (DataBufferInt)scaledImage.getRaster().getDataBuffer();
        
        applyScanlines(in.getData(), out.getData(), this.width, this.height);
        
        g2d.drawImage(scaledImage, xOffset, yOffset, xOffset + (endX-firstX)*2, yOffset + (endY-firstY)*2,
                firstX*2, firstY*2, endX*2, endY*2, null);
        
        PotatoDriver.setPixels(in.getData());
    }
    
    /**
     * Sums each channel of the two packed colors and halves it separately.
     */
    private final static int averageColor(int a, int b) {
        return ((a>>16) + (b>>16) >> 1) << 16 |
                ((a>>8&0xff) + (b>>8&0xff) >> 1) << 8 |
                ((a&0xff) + (b&0xff) >> 1);
    }
    
    private final static void applyScanlines(int[] src, int[] dst, int width, int height) {
        
        int rcount = 0;
        int r2 = 0;
        
        while (rcount < height) {
            int wcount = 0;
            
            while (wcount < width) {
                int x1 = src[rcount*width+wcount];
                int x2;
                
                // The last column has no right neighbour, so its bottom-right output uses the
                // pixel itself.
                if (wcount < width - 1) {
                    x2 = averageColor(x1, src[rcount*width+wcount+1]);
                }
                else {
                    x2 = x1;
                }
                
                // o is the top-left of the 2x2 output block, and o2 is one doubled row (2*width)
                // below it.
                int o = r2+(wcount<<1);
                int o2 = o+(width<<1);
                
                dst[o] = x1;
                dst[o+1] = x1;
                
                // The lower row is dimmed to half. The shift halves every channel, and 0x7f7f7f
                // clears the bits carried into the next channel, so 0xff8040 becomes 0x7f4020.
                dst[o2] = (x1>>>1)&0x7f7f7f;
                dst[o2+1] = (x2>>>1)&0x7f7f7f;
                
                wcount++;
            }
            
            rcount++;
            // Advances two doubled rows, or 4*width, per source row.
            r2 += (width<<2);
        }
    }
}
