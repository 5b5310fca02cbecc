/*
 * Doubles the visible window with the Scale2x rule and draws that part of the doubled image
 * centered in the view. The frame image and buffer come from the parent. Each draw scales into
 * scaledImage, copies the matching doubled rectangle to the screen, and points the driver back at
 * the input buffer.
 */
package potato.system.renderer;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;

import potato.driver.PotatoDriver;

/**
 * Scale2x pixel-art scaling renderer
 */
public final class PotatoScale2xRenderer extends PotatoBasicRenderer {
    
    private int[] buffer;
    
    protected BufferedImage scaledImage = null;
    
    private MemoryImageSource scaledImageSource;
    
    @Override
    public final void initialize(Container c, int[] p, int w, int h) {
        
        super.initialize(c, p, w, h);
        
        // Twice the frame in each direction, so doubled source coordinates index it directly.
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
        
        // Passes the visible window and the full buffer size; the window is scaled in place.
        scale2xPixels(in.getData(), out.getData(), firstX, firstY, endX, endY, this.width, this.height);
        
        g2d.drawImage(scaledImage, xOffset, yOffset, xOffset + (endX-firstX)*2, yOffset + (endY-firstY)*2,
                firstX*2, firstY*2, endX*2, endY*2, null);
        
        PotatoDriver.setPixels(in.getData());
    }
    
    private final static void scale2xPixels(int[] src, int[] dst, int firstX, int firstY, int endX, int endY, int srcWidth, int srcHeight) {
        
        int stride = srcWidth;
        
        int doubleStride = srcWidth<<1;
        
        // Columns firstX to endX and rows firstY to endY are scaled, the same window that
        // draw copies from the scaled image.
        int i, j;
        for (i = firstY; i < endY-2; ++i) {
            for (j = firstX; j < endX-1; ++j) {
                
                int off = i*stride+j;
                // o2 indexes the doubled image at row 2i and column 2j, since a doubled row holds
                // 2*stride pixels.
                int o2 = i*stride*4+j*2;
                
                // read the neighbourhood of e
                //        b
                //      d e f
                //        h
                
                int b = src[off];
                int d = src[off + srcWidth - 1];
                int e = src[off + srcWidth];
                int f = src[off + srcWidth + 1];
                int h = src[off + 2*srcWidth];
                
                // Each corner takes the neighbour on its side when the two neighbours bordering
                // that corner agree and the opposite ones differ; otherwise it keeps e. Example:
                // with b and d red, f and h blue and e green, the top-left becomes red, the
                // bottom-right blue, and the other two stay green.
                int e0 = d == b && b != f && d != h ? d : e;
                int e1 = b == f && b != d && f != h ? f : e;
                int e2 = d == h && d != b && h != f ? d : e;
                int e3 = h == f && d != h && b != f ? f : e;
                
                // first row
                dst[o2] = e0;
                
                dst[o2 + 1] = e1;
                // second row
                dst[o2 + doubleStride] = e2;
                
                dst[o2 + doubleStride + 1] = e3;
            }
        }
    }
}
