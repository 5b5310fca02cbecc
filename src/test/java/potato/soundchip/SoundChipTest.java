package potato.soundchip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SoundChipTest {
	static final int FRAME = 367; // samples of one frame at 22050 Hz and 60 frames per second

	/** Renders six frames and answers their pitch in Hz from the zero crossings. */
	static double pitch(PsgSoundChip psg, FmSoundChip fm) {
		int[] s = new int[FRAME * 6];
		int crossings = 0;

		if (psg != null)
			psg.render(s, s.length);
		else
			fm.render(s, s.length);
		for (int i = 1; i < s.length; i++)
			if ((s[i - 1] < 0) != (s[i] < 0))
				crossings++;
		return crossings * 22050.0 / 2 / s.length;
	}

	static boolean silent(PsgSoundChip psg, FmSoundChip fm) {
		int[] s = new int[FRAME];

		if (psg != null)
			psg.render(s, FRAME);
		else
			fm.render(s, FRAME);
		for (int v : s)
			if (v != 0)
				return false;
		return true;
	}

	static void fm(FmSoundChip fm, int part, int reg, int data) {
		fm.write(part * 2, reg);
		fm.write(part * 2 + 1, data);
	}

	@Test
	void psgTonesAndNoiseHaveTheirPitchAndFallSilent() {
		PsgSoundChip psg = new PsgSoundChip();

		assertTrue(silent(psg, null));
		// channel 1 period 254 (latch low 4 bits, then the high 6), attenuation 0: 440 Hz
		psg.write(0xA0 | 254 & 0xF);
		psg.write(254 >> 4);
		psg.write(0xB0);
		assertEquals(440.4, pitch(psg, null), 440 * 0.03);
		psg.write(0xB2); // 4 dB down: same pitch, 10^(-4/20) of the level
		int[] s = new int[FRAME];
		psg.render(s, FRAME);
		assertEquals(2000 * 0.631, Math.abs(s[FRAME / 2]), 30);
		psg.write(0xBF);
		assertTrue(silent(psg, null));
		// periodic noise at clock / 512 shifts: a pulse every 16 shifts, 437 Hz
		psg.write(0xE0);
		psg.write(0xF0);
		assertEquals(3579545.0 / 512 / 16, pitch(psg, null), 437 * 0.03);
		psg.write(0xE4); // white noise crosses far more often
		assertTrue(pitch(psg, null) > 1000);
		psg.write(0xFF);
		assertTrue(silent(psg, null));
	}

	/** One operator (slot 4 of algorithm 7) sounding at full level with instant attack and release. */
	static void voice(FmSoundChip fm, int part, int ch, int block, int fnum, int mul) {
		fm(fm, part, 0xB0 + ch, 7);
		for (int slot = 0; slot < 16; slot += 4) {
			fm(fm, part, 0x30 + slot + ch, mul);
			fm(fm, part, 0x40 + slot + ch, slot == 12 ? 0 : 127);
			fm(fm, part, 0x50 + slot + ch, 31);
			fm(fm, part, 0x80 + slot + ch, 0x0F);
		}
		fm(fm, part, 0xA4 + ch, block << 3 | fnum >> 8);
		fm(fm, part, 0xA0 + ch, fnum & 0xFF);
	}

	@Test
	void fmKeyOnSoundsAtItsPitchUntilKeyOff() {
		FmSoundChip fm = new FmSoundChip();

		voice(fm, 0, 0, 4, 1083, 1); // channel 1: block 4, F-number 1083 = 440 Hz
		assertTrue(silent(null, fm));
		fm(fm, 0, 0x28, 0x80);
		assertEquals(440, pitch(null, fm), 440 * 0.03);
		fm(fm, 0, 0x28, 0x00);
		silent(null, fm); // releasing
		assertTrue(silent(null, fm));
		// channel 5 (part II), multiple 2: 880 Hz
		voice(fm, 1, 1, 4, 1083, 2);
		fm(fm, 0, 0x28, 0x85);
		assertEquals(880, pitch(null, fm), 880 * 0.03);
		// channel 3 in its special mode: slot 4 takes the channel's frequency, slot 1 its own
		voice(fm, 0, 2, 4, 1083, 1);
		fm(fm, 0, 0x28, 0x05);
		fm(fm, 0, 0x27, 0x40);
		fm(fm, 0, 0xAD, 5 << 3 | 1083 >> 8);
		fm(fm, 0, 0xA9, 1083 & 0xFF);
		fm(fm, 0, 0x28, 0x82);
		assertEquals(440, pitch(null, fm), 440 * 0.03);
		fm(fm, 0, 0x28, 0x02);
		fm(fm, 0, 0x4E, 127); // slot 4 muted, slot 1 opened and keyed: one octave up
		fm(fm, 0, 0x42, 0);
		fm(fm, 0, 0x28, 0x12);
		assertEquals(880, pitch(null, fm), 880 * 0.03);
	}

	@Test
	void timersRaiseTheirFlagsAfterTheirPeriods() {
		FmSoundChip fm = new FmSoundChip();
		int[] s = new int[400];

		fm(fm, 0, 0x24, 24 >> 2); // timer A: 1024 - 24 = 1000 chip samples, 18.8 ms
		fm(fm, 0, 0x25, 24 & 3);
		fm(fm, 0, 0x26, 0xFF); // timer B: 16 chip samples
		fm(fm, 0, 0x27, 0x0F);
		assertEquals(0x80, fm.read(0) & 0x80); // busy after a write
		fm.render(s, 100); // 241 chip samples
		assertEquals(2, fm.read(0));
		fm.render(s, 400);
		assertEquals(3, fm.read(0));
		fm(fm, 0, 0x27, 0x1F); // reset A's flag
		assertEquals(2, fm.read(0) & 3);
		fm(fm, 0, 0x27, 0x2B); // reset B's flag, A's flag disabled
		fm.render(s, 400);
		assertEquals(0, fm.read(0) & 1);
	}

	@Test
	void dacWritesReachChannelSixInOrderWhenEnabled() {
		FmSoundChip fm = new FmSoundChip();
		int[] s = new int[FRAME];

		fm(fm, 0, 0x2A, 0xFF);
		assertTrue(silent(null, fm));
		fm(fm, 0, 0x2B, 0x80);
		fm(fm, 0, 0x2A, 0xC0);
		fm(fm, 0, 0x2A, 0x40);
		fm.render(s, FRAME);
		assertEquals(0x40 << 5, s[10], 2);
		assertEquals(-0x40 << 5, s[FRAME - 10], 2);
		fm(fm, 1, 0xB6, 0); // channel 6 panned off
		assertTrue(silent(null, fm));
	}
}
