package potato.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.z80.Z80Cpu;
import potato.gpu.VideoDisplayProcessor;
import potato.soundchip.FmSoundChip;
import potato.soundchip.PsgSoundChip;
import potato.system.SystemUtils;

/**
 * Sega Genesis driver: the 68000 memory map, the Z80 and its bus, the VDP, the two pads and the
 * YM2612 and SN76489 sound chips, run scanline by scanline (NTSC timing).
 */
public final class PotatoGEN extends PotatoDriver {

	// 68000 and Z80 cycles per scanline: 7.67 MHz and 3.58 MHz over 262 lines of 60 frames
	static final int M68K_CYCLES = 488;
	static final int Z80_CYCLES = 228;
	static final int Z80_INT_CYCLES = 171;
	static final int VBLANK_LINE = 224;

	/**
	 * Pad bit of each button code's low nibble: 0-2 are buttons 1-3 (A, B, C), 8-B the
	 * directions, C start. Bits follow the pad's order: 0 up, 1 down, 2 left, 3 right, 4 B, 5 C,
	 * 6 A, 7 start.
	 */
	static final int[] PAD_BITS = { 6, 4, 5, -1, -1, -1, -1, -1, 2, 3, 0, 1, 7, -1, -1, -1 };

	public M68kCpu m68k;
	Z80Cpu z80;
	Z80MemoryBus z80bus;
	FmSoundChip ym2612;
	PsgSoundChip sn76496;
	VideoDisplayProcessor gpu;

	byte[] cartridge = new byte[0];
	byte[] ram = new byte[0x10000];
	int[] z80ram = new int[0x2000];

	boolean z80BusRequested = false;
	boolean z80Reset = true;

	int[] padPressed = new int[2];  // pressed buttons of each pad, one bit each as in PAD_BITS
	int[] padData = new int[3];     // last value written to each data port
	int[] padControl = new int[3];  // direction of each data port's lines, 1 = output

	public PotatoGEN() {
		ym2612 = new FmSoundChip();
		sn76496 = new PsgSoundChip();
		m68k = new M68kCpu(this);
		// the VDP never calls the Z80, which needs the VDP's bus first
		gpu = new VideoDisplayProcessor(getPixels(), null, m68k, this);
		z80bus = new Z80MemoryBus(this, z80ram);
		z80 = new Z80Cpu(z80bus);
		addSoundChip(ym2612);
		addSoundChip(sn76496);
	}

	public int getScreenWidth() { return 320; }
	public int getScreenHeight() { return 224; }

	// the visible area: first x, first y, end x and end y
	public int getVisibleStartX() { return 0; }
	public int getVisibleStartY() { return 0; }
	public int getVisibleEndX() { return 320; }
	public int getVisibleEndY() { return 224; }

	public int getScanlineCount() { return 262; }
	public float getXRatio() { return 1; }
	public int getSoundSamplingRate() { return 22050; }
	// frames per second
	public int getFrameRate() { return 60; }
	public int getSoundBitDepth() { return 16; }
	public int getStateSize() { return 0; }

	// the ROM file extensions this driver loads
	public Vector getRomExtensions() {
		Vector extensions = new Vector();
		extensions.add("bin");
		extensions.add("gen");
		extensions.add("md");
		return extensions;
	}

	// loads the cartridge ROM
	public void loadRom(InputStream romSource, int size) {
		try {
			byte[] data = SystemUtils.readFully(romSource);
			cartridge = new byte[(data.length + 1) & ~1];
			System.arraycopy(data, 0, cartridge, 0, data.length);
			system.crc.update(data);
			crc32 = system.crc.getValue();
		} catch (IOException e) {
			System.out.println("Unable to read the ROM");
			e.printStackTrace();
		}
	}

	public void reset() {
		m68k.reset();
		z80BusRequested = false;
		z80Reset = true;
		z80.reset();
	}

	// key press
	public void pressButton(int button) {
		int player = (button >> 4) - 1, bit = PAD_BITS[button & 0xf];
		if (player >= 0 && player < 2 && bit >= 0)
			padPressed[player] |= 1 << bit;
	}

	// key release
	public void releaseButton(int button) {
		int player = (button >> 4) - 1, bit = PAD_BITS[button & 0xf];
		if (player >= 0 && player < 2 && bit >= 0)
			padPressed[player] &= ~(1 << bit);
	}

	public void renderScanline(int line, boolean render) {
		m68k.execute(M68K_CYCLES);
		if (!z80BusRequested && !z80Reset) {
			if (line == VBLANK_LINE) {
				// the Z80's interrupt line is held for part of the first line of vertical blanking
				z80.setInterruptLine(true);
				int done = z80.execute(Z80_INT_CYCLES);
				z80.setInterruptLine(false);
				z80.execute(Z80_CYCLES - done);
			} else {
				z80.execute(Z80_CYCLES);
			}
		}
		gpu.renderScanline(line, render);
	}

	/**
	 * The data port of a pad, three-button protocol: with the select line (TH, bit 6) high it
	 * reads C B right left down up, with it low start A 0 0 down up; a pressed button reads 0.
	 * Lines set as outputs read back the last value written.
	 */
	private int readPad(int port) {
		int input = 0x7f;
		if (port < 2) {
			boolean select = (padControl[port] & 0x40) == 0 || (padData[port] & 0x40) != 0;
			int pressed = padPressed[port];
			input = select ? 0x40 | (~pressed & 0x3f)
					: ~(((pressed >> 2) & 0x30) | (pressed & 0x03)) & 0x33;
		}
		return (input & ~padControl[port] & 0x7f) | (padData[port] & (padControl[port] | 0x80));
	}

	private int readIo(int address) {
		int port = (address & 0x1f) >> 1;
		if (port == 0)
			return 0xa0; // overseas, NTSC, no expansion unit
		if (port <= 3)
			return readPad(port - 1);
		if (port <= 6)
			return padControl[port - 4];
		return 0;
	}

	private void writeIo(int address, int data) {
		int port = (address & 0x1f) >> 1;
		if (port >= 1 && port <= 3)
			padData[port - 1] = data & 0xff;
		else if (port >= 4 && port <= 6)
			padControl[port - 4] = data & 0xff;
	}

	public int readByte(int address) {
		address &= 0xffffff;
		if (address < 0x400000)
			return address < cartridge.length ? cartridge[address] & 0xff : 0xff;
		if (address >= 0xe00000)
			return ram[address & 0xffff] & 0xff;
		if (address >= 0xc00000) {
			return gpu.readByte(address & 0x1f);
		}
		if (address < 0xa10000)
			return (z80BusRequested && address < 0xa08000) ? z80bus.read(address & 0x7fff) : 0xff;
		if (address < 0xa10020)
			return readIo(address);
		if ((address & 0xffff00) == 0xa11100)
			// bit 0 reads 0 once the 68000 holds the Z80's bus
			return (address & 1) == 0 ? (z80BusRequested ? 0 : 1) : 0;
		return 0xff;
	}

	public int readWord(int address) {
		address &= 0xfffffe;
		if (address < 0x400000)
			return address + 1 < cartridge.length
					? ((cartridge[address] & 0xff) << 8) | (cartridge[address + 1] & 0xff) : 0xffff;
		if (address >= 0xe00000) {
			int a = address & 0xffff;
			return ((ram[a] & 0xff) << 8) | (ram[a + 1] & 0xff);
		}
		if (address >= 0xc00000)
			return gpu.readWord(address & 0x1f);
		if (address >= 0xa10000 && address < 0xa10020) {
			int value = readIo(address);
			return (value << 8) | value;
		}
		// the Z80 space and the bus request answer the byte at the even address in both halves
		int value = readByte(address);
		return (value << 8) | value;
	}

	public void writeByte(int address, int data) {
		address &= 0xffffff;
		data &= 0xff;
		if (address >= 0xe00000) {
			ram[address & 0xffff] = (byte) data;
		} else if (address >= 0xc00000) {
			int port = address & 0x1f;
			if (port >= 0x10 && port < 0x18) {
				if ((port & 1) != 0)
					sn76496.write(data);
			} else {
				gpu.writeByte(port, data);
			}
		} else if (address >= 0xa00000 && address < 0xa10000) {
			if (z80BusRequested && address < 0xa08000)
				z80bus.write(address & 0x7fff, data);
		} else if (address < 0xa10020 && address >= 0xa10000) {
			writeIo(address, data);
		} else if ((address & 0xfffffe) == 0xa11100) {
			if ((address & 1) == 0)
				z80BusRequested = (data & 1) != 0;
		} else if ((address & 0xfffffe) == 0xa11200) {
			if ((address & 1) == 0) {
				// 0 holds the Z80 in reset, 1 lets it run from its reset state
				boolean reset = (data & 1) == 0;
				if (reset && !z80Reset)
					z80.reset();
				z80Reset = reset;
			}
		}
	}

	public void writeWord(int address, int data) {
		address &= 0xfffffe;
		data &= 0xffff;
		if (address >= 0xe00000) {
			ram[address & 0xffff] = (byte) (data >> 8);
			ram[(address & 0xffff) + 1] = (byte) data;
		} else if (address >= 0xc00000) {
			if ((address & 0x1f) >= 0x10)
				writeByte(address + 1, data);
			else
				gpu.writeWord(address & 0x1f, data);
		} else if (address >= 0xa10000 && address < 0xa10020) {
			writeIo(address, data);
		} else {
			// the Z80 space, bus request and reset take the high byte
			writeByte(address, data >> 8);
		}
	}

	// one byte of the 68000's space, for the Z80's bank window
	public int read(int address) {
		return readByte(address);
	}

	public void write(int address, int data) {
		writeByte(address, data);
	}

	// a word of ROM or RAM for the VDP's DMA
	public int readBusWord(int address) {
		return readWord(address);
	}
}
