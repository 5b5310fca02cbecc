package potato.system.sound;

import java.io.Serializable;

/**
 * Base class of every emulated sound chip.
 */
public abstract class SoundChip implements Serializable {
	public static void init() {
	}

	public static void stopAll() {
	}

	public void setup(boolean enabled, int samplingRate, int bitDepth, int framesPerSecond) {
	}

	public void update() {
	}

	public void pause() {
	}

	public void resume() {
	}
}
