/*
 * Base for emulated hardware drivers, holding state that the emulator and every subclass share.
 * Subclasses supply screen geometry, the scanline count, sound rates, button presses and releases,
 * and renderScanline. runFrame drives one frame by calling renderScanline for each scanline, then
 * updating every registered sound chip. Sound chips join through addSoundChip, and
 * setSoundEmulate, pause and resume act on that same list. setButtonMap uses reflection to turn
 * constant names such as "P1_START" into the button codes declared here or in the subclass.
 */
package potato.driver;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

import potato.system.PotatoEmulator;
import potato.system.SystemUtils;
import potato.system.sound.SoundChip;

/*
 * Top-level driver class, this is the superclass for all implemented drivers.
 * 
 * Drivers override this class to provide all necessary driver state and method implementations
 * for emulation of that hardware.
 * 
 * @see potato.system.PotatoEmulator
 * @see potato.system.sound.SoundChip
 */

public abstract class PotatoDriver implements Serializable {

	/**
	 * Static, so every driver instance shares one emulator: both the constructor and setSystem
	 * overwrite it for all drivers.
	 */
	static protected PotatoEmulator system = null;
	static protected int[] pixels = null;
	protected String rom = null; // rom to load the driver with
	/**
	 * Stays null until the first addSoundChip, which is why each sound loop checks for null first.
	 */
	protected Vector soundChips = null;
	/**
	 * soundInited records that addSoundChip has already copied the sampling rate and bit depth
	 * from the subclass.
	 */
	protected boolean soundEmulate = false, soundInited = false;
	/**
	 * These defaults hold only until the first addSoundChip overwrites them with
	 * getSoundSamplingRate and getSoundBitDepth.
	 */
	public int soundSamplingRate = 22050;
	public int soundBitDepth = 16;
	/**
	 * Filled by setButtonMap: each key is an Integer value from the given map, and each value is
	 * the matching driver button constant.
	 */
	public Hashtable buttonCodes = null;
	public int mouseX, mouseY, mouseLastButton;
	public boolean mouseBtnPressed;
	static int totalScanlines;
	// checksum value
	public long crc32;
	/**
	 * Each cheat table maps a code string to a Boolean enabled flag.
	 */
	Hashtable cheatsAR = new Hashtable(); // Action Replay game cheats
	Hashtable cheatsGG = new Hashtable(); // Game Genie game cheats
	Hashtable cheatsCustom = new Hashtable(); // custom game cheats
	Hashtable hashPatches = new Hashtable(); // hash byte patches
	protected double frameProgress = 0.0;
	public long fullDelta = 0;
	public int nbFrames = 0;
	/**
	 * runFrame uses this field as its loop variable, so renderScanline can read it during a frame;
	 * after a frame it equals getScanlineCount().
	 */
	protected int currentScanline = 0;

	/**
	 * The high bits of each code mark its group: 0x1x is player one (buttons 0x10-0x13, directions
	 * 0x18-0x1b), 0x2x is player two, and 0xFx holds the custom keys.
	 */
	public static final int P1_BUTTON_1 = 0x10;
	public static final int P1_BUTTON_2 = 0x11;
	public static final int P1_BUTTON_3 = 0x12;
	public static final int P1_BUTTON_4 = 0x13;
	public static final int P1_LEFT = 0x18;
	public static final int P1_RIGHT = 0x19;
	public static final int P1_UP = 0x1a;
	public static final int P1_DOWN = 0x1b;
	public static final int P1_START = 0x1c;
	public static final int P1_COIN = 0x1d;
	public static final int P1_SELECT = 0x1e;
	public static final int P2_BUTTON_1 = 0x20;
	public static final int P2_BUTTON_2 = 0x21;
	public static final int P2_BUTTON_3 = 0x22;
	public static final int P2_BUTTON_4 = 0x23;
	public static final int P2_LEFT = 0x28;
	public static final int P2_RIGHT = 0x29;
	public static final int P2_UP = 0x2a;
	public static final int P2_DOWN = 0x2b;
	public static final int P0_CUSTOM_0 = 0xf0;
	public static final int P0_CUSTOM_1 = 0xf1;
	public static final int P0_CUSTOM_2 = 0xf2;
	public static final int P0_CUSTOM_3 = 0xf3;
	public static final int P0_CUSTOM_4 = 0xf4;
	public static final int P0_CUSTOM_5 = 0xf5;
	public static final int P0_CUSTOM_6 = 0xf6;
	public static final int P0_CUSTOM_7 = 0xf7;
	public static final int P0_CUSTOM_8 = 0xf8;
	public static final int P0_CUSTOM_9 = 0xf9;
	public static final int P0_CUSTOM_PLUS = 0xfa;
	public static final int P0_CUSTOM_MINUS = 0xfb;
	public static final int P0_CUSTOM_STAR = 0xfc;
	public static final int P0_CUSTOM_FIRE = 0xfd;

	/**
	 * Keyboard codes start at 0x100, with digits at 0x100-0x109 (KEY_0 after KEY_9), letters at
	 * 0x10a-0x123 and special keys at 0x130-0x135.
	 */
	public static final int KEY_1 = 0x100;
	public static final int KEY_2 = 0x101;
	public static final int KEY_3 = 0x102;
	public static final int KEY_4 = 0x103;
	public static final int KEY_5 = 0x104;
	public static final int KEY_6 = 0x105;
	public static final int KEY_7 = 0x106;
	public static final int KEY_8 = 0x107;
	public static final int KEY_9 = 0x108;
	public static final int KEY_0 = 0x109;
	public static final int KEY_A = 0x10a;
	public static final int KEY_B = 0x10b;
	public static final int KEY_C = 0x10c;
	public static final int KEY_D = 0x10d;
	public static final int KEY_E = 0x10e;
	public static final int KEY_F = 0x10f;
	public static final int KEY_G = 0x110;
	public static final int KEY_H = 0x111;
	public static final int KEY_I = 0x112;
	public static final int KEY_J = 0x113;
	public static final int KEY_K = 0x114;
	public static final int KEY_L = 0x115;
	public static final int KEY_M = 0x116;
	public static final int KEY_N = 0x117;
	public static final int KEY_O = 0x118;
	public static final int KEY_P = 0x119;
	public static final int KEY_Q = 0x11a;
	public static final int KEY_R = 0x11b;
	public static final int KEY_S = 0x11c;
	public static final int KEY_T = 0x11d;
	public static final int KEY_U = 0x11e;
	public static final int KEY_V = 0x11f;
	public static final int KEY_W = 0x120;
	public static final int KEY_X = 0x121;
	public static final int KEY_Y = 0x122;
	public static final int KEY_Z = 0x123;
	public static final int KEY_SHIFT = 0x130;
	public static final int KEY_CAPS_LOCK = 0x131;
	public static final int KEY_TAB = 0x132;
	public static final int KEY_ENTER = 0x133;
	public static final int KEY_SPACE = 0x134;
	public static final int KEY_BACK_SPACE = 0x135;

	public PotatoDriver() {
		// get the system variable
		system = SystemUtils.getEmulator();
		buttonCodes = new Hashtable();
		// Each new driver replaces the emulator's CRC32 with a fresh one, and resetChecksum resets
		// that same object.
		system.crc = new CRC32();

		SoundChip.init();
	}

	/**
	 * The flag is stored even when no chips exist, so it still decides whether a later
	 * addSoundChip sets the chip up. Chips are touched only when the value changes: true to false
	 * pauses them, false to true resumes them, and an unchanged value does nothing.
	 */
	public final void setSoundEmulate(boolean emulate) {
		boolean oldEmulate = this.soundEmulate;

		this.soundEmulate = emulate;

		if (soundChips == null)
			return;

		if (oldEmulate & !emulate) {
			Iterator iter = soundChips.iterator();

			while (iter.hasNext()) {
				SoundChip current = (SoundChip) iter.next();

				current.pause();
			}
		} else if (!oldEmulate & emulate) {
			Iterator iter = soundChips.iterator();

			while (iter.hasNext()) {
				SoundChip current = (SoundChip) iter.next();

				current.resume();
			}
		}
	}

	public final PotatoDriver getDriver() {
		return this;
	}

	// drivers that host several games answer the game's own driver
	public PotatoDriver getGameDriver() {
		return this;
	}

	public static void initSoundState() {}

	/**
	 * Pauses every registered sound chip.
	 */
	public final void pauseSound() {
		if (soundChips == null)
			return;

		Iterator iter = soundChips.iterator();

		while (iter.hasNext()) {
			SoundChip chip = (SoundChip) iter.next();

			chip.pause();
		}
	}

	/**
	 * Resumes every registered sound chip.
	 */
	public final void resumeSound() {
		if (soundChips == null)
			return;

		Iterator iter = soundChips.iterator();

		while (iter.hasNext()) {
			SoundChip chip = (SoundChip) iter.next();

			chip.resume();
		}
	}

	/**
	 * Runs the same loop as pauseSound. Neither method changes soundEmulate.
	 */
	public final void pauseSoundChips() {
		if (soundChips == null)
			return;

		Iterator iter = soundChips.iterator();

		while (iter.hasNext()) {
			SoundChip chip = (SoundChip) iter.next();

			chip.pause();
		}
	}

	public final void resumeSoundChips() {
		if (soundChips == null)
			return;

		Iterator iter = soundChips.iterator();

		while (iter.hasNext()) {
			SoundChip chip = (SoundChip) iter.next();

			chip.resume();
		}
	}

	public static void initInputState() {}

	/**
	 * Writes the static field, so every driver instance sees the new emulator.
	 */
	public final void setSystem(PotatoEmulator system) {
		PotatoDriver.system = system;
	}

	public final static void setPixels(int[] newPixels) {
		pixels = newPixels;
	}

	public static final int[] getPixels() {
		return pixels;
	}

	// ROM loading
	public final void setRom(String rom) {
		this.rom = rom;
	}

	public static String getRomName() {
		return null;
	}

	/**
	 * Resets the shared CRC32 object; the crc32 field that getCrc32 returns is left unchanged.
	 */
	public void resetChecksum() {
		system.crc.reset();
	}

	public final long getCrc32() {
		return crc32;
	}

	// maps each key of newMap, the name of a button constant of the driver class, to that constant's value
	public final void setButtonMap(Hashtable newMap) {
		buttonCodes.clear();
		try {

			// getClass gives the runtime subclass, so getField finds the constants inherited from
			// here as well as public fields the subclass adds.
			Class driver = this.getClass();

			Iterator currentIter = newMap.keySet().iterator();

			while (currentIter.hasNext()) {
				String currentButton = (String) currentIter.next();

				// getInt(null) works only on static int fields. An unknown name or an unsuitable
				// field throws and ends the loop, which keeps the entries already added, while the
				// earlier map is already cleared. For example, {"P1_START": 13} stores 13 -> 0x1c.
				Integer buttonCode = driver.getField(currentButton).getInt(null);
				Integer keyCode = (Integer) newMap.get(currentButton);

				// If two names carry the same key code, whichever the Hashtable iterates last
				// wins.
				buttonCodes.put(keyCode, buttonCode);

			}

		} catch (Exception ex) {
			System.out.println("Unable to map controls");
			ex.printStackTrace();
		}
	}

	public abstract int getScreenWidth();

	public abstract int getScreenHeight();

	public abstract int getVisibleStartX();

	public abstract int getVisibleStartY();

	public static int getVersion() {
		return 0;
	}

	public static void initOverrides() {}

	public abstract int getVisibleEndX();

	public Vector getRomExtensions() {
		return null;
	}

	public abstract int getVisibleEndY();

	public abstract int getScanlineCount();

	public abstract float getXRatio();

	public abstract int getSoundSamplingRate();

	public abstract int getFrameRate();

	public double getFrameTimeFactor() {
		return 0.5;
	}

	public abstract void releaseButton(int button);

	public abstract void reset();

	public abstract int getSoundBitDepth();

	public static void initDefaults() {}

	public abstract int getStateSize();

	public void loadRom(InputStream romSource, int size) {}

	public abstract void pressButton(int button);

	public static void initCheats() {}

	public abstract void renderScanline(int line, boolean render);

	// features the driver supports
	public static boolean supportsActionReplayCheats() {
		return false;
	}
	
	public static boolean supportsGameGenieCheats() {
		return false;
	}

	public static boolean supportsNetplay() {
		return false;
	}

	public static boolean supportsCustomCheats() {
		return false;
	}
	// cheats support
	public final boolean addActionReplayCheat(String code, boolean enabled) {
		// A code that is already present keeps its first enabled flag. The method returns false in
		// every case, and a null code makes Hashtable throw.
		if (cheatsAR.get(code) == null) {
			cheatsAR.put(code, enabled);
		}

		return false;
	}

	public final boolean addGameGenieCheat(String code, boolean enabled) {
		if (cheatsGG.get(code) == null) {
			cheatsGG.put(code, enabled);
		}

		return false;
	}

	public final boolean addCustomCheat(String code, boolean enabled) {
		if (cheatsCustom.get(code) == null) {
			cheatsCustom.put(code, enabled);
		}

		return false;
	}

	/**
	 * Returns the live table, so a caller's changes alter the driver's cheats directly.
	 */
	public final Hashtable getActionReplayCheats() {
		return cheatsAR;
	}

	public final Hashtable getGameGenieCheats() {
		return cheatsGG;
	}

	public final Hashtable getCustomCheats() {
		return cheatsCustom;
	}

	public final void addSoundChip(SoundChip sound) {
		// Only the first chip creates the list and reads the rates from the subclass, so rate
		// changes after that are not picked up.
		if (!soundInited) {
			if (soundChips == null) {
				soundChips = new Vector();
			}

			// read values from driver
			soundSamplingRate = getSoundSamplingRate();
			soundBitDepth = getSoundBitDepth();
			soundInited = true;
		}

		soundChips.addElement(sound);

		// setup sound on the chip
		if (soundEmulate) {
			sound.setup(true, this.soundSamplingRate, this.soundBitDepth,
					getFrameRate());
		}
	}

	public final void runFrame(boolean doRender) {
		Thread.currentThread();
		// The count is taken before the frame runs, so a chip added during renderScanline is not
		// updated until the next frame.
		int chipCount = 0;
		if (soundChips != null) {
			chipCount = soundChips.size();
		}

		// skip the frame while a repaint is pending
		if (system.repaintRequested) {
			// A skipped frame renders no scanlines, leaves nbFrames unchanged and updates no
			// sound; yield lets other threads run first.
			Thread.yield();
			return;
		}

		// run every scanline of the frame
		int max = getScanlineCount();

		for (currentScanline = 0; currentScanline < max; currentScanline++) {
			renderScanline(currentScanline, doRender);
		}
		nbFrames++; // increment frame count

		if (soundChips == null)
			return;

		// Each chip updates once per frame, after all scanlines have run, in the order it was
		// registered.
		for (int i = 0; i < chipCount; i++) {
			SoundChip chip = (SoundChip) soundChips.get(i);
			chip.update();
		}
	}
}
