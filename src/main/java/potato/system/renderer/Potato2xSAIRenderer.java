/*
 * Doubles a frame in both directions with 2xSaI-style edge rules and paints the result centered in
 * the view. It reuses the parent's frame image and int buffer. Each draw reads that whole buffer,
 * writes an image twice the size, draws it at an offset computed from the visible window, and
 * points the driver back at the input buffer. Pixels are compared for exact equality and mixed
 * with per-channel averages on packed 0xRRGGBB ints.
 */
package potato.system.renderer;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import potato.driver.PotatoDriver;

/**
 * Based on the 2xSaI scaling algorithm
 */
public class Potato2xSAIRenderer extends PotatoBasicRenderer {
    
    private int[] buffer;
    private DataBufferInt outBuffer;
    
    private BufferedImage outImage = null;
    
    private int spareX, spareY;
    
    @Override
    public final void initialize(Container c, int[] p, int w, int h) {
        
        super.initialize(c, p, w, h);
        
        // Sized twice the frame in each direction, so apply2xSai can write two output rows of two
        // pixels for each source pixel.
        outImage = new BufferedImage(width*2, height*2, BufferedImage.TYPE_INT_RGB);
        
        bufferedImage.getRaster().getDataBuffer();
    }
    
    @Override
    public final void draw(int firstX, int firstY, int endX, int endY, float xRatio) {
        
        if(hasGraphics == false) { return; }
        
        // Centers the doubled window, with >>1 halving the leftover space: a 640 view with a 256
        // window gives (640-512)>>1 = 64.
        xOffset = (viewWidth - ((endX-firstX)*2))>>1;
        yOffset = (viewHeight - ((endY-firstY)*2))>>1;
        
        g2d = (Graphics2D)graphics;
        
        ensureVolatileImage();
        
        DataBufferInt in = dataBuffer;
        DataBufferInt out = (DataBufferInt)outImage.getRaster().getDataBuffer();
        
        // Scales the whole buffer using the field sizes; the visible-area parameters only affect
        // placement.
        apply2xSai(in.getData(), out.getData(), this.width, this.height);
        
        g2d.drawImage(outImage, xOffset, yOffset, null);
        
        // Hands the driver the input buffer again, so the next frame is written where this one was
        // read.
        PotatoDriver.setPixels(in.getData());
    }
    
    /**
     * Returns -1 when both x1 and x2 equal alpha, +1 when both equal beta, and 0 otherwise. A
     * pixel that matches alpha is never also counted for beta. The caller adds four of these
     * results, one for each pair of outer neighbours.
     */
    private final static int countEdgeVotes(int alpha, int beta, int x1, int x2) {
        int alphaCount = 0, betaCount = 0;
        
        //This algorithm does a weighted vote for two colors to determine if
        //an edge should be softened.
        if (alpha == x1) { ++alphaCount; }
        else if (beta == x1) { ++betaCount; }
        
        if (alpha == x2) { ++alphaCount; }
        else if (beta == x2) { ++betaCount; }
        
        int edgeCount = 0;
        
        // Add a vote when alpha matched at most one of the two pixels
        if (alphaCount <= 1) { ++edgeCount; }
        
        // Remove a vote when beta matched at most one of the two pixels
        if (betaCount <= 1) { --edgeCount; }
        
        return edgeCount;
    }
    
    private final static int colorMaskHalf = 0xfefefe;
    private final static int lowBitMask = 0x010101;
    
    // Average of two pixels.
    private final static int blendPixels(int colorAlpha, int colorBeta) {
        // Masking with colorMaskHalf drops each channel's low bit, so the shift cannot carry into
        // the next channel. The low bit is added back where both inputs had it. For 0x030303 and
        // 0x010101 this gives 0x010101 + 0 + 0x010101 = 0x020202.
        if (colorAlpha != colorBeta) {
            return ((colorAlpha & colorMaskHalf) >> 1) + ((colorBeta & colorMaskHalf) >> 1) + (colorAlpha & colorBeta & lowBitMask);
        } else return colorAlpha;
    }
    
    private final static int nibbleMask = 0xf0f0f0;
    
    private final static int lowNibbleMask = 0x0f0f0f;
    
    // Calculate the average of four pixels.
    private final static int blendQuarter(int colorA, int colorB, int colorC, int colorD) {
        // Each channel's high nibble is divided by four in place, while the four low nibbles are
        // summed before dividing. Weights come from repeating an argument: three copies of one
        // color and one of another give a 3:1 mix. lowNibbleMask strips the bits the final shift
        // pushes into the channel below.
        return ((colorA & nibbleMask) >> 2) + ((colorB & nibbleMask) >> 2) + ((colorC & nibbleMask) >> 2) + ((colorD & nibbleMask) >> 2) + ((((colorA & lowNibbleMask) + (colorB & lowNibbleMask) + (colorC & lowNibbleMask) + (colorD & lowNibbleMask) >> 2) & lowNibbleMask));
    }
    
    private final static void apply2xSai(int[] src, int[] dst, int width, int height) {
        
        int dstIndex = 0;
        int srcIndex = 0;
        
        int finalWidth = width * 2;
        int startingY = height;
        
        // Reads start at source row 2 and each step reads rows r-1 to r+2, so height-5 rows are
        // scaled. The height must be at least 5, because below that the counter never equals 5.
        srcIndex += width*2; //skip first two lines
        
        // Rows are processed until five remain
        while(startingY-- != 5) {
            
            // srcIndex advances by one per pixel, so after width pixels it sits at the start of
            // the next source row.
            int x = width;
            while(x-- != 0) {
                
                int rowIndex = srcIndex;
                int belowIndex = srcIndex + width;
                int aboveIndex = rowIndex - width;
                int twoBelowIndex = belowIndex + width;
                
                // The sixteen reads form a 4x4 block over columns x-1 to x+2 and rows r-1 to r+2.
                // centerLeft, centerRight, colorS1 and colorS2 are its 2x2 core.
                int colorA0 = src[aboveIndex - 1];
                int colorB0 = src[aboveIndex];
                int colorB1 = src[aboveIndex + 1];
                int colorA1 = src[aboveIndex + 2];
                
                int colorA2 = src[rowIndex - 1];
                int centerLeft = src[rowIndex];
                int centerRight = src[rowIndex + 1];
                int colorA3 = src[rowIndex + 2];
                
                int a0 = src[belowIndex - 1];
                int colorS1 = src[belowIndex];
                int colorS2 = src[belowIndex + 1];
                int b0 = src[belowIndex + 2];
                
                int b1 = src[twoBelowIndex - 1];
                int colorB2 = src[twoBelowIndex];
                int colorB3 = src[twoBelowIndex + 1];
                int b2 = src[twoBelowIndex + 2];
                
                int productColor, productColor0, productColor1, productColor2;
                
                // A diagonal that matches one way only decides the top-right and bottom-right
                // outputs outright. When both diagonals match, the vote below chooses, and a tied
                // vote blends centerLeft and centerRight.
                if ((colorS1 == centerRight) && (centerLeft != colorS2)) {
                    productColor = colorS1;
                    productColor1 = colorS1;
                } else if ((centerLeft == colorS2) && (colorS1 != centerRight)) {
                    productColor = centerLeft;
                    productColor1 = centerLeft;
                } else if ((centerLeft == colorS2) && (colorS1 == centerRight)) {
                    int r = 0;
                    
                    r += countEdgeVotes(centerRight, centerLeft, a0, colorB2);
                    r += countEdgeVotes(centerRight, centerLeft, colorA2, colorB0);
                    r += countEdgeVotes(centerRight, centerLeft, colorB3, b0);
                    r += countEdgeVotes(centerRight, centerLeft, colorB1, colorA3);
                    
                    // Example: if one neighbour pair both equal centerLeft and the other three
                    // pairs are mixed, r = +1 and centerRight is used.
                    if (r > 0) {
                        productColor = centerRight;
                        productColor1 = centerRight;
                    }
                    else if (r < 0) {
                        productColor = centerLeft;
                        productColor1 = centerLeft;
                    }
                    else {
                        productColor1 = productColor = blendPixels(centerLeft, centerRight);
                    }
                }
                else {
                    // No diagonal matches, so both outputs blend, with a 3:1 weight toward a color
                    // that repeats across the neighbours tested.
                    if ((centerRight == colorS2) && (colorS2 == colorB2) && (colorS1 != colorB3) && (colorS2 != b1)) {
                        productColor1 = blendQuarter(colorS2, colorS2, colorS2, colorS1);
                    }
                    else if ((centerLeft == colorS1) && (colorS1 == colorB3) && (colorB2 != colorS2) && (colorS1 != b2)) {
                        productColor1 = blendQuarter(colorS1, colorS1, colorS1, colorS2);
                    }
                    else {
                        productColor1 = blendPixels(colorS1, colorS2);
                    }
                    
                    if ((centerRight == colorS2) && (centerRight == colorB0) && (centerLeft != colorB1) && (centerRight != colorA0)) {
                        productColor = Potato2xSAIRenderer.blendQuarter(centerRight, centerRight, centerRight, centerLeft);
                    }
                    else if ((centerLeft == colorS1) && (centerLeft == colorB1) && (colorB0 != centerRight) && (centerLeft != colorA1)) {
                        productColor = Potato2xSAIRenderer.blendQuarter(centerRight, centerLeft, centerLeft, centerLeft);
                    }
                    else {
                        productColor = blendPixels(centerLeft, centerRight);
                    }
                }
                
                // The bottom-left and top-left outputs keep colorS1 and centerLeft unless the
                // listed neighbour pattern holds. In that case they take the even average of the
                // two.
                if ((centerLeft == colorS2) && (colorS1 != centerRight) && (colorA2 == centerLeft) && (centerLeft != colorB3)) {
                    productColor2 = blendPixels(colorS1, centerLeft);
                }
                else if ((centerLeft == a0) && (centerRight == centerLeft) && (colorA2 != colorS1) && (centerLeft != b1)) {
                    productColor2 = blendPixels(colorS1, centerLeft);
                }
                else {
                    productColor2 = colorS1;
                }
                
                if ((colorS1 == centerRight) && (centerLeft != colorS2) && (a0 == colorS1) && (colorS1 != colorB1)) {
                    productColor0 = blendPixels(colorS1, centerLeft);
                }
                else if ((colorA2 == colorS1) && (colorS2 == colorS1) && (a0 != centerLeft) && (colorS1 != colorA0)) {
                    productColor0 = blendPixels(colorS1, centerLeft);
                }
                else {
                    productColor0 = centerLeft;
                }
                
                // The four results fill a 2x2 output block: top-left and top-right, then the same
                // two columns one output row down.
                dst[dstIndex] = productColor0;
                dst[dstIndex + 1] = productColor;
                
                dst[dstIndex + finalWidth] = productColor2;
                dst[dstIndex + finalWidth + 1] = productColor1;
                
                srcIndex += 1;
                dstIndex += 2;
            }
            
            // Each source row fills two output rows, so this skips the second row, which is
            // already written.
            dstIndex += (finalWidth);
        }
    }
}
