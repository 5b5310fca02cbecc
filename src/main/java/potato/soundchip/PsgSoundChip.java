package potato.soundchip;

import potato.system.sound.SoundChip;

/**
 * Texas Instruments SN76489 programmable sound generator.
 */
public final class PsgSoundChip extends SoundChip {
	public void write(int data) {
	}
}
