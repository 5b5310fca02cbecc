/*
 * Keeps the frame in a BufferedImage whose int array is handed to PotatoDriver, so the driver's
 * pixel writes land in the image directly. It paints the visible window of that image centered, or
 * stretched horizontally by a ratio. initialize builds the image, array and MemoryImageSource up
 * front, and ensureBuffer builds them on demand when none exist yet. Scaling subclasses share
 * dataBuffer, the offsets and the volatile image helper.
 */
package potato.system.renderer;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;

import potato.driver.PotatoDriver;

public class PotatoBasicRenderer extends AbstractRenderer {
    
    protected MemoryImageSource imageSource = null;
    protected ColorModel colorModel = null;
    
    public Image image = null;
    public BufferedImage bufferedImage = null;
    
    protected int xOffset, yOffset;
    
    DataBufferInt dataBuffer;
    
    VolatileImage volatileImage = null;
    Graphics2D g2d, vGraphics = null;
    
    // Creates the buffers on first use; returns the pixel array the driver draws into
    public final int[] ensureBuffer() { if(dataBuffer != null) { return dataBuffer.getData(); }
        // Runs the base initialize with the values already held, which leaves those fields
        // unchanged.
        super.initialize(target, pixels, width, height);
        
        bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        dataBuffer = (DataBufferInt)(bufferedImage.getRaster().getDataBuffer());
        
        PotatoDriver.setPixels(dataBuffer.getData());
        
        // Packed layout 0xRRGGBB, matching the TYPE_INT_RGB image.
        colorModel = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF);
        imageSource = new MemoryImageSource(width, height, colorModel, dataBuffer.getData(), 0, width);
        
        imageSource.setAnimated(true);
        imageSource.setFullBufferUpdates(true);
        
        image = target.createImage(imageSource);
        
        return dataBuffer.getData();
    }
    
    /**
     * A new volatile image is made at the view size when none exists or its contents were lost,
     * and the Graphics of the previous one is disposed first.
     */
    public final void ensureVolatileImage() {
        
        if(volatileImage == null) {
            if(vGraphics != null) { vGraphics.dispose(); }
            
            if(graphics != null) {
                g2d = (Graphics2D)graphics;
                
                volatileImage = g2d.getDeviceConfiguration().createCompatibleVolatileImage(viewWidth, viewHeight);
                vGraphics = volatileImage.createGraphics();
            }
        }
        
        if(volatileImage.contentsLost() == true) {
            if(vGraphics != null) { vGraphics.dispose(); }
            
            if(graphics != null) {
                g2d = (Graphics2D)graphics;
                
                volatileImage = g2d.getDeviceConfiguration().createCompatibleVolatileImage(viewWidth, viewHeight);
                vGraphics = volatileImage.createGraphics();
            }
        }
    }
    
    @Override
    public void initialize(Container c, int[] p, int w, int h) {
        
        super.initialize(c, p, w, h);
        
        bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        dataBuffer = (DataBufferInt)(bufferedImage.getRaster().getDataBuffer());
        
        PotatoDriver.setPixels(dataBuffer.getData());
        
        colorModel = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF);
        imageSource = new MemoryImageSource(width, height, colorModel, dataBuffer.getData(), 0, width);
        
        imageSource.setAnimated(true);
        imageSource.setFullBufferUpdates(true);
        
        image = target.createImage(imageSource);
    }
    
    @Override
    public void draw(int firstX, int firstY, int endX, int endY, float xRatio) {
        
        // Without a Graphics nothing is drawn, but the buffer is still built and given to the
        // driver so frames can be produced.
        if(hasGraphics == false) {
            PotatoDriver.setPixels(ensureBuffer());
            return;
        }
        
        // Centers the visible window: a view 640 wide with endX 256 and firstX 0 gives xOffset
        // (640-256)/2 = 192.
        xOffset = (viewWidth - (endX-firstX))/2;
        yOffset = (viewHeight - (endY-firstY))/2;
        
        // With a ratio, the drawn width comes from the height: 240 rows at xRatio 1.5 are drawn
        // 360 wide, and the left offset is yOffset times the same ratio.
        if(xRatio == 1) {
            graphics.drawImage(bufferedImage,
                    xOffset, yOffset, xOffset + endX-firstX, yOffset + endY-firstY,
                    firstX, firstY, endX, endY, null);
        } else {
            xOffset = (int)(yOffset*xRatio);
            graphics.drawImage(bufferedImage, xOffset, yOffset, xOffset + (int)((endY-firstY)*xRatio), yOffset + endY-firstY,
                    firstX, firstY, endX, endY, null);
        }
        
        // Points the driver at the image's array again after each draw.
        PotatoDriver.setPixels(dataBuffer.getData());
    }
}
