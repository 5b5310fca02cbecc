package potato.system.renderer;

import java.awt.Graphics2D;

import potato.driver.PotatoDriver;

/**
 * Draws the image at twice its size, with an optional horizontal ratio.
 */
public class PotatoDoubleRenderer extends PotatoBasicRenderer {
    
    @Override
    public final void draw(int firstX, int firstY, int endX, int endY, float xRatio) {
        
        if(hasGraphics == false) {
            PotatoDriver.setPixels(ensureBuffer());
            return;
        }
        
        // g2d is only set by ensureVolatileImage, so it may still be null here.
        if(g2d == null) { g2d = (Graphics2D)graphics; }
        
        // Centers the doubled window: a view of 640 with endX 256 and firstX 0 gives (640-512)/2
        // = 64.
        xOffset = (viewWidth - ((endX-firstX)*2))/2;
        yOffset = (viewHeight - ((endY-firstY)*2))/2;
        
        if(xRatio == 1) {
            g2d.drawImage(bufferedImage,
                    xOffset, yOffset, xOffset + (endX-firstX)*2, yOffset + (endY-firstY)*2,
                    firstX, firstY, endX, endY, null);
        } else {
            // Same rule as the parent class, applied to the doubled height.
            xOffset = (int)(yOffset*xRatio);
            g2d.drawImage(bufferedImage, xOffset, yOffset, xOffset + (int)((endY-firstY)*2*xRatio), yOffset + (endY-firstY)*2,
                    firstX, firstY, endX, endY, null);
        }
        
        PotatoDriver.setPixels(dataBuffer.getData());
    }
}
