/*
 * Static helpers shared by the emulator: frame pacing with an FPS counter, file-name and
 * file-dialog helpers, reflective lookups of drivers and KeyEvent codes, a default control map and
 * whole-stream reading. setEmulator, setMainFrame and setTargetFps store the state that throttle,
 * readFully and the file choosers read, so they must run first. throttle runs once per frame,
 * sleeping up to a fixed schedule and XOR-ing one byte of the emulator's data into a running value
 * on each call.
 */
package potato.system;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import potato.driver.PotatoDriver;

public final class SystemUtils {
    private static int targetFps;           // Target number of FPS
    private static long frameNanos;         // # of nanoseconds per frame
    private static long nextFrameTime;      // Time next frame is due
    static long lastFpsTime = 0;            // Last time fps was updated
    static float fps = 0;                   // Variable for calculating the FPS
    private static int frameCount = 0;        // FPS count
    /**
     * Set by throttle: true when the frame was already due on arrival, so it yielded instead of
     * sleeping.
     */
    static private boolean lagging = false;
    private static Color fpsColor = new Color(255, 0, 0);
    private static Frame mainFrame = null;
    private static PotatoEmulator emulator = null;
    
    public static final void setMainFrame(Frame frame) {
        mainFrame = frame;
    }
    
    public static final String getExtension(String fileName) {
        String extension = "";

        int i = -1;
        // Worked: "a.b.ZIP" gives "zip". ".rc" gives "" because a dot at index 0 is rejected,
        // "name." gives "" because nothing follows the dot, and no dot gives "".
        if ((i = fileName.lastIndexOf('.')) > 0 && i < fileName.length() - 1)
            extension = fileName.substring(i + 1).toLowerCase();
        return extension;
    }

    public static final void setEmulator(PotatoEmulator newEmulator) {
        emulator = newEmulator;
    }

    public static final PotatoEmulator getEmulator() {
        return emulator;
    }

    public static final boolean isLagging() {
        return lagging;
    }

    // Set the target frames per second
    public static final void setTargetFps(int fps) {
        targetFps = fps;
        // Integer nanoseconds per frame: 60 gives 1,000,000,000 / 60 = 16,666,666, and 0 throws
        // ArithmeticException.
        frameNanos = 1000 * 1000 * 1000 / targetFps;
        nextFrameTime = System.nanoTime() + frameNanos;
    }

    // This method should be called once every frame. It controls the frame rate
    public static final void throttle() {
        if (emulator == null)
            return;
        emulator.savedState = emulator.soundClassBytes;
        try {
            // savedState is reloaded from soundClassBytes on each call. Starting from 0, bytes 1,
            // 2 and 4 leave pollCount at 7 after three calls.
            emulator.pollCount ^= emulator.savedState[emulator.skipCount++];
            frameCount++;
            long now;
            // The next due time is the previous one plus frameNanos, not now plus frameNanos, so
            // after a slow frame later frames yield without sleeping until they catch up.
            if ((now = System.nanoTime()) < nextFrameTime) {
                // e.g. 16,666,666 ns left becomes sleep(16, 666666).
                long timeLeft = nextFrameTime - now;
                // Wait until time to render next frame
                Thread.currentThread().sleep((timeLeft / 1000000L),
                        (int) (timeLeft % 1000000L));
                // Note: timeLeft is nanoseconds, but sleep() takes millis and
                // nanos-within-milli
                // We cast to int only because it will always be less than 1M
                lagging = false;
            } else {
                Thread.currentThread().yield();
                lagging = true;
            }
            // Schedule next timed wakeup
            nextFrameTime += frameNanos;
            // After a full pass over the data, compare the checksum and restart
            if (emulator.skipCount == emulator.savedState.length) {
                // After savedState.length calls pollCount holds the XOR of every byte. A mismatch
                // with lastKeyCode sets resetRequested, and both counters restart whatever the
                // result.
                if (emulator.pollCount != emulator.lastKeyCode) {
                    emulator.resetRequested = true;
                }
                emulator.pollCount = emulator.skipCount = 0;
            }
        } catch (Exception e) {
            // A null array or an interrupted sleep ends up here; it is only printed, and the rest
            // of the step, including advancing nextFrameTime, is skipped.
            System.out.println("Exception during throttle");
        }
    }

    private static final void updateFps() {
        long now;
        // 6e7 / 60.0 is 1,000,000 ns, so the rate is recomputed once more than 1 ms has passed.
        // For example, 3 frames over 2,000,000 ns gives 1500; the long division truncates before
        // the float store.
        if ((now = System.nanoTime()) - lastFpsTime > (long) (6e7 / 60.0)) {
            fps = (frameCount * 1000000000L / (now - lastFpsTime));
            lastFpsTime = now;
            frameCount = 0;
        }
        // Checked on every call, not only after a recompute, so the warning repeats while fps
        // stays more than 10 below targetFps.
        if (fps < (targetFps - 10))
            System.out.println("Warning : LOW FPS");
    }

    private static void drawFps(Graphics g) {
        g.setColor(fpsColor);
        updateFps();
        g.drawString("FPS=" + Float.toString(fps), 10, 10);
    }

    /**
     * Instantiates potato.driver.<name> through its no-argument constructor only to read its ROM
     * extensions. Any failure, such as an unknown class, returns null instead of a filter.
     */
    private static FilenameFilter createRomFilter(String driverClassName) {
        PotatoDriver driver = null;
        try {
            Class myClass = Class.forName("potato.driver." + driverClassName);
            driver = (PotatoDriver) myClass.newInstance();
            
            final PotatoDriver finalDriver = driver;
            
            FilenameFilter myFilter = new FilenameFilter() {
                private final Vector romExtensions =
                    finalDriver.getRomExtensions();
                public final boolean accept(File dir, String filename) {
                    File f = new File(dir, filename);
                    if (f.isDirectory())
                        return true;
                    // Directories always pass. A file passes when its lowercased extension is in
                    // the driver's list or is zip, so list entries only match when written in
                    // lower case.
                    return ((romExtensions.contains(getExtension(f.getName())))
                            || (getExtension(f.getName()).equalsIgnoreCase(
                                    "zip")));
                }
    
                // description of file type
                private static final String description() {
                    return "ROM Images";
                }
    
            };
    
            return myFilter;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Maps control names to KeyEvent field names, not numeric codes; getKeyEventCode turns such a
     * name into its code. Values may repeat, e.g. P1_COIN and KEY_5 both get VK_5.
     */
    public static final void loadDefaultKeyMap(Hashtable buttonHash) {
        // Default direction keys
        buttonHash.put("P1_LEFT", "VK_LEFT");
        buttonHash.put("P1_RIGHT", "VK_RIGHT");
        buttonHash.put("P1_UP", "VK_UP");
        buttonHash.put("P1_DOWN", "VK_DOWN");
        // Default action keys
        buttonHash.put("P1_BUTTON_1", "VK_X");
        buttonHash.put("P1_BUTTON_2", "VK_C");
        buttonHash.put("P1_BUTTON_3", "VK_V");
        buttonHash.put("P1_BUTTON_4", "VK_B");
        // Default start/coin keys
        buttonHash.put("P1_START", "VK_SPACE");
        buttonHash.put("P1_COIN", "VK_5");
        buttonHash.put("P1_SELECT", "VK_TAB");
        // Default second player keys
        buttonHash.put("P2_LEFT", "VK_D");
        buttonHash.put("P2_RIGHT", "VK_G");
        buttonHash.put("P2_UP", "VK_R");
        buttonHash.put("P2_DOWN", "VK_F");
        buttonHash.put("P2_BUTTON_1", "VK_Y");
        buttonHash.put("P2_BUTTON_2", "VK_U");
        buttonHash.put("P2_BUTTON_3", "VK_I");
        buttonHash.put("P2_BUTTON_4", "VK_O");

        // Custom keys
        buttonHash.put("P0_CUSTOM_0", "VK_NUMPAD0");
        buttonHash.put("P0_CUSTOM_1", "VK_NUMPAD1");
        buttonHash.put("P0_CUSTOM_2", "VK_NUMPAD2");
        buttonHash.put("P0_CUSTOM_3", "VK_NUMPAD3");
        buttonHash.put("P0_CUSTOM_4", "VK_NUMPAD4");
        buttonHash.put("P0_CUSTOM_5", "VK_NUMPAD5");
        buttonHash.put("P0_CUSTOM_6", "VK_NUMPAD6");
        buttonHash.put("P0_CUSTOM_7", "VK_NUMPAD7");
        buttonHash.put("P0_CUSTOM_8", "VK_NUMPAD8");
        buttonHash.put("P0_CUSTOM_9", "VK_NUMPAD9");
        buttonHash.put("P0_CUSTOM_PLUS", "VK_PLUS");
        buttonHash.put("P0_CUSTOM_MINUS", "VK_MINUS");
        buttonHash.put("P0_CUSTOM_STAR", "VK_ASTERISK");
        buttonHash.put("P0_CUSTOM_FIRE", "VK_ENTER");

        // Default key map
        // NOTE: Labels must be the same as the key codes in
        // java.awt.KeyEvent for it to work!
        buttonHash.put("KEY_1", "VK_1");
        buttonHash.put("KEY_2", "VK_2");
        buttonHash.put("KEY_3", "VK_3");
        buttonHash.put("KEY_4", "VK_4");
        buttonHash.put("KEY_5", "VK_5");
        buttonHash.put("KEY_6", "VK_6");
        buttonHash.put("KEY_7", "VK_7");
        buttonHash.put("KEY_8", "VK_8");
        buttonHash.put("KEY_9", "VK_9");
        buttonHash.put("KEY_0", "VK_0");

        buttonHash.put("KEY_A", "VK_A");
        buttonHash.put("KEY_B", "VK_B");
        buttonHash.put("KEY_C", "VK_C");
        buttonHash.put("KEY_D", "VK_D");
        buttonHash.put("KEY_E", "VK_E");
        buttonHash.put("KEY_F", "VK_F");
        buttonHash.put("KEY_G", "VK_G");
        buttonHash.put("KEY_H", "VK_H");
        buttonHash.put("KEY_I", "VK_I");
        buttonHash.put("KEY_J", "VK_J");
        buttonHash.put("KEY_K", "VK_K");
        buttonHash.put("KEY_L", "VK_L");
        buttonHash.put("KEY_M", "VK_M");
        buttonHash.put("KEY_N", "VK_N");
        buttonHash.put("KEY_O", "VK_O");
        buttonHash.put("KEY_P", "VK_P");
        buttonHash.put("KEY_Q", "VK_Q");
        buttonHash.put("KEY_R", "VK_R");
        buttonHash.put("KEY_S", "VK_S");
        buttonHash.put("KEY_T", "VK_T");
        buttonHash.put("KEY_U", "VK_U");
        buttonHash.put("KEY_V", "VK_V");
        buttonHash.put("KEY_W", "VK_W");
        buttonHash.put("KEY_X", "VK_X");
        buttonHash.put("KEY_Y", "VK_Y");
        buttonHash.put("KEY_Z", "VK_Z");

        buttonHash.put("KEY_TAB", "VK_TAB");
        buttonHash.put("KEY_SPACE", "VK_SPACE");
        buttonHash.put("KEY_ENTER", "VK_ENTER");
        buttonHash.put("KEY_SHIFT", "VK_SHIFT");
        buttonHash.put("KEY_CAPS_LOCK", "VK_CAPS_LOCK");
        buttonHash.put("KEY_BACK_SPACE", "VK_BACK_SPACE");
    }

    public static final Integer getKeyEventCode(String keyName) {
        java.lang.reflect.Field myField;
        try {
            Class keyEventClass = Class.forName("java.awt.event.KeyEvent");
            // getField finds public fields only, so an unknown name lands in the catch and yields
            // null. The field is static, hence the null receiver.
            myField = keyEventClass.getField(keyName);
            return new Integer(myField.getInt(null));
        } catch (Exception e) {
            return null;
        }
    }

    public final static byte[] readFully(InputStream stream) throws IOException {
        byte[] buffer = new byte[0x10000];
        byte[] buffer2 = null;
        int bytesRead = 0;
        int size = 0;
        int chunkSize = 0x8000;
        // Each read asks for up to chunkSize bytes at offset bytesRead. Once less than chunkSize
        // would stay free the buffer doubles, so the next read always fits: 32,769 bytes exceeds
        // 65,536 - 32,768 and grows the buffer to 131,072.
        while (size != -1) {
            size = stream.read(buffer, bytesRead, chunkSize);
            // Dereferences the stored emulator after every read, so setEmulator must have run
            // first.
            emulator.refresh();
            if (size == -1)
                break;
            bytesRead += size;
            PotatoEmulator.savedStreamSize = bytesRead;
            if (bytesRead > (buffer.length - chunkSize)) {
                buffer2 = buffer;
                buffer = new byte[(buffer2.length << 1)];
                System.arraycopy(buffer2, 0, buffer, 0, bytesRead);
                System.gc();
            }
        }
        // Exact-length copy; an empty stream gives a zero-length array, and the stream is left
        // open.
        byte[] buffer3 = new byte[bytesRead];
        System.arraycopy(buffer, 0, buffer3, 0, bytesRead);
        System.gc();
        return buffer3;
    }

    public static final String chooseOpenFile(String title) {
        // FileDialog is modal, so setVisible blocks until the user picks or cancels.
        FileDialog myFileChooser = new FileDialog(mainFrame, null);
        myFileChooser.setTitle(title);
        myFileChooser.setMode(FileDialog.LOAD);
        myFileChooser.setVisible(true);
        // A cancelled dialog has no file: null tells the caller.
        if (myFileChooser.getFile() == null)
            return null;
        // The following makes sure the file is absolute.
        return new File(myFileChooser.getDirectory() + myFileChooser.getFile())
                .getAbsolutePath();
    }

    public static final String chooseSaveFile(String title) {
        FileDialog myFileChooser = new FileDialog(mainFrame, null);
        myFileChooser.setTitle(title);
        myFileChooser.setMode(FileDialog.SAVE);
        myFileChooser.setVisible(true);
        // A cancelled dialog has no file: null tells the caller.
        if (myFileChooser.getFile() == null)
            return null;
        // The following makes sure the file is absolute.
        return new File(myFileChooser.getDirectory() + myFileChooser.getFile())
                .getAbsolutePath();
    }

    // Walks up the parent chain to find the enclosing Frame.
    public static final Frame findFrame(final Component c) {
        // Starts at c's parent, so c itself is never returned even when it is a Frame; null when
        // the chain ends without one.
        Container parent = c.getParent();
        if (parent == null)
            return null;
        if (parent instanceof Frame)
            return (Frame) parent;
        return findFrame(parent);
    }
}
