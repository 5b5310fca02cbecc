package potato.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MenuTest {

	PotatoMultiApplet applet;

	@BeforeEach
	void setUp() throws Exception {
		applet = new PotatoMultiApplet();
		Hashtable options = new Hashtable();
		options.put("driver", "PotatoGEN");
		options.put("renderer", "PotatoBasicRenderer");
		options.put("sound", "false");
		options.put("login", "tester");
		try (ServerSocket socket = new ServerSocket(0)) {
			// nothing answers on this port once the socket is closed
			options.put("actionURL", "http://localhost:" + socket.getLocalPort() + "/action");
		}
		applet.system.init(options, new Hashtable());
		applet.addKeyListener(applet.system);
	}

	@Test
	void cheatsDialogClosedByItsWindowReturnsAndAddsTheCode() throws Exception {
		applet.menu = new PopupMenu();
		Thread menuThread = new Thread(() -> applet.actionPerformed(
				new ActionEvent(applet.menu, ActionEvent.ACTION_PERFORMED, "Cheats")));
		menuThread.start();
		Dialog shown = (Dialog) showing(w -> w instanceof Dialog
				&& "Action Replay codes".equals(((Dialog) w).getTitle()));
		EventQueue.invokeLater(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
		menuThread.join(10000);
		assertFalse(menuThread.isAlive());
		assertEquals(Boolean.TRUE, applet.system.driver.getActionReplayCheats().get("00DE-0199"));
		assertEquals(3, applet.system.status);
	}

	@Test
	void failedLoadStateKeepsTheGameListeningToKeys() {
		applet.system.loadState();
		assertTrue(Arrays.asList(applet.getKeyListeners()).contains(applet.system));
	}

	@Test
	void saveStateCancelledInItsDialogWritesNoFile() throws Exception {
		applet.system.options.remove("actionURL");
		applet.menu = new PopupMenu();
		Thread menuThread = new Thread(() -> applet.actionPerformed(
				new ActionEvent(applet.menu, ActionEvent.ACTION_PERFORMED, "Save State")));
		menuThread.start();
		Window shown = showing(w -> w instanceof FileDialog);
		EventQueue.invokeLater(() -> shown.setVisible(false));
		menuThread.join(10000);
		assertFalse(menuThread.isAlive());
		assertFalse(new File("nullnull").exists());
	}

	/** Waits up to ten seconds for a showing window that passes the test. */
	static Window showing(Predicate<Window> test) throws InterruptedException {
		for (int tries = 0; tries < 100; tries++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					return w;
		}
		return null;
	}
}
