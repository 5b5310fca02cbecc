/*
 * Keeps the base state from initialize but paints nothing, since draw is empty.
 */
package potato.system.renderer;

import java.awt.Container;

/**
 * Image rendering disabled.
 */
public final class PotatoNullRenderer extends AbstractRenderer {
    
    @Override
    public final void initialize(Container c, int[] p, int w, int h) { super.initialize(c, p, w, h); }
    
    @Override public final void draw(int firstX, int firstY, int endX, int endY, float xRatio) { }
}
