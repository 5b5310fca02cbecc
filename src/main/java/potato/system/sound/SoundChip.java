package potato.system.sound;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Base class of every emulated sound chip.
 * <p>
 * Each chip renders one frame of mono samples in update(); the chips that play mix their frames
 * into one shared output line, written once every playing chip has rendered the frame.
 * </p>
 */
public abstract class SoundChip implements Serializable {
	/** chips mixing into the line, in the order they were resumed */
	private static final Vector playing = new Vector();
	private static SourceDataLine line;
	private static boolean warned;
	private static int[] mix = new int[0];
	private static int mixed, mixLength;

	protected int samplingRate = 22050;
	private int framesPerSecond = 60;
	private long frames;
	private transient int[] buffer;

	/**
	 * Forgets the chips of any earlier driver.
	 */
	public static void init() {
		stopAll();
	}

	/**
	 * Silences every chip and closes the output line.
	 */
	public static synchronized void stopAll() {
		playing.clear();
		mixed = mixLength = 0;
		if (line != null)
			line.close();
		line = null;
	}

	public void setup(boolean enabled, int samplingRate, int bitDepth, int framesPerSecond) {
		this.samplingRate = samplingRate;
		this.framesPerSecond = framesPerSecond;
		if (enabled)
			resume();
		else
			pause();
	}

	/**
	 * Renders this frame's samples and, once every playing chip has done so, plays the mix.
	 */
	public void update() {
		long f = frames++;
		int n = (int) ((f + 1) * samplingRate / framesPerSecond - f * samplingRate / framesPerSecond);

		if (buffer == null || buffer.length < n)
			buffer = new int[n];
		render(buffer, n);

		byte[] out;
		SourceDataLine target;

		synchronized (SoundChip.class) {
			if (line == null || !playing.contains(this))
				return;
			if (mix.length < n)
				mix = Arrays.copyOf(mix, n);
			for (int i = 0; i < n; i++)
				mix[i] += buffer[i];
			mixLength = Math.max(mixLength, n);
			if (++mixed < playing.size())
				return;
			out = new byte[mixLength * 2];
			for (int i = 0; i < mixLength; i++) {
				int s = Math.max(-32768, Math.min(32767, mix[i]));

				out[2 * i] = (byte) s;
				out[2 * i + 1] = (byte) (s >> 8);
				mix[i] = 0;
			}
			mixed = mixLength = 0;
			target = line;
		}
		target.write(out, 0, out.length);
	}

	/**
	 * Puts the chip's next <code>samples</code> output samples, 16-bit signed, into
	 * <code>buffer</code>.
	 */
	protected abstract void render(int[] buffer, int samples);

	/**
	 * Stops this chip's output; the line stops once no chip plays.
	 */
	public void pause() {
		synchronized (SoundChip.class) {
			if (!playing.remove(this))
				return;
			restartMix();
			if (playing.isEmpty() && line != null) {
				line.stop();
				line.flush();
			}
		}
	}

	/**
	 * Plays this chip's output, opening the shared line when there is none.
	 */
	public void resume() {
		synchronized (SoundChip.class) {
			if (playing.contains(this))
				return;
			if (line == null) {
				try {
					AudioFormat format = new AudioFormat(samplingRate, 16, 1, true, false);

					line = AudioSystem.getSourceDataLine(format);
					line.open(format, samplingRate / framesPerSecond * 12);
				} catch (Exception e) {
					line = null;
					if (!warned)
						System.out.println("No audio line, sound is not played: " + e);
					warned = true;
					return;
				}
			}
			playing.add(this);
			restartMix();
			line.start();
		}
	}

	private static void restartMix() {
		Arrays.fill(mix, 0);
		mixed = mixLength = 0;
	}
}
