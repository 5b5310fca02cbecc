package potato.soundchip;

import potato.system.sound.SoundChip;

/**
 * Texas Instruments SN76489 programmable sound generator, in the variant built into the Genesis
 * VDP: three square wave channels and a noise channel with a 16-bit shift register.
 */
public final class PsgSoundChip extends SoundChip {
	private static final double CLOCK = 3579545.0;
	/** output level of each attenuation step, 2 dB apart; 15 is silence */
	private static final int[] VOLUME = new int[16];

	static {
		for (int i = 0; i < 15; i++)
			VOLUME[i] = (int) (2000 * Math.pow(10, -i / 10.0));
	}

	/** tone periods of channels 0-2, then the noise control */
	private final int[] period = new int[4];
	private final int[] attenuation = { 15, 15, 15, 15 };
	private final int[] counter = new int[4];
	private final int[] output = { 1, 1, 1, 1 };
	private int latched, noise = 0x8000;
	private double ticks; // chip ticks (clock / 16) not yet rendered

	public void write(int data) {
		if ((data & 0x80) != 0) {
			latched = (data >> 4) & 7;
			set(0x3F0, data & 0xF);
		} else if ((latched & 1) == 0 && latched != 6) {
			set(0xF, (data & 0x3F) << 4);
		} else {
			set(0, data & 0xF);
		}
	}

	/** Sets the latched register to <code>bits</code>, a tone period keeping its <code>keep</code> bits. */
	private void set(int keep, int bits) {
		int ch = latched >> 1;

		if ((latched & 1) != 0) {
			attenuation[ch] = bits;
		} else if (ch < 3) {
			period[ch] = (period[ch] & keep) | bits;
		} else {
			period[3] = bits & 7;
			noise = 0x8000;
		}
	}

	protected void render(int[] buffer, int samples) {
		double step = CLOCK / 16 / samplingRate;

		for (int i = 0; i < samples; i++) {
			ticks += step;
			int n = (int) ticks, sum = 0;

			ticks -= n;
			for (int t = 0; t < n; t++) {
				for (int ch = 0; ch < 4; ch++) {
					if (--counter[ch] > 0)
						continue;
					int p = ch < 3 ? period[ch] : (period[3] & 3) == 3 ? period[2] : 0x10 << (period[3] & 3);

					counter[ch] = Math.max(p, 1);
					if (ch < 3) {
						output[ch] = p > 1 ? -output[ch] : 1;
					} else if ((output[ch] = -output[ch]) > 0) {
						// the shift register steps on each rising edge of the noise counter
						int in = (period[3] & 4) != 0 ? (noise ^ (noise >> 3)) & 1 : noise & 1;

						noise = (noise >> 1) | (in << 15);
					}
				}
				for (int ch = 0; ch < 3; ch++)
					sum += output[ch] * VOLUME[attenuation[ch]];
				sum += ((noise & 1) * 2 - 1) * VOLUME[attenuation[3]];
			}
			buffer[i] = n > 0 ? sum / n : 0;
		}
	}
}
