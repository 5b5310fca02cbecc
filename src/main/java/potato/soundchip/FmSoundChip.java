package potato.soundchip;

import potato.system.sound.SoundChip;

/**
 * Yamaha YM2612 FM sound chip.
 */
public final class FmSoundChip extends SoundChip {
	public int read(int port) {
		return 0;
	}

	public void write(int port, int data) {
	}
}
