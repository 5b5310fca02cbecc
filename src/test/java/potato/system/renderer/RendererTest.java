package potato.system.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import potato.driver.PotatoDriver;

class RendererTest {

	@Test
	void scale2xShowsTheVisibleWindow() {
		Panel target = new Panel();
		target.setSize(640, 448);
		PotatoScale2xRenderer renderer = new PotatoScale2xRenderer();
		renderer.initialize(target, null, 320, 224);
		BufferedImage view = new BufferedImage(640, 448, BufferedImage.TYPE_INT_RGB);
		renderer.setGraphics(view.createGraphics());
		Arrays.fill(PotatoDriver.getPixels(), 0xff0000);

		// a window narrower than the buffer: its left edge, drawn at x 64, is scaled too
		renderer.draw(0, 0, 256, 224, 1);
		assertEquals(0xff0000, view.getRGB(70, 100) & 0xffffff);

		// a window that starts inside the buffer and reaches its right edge
		renderer.draw(8, 0, 320, 224, 1);
		assertEquals(0xff0000, view.getRGB(600, 100) & 0xffffff);
	}
}
