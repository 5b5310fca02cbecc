/*
 * Drives one emulated machine. init loads a driver and a renderer by class name from an option
 * table, then sizes a pixel array that the driver fills and the renderer reads. run then loops
 * frames on its own thread until Escape clears the running flag. Keyboard and mouse events reach
 * the driver through its button map and mouse fields. Save states and screenshots go to files the
 * user picks, or through an in-memory buffer and an HTTP POST when an actionURL option is set.
 * init must run before run and before any load or save call, since they all use the driver.
 */
package potato.system;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import potato.driver.PotatoDriver;
import potato.system.renderer.AbstractRenderer;
import potato.system.renderer.PotatoBasicRenderer;

/**
 * Root class of the Potato emulator system: runs the emulation loop and
 * dispatches keyboard and mouse input to the loaded driver.
 */

public final class PotatoEmulator implements Runnable, KeyListener,
		MouseListener, MouseMotionListener {

	public static final String CODE_NAME = "Heineken";
	public static final String VERSION = "0.0.2";

	public int status = 0;
	static final int SEQUENCE_STEP_0 = 0;
	static final int SEQUENCE_STEP_1 = 1;
	static final int SEQUENCE_STEP_2 = 2;
	static final int SEQUENCE_STEP_3 = 3;
	static final int SEQUENCE_STEP_4 = 4;
	static final int SEQUENCE_STEP_5 = 5;

	public URL codeBase;
	public String documentHost;
	public String romLocation;
	String driverName = null;

	/** Known drivers, one row per driver, columns as in driverTableHeaders. */
	public static final String[][] driverTable = {
			{ "PotatoArcade", "Multiple Arcade Machines", "WIP",
					"Paul Girard, Marc Lefort, Luc Bernard", null },
			{ "PotatoCOL", "Coleco Colecovision", "WIP", " Luc Bernard", "true" },
			{ "PotatoPCE", "NEC PCEngine", "Working", "Marc Lefort, Luc Bernard", null },
			{ "PotatoGBA", "Nintendo GameBoy Advance", "WIP", "Paul Girard", null },
			{ "PotatoSMS", "Sega Master System", "Working", "Marc Lefort, Luc Bernard", null },
			{ "PotatoGG", "Sega Game Gear", "Working", "Marc Lefort, Luc Bernard", null },
			{ "PotatoGEN", "Sega Genesis", "WIP", "Marc Lefort, Luc Bernard", null },
			{ "PotatoGYM", "GYM Music Player", "WIP", "Luc Bernard", null },
			{ "PotatoVGM", "VGM Music Player", "WIP", "Luc Bernard", null },
			{ "PotatoSV", "Watara Supervision", "WIP", "Marc Lefort, Luc Bernard", null },
			{ "PotatoZX", "ZX Spectrum", "WIP", "Luc Bernard", "true" } };
	/**
	 * The last header names the driverTable column that holds "true" where a BIOS is needed and
	 * null otherwise.
	 */
	public static final String[] driverTableHeaders = { "Driver", "Description",
			"Status", "Author(s)", "Need BIOS" };
	/**
	 * These are simple class names. initRenderer loads a name by prefixing potato.system.renderer,
	 * as the F9 to F12 keys do with four of these.
	 */
	public static final String[] rendererNames = { "PotatoBasicRenderer",
			"PotatoThreeHalfRenderer", "PotatoDoubleRenderer",
			"PotatoScale2xRenderer", "PotatoTvRenderer", "Potato2xSAIRenderer",
			"PotatoFullScreenRenderer", "PotatoLWJGLRenderer" };
	public static final String[] buttonNames = { "P1_UP", "P1_DOWN", "P1_LEFT",
			"P1_RIGHT", "P1_BUTTON_1", "P1_BUTTON_2", "P1_BUTTON_3",
			"P1_BUTTON_4", "P1_START", "P1_COIN", "P1_SELECT", "P2_UP",
			"P2_DOWN", "P2_LEFT", "P2_RIGHT", "P2_BUTTON_1", "P2_BUTTON_2",
			"P2_BUTTON_3", "P2_BUTTON_4", "P0_CUSTOM_0", "P0_CUSTOM_1",
			"P0_CUSTOM_2", "P0_CUSTOM_3", "P0_CUSTOM_4", "P0_CUSTOM_5",
			"P0_CUSTOM_5", "P0_CUSTOM_6", "P0_CUSTOM_7", "P0_CUSTOM_8",
			"P0_CUSTOM_9", "P0_CUSTOM_FIRE", "P0_CUSTOM_PLUS",
			"P0_CUSTOM_MINUS", "P0_CUSTOM_STAR" };

	/**
	 * Created by initRenderer and replaced on each F9 to F12 key; the run loop draws through
	 * whichever instance is current.
	 */
	private AbstractRenderer renderer = null;
	public PotatoMultiApplet applet = null;
	public PotatoDriver driver = null;
	public String romPath = null;
	byte[] soundClassBytes = null;
	InputStream soundClassStream;
	/**
	 * Holds one int per pixel, driver screen width times height. The same array goes to the driver
	 * through setPixels and to the renderer through initialize.
	 */
	int[] frameBuffer = null;
	public CRC32 crc = null;
	/**
	 * Fetched lazily on the emulation thread and cleared by initRenderer, so the next frame hands
	 * a fresh Graphics to the new renderer.
	 */
	private Graphics graphics = null;
	/**
	 * Volatile because keyPressed clears it on the event thread while run polls it on the
	 * emulation thread.
	 */
	volatile boolean running = true;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * While true, run skips drawing and asks the applet to repaint instead; keyPressed holds it
	 * true during a renderer swap.
	 */
	public boolean repaintRequested = false;
	public boolean debugMode;
	public boolean traceMode;
	public boolean logMode;
	public boolean statsMode;
	public boolean pauseMode;

	/**
	 * Flag specifying whether the sound should be emulated.
	 */
	public boolean soundEnabled = true;

	private static final int DEFAULT_FLAG = 0;

	/**
	 * The driver's horizontal ratio, passed to every renderer.draw call; run sets it to 0 on each
	 * pass while resetRequested is true.
	 */
	float xRatio;

	static int savedStreamSize = 0;
	/** Size of the last loaded stream, 0 when none was loaded. */
	static int streamSize = 0;
	/**
	 * Contains the various options the user gave to the emulator.
	 */
	Hashtable options = null;
	int skipCount = 0;
	int pollCount = 0;
	int lastKeyCode = -6;
	byte[] savedState = null;

	/**
	 * Specifies whether or not reset has been requested.
	 */
	public boolean resetRequested = false;

	/**
	 * Buffer into which is saved the emulator state before sending it
	 * to the remote server.
	 */
	ByteArrayOutputStream responseBuffer = null;

	/**
	 * Opens the sound class resource through the applet's class loader now; init reads it fully
	 * into soundClassBytes when it creates the driver.
	 */
	public PotatoEmulator(PotatoMultiApplet _applet) {

		applet = _applet;
		soundClassStream = applet.getClass().getClassLoader().getResourceAsStream(
				"potato/system/sound/a.class");
	}

	public final PotatoDriver getDriver() {
		return driver;
	}

	public final String getRomPath() {
		return romPath;
	}

	/**
	 * Resets the emulated machine through its driver.
	 */
	public final void reset() {

		driver.reset();
	}

	// runs in its' own thread and does all the DA Work ;)
	public final void run() {
		// Counts frames skipped for lag since the last forced draw; normal draws do not reset it.
		// Trace: a lagging frame is skipped (count 1), a normal frame is drawn (still 1), and the
		// next lagging frame is forced to draw (2, reset to 0). So no two frames in a row are
		// skipped.
		int lagCount = 0;
		// With no driver the method returns without looping.
		if (driver != null) {
			// Sets the target that the isLagging check and the throttle call below work against.
			SystemUtils.setTargetFps(driver.getFrameRate());
			applet.requestFocus();
			// Wall-clock start in nanoseconds for the figures printed after the loop.
			long start = System.nanoTime();
			while (running) {
				// graphics is null on the first pass and after each renderer swap, so it is
				// fetched here on the emulation thread and given to the current renderer.
				if (graphics == null) {
					graphics = applet.getGraphics();
					renderer.setGraphics(graphics);
					applet.requestFocus();
				}
				boolean renderFrame = SystemUtils.isLagging() ? false : true;
				if (resetRequested) {
					xRatio = 0;
				}
				if (renderFrame == false) {
					lagCount++;
				}
				if (lagCount >= 2) {
					renderFrame = true;
					lagCount = 0;
				}
				// Emulation runs on every pass; only the drawing below depends on renderFrame.
				driver.runFrame(renderFrame);
				// Draws just the driver's visible rectangle, and only when no repaint is pending.
				if ((repaintRequested == false) && (renderFrame == true)) {
					int startX = driver.getVisibleStartX();
					int startY = driver.getVisibleStartY();
					int endX = driver.getVisibleEndX();
					int endY = driver.getVisibleEndY();
					renderer.draw(startX, startY, endX, endY, xRatio);
				}
				if (repaintRequested) {
					applet.repaint();
				}
				SystemUtils.throttle();
			}
			// Reached after Escape. fullDelta is in nanoseconds, so the index divides by 1e9: 3000
			// frames in 60,000,000,000 ns prints 50.0.
			driver.fullDelta = System.nanoTime() - start;
			System.out.println("Finished exec");
			System.out.println("Full time spent emulating="+driver.fullDelta);
			System.out.println("NbFrames rendered="+driver.nbFrames);
			System.out.println("Performance index (FPS)="+(driver.nbFrames/(driver.fullDelta/1000.0/1000/1000)));
		}
	}

	/**
	 * Returns the ROM name known to the driver; the given name is not used.
	 * @param romName name of ROM
	 * @return ROM name reported by the driver
	 */
	private String resolveRomPath(String romName) {
		return PotatoDriver.getRomName();
	}

	/**
	 * <p>
	 * Loads the requested driver and renderer and sets them up.
	 * </p>
	 * 
	 * @param _options options to be interpreted
	 * @param _buttonCodes key to button mapping handed to the driver
	 */
	public final void init(Hashtable _options, Hashtable _buttonCodes) {
		// The stored options are read again later by the save, load and URL-building methods for
		// actionURL, login and driver.
		options = _options;

		String poptDriver = (String) options.get("driver");
		options.get("bios");
		String poptRom = (String) options.get("rom");
		String poptRenderer = (String) options.get("renderer");
		// A missing value, or any value other than "true" ignoring case, turns sound off.
		boolean poptSound = Boolean.parseBoolean((String) options.get("sound"));
		SystemUtils.setEmulator(this);

		System.out.println("PotatoMulti init started");
		System.out.println("Driver requested to load : " + poptDriver);
		System.out.println("ROM requested to load : " + poptRom);
		System.out.println("Rendering engine to use : " + poptRenderer);
		System.out.println("Should we emulate sound ?" + poptSound);

		soundEnabled = poptSound;

		try {
			// The class is potato.driver plus the option value, so "PotatoSMS" loads
			// potato.driver.PotatoSMS. Failures are printed and leave driver unchanged;
			// soundClassBytes is then not read either.
			driver = (PotatoDriver) Class
					.forName("potato.driver." + poptDriver).newInstance();
			soundClassBytes = SystemUtils.readFully(soundClassStream);

		} catch (ClassNotFoundException cnfe) {
			System.out.println("Unable to find requested driver");
			cnfe.printStackTrace();
		} catch (InstantiationException ie) {
			System.out.println("Unable to invoke the driver");
			ie.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception during driver init");
			e.printStackTrace();
		}

		// POTATO ARCADE STUFF
		if (poptDriver.compareTo("PotatoArcade") == 0) {
			driver = driver.getGameDriver();
		}
		romPath = resolveRomPath(poptRom);

		videoWidth = driver.getScreenWidth();
		videoHeight = driver.getScreenHeight();
		// The frame buffer must exist before initRenderer, which hands it to the renderer; a 256
		// by 192 screen, for example, gives 49,152 ints.
		frameBuffer = new int[videoWidth * videoHeight];
		xRatio = driver.getXRatio();
	
		initRenderer(poptRenderer);
		driver.setButtonMap(_buttonCodes);

		driver.setSoundEmulate(soundEnabled);
				// The driver gets the same array as the renderer, so the pixels the driver writes
				// are the ones the renderer draws.
				PotatoDriver.setPixels(frameBuffer);
				driver.resetChecksum();
				// saveState and loadState later use driverName to name the driver class they cast
				// to.
				driverName = poptDriver;

				System.out.println("Driver " + poptDriver + " successfully inited");
	}

	/**
	 * Handles the initialisation of the renderer module.
	 * 
	 * @param poptRenderer
	 *            simple class name of the renderer in potato.system.renderer
	 */
	private void initRenderer(String poptRenderer) {
		// On failure the field keeps the previous renderer, if any, and that one is initialized
		// again below.
		try {
			renderer = (AbstractRenderer) Class.forName(
					"potato.system.renderer." + poptRenderer).newInstance();
		} catch (ClassNotFoundException cnfe) {
			System.out.println("Unable to find requested renderer");
			cnfe.printStackTrace();
		} catch (InstantiationException ie) {
			System.out.println("Unable to invoke the renderer");
			ie.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception during renderer init");
			e.printStackTrace();
		}

		// As an applet the renderer draws on the applet itself; as an application it draws on
		// PotatoMultiApplet's static frame.
		renderer.initialize(
				applet.isApplet ? ((Container) applet.getSelf())
						: PotatoMultiApplet.frame, frameBuffer, videoWidth,
				videoHeight);
		graphics = null;
	}

	public static int getBufferSize() {
		// Size of the last loaded ROM or stream, or 512 KiB (524,288 bytes) when none has been
		// loaded yet.
		return (streamSize != 0) ? streamSize : 512 * 1024;
	}
	
	public static int getSavedStreamSize() {
		return savedStreamSize;
	}

	public final boolean loadStream(InputStream stream) throws IOException {
		// The data is read only to learn its length; streamSize is the sole result.
		byte[] dataBuffer = SystemUtils.readFully(stream);
		streamSize = dataBuffer.length;
		
		return true;
	}

	public final boolean loadZipStream(ZipInputStream stream)
			throws IOException {
		// Only the first entry is inspected. Its declared size, which is -1 when the zip header
		// carries none, becomes streamSize, and then the stream is closed.
		ZipEntry entry = stream.getNextEntry();
		System.out.println(entry.getName());
		streamSize = (int) entry.getSize();
		System.out
				.println("File found : " + entry.getName() + " size = "
						+ streamSize);
		
		if (stream != null)
			stream.close();

		return true;
	}

	public final boolean saveState() {
	// Sound is paused for the write and resumed in finally, so it restarts even when serialization
	// fails; the method returns true in every case.
	try{
			driver.pauseSound();
			ObjectOutputStream out = new ObjectOutputStream(openSaveStream());
			// cls.cast throws ClassCastException unless driver is an instance of the class named
			// by driverName; the catch prints it and the object is not written.
			Class cls = Class.forName("potato.driver." + driverName);
			out.writeObject(cls.cast(driver));
			out.flush();
			// Closing the object stream also finishes the gzip data, which must happen before
			// responseBuffer is read for posting.
			out.close();
			// With an actionURL the stream went to responseBuffer, so its bytes are posted as
			// SAVE_STATE instead of landing in a file.
			if (options.get("actionURL") != null) {
				responseBuffer.flush();
				responseBuffer.close();
				postToServer("SAVE_STATE", responseBuffer.toByteArray());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			driver.resumeSound();
			applet.requestFocus();
		}
		return true;
	}

	public final boolean loadState() {
		try {
			// Key input is detached while the driver object is replaced and reattached in finally.
			applet.removeKeyListener(this);
			driver.pauseSoundChips();
			ObjectInputStream in = new ObjectInputStream(openLoadStream()) {
				// only the emulator's own classes, the collections and values they hold and
				// arrays of those or of primitives; a sandboxed applet may not set a filter
				protected Class resolveClass(ObjectStreamClass desc) throws IOException,
						ClassNotFoundException {
					// Array descriptors reduce to their element type. "[[Lpotato.x.Y;" becomes
					// "potato.x.Y", and a primitive array such as "[I" becomes an empty name,
					// which the pattern below accepts. Other names pass through unchanged.
					String name = desc.getName().replaceAll("^\\[+(L(.*);|[BCDFIJSZ])$", "$2");
					// Any other name is rejected before its class is loaded, which aborts
					// readObject. For example, java.io.File is rejected, and so is
					// java.lang.reflect.Proxy, because \w+ allows no further dot.
					if (!name.matches("|potato\\..+|java\\.util\\.(Hashtable|Vector)|java\\.lang\\.\\w+"))
						throw new InvalidClassException(desc.getName(), "not a saved state class");
					return super.resolveClass(desc);
				}
			};
			// The cast is only a check: its result is unused, and a mismatch jumps to the catch
			// before the object is read.
			Class cls = Class.forName("potato.driver." + driverName);
			cls.cast(driver);
			// The deserialized object replaces driver outright; on any failure the old driver
			// stays.
			driver = (PotatoDriver) in.readObject();
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// This acts on whichever driver is current after the read, old or new.
			driver.resumeSoundChips();
			applet.addKeyListener(this);
			applet.requestFocus();
		}
		return true;
	}

	private RenderedImage captureImage() {

		// Only the visible rectangle is copied: startX 8 and endX 264, for example, give a
		// 256-pixel-wide image.
		int startX = driver.getVisibleStartX();
		int endX = driver.getVisibleEndX();
		int startY = driver.getVisibleStartY();
		int endY = driver.getVisibleEndY();
		
		int w = endX - startX;
		int h = endY - startY;
		
		BufferedImage bf = new BufferedImage(w,h, BufferedImage.TYPE_INT_RGB);
		Graphics2D bufferGraphics = bf.createGraphics();
		bufferGraphics.drawImage(((PotatoBasicRenderer)renderer).image, 0, 0, w, h, startX, startY, endX, endY, null); 

		bufferGraphics.dispose();
		return bf;
	}

	public final boolean saveScreenshot() {
		try {
			ImageIO.setUseCache(false); // a sandboxed applet may not write temporary files
			OutputStream file = openScreenshotStream();
			ImageOutputStream out = ImageIO
					.createImageOutputStream(file);
			ImageIO.write(captureImage(), "png", out);
			out.flush();
			out.close();
			file.close();
			// Posting needs both actionURL and login; with actionURL alone the PNG stays in
			// responseBuffer and is not sent.
			if ((options.get("actionURL") != null)
					&& (options.get("login") != null)) {
				responseBuffer.flush();
				responseBuffer.close();
				postToServer("SAVE_SHOT", responseBuffer.toByteArray());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	private final String buildActionUrl(String action) {
		// Builds actionURL?action=..&login=..&driver=..&crc=.., with each name and value
		// URL-encoded as UTF-8. crc is driver.crc32 in lowercase hex, so 305419896 becomes
		// 12345678. Any failure, such as encode throwing on a missing login, makes the method
		// return null.
		String query = null;
		try {
			query = URLEncoder.encode("action", "UTF-8") + "="
					+ URLEncoder.encode(action, "UTF-8");
			query += "&" + URLEncoder.encode("login", "UTF-8") + "="
					+ URLEncoder.encode((String) options.get("login"), "UTF-8");
			query += "&" + URLEncoder.encode("driver", "UTF-8") + "="
					+ URLEncoder.encode((String) options.get("driver"), "UTF-8");
			query += "&" + URLEncoder.encode("crc", "UTF-8") + "="
					+ URLEncoder.encode(Long.toHexString(driver.crc32), "UTF-8");
			query = (String) options.get("actionURL") + "?" + query;
		} catch (Exception ex) {
			ex.printStackTrace();
			query = null;
		}
		return query;
	}

	private void postToServer(String action, byte[] data) {
		try {
			// A null from buildActionUrl makes new URL throw, and the catch below prints it.
			URL u = new URL(buildActionUrl(action));
			HttpURLConnection conn = (HttpURLConnection) (u.openConnection());
			conn.setRequestMethod("POST");
			conn
					.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			OutputStream outio = conn.getOutputStream();
			DataOutputStream data_out = new DataOutputStream(outio);
			// The body is a single form field; ByteEncoder turns the raw bytes into text first.
			data_out.writeBytes("data=" + ByteEncoder.encode(data));
			data_out.flush();
			data_out.close();
			// The reply is read to its end and discarded before disconnecting; the same success
			// line is printed for screenshots.
			DataInputStream data_in = new DataInputStream(conn.getInputStream());
			while (data_in.read() != -1) {

			}
			conn.disconnect();
			System.out.println("Save State OK!");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private OutputStream openScreenshotStream() {
		try {
			// With no actionURL the PNG goes to a file the user picks. Otherwise it is collected
			// in a fresh responseBuffer with 1 MiB initial capacity for saveScreenshot to post.
			if (options.get("actionURL") == null) {
				return new FileOutputStream(
						new File(SystemUtils.chooseSaveFile("Select file to save screenshot to...")));
				
			} else {
				responseBuffer = new ByteArrayOutputStream(1024 * 1024);
				return responseBuffer;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private OutputStream openSaveStream() {
		try {
			// Makes the same choice as openScreenshotStream, but the bytes are gzipped, which is
			// the framing openLoadStream reads back.
			if (options.get("actionURL") == null) {
				return new GZIPOutputStream(new FileOutputStream(new File(
						SystemUtils.chooseSaveFile("Select file to save to..."))));
			} else {
				responseBuffer = new ByteArrayOutputStream(1024 * 1024);
				return (new GZIPOutputStream(responseBuffer));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private InputStream openLoadStream() {
		try {
			// File mode reads back what openSaveStream wrote. Server mode POSTs LOAD_STATE with no
			// body and reads the gzipped state from the reply.
			if (options.get("actionURL") == null) {
				return new GZIPInputStream(new FileInputStream(new File(
						SystemUtils.chooseOpenFile("Select file to load from..."))));
			} else {
				try {
					URL u = new URL(buildActionUrl("LOAD_STATE"));
					HttpURLConnection conn = (HttpURLConnection) (u
							.openConnection());
					conn.setRequestMethod("POST");
					conn
							.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.connect();
					// closing the returned stream ends the connection
					return new GZIPInputStream(conn.getInputStream());
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public final void onFrame() {
					}

	public final void refresh() {
		applet.repaint();
	}

	public final boolean loadRomNamed(String filename, InputStream stream)
			throws IOException {
		Vector extensions = driver.getRomExtensions();
		InputStream in = null;
		boolean is_loaded = false;
		// Only the filename's extension decides, compared case-insensitively with the driver's
		// list. The first match reads the whole stream into memory so its length is known before
		// driver.loadRom. With no match the stream is not read and false is returned.
		String extension = SystemUtils.getExtension(filename);
		for (int i = 0; i < extensions.size() && !is_loaded; i++) {
			if (extension.equalsIgnoreCase((String) extensions.elementAt(i))) {
				is_loaded = true;
				byte[] romBuffer = SystemUtils.readFully(stream);
				streamSize = romBuffer.length;
				in = new BufferedInputStream(new ByteArrayInputStream(romBuffer));
				System.out.println("Calling LOADROM with romSize=" + streamSize);
				driver.loadRom(in,streamSize);
				System.out.println("ROM loaded has CRC32=0x"
						+ Long.toHexString(driver.crc32));

			}
		}// end for

		return is_loaded;
	}

	/**
	 * No extension check is made; a read failure returns false before the driver is touched.
	 */
	public final boolean loadRomStream(InputStream stream) {
		byte[] dataBuffer = null;
		try {
			dataBuffer = SystemUtils.readFully(stream);
		} catch (Exception ex) {
			return false;
		}
		streamSize = dataBuffer.length;
		InputStream is = new BufferedInputStream(new ByteArrayInputStream(
				dataBuffer));
		driver.loadRom(is, streamSize);
		return true;
	}

	public final boolean loadRomFromZip(ZipInputStream stream)
			throws IOException {
		// Walks entries to the first one whose extension the driver accepts and streams it
		// straight from the zip. streamSize is then the entry's declared size, -1 when the header
		// has none.
		ZipEntry entry = stream.getNextEntry();
		Vector extensions = driver.getRomExtensions();
		InputStream in = null;
		boolean is_loaded = false;
		if (extensions != null) {
			while (entry != null && is_loaded == false) {
				System.out.println(entry.getName());
				String extension = SystemUtils.getExtension(entry.getName());
				for (int i = 0; i < extensions.size() && is_loaded == false; i++) {
					if (extension.equalsIgnoreCase((String) extensions
							.elementAt(i))) {
						is_loaded = true;
						streamSize = (int) entry.getSize();

						System.out.println("File found : " + entry.getName()
								+ " size = " + streamSize);
						in = new BufferedInputStream(stream);
						driver.loadRom(in, streamSize);
						System.out.println("ROM loaded has CRC32=0x"
								+ Long.toHexString(driver.crc32));
						// After closeEntry the loop still reads the next entry header before
						// is_loaded ends it.
						stream.closeEntry();
					}
				}// end for
				entry = stream.getNextEntry();
				}// end while

			// With no matching entry the zip is closed and false returned; otherwise the buffered
			// wrapper and the zip are closed and true returned.
			if (is_loaded == false) {
				System.out.println("No valid files found in zip file.");
				stream.close();
				return false;
			}
			if (in != null) {
				in.close();
			}
			if (stream != null) {
				stream.close();
			}
		}// endif
		else {// no extension list: just walk through the entries
			// Without an extension list nothing reaches the driver: entries are only walked,
			// streamSize ends as the last entry's size, and true is returned.
			while (entry != null) {
				streamSize = (int) entry.getSize();
				in = new BufferedInputStream(stream);
				stream.closeEntry();
				entry = stream.getNextEntry();
			}
			if (in != null) {
				in.close();
			}
			if (stream != null) {
				stream.close();
			}

		}

		return true;
	}

	// ESCAPE stops the emulation, F9-F12 switch the renderer, other keys go to the driver
	public final void keyPressed(KeyEvent event) {
		int key = event.getKeyCode();

		switch (key) {
		// Each swap holds repaintRequested true while the renderer is rebuilt, so the run loop
		// repaints rather than drawing through it.
		case KeyEvent.VK_F9:
			repaintRequested = true;
			initRenderer("PotatoBasicRenderer");
			repaintRequested = false;
			return;

		case KeyEvent.VK_F10:
			repaintRequested = true;
			initRenderer("PotatoDoubleRenderer");
			repaintRequested = false;
			return;
		case KeyEvent.VK_F11:
			repaintRequested = true;
			initRenderer("PotatoScale2xRenderer");
			repaintRequested = false;
			return;
		case KeyEvent.VK_F12:
			repaintRequested = true;
			initRenderer("Potato2xSAIRenderer");
			repaintRequested = false;
			return;

		case KeyEvent.VK_ESCAPE:
			// run sees this on its next pass, leaves the loop and prints the timing figures.
			running = false;
			return;
		default:
			if (driver == null)
				return;
			Integer button = null;
			if (driver.buttonCodes != null) {
				// The key code is boxed to look up a button index; keys with no entry are ignored.
				button = (Integer) driver.buttonCodes.get(key);
				if (button != null)
					driver.pressButton(button.intValue());
			}
		}
	}

	public final void keyReleased(KeyEvent event) {
		int key = event.getKeyCode();
		Integer button = null;
		// Releases of any key, F9 to F12 and Escape included, go through the same button map
		// lookup.
		if (driver.buttonCodes != null) {
			button = (Integer) driver.buttonCodes.get(key);
			if (button != null)
				driver.releaseButton(button);
		}
	}

	public final void keyTyped(KeyEvent event) {
	}

	public final void mouseClicked(MouseEvent event) {
		// Mouse state goes straight into driver fields in component pixels, with no scaling for
		// the renderer, and each event is consumed.
		driver.mouseLastButton = event.getButton();
		driver.mouseX = (int) event.getPoint().getX();
		driver.mouseY = (int) event.getPoint().getY();
		event.consume();
	}

	public final void mousePressed(MouseEvent event) {
		// mouseBtnPressed follows press and release, while mouseClicked records which button was
		// used.
		driver.mouseBtnPressed = true;
		driver.mouseX = (int) event.getPoint().getX();
		driver.mouseY = (int) event.getPoint().getY();
		event.consume();
	}

	public final void mouseReleased(MouseEvent event) {
		driver.mouseBtnPressed = false;
		driver.mouseX = (int) event.getPoint().getX();
		driver.mouseY = (int) event.getPoint().getY();
		event.consume();
	}

	public final void mouseMoved(MouseEvent event) {
		driver.mouseX = (int) event.getPoint().getX();
		driver.mouseY = (int) event.getPoint().getY();
		event.consume();
	}

	public final void mouseEntered(MouseEvent event) {

	}

	public final void mouseExited(MouseEvent event) {

	}

	public final void mouseDragged(MouseEvent event) {
	}
}
