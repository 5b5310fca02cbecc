package potato.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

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
		Process site = new ProcessBuilder(java, "stubs/SiteStandIn.java", "" + port,
				Files.createTempDirectory("site").toString()).inheritIO().start();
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
		} finally {
			site.destroy();
		}
	}
}
