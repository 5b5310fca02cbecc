package potato.soundchip;

import java.util.Arrays;

import potato.system.sound.SoundChip;

/**
 * Yamaha YM2612 FM sound chip: six channels of four operators, an LFO, timers A and B and a DAC
 * that can take the place of channel 6. SSG-EG and the CSM key-on are not modelled.
 */
public final class FmSoundChip extends SoundChip {
	private static final double CLOCK = 7670453.0;
	/** the chip makes one sample every 144 clocks */
	private static final double RATE = CLOCK / 144;
	/** 14-bit sine, and attenuation (1/64 octave steps) to 16-bit gain */
	private static final int[] SINE = new int[1024], GAIN = new int[1024];
	/** register offset of each of the 24 operators; slots 2 and 3 are swapped in the map */
	private static final int[] OFFSET = new int[24];
	/** detune in phase steps, for detune 1-3 and key codes 0-31 */
	private static final int[] DETUNE = {
		0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 8, 8,
		1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 16, 16, 16, 16,
		2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20, 22, 22, 22, 22 };
	/** envelope steps over eight cycles, by rate & 3, for rates below 48 and from 48 */
	private static final int[][] EG_STEP = {
		{ 0, 1, 0, 1, 0, 1, 0, 1 }, { 0, 1, 0, 1, 1, 1, 0, 1 }, { 0, 1, 1, 1, 0, 1, 1, 1 }, { 0, 1, 1, 1, 1, 1, 1, 1 },
		{ 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 2, 1, 1, 1, 2 }, { 1, 2, 1, 2, 1, 2, 1, 2 }, { 1, 2, 2, 2, 1, 2, 2, 2 } };
	/** samples per LFO step (128 steps a cycle) */
	private static final int[] LFO_PERIOD = { 108, 77, 71, 67, 62, 44, 8, 5 };
	private static final int[] AM_SHIFT = { 8, 3, 1, 0 };
	/** PM depth in cents at the LFO peak */
	private static final double[] PM_DEPTH = { 0, 3.4, 6.7, 10, 14, 20, 40, 80 };

	static {
		for (int i = 0; i < 1024; i++) {
			SINE[i] = (int) Math.round(8191 * Math.sin((i + 0.5) * Math.PI / 512));
			GAIN[i] = (int) Math.round(65536 * Math.pow(2, -i / 64.0));
		}
		for (int o = 0; o < 24; o++)
			OFFSET[o] = (o / 12) << 8 | (o >> 2) % 3 | new int[] { 0, 8, 4, 12 }[o & 3];
	}

	/** registers, part II at 0x100 */
	private final int[] regs = new int[0x200];
	/** block << 11 | F-number of channels 1-6, then of channel 3's operators 1-3 in its special mode */
	private final int[] freq = new int[9];
	/** attack, decay, sustain and release are envelope states 0-3 */
	private final int[] phase = new int[24], envelope = new int[24], state = new int[24];
	/** the last two outputs of each channel's operator 1, for feedback */
	private final int[] feedback = new int[12];
	private final int[] dacWrites = new int[1024];
	private int address, latch, latch3, status, busy, timerA, timerB, dacCount, dac = 0x80;
	private int lfoStep, lfoCount, egCount, egDivider, amLevel;
	private double ticks; // chip samples not yet rendered

	public FmSoundChip() {
		Arrays.fill(envelope, 1023);
		Arrays.fill(state, 3);
		for (int i = 0; i < 3; i++)
			regs[0xB4 + i] = regs[0x1B4 + i] = 0xC0;
	}

	/**
	 * Answers the status: bit 7 busy (until read once after a data write), bits 0 and 1 the timer
	 * A and B overflow flags.
	 */
	public int read(int port) {
		int s = status | busy;

		busy = 0;
		return s;
	}

	/**
	 * Ports 0 and 2 take the register address of part I and II, ports 1 and 3 the data.
	 */
	public void write(int port, int data) {
		data &= 0xFF;
		if ((port & 1) == 0) {
			address = (port & 2) << 7 | data;
			return;
		}
		busy = 0x80;
		int a = address, old = regs[a], ch = (a >> 8) * 3 + (a & 3);

		if (a >= 0x100 && a < 0x130)
			return;
		regs[a] = data;
		switch (a) {
		case 0x22:
			if ((data & 8) == 0)
				lfoStep = lfoCount = 0;
			break;
		case 0x27:
			if ((data & ~old & 1) != 0)
				timerA = 1024 - (regs[0x24] << 2 | regs[0x25] & 3);
			if ((data & ~old & 2) != 0)
				timerB = (256 - regs[0x26]) << 4;
			status &= ~(data >> 4 & 3);
			break;
		case 0x28:
			key(data);
			break;
		case 0x2A:
			dacWrites[Math.min(dacCount++, 1023)] = data;
			break;
		default:
			if ((a & 3) == 3)
				break;
			if ((a & 0xFC) == 0xA4)
				latch = data;
			else if ((a & 0xFC) == 0xA0)
				freq[ch] = (latch & 0x3F) << 8 | data;
			else if (a >= 0xAC && a < 0xAF)
				latch3 = data;
			else if (a >= 0xA8 && a < 0xAB)
				freq[6 + ((a & 3) + 2) % 3] = (latch3 & 0x3F) << 8 | data;
		}
	}

	/** Register 0x28: bits 0-2 the channel, bits 4-7 key operators 1-4 on or off. */
	private void key(int data) {
		int ch = data & 3;

		if (ch == 3)
			return;
		ch += (data & 4) != 0 ? 3 : 0;
		for (int s = 0; s < 4; s++) {
			int o = ch * 4 + s;

			if ((data & (0x10 << s)) == 0) {
				state[o] = 3;
			} else if (state[o] == 3) {
				state[o] = 0;
				phase[o] = 0;
			}
		}
	}

	protected void render(int[] buffer, int samples) {
		double step = RATE / samplingRate;
		int total = (int) (ticks + step * samples), done = 0, queued = Math.min(dacCount, 1024), next = 0;

		for (int i = 0; i < samples; i++) {
			ticks += step;
			int n = (int) ticks, sum = 0;

			ticks -= n;
			// the frame's DAC writes are spread evenly over its samples
			for (int t = 0; t < n; t++, done++) {
				while (next < queued && (long) next * total <= (long) done * queued)
					dac = dacWrites[next++];
				sum += tick();
			}
			buffer[i] = n > 0 ? sum / (2 * n) : 0;
		}
		if (queued > 0)
			dac = dacWrites[queued - 1];
		dacCount = 0;
	}

	/** Runs the chip for one of its samples and answers the sum of the channels. */
	private int tick() {
		int lfo = regs[0x22], mode = regs[0x27], sum = 0;

		if ((lfo & 8) != 0 && ++lfoCount >= LFO_PERIOD[lfo & 7]) {
			lfoCount = 0;
			lfoStep = (lfoStep + 1) & 127;
		}
		if ((mode & 1) != 0 && --timerA <= 0) {
			timerA = 1024 - (regs[0x24] << 2 | regs[0x25] & 3);
			status |= mode >> 2 & 1;
		}
		if ((mode & 2) != 0 && --timerB <= 0) {
			timerB = (256 - regs[0x26]) << 4;
			status |= mode >> 2 & 2;
		}
		boolean eg = ++egDivider == 3;

		if (eg) {
			egDivider = 0;
			egCount++;
		}
		int am = lfoStep < 64 ? lfoStep * 2 : (127 - lfoStep) * 2;
		int tri = lfoStep < 32 ? lfoStep : lfoStep < 96 ? 64 - lfoStep : lfoStep - 128;

		for (int ch = 0; ch < 6; ch++) {
			int c = (ch / 3) << 8 | ch % 3, pan = regs[0xB4 + c], fb = regs[0xB0 + c] >> 3 & 7;
			int o = ch * 4, out;

			amLevel = am >> AM_SHIFT[pan >> 4 & 3];
			int a = op(o, fb == 0 ? 0 : (feedback[2 * ch] + feedback[2 * ch + 1]) >> (9 - fb));

			feedback[2 * ch + 1] = feedback[2 * ch];
			feedback[2 * ch] = a;
			switch (regs[0xB0 + c] & 7) {
			case 0:
				out = op(o + 3, op(o + 2, op(o + 1, a)));
				break;
			case 1:
				out = op(o + 3, op(o + 2, a + op(o + 1, 0)));
				break;
			case 2:
				out = op(o + 3, a + op(o + 2, op(o + 1, 0)));
				break;
			case 3:
				out = op(o + 3, op(o + 1, a) + op(o + 2, 0));
				break;
			case 4:
				out = op(o + 1, a) + op(o + 3, op(o + 2, 0));
				break;
			case 5:
				out = op(o + 1, a) + op(o + 2, a) + op(o + 3, a);
				break;
			case 6:
				out = op(o + 1, a) + op(o + 2, 0) + op(o + 3, 0);
				break;
			default:
				out = a + op(o + 1, 0) + op(o + 2, 0) + op(o + 3, 0);
			}
			if (ch == 5 && (regs[0x2B] & 0x80) != 0)
				out = (dac - 0x80) << 6;
			if ((pan & 0xC0) != 0)
				sum += Math.max(-8192, Math.min(8191, out));
			double pm = PM_DEPTH[pan & 7] * tri / 55400; // cents to a frequency factor, tri peaks at 32

			for (int s = 0; s < 4; s++)
				advance(o + s, eg, pm);
		}
		return sum;
	}

	/** Answers an operator's output for a modulation input. */
	private int op(int o, int mod) {
		int att = envelope[o] + ((regs[0x40 + OFFSET[o]] & 0x7F) << 3)
				+ ((regs[0x60 + OFFSET[o]] & 0x80) != 0 ? amLevel : 0);

		return att > 1023 ? 0 : SINE[((phase[o] >> 10) + (mod >> 1)) & 1023] * GAIN[att] >> 16;
	}

	/** Steps an operator's phase by its frequency, detune and multiple, and its envelope. */
	private void advance(int o, boolean eg, double pm) {
		int f = o >> 2 == 2 && (regs[0x27] & 0xC0) != 0 && (o & 3) < 3 ? freq[6 + (o & 3)] : freq[o >> 2];
		int fn = f & 0x7FF, block = f >> 11, hi = fn >> 7, dm = regs[0x30 + OFFSET[o]], dt = dm >> 4 & 3;
		int kc = block << 2 | (fn >> 9 & 2) | (hi > 8 || hi == 7 ? 1 : 0);
		int inc = ((fn + (int) (fn * pm)) << block) >> 1;

		if (dt != 0)
			inc += (dm & 0x40) != 0 ? -DETUNE[dt * 32 - 32 + kc] : DETUNE[dt * 32 - 32 + kc];
		inc &= 0x1FFFF;
		phase[o] = (phase[o] + ((dm & 15) == 0 ? inc >> 1 : inc * (dm & 15))) & 0xFFFFF;
		if (eg)
			envelope(o, kc);
	}

	/** One envelope generator step of an operator. */
	private void envelope(int o, int kc) {
		int off = OFFSET[o], st = state[o], e = envelope[o];
		int r = st == 3 ? (regs[0x80 + off] & 15) * 2 + 1 : regs[0x50 + st * 0x10 + off] & 31;

		if (r == 0)
			return;
		int rate = Math.min(63, 2 * r + (kc >> (3 - (regs[0x50 + off] >> 6))));
		int shift = Math.max(0, 11 - (rate >> 2));

		if ((egCount & ((1 << shift) - 1)) != 0)
			return;
		int cycle = egCount >> shift & 7;
		int step = rate >= 60 ? 8 : rate >= 48 ? EG_STEP[4 + (rate & 3)][cycle] << ((rate >> 2) - 12)
				: EG_STEP[rate & 3][cycle];

		if (st == 0) {
			e = rate >= 62 ? 0 : e + (~e * step >> 4);
			if (e <= 0) {
				e = 0;
				st = 1;
			}
		} else {
			int sl = regs[0x80 + off] >> 4;

			e = Math.min(1023, e + step);
			if (st == 1 && e >= (sl == 15 ? 31 : sl) << 5)
				st = 2;
		}
		envelope[o] = e;
		state[o] = st;
	}
}
