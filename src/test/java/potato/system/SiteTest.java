package potato.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import potato.driver.PotatoDriver;
import potato.driver.PotatoGEN;

class SiteTest {

	@Test
	void encodedBytesSurviveFormDecoding() throws Exception {
		byte[] data = new byte[512];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String decoded = URLDecoder.decode(ByteEncoder.encode(data), StandardCharsets.ISO_8859_1);
		assertArrayEquals(data, decoded.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void saveStatePostedToTheSiteComesBackAsTheSameMachine() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Path root = Files.createTempDirectory("site");
		Process site = new ProcessBuilder(java, "stubs/SiteStandIn.java", "" + port,
				root.toString()).inheritIO().start();
		try {
			for (int tries = 0;; tries++) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					if (tries > 100)
						throw e;
					Thread.sleep(200);
				}
			}
			PotatoEmulator emulator = new PotatoEmulator(new PotatoMultiApplet());
			Hashtable options = new Hashtable();
			options.put("driver", "PotatoGEN");
			options.put("renderer", "PotatoBasicRenderer");
			options.put("sound", "false");
			options.put("login", "tester");
			options.put("actionURL", "http://localhost:" + port + "/action");
			emulator.init(options, new Hashtable());
			emulator.loadRomStream(new ByteArrayInputStream(new byte[] { 0, -1, -2, 0, 0, 0, 2, 0 }));
			PotatoDriver saved = emulator.driver;
			((PotatoGEN) saved).writeWord(0xFF0010, 0x1234);
			emulator.saveState();
			((PotatoGEN) saved).writeWord(0xFF0010, 0x5678);
			emulator.loadState();
			assertNotSame(saved, emulator.driver);
			assertEquals(0x1234, ((PotatoGEN) emulator.driver).readWord(0xFF0010));
			assertEquals(saved.crc32, emulator.driver.crc32);

			// a kept state that holds a class the emulator does not save is not read
			PotatoDriver loaded = emulator.driver;
			loaded.getActionReplayCheats().put("date", new Date());
			Path kept = root.resolve("kept").resolve("tester-PotatoGEN-" + Long.toHexString(loaded.crc32) + ".state");
			try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(Files.newOutputStream(kept)))) {
				out.writeObject(loaded);
			}
			emulator.loadState();
			assertSame(loaded, emulator.driver);
		} finally {
			site.destroy();
		}
	}

	@Test
	void pageLeftAndVisitedAgainRunsTheGameAgain() throws Exception {
		PotatoMultiApplet applet = new PotatoMultiApplet();
		Hashtable<String, String> params = new Hashtable<>();
		params.put("driver", "PotatoGEN");
		params.put("renderer", "PotatoNullRenderer");
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() {
				try {
					return new URL("http://localhost/page.html");
				} catch (Exception e) {
					return null;
				}
			}
			public URL getCodeBase() { return getDocumentBase(); }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.start();
		Thread first = emulationThread(applet, null);
		applet.stop();
		applet.start();
		Thread second = emulationThread(applet, first);
		applet.stop();
		assertFalse(first.isAlive());
		assertNotNull(second);
	}

	/** Waits for the applet's emulation thread other than the given one to be running. */
	static Thread emulationThread(PotatoMultiApplet applet, Thread other) throws InterruptedException {
		for (int tries = 0; tries < 100; tries++) {
			Thread thread = applet._thread;
			if (thread != null && thread != other && thread.isAlive())
				return thread;
			Thread.sleep(100);
		}
		return null;
	}
}
