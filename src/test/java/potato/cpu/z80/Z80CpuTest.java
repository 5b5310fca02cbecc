/*
 * Drives the Z80 core directly. Each test writes a hex program into a 64 KB int array with load,
 * runs it, and checks the words it pushed, the bytes it stored, or the values execute(1) returns
 * for each instruction. The shared bus either maps the whole array flat or, when genesisMap is
 * set, gives a sound CPU view. In that view there are 8 KB of mirrored RAM, and YM and PSG writes
 * are captured into lists. Data blocks go in through the same load call, and the core it returns
 * is then ignored.
 */
package potato.cpu.z80;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Programs written as bytes and run by the core over a 64 KB array; results are stored to memory
 * or pushed (PUSH AF after each step, SP starting at 0x8000).
 */
public class Z80CpuTest {
	private final int[] mem = new int[0x10000];
	/**
	 * Each ym entry is (port << 8) | data, so 0x0F written to 0x4001 is kept as 0x10F; psg keeps
	 * the raw bytes written to 0x7F11.
	 */
	private final List<Integer> ym = new ArrayList<>(), psg = new ArrayList<>();
	/**
	 * Picks the bus mapping; only soundProgramOnGenesisMap sets it.
	 */
	private boolean genesisMap;

	private final Z80Bus bus = new Z80Bus() {
		public void reset() {
		}

		public void write(int iAddress, int iData) {
			// With genesisMap, RAM below 0x4000 repeats every 0x2000 bytes, so 0x3F00 lands on
			// 0x1F00; writes to addresses not listed here are dropped.
			if (!genesisMap || iAddress < 0x4000)
				mem[genesisMap ? iAddress & 0x1FFF : iAddress] = iData;
			else if (iAddress < 0x6000)
				ym.add(((iAddress & 3) << 8) | iData);
			else if (iAddress == 0x7F11)
				psg.add(iData);
		}

		public int read(int iAddress) {
			// Reads at 0x4000 and above give 0xFF on the Genesis mapping, so a program there
			// cannot read back YM or PSG state.
			return genesisMap ? (iAddress < 0x4000 ? mem[iAddress & 0x1FFF] : 0xFF) : mem[iAddress];
		}

		public int getOpenBus() {
			return 0xFF;
		}
	};

	private Z80Cpu load(int at, String hex) {
		// Two hex digits make one byte once spaces are gone; an odd digit count makes substring
		// throw.
		hex = hex.replace(" ", "");
		for (int k = 0; k < hex.length(); k += 2)
			mem[at + k / 2] = Integer.parseInt(hex.substring(k, k + 2), 16);
		// A new core is built on the same bus on every call, so loading data after the program
		// does not change memory the program already holds.
		return new Z80Cpu(bus);
	}

	/** Value pushed by the k-th push of a program whose stack starts at 0x8000. */
	private int pushed(int k) {
		// The stack grows down from 0x8000, so push 0 keeps its high byte at 0x7FFF and its low
		// byte at 0x7FFE, and push 1 uses 0x7FFD and 0x7FFC.
		return (mem[0x7FFF - 2 * k] << 8) | mem[0x7FFE - 2 * k];
	}

	private int[] pushes(int n) {
		int[] v = new int[n];
		for (int k = 0; k < n; k++)
			v[k] = pushed(k);
		return v;
	}

	/**
	 * Calls execute(1) n times and keeps each return, which the tests compare with per-instruction
	 * counts such as 10 for the first instruction.
	 */
	private int[] steps(Z80Cpu cpu, int n) {
		int[] v = new int[n];
		for (int k = 0; k < n; k++)
			v[k] = cpu.execute(1);
		return v;
	}

	@Test
	public void arithmetic8() {
		load(0, "310080 3E7F C601 F5 37 3E10 CEF0 F5 3E00 D601 F5 3E80 37 DE00 F5 3E40 FE50 F5"
				+ "3E15 C627 27 F5 D608 27 F5 3E7F 3C F5 AF 3D F5 3E0F E6F3 F5 F680 ED44 F5 76").execute(1000);
		assertArrayEquals(new int[] { 0x8094, 0x0101, 0xFFBB, 0x7F3E, 0x4083, 0x4214, 0x3422, 0x8094, 0xFFBA,
				0x0314, 0x7D3B }, pushes(11));
	}

	@Test
	public void arithmetic16() {
		load(0, "310080 21FF7F 010100 AF 09 F5 ED4A F5 37 ED42 F5 220090 ED42 11FFFF 13 ED530290 1B"
				+ "ED5B0090 EB 19 220490 29 F5 220690 76").execute(1000);
		assertArrayEquals(new int[] { 0x0054, 0x0080, 0x003E, 0x0039 }, pushes(4));
		assertArrayEquals(new int[] { 0xFF, 0x7F, 0, 0, 0xFD, 0xFF, 0xFA, 0xFF }, java.util.Arrays.copyOfRange(mem, 0x9000, 0x9008));
	}

	@Test
	public void rotatesAndBits() {
		load(0, "310080 AF 3E81 07 F5 1F F5 0680 CB00 CB38 0E85 CB29 CB11 CB19 CB31 79 F5 CB7F F5 CB77 F5"
				+ "210090 360F CBFE CB86 3E12 ED6F F5 C5 76").execute(1000);
		assertArrayEquals(new int[] { 0x0345, 0x8145, 0x8581, 0x8591, 0x8555, 0x180D, 0x0085 }, pushes(7));
		assertEquals(0xE2, mem[0x9000]);
	}

	@Test
	public void blockTransfersAndSearches() {
		Z80Cpu cpu = load(0, "310080 AF 210090 1100A0 010500 EDB0 F5 E5 D5 C5 2104A0 1114A0 010500 EDB8"
				+ "210090 011000 3E43 EDB1 F5 E5 C5 76");
		load(0x9000, "4142434445");
		assertArrayEquals(new int[] { 10, 4, 10, 10, 10, 21, 21, 21, 21, 16 }, steps(cpu, 10));
		cpu.execute(1000);
		assertArrayEquals(new int[] { 0x0040, 0x9005, 0xA005, 0, 0x4346, 0x9003, 0x000D }, pushes(7));
		for (int k = 0; k < 5; k++)
			assertEquals((0x41 + k) * 0x101, (mem[0xA000 + k] << 8) | mem[0xA010 + k]);
	}

	@Test
	public void indexRegisters() {
		Z80Cpu cpu = load(0, "310080 210000 01FF00 DD210090 FD211090 DD3605AA DD7E05 FD77FE FD34FE DD6605"
				+ "DD2612 DD2C DDE5 E5 FDCBFED6 FDCBFE3F F5 FD86FE 322290 DD09 DD222090 76");
		assertArrayEquals(new int[] { 10, 10, 10, 14, 14, 19, 19, 19, 23, 19, 11, 8, 15, 11, 23, 23 }, steps(cpu, 16));
		cpu.execute(1000);
		assertEquals(0xAA, mem[0x9005]);
		assertEquals(0x57, mem[0x900E]);
		assertArrayEquals(new int[] { 0x1201, 0xAA00, 0x5701 }, pushes(3));
		assertEquals(0xAE, mem[0x9022]);
		assertEquals(0x1300, mem[0x9020] | (mem[0x9021] << 8));
	}

	@Test
	public void jumpsCallsReturns() {
		Z80Cpu cpu = load(0, "310080 AF 2002 2801 76 0603 3C 10FD CD2000 C42000 CC2000 FF 320090 76");
		load(0x20, "3C C8 C9");
		load(0x38, "3C C34000");
		load(0x40, "214500 E9 76 D0");
		assertArrayEquals(new int[] { 10, 4, 7, 12, 7, 4, 13, 4, 13, 4, 8, 17, 4, 5, 10, 17, 4, 5, 10, 10, 11, 4, 10,
				10, 4, 11, 13, 4 }, steps(cpu, 28));
		assertEquals(6, mem[0x9000]);
	}

	@Test
	public void interrupts() {
		// IM 1: EI lets one more instruction (HALT) run; the interrupt releases HALT and returns after it
		Z80Cpu cpu = load(0, "310080 ED56 FB 76 3A0090 320190 76");
		load(0x38, "210090 34 FB ED4D");
		cpu.setInterruptLine(true);
		assertArrayEquals(new int[] { 10, 8, 4, 4, 13 }, steps(cpu, 5));
		cpu.setInterruptLine(false);
		cpu.execute(1000);
		assertArrayEquals(new int[] { 1, 1 }, new int[] { mem[0x9000], mem[0x9001] });
		cpu.setInterruptLine(true);
		cpu.execute(1);
		cpu.setInterruptLine(false);
		cpu.execute(100);
		assertEquals(2, mem[0x9000]);
		// DI holds the interrupt off; IM 2 reads the vector at I:FF (the bus floats at FF)
		cpu = load(0, "310080 3E12 ED47 ED5E F3 00 FB 00 76");
		load(0x12FF, "0050");
		load(0x5000, "3E77 320090 76");
		cpu.setInterruptLine(true);
		assertArrayEquals(new int[] { 10, 7, 9, 8, 4, 4, 4, 4, 19, 7 }, steps(cpu, 10));
		cpu.execute(100);
		assertEquals(0x77, mem[0x9000]);
	}

	@Test
	public void soundProgramOnGenesisMap() {
		// waits for a command from the 68000 at 1F00, writes it to the YM2612 and the PSG, clears
		// it; the interrupt handler counts frames at 1F01
		genesisMap = true;
		Z80Cpu cpu = load(0, "F3 310020 ED56 FB 3A001F B7 28FA 320040 3E0F 320140 3E9F 32117F AF 32001F 18E7");
		load(0x38, "F5 21011F 34 F1 FB C9");
		// Lets the program set up and reach its wait loop before the first interrupt.
		cpu.execute(100);
		for (int frame = 0; frame < 3; frame++) {
			// The command is posted only before the second frame, so one command reaches the chips
			// and the program then clears it back to 0.
			if (frame == 1)
				mem[0x1F00] = 0x28;
			cpu.setInterruptLine(true);
			// The line is high for a single execute(1) and then dropped, so each of the three
			// frames adds one to the counter at 1F01.
			cpu.execute(1);
			cpu.setInterruptLine(false);
			cpu.execute(59000);
		}
		assertEquals(3, mem[0x1F01]);
		assertEquals(0, mem[0x1F00]);
		// 0x028 is 0x28 sent to port 0 and 0x10F is 0x0F sent to port 1, as write encodes them.
		assertEquals(List.of(0x028, 0x10F), ym);
		assertEquals(List.of(0x9F), psg);
	}
}
