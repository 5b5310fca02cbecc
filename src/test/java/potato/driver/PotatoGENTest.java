package potato.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import potato.system.PotatoEmulator;
import potato.system.PotatoMultiApplet;
import potato.system.SystemUtils;

class PotatoGENTest {

	/** Sets the VDP up for a red backdrop on a 320 pixel screen, then loops. */
	static final int[] RED_SCREEN = {
			0x33FC, 0x8144, 0x00C0, 0x0004,           // move.w #$8144,$C00004: display on
			0x33FC, 0x8C81, 0x00C0, 0x0004,           // move.w #$8C81,$C00004: 40 cells
			0x33FC, 0x8700, 0x00C0, 0x0004,           // move.w #$8700,$C00004: backdrop colour 0
			0x23FC, 0xC000, 0x0000, 0x00C0, 0x0004,   // move.l #$C0000000,$C00004: CRAM 0
			0x33FC, 0x000E, 0x00C0, 0x0000,           // move.w #$000E,$C00000: red
			0x52B9, 0x00FF, 0x0000,                   // loop: addq.l #1,$FF0000
			0x60F8 };                                 // bra.s loop

	PotatoEmulator emulator;

	/** A cartridge with its stack at the top of RAM and the program at 0x200. */
	static byte[] rom(int... program) {
		byte[] rom = new byte[0x200 + program.length * 2];
		rom[1] = (byte) 0xff; rom[2] = (byte) 0xfe; rom[6] = 0x02;
		for (int i = 0; i < program.length; i++) {
			rom[0x200 + i * 2] = (byte) (program[i] >> 8);
			rom[0x201 + i * 2] = (byte) program[i];
		}
		return rom;
	}

	@BeforeEach
	void setUp() {
		emulator = new PotatoEmulator(new PotatoMultiApplet());
		SystemUtils.setEmulator(emulator);
	}

	PotatoGEN machine(int... program) {
		PotatoGEN gen = new PotatoGEN();
		byte[] rom = rom(program);
		gen.loadRom(new ByteArrayInputStream(rom), rom.length);
		gen.reset();
		return gen;
	}

	/**
	 * Display on, planes A and B at 0xC000 and 0xE000, no window, colour 1 red, tiles 2 and 3 (the
	 * 8x16 cell 1) all colour 1; then the given control port words.
	 */
	PotatoGEN screen(int... control) {
		PotatoGEN gen = machine(0x60FE);
		PotatoDriver.setPixels(new int[320 * 224]);
		int[] setup = { 0x8144, 0x8230, 0x8407, 0x8F02, 0x9200, 0xC002, 0x0000 };
		for (int w : setup)
			gen.writeWord(0xC00004, w);
		gen.writeWord(0xC00000, 0x000E);
		gen.writeWord(0xC00004, 0x4040);
		gen.writeWord(0xC00004, 0x0000);
		for (int i = 0; i < 32; i++)
			gen.writeWord(0xC00000, 0x1111);
		for (int w : control)
			gen.writeWord(0xC00004, w);
		return gen;
	}

	@Test
	void romChosenInTheFrontEndDrawsItsScreen() throws Exception {
		Hashtable options = new Hashtable();
		options.put("driver", "PotatoGEN");
		options.put("renderer", "PotatoBasicRenderer");
		options.put("sound", "false");
		emulator.init(options, new Hashtable());
		byte[] rom = rom(RED_SCREEN);
		emulator.loadRomNamed("red.bin", new ByteArrayInputStream(rom));
		emulator.reset();
		for (int i = 0; i < 3; i++)
			emulator.driver.runFrame(true);
		assertEquals(0xff0000, PotatoDriver.getPixels()[100 * 320 + 160] & 0xffffff);
		assertNotEquals(0, emulator.driver.crc32);
	}

	@Test
	void memoryMapRangesAndMirrors() {
		PotatoGEN gen = machine(0x60FE);
		assertEquals(0x0200, gen.readWord(0x000006));
		assertEquals(0x60, gen.readByte(0x000200));
		gen.writeWord(0xFF1234, 0xBEEF);
		assertEquals(0xBEEF, gen.readWord(0xE01234));
		assertEquals(0xEF, gen.readByte(0xFF1235));
		gen.writeByte(0x123456, 0x55); // ROM is not written
		assertEquals(0xff, gen.readByte(0x123456));
		assertEquals(0xa0, gen.readByte(0xA10001));
		// Z80 RAM is reached only while the 68000 holds the Z80's bus
		gen.writeByte(0xA00010, 0x42);
		assertEquals(0, gen.z80ram[0x10]);
		gen.writeWord(0xA11100, 0x0100);
		gen.writeByte(0xA00010, 0x42);
		assertEquals(0x42, gen.readByte(0xA02010));
	}

	@Test
	void padsFollowTheSelectLine() {
		PotatoGEN gen = machine(0x60FE);
		gen.writeByte(0xA10009, 0x40);
		gen.pressButton(PotatoDriver.P1_UP);
		gen.pressButton(PotatoDriver.P1_BUTTON_1);
		gen.pressButton(PotatoDriver.P1_START);
		gen.pressButton(PotatoDriver.P2_BUTTON_3);
		gen.writeByte(0xA10003, 0x40);
		assertEquals(0x7e, gen.readByte(0xA10003));   // TH high: C B R L D U, up pressed
		gen.writeByte(0xA10003, 0x00);
		assertEquals(0x02, gen.readByte(0xA10003));   // TH low: start and A pressed
		assertEquals(0x5f, gen.readByte(0xA10005));   // pad 2, input select high: C pressed
		gen.releaseButton(PotatoDriver.P1_START);
		gen.releaseButton(PotatoDriver.P1_BUTTON_1);
		assertEquals(0x32, gen.readByte(0xA10003) & 0x33);
	}

	@Test
	void z80BusRequestAndReset() {
		// Z80 program: ld a,(0x1000); inc a; ld (0x1000),a; jr -8
		int[] z80 = { 0x3A, 0x00, 0x10, 0x3C, 0x32, 0x00, 0x10, 0x18, 0xF7 };
		PotatoGEN gen = machine(0x60FE);
		assertEquals(1, gen.readByte(0xA11100) & 1);
		gen.writeWord(0xA11100, 0x0100);
		assertEquals(0, gen.readByte(0xA11100) & 1);
		for (int i = 0; i < z80.length; i++)
			gen.writeByte(0xA00000 + i, z80[i]);
		gen.runFrame(false);
		assertEquals(0, gen.readByte(0xA01000)); // still held in reset
		gen.writeWord(0xA11200, 0x0100);
		gen.runFrame(false);
		assertEquals(0, gen.readByte(0xA01000)); // bus still taken
		gen.writeWord(0xA11100, 0);
		gen.runFrame(false);
		gen.writeWord(0xA11100, 0x0100);
		assertNotEquals(0, gen.readByte(0xA01000));
	}

	@Test
	void z80WritesReachTheVdpPorts() {
		// Z80 program: VRAM write at 0x40 through the control port 0x7F04, then 0x12 to the data port
		int[] z80 = { 0x3E, 0x40, 0x32, 0x04, 0x7F, 0xAF, 0x32, 0x04, 0x7F,
				0x3E, 0x12, 0x32, 0x00, 0x7F, 0x18, 0xFE };
		PotatoGEN gen = machine(0x60FE);
		gen.writeWord(0xA11100, 0x0100);
		for (int i = 0; i < z80.length; i++)
			gen.writeByte(0xA00000 + i, z80[i]);
		gen.writeWord(0xA11200, 0x0100);
		gen.writeWord(0xA11100, 0);
		gen.runFrame(false);
		gen.writeWord(0xC00004, 0x0040);
		gen.writeWord(0xC00004, 0x0000);          // VRAM read at 0x40
		assertEquals(0x1212, gen.readWord(0xC00000));
	}

	@Test
	void dmaCopiesWorkRamToVram() {
		PotatoGEN gen = machine(0x60FE);
		for (int i = 0; i < 4; i++)
			gen.writeWord(0xFF0100 + i * 2, 0x1111 * (i + 1));
		int[] regs = { 0x8154, 0x8F02, 0x9304, 0x9400, 0x9580, 0x9680, 0x977F };
		for (int r : regs)
			gen.writeWord(0xC00004, r);          // DMA on, 4 words from 0xFF0100
		gen.writeWord(0xC00004, 0x4000);
		gen.writeWord(0xC00004, 0x0080);          // VRAM write at 0, DMA
		gen.writeWord(0xC00004, 0x0000);
		gen.writeWord(0xC00004, 0x0000);          // VRAM read at 0
		int[] read = new int[4];
		for (int i = 0; i < 4; i++)
			read[i] = gen.readWord(0xC00000);
		assertArrayEquals(new int[] { 0x1111, 0x2222, 0x3333, 0x4444 }, read);
	}

	@Test
	void soundPausesAndResumesWithNoChips() {
		PotatoGEN gen = machine(0x60FE);
		gen.soundChips = null;                    // as in a driver that adds no sound chip
		gen.pauseSound();
		gen.resumeSound();
		gen.pauseSoundChips();
		gen.resumeSoundChips();
	}

	@Test
	void interlacedPlanesDrawTheir8x16Cells() {
		// interlace mode 3 with shadow/highlight, then with a vertical scroll per two cells
		for (int mode : new int[] { 0x8C8F, 0x8B04 }) {
			PotatoGEN gen = screen(0x8C87, mode, 0x4000, 0x0003);
			gen.writeWord(0xC00000, 0x0001);      // plane A's first cell: cell 1
			gen.gpu.renderScanline(0, true);
			assertEquals(0xff0000, PotatoDriver.getPixels()[0] & 0xffffff);
		}
	}

	@Test
	void verticalScrollPerColumnStepsByTwoCells() {
		// plane A's second column scrolled by 8 lines shows row 1 there, holding tile 2
		PotatoGEN gen = screen(0x8C81, 0x8B04, 0x4004, 0x0010);
		gen.writeWord(0xC00000, 0x0008);
		gen.writeWord(0xC00004, 0x4044);
		gen.writeWord(0xC00004, 0x0003);
		gen.writeWord(0xC00000, 0x0002);
		gen.gpu.renderScanline(0, true);
		assertEquals(0xff0000, PotatoDriver.getPixels()[16] & 0xffffff);
	}

	@Test
	void interlacedWindowCoversAllItsLines() {
		// window on lines 0-15 across the screen, its table at 0xF000; its second row is cell 1
		PotatoGEN gen = screen(0x8C87, 0x9100, 0x9202, 0x833C, 0x7080, 0x0003);
		gen.writeWord(0xC00000, 0x0001);
		gen.gpu.renderScanline(12, true);
		assertEquals(0xff0000, PotatoDriver.getPixels()[12 * 320] & 0xffffff);
	}

	@Test
	void saveStateResumesTheSameMachine() throws Exception {
		PotatoGEN gen = machine(RED_SCREEN);
		gen.runFrame(false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(gen);
		out.close();
		int saved = gen.readWord(0xFF0002);
		gen.runFrame(false);
		PotatoGEN loaded = (PotatoGEN) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(saved, loaded.readWord(0xFF0002));
		loaded.runFrame(false);
		assertEquals(gen.readWord(0xFF0002), loaded.readWord(0xFF0002));
		assertEquals(gen.m68k.PC, loaded.m68k.PC);
	}
}
