package potato.cpu.m68k_v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import potato.driver.PotatoGEN;
import potato.system.PotatoEmulator;
import potato.system.PotatoMultiApplet;
import potato.system.SystemUtils;

/**
 * Programs written as opcode words, run by the 68000 of a PotatoGEN from its cartridge ROM. Each
 * ends in a loop on itself; move.w sr,(a1)+ logs the status register where a test checks flags.
 */
class M68kTablesTest {

	PotatoGEN gen;

	@BeforeEach
	void setUp() {
		SystemUtils.setEmulator(new PotatoEmulator(new PotatoMultiApplet()));
	}

	static void put(byte[] rom, int address, int word) {
		rom[address] = (byte) (word >> 8);
		rom[address + 1] = (byte) word;
	}

	/**
	 * Runs a program at 0x400 with the stack at 0xFFFE00. Vector v leads to a handler at
	 * 0x200 + 8v that logs v at (a6)+ and returns with RTE. Illegal instruction, privilege
	 * violation, line A and line F stack the faulting opcode's address, so theirs return past
	 * its first word.
	 */
	M68kCpu run(int... program) {
		byte[] rom = new byte[0x400 + program.length * 2];
		put(rom, 0, 0x00FF);
		put(rom, 2, 0xFE00);
		put(rom, 6, 0x0400);
		put(rom, 0x200, 0x54AF); // skip: addq.l #2,2(sp)
		put(rom, 0x202, 0x0002);
		put(rom, 0x204, 0x4E73); // rte
		for (int v = 2; v < 64; v++) {
			put(rom, v * 4 + 2, 0x200 + v * 8);
			put(rom, 0x200 + v * 8, 0x1CFC); // move.b #v,(a6)+
			put(rom, 0x202 + v * 8, v);
			put(rom, 0x204 + v * 8, 0x4E73); // rte
			if (v == 4 || v == 8 || v == 10 || v == 11) {
				put(rom, 0x204 + v * 8, 0x6000); // bra.w skip
				put(rom, 0x206 + v * 8, 0x200 - 0x206 - v * 8);
			}
		}
		for (int i = 0; i < program.length; i++)
			put(rom, 0x400 + i * 2, program[i]);
		gen = new PotatoGEN();
		gen.loadRom(new ByteArrayInputStream(rom), rom.length);
		gen.m68k.reset();
		gen.m68k.execute(5000);
		return gen.m68k;
	}

	int[] words(int address, int count) {
		int[] words = new int[count];
		for (int i = 0; i < count; i++)
			words[i] = gen.readWord(address + i * 2);
		return words;
	}

	@Test
	void arithmeticAndCompare() {
		M68kCpu cpu = run(
				0x43F9, 0x00FF, 0x0000, // lea 0xFF0000,a1
				0x45F9, 0x00FF, 0x0100, // lea 0xFF0100,a2
				0x203C, 0x7FFF, 0xFFFF, // move.l #0x7FFFFFFF,d0
				0x5280, // addq.l #1,d0
				0x40D9, // move.w sr,(a1)+
				0x72FF, // moveq #-1,d1
				0x0601, 0x0001, // addi.b #1,d1
				0x40D9, // move.w sr,(a1)+
				0x343C, 0x4000, // move.w #0x4000,d2
				0xD442, // add.w d2,d2
				0x40D9, // move.w sr,(a1)+
				0x24BC, 0x0000, 0x0005, // move.l #5,(a2)
				0xD592, // add.l d2,(a2)
				0x40D9, // move.w sr,(a1)+
				0x9092, // sub.l (a2),d0
				0x40D9, // move.w sr,(a1)+
				0x046A, 0x0001, 0x0002, // subi.w #1,2(a2)
				0x40D9, // move.w sr,(a1)+
				0x7601, // moveq #1,d3
				0x5503, // subq.b #2,d3
				0x40D9, // move.w sr,(a1)+
				0x367C, 0x8000, // movea.w #0x8000,a3
				0xD6FC, 0x7FFF, // adda.w #0x7FFF,a3
				0x544B, // addq.w #2,a3
				0x97FC, 0x0000, 0x0001, // suba.l #1,a3
				0xB6FC, 0xFFFF, // cmpa.w #-1,a3
				0x40D9, // move.w sr,(a1)+
				0x7A01, // moveq #1,d5
				0x7E00, // moveq #0,d7
				0x44FC, 0x0014, // move.w #0x14,ccr
				0x9B47, // subx.w d7,d5
				0x40D9, // move.w sr,(a1)+
				0x49F9, 0x00FF, 0x0110, // lea 0xFF0110,a4
				0x4BF9, 0x00FF, 0x0120, // lea 0xFF0120,a5
				0x197C, 0x0001, 0xFFFF, // move.b #1,-1(a4)
				0x1B7C, 0x0010, 0xFFFF, // move.b #0x10,-1(a5)
				0x9B0C, // subx.b -(a4),-(a5)
				0xBB0C, // cmpm.b (a4)+,(a5)+
				0x40D9, // move.w sr,(a1)+
				0x78FF, // move.l #-1,d4
				0x7C00, // moveq #0,d6
				0xD986, // addx.l d6,d4
				0x40D9, // move.w sr,(a1)+
				0x3C3C, 0xFFFD, // move.w #-3,d6
				0xCDFC, 0x0007, // muls.w #7,d6
				0x7EFF, // moveq #-1,d7
				0xCEC7, // mulu.w d7,d7
				0x729C, // move.l #-100,d1
				0x83FC, 0x0007, // divs.w #7,d1
				0x40D9, // move.w sr,(a1)+
				0x243C, 0x0001, 0x0000, // move.l #0x10000,d2
				0x85FC, 0x0002, // divs.w #2,d2
				0x40D9, // move.w sr,(a1)+
				0x7601, // moveq #1,d3
				0x4403, // neg.b d3
				0x4045, // negx.w d5
				0x40D9, // move.w sr,(a1)+
				0x0C45, 0x8000, // cmpi.w #0x8000,d5
				0x40D9, // move.w sr,(a1)+
				0xB084, // cmp.l d4,d0
				0x40D9, // move.w sr,(a1)+
				0x44FC, 0x0000, // move.w #0,ccr
				0x103C, 0x0042, // move.b #0x42,d0
				0x183C, 0x0010, // move.b #0x10,d4
				0x8104, // sbcd d4,d0
				0x4804, // nbcd d4
				0x40D9, // move.w sr,(a1)+
				0x2F3C, 0x1900, 0x2800, // move.l #0x19002800,-(sp)
				0x3F3C, 0x4200, // move.w #0x4200,-(sp)
				0x5C8F, // addq.l #6,sp
				0x4DF9, 0x00FF, 0x0130, // lea 0xFF0130,a6
				0x2D7C, 0x0102, 0x0304, 0xFFFC, // move.l #0x01020304,-4(a6)
				0x44FC, 0x0000, // move.w #0,ccr
				0xDD0F, // addx.b -(sp),-(a6)
				0xCD0F, // abcd -(sp),-(a6)
				0x8F0E, // sbcd -(a6),-(sp)
				0x60FE // bra.s .
		);
		assertArrayEquals(new int[] { 0x270A, 0x2715, 0x270A, 0x2700, 0x2702, 0x2708, 0x2719, 0x2711, 0x2704,
				0x2700, 0x2708, 0x2708, 0x2702, 0x2719, 0x2710, 0x2711, 0x2711 }, words(0xFF0000, 17));
		assertArrayEquals(new int[] { 0x7FFF7F32, 0xFFFEFFF2, 0x00010000, 0x000000FF, 0xFFFFFF90, 0x0000FFFF,
				0xFFFFFFEB, 0xFFFE0001 }, cpu.D);
		assertArrayEquals(new int[] { 0, 0xFF0110, 0xFF0120 }, new int[] { cpu.A[3], cpu.A[4], cpu.A[5] });
		assertArrayEquals(new int[] { 0x0000, 0x8004 }, words(0xFF0100, 2));
		assertEquals(0x0F, gen.readByte(0xFF011F));
		// a byte -(sp) moves the stack pointer by 2
		assertEquals(0xFFFDFA, cpu.A[8]);
		assertArrayEquals(new int[] { 0x0102, 0x222C }, words(0xFF012C, 2));
		assertEquals(0x4000, gen.readWord(0xFFFDFA));
	}

	@Test
	void logicBitsShiftsAndCcr() {
		M68kCpu cpu = run(
				0x43F9, 0x00FF, 0x0000, // lea 0xFF0000,a1
				0x45F9, 0x00FF, 0x0100, // lea 0xFF0100,a2
				0x203C, 0xF0F0, 0xF0F0, // move.l #0xF0F0F0F0,d0
				0x0240, 0x0FF0, // andi.w #0x0FF0,d0
				0x0000, 0x000F, // ori.b #0x0F,d0
				0x40D9, // move.w sr,(a1)+
				0x0A80, 0xF0F0, 0x00FF, // eori.l #0xF0F000FF,d0
				0x40D9, // move.w sr,(a1)+
				0x223C, 0x1234, 0x5678, // move.l #0x12345678,d1
				0xB340, // eor.w d1,d0
				0x24BC, 0xFFFF, 0x0000, // move.l #0xFFFF0000,(a2)
				0xC392, // and.l d1,(a2)
				0x8252, // or.w (a2),d1
				0x4601, // not.b d1
				0x40D9, // move.w sr,(a1)+
				0x426A, 0x0002, // clr.w 2(a2)
				0x40D9, // move.w sr,(a1)+
				0x243C, 0x1234, 0x5680, // move.l #0x12345680,d2
				0x4882, // ext.w d2
				0x40D9, // move.w sr,(a1)+
				0x4842, // swap d2
				0x263C, 0x0001, 0xFFFF, // move.l #0x0001FFFF,d3
				0x48C3, // ext.l d3
				0x7800, // moveq #0,d4
				0x4A04, // tst.b d4
				0x57C4, // seq d4
				0x56EA, 0x0001, // sne 1(a2)
				0x4AD2, // tas (a2)
				0x7A00, // moveq #0,d5
				0x4AC5, // tas d5
				0x40D9, // move.w sr,(a1)+
				0x08C5, 0x0003, // bset #3,d5
				0x0845, 0x001F, // bchg #31,d5
				0x7CFF, // moveq #-1,d6
				0x0D85, // bclr d6,d5
				0x40D9, // move.w sr,(a1)+
				0x083A, 0x0000, 0x0046, // btst #0,data(pc)
				0x40D9, // move.w sr,(a1)+
				0x7E01, // moveq #1,d7
				0xE10F, // lsl.b #8,d7
				0x40D9, // move.w sr,(a1)+
				0x7C10, // moveq #16,d6
				0x3E3C, 0x8000, // move.w #0x8000,d7
				0xEC6F, // lsr.w d6,d7
				0x7040, // moveq #0x40,d0
				0xE300, // asl.b #1,d0
				0x40D9, // move.w sr,(a1)+
				0x223C, 0x8000, 0x0001, // move.l #0x80000001,d1
				0xE399, // rol.l #1,d1
				0x40D9, // move.w sr,(a1)+
				0xE859, // ror.w #4,d1
				0xE211, // roxr.b #1,d1
				0x40D9, // move.w sr,(a1)+
				0xE0EA, 0x0002, // asr.w 2(a2)
				0x357C, 0xFFFF, 0x0004, // move.w #0xFFFF,4(a2)
				0xE2EA, 0x0004, // lsr.w 4(a2)
				0x023C, 0x00FE, // andi.b #0xFE,ccr
				0x003C, 0x0002, // ori.b #0x02,ccr
				0x0A3C, 0x0018, // eori.b #0x18,ccr
				0x40D9, // move.w sr,(a1)+
				0x60FE, // bra.s .
				0x0100 // data: .word 0x0100
		);
		assertArrayEquals(new int[] { 0x2708, 0x2704, 0x2708, 0x2704, 0x2708, 0x2704, 0x2708, 0x2708, 0x2715,
				0x270A, 0x2701, 0x2704, 0x270A }, words(0xFF0000, 13));
		assertArrayEquals(new int[] { 0x00000080, 0x00003000, 0xFF801234, 0xFFFFFFFF, 0x000000FF, 0x00000088,
				16, 0 }, cpu.D);
		// TAS does not write memory on this machine
		assertArrayEquals(new int[] { 0x1200, 0x0000, 0x7FFF }, words(0xFF0100, 3));
	}

	@Test
	void movesAddressingAndStack() {
		M68kCpu cpu = run(
				0x41F9, 0x00FF, 0x0100, // lea 0xFF0100,a0
				0x43FA, 0x0074, // lea tab(pc),a1
				0x7002, // moveq #2,d0
				0x3231, 0x0002, // move.w 2(a1,d0.w),d1
				0x20D9, // move.l (a1)+,(a0)+
				0x10D9, // move.b (a1)+,(a0)+
				0x10D9, // move.b (a1)+,(a0)+
				0x3161, 0x0008, // move.w -(a1),8(a0)
				0x33FB, 0x0060, 0x00FF, 0x0110, // move.w tab(pc,d0.w),0xFF0110
				0x347C, 0xFFFE, // movea.w #-2,a2
				0x2648, // movea.l a0,a3
				0x240B, // move.l a3,d2
				0x263C, 0x1122, 0x3344, // move.l #0x11223344,d3
				0x07C8, 0x0020, // movep.l d3,0x20(a0)
				0x0908, 0x0022, // movep.w 0x22(a0),d4
				0x49F0, 0xA010, // lea 0x10(a0,a2.w),a4
				0x4854, // pea (a4)
				0xC78C, // exg d3,a4
				0xC141, // exg d0,d1
				0x48E7, 0xC018, // movem.l d0-d1/a3-a4,-(sp)
				0x7000, // moveq #0,d0
				0x7200, // moveq #0,d1
				0x4CDF, 0x1803, // movem.l (sp)+,d0-d1/a3-a4
				0x4CBA, 0x0060, 0x002A, // movem.w tab(pc),d5-d6
				0x2E1F, // move.l (sp)+,d7
				0x4E56, 0xFFF8, // link a6,#-8
				0x2D4F, 0xFFFC, // move.l sp,-4(a6)
				0x23EE, 0xFFFC, 0x00FF, 0x0120, // move.l -4(a6),0xFF0120
				0x4E5E, // unlk a6
				0x2A7C, 0x00FF, 0x8000, // move.l #0xFF8000,a5
				0x4E65, // move.l a5,usp
				0x4E6A, // move.l usp,a2
				0x46FC, 0x0700, // move.w #0x0700,sr
				0x40C2, // move.w sr,d2
				0x2F02, // move.l d2,-(sp)
				0x60FE, // bra.s .
				0x1234, 0x5678, 0x9ABC, 0xDEF0 // tab: .word 0x1234, 0x5678, 0x9ABC, 0xDEF0
		);
		assertArrayEquals(new int[] { 0x9ABC, 2, 0x00FF0700, 0xFF0114, 0x2233, 0x1234, 0x5678, 0xFF0114 }, cpu.D);
		assertArrayEquals(new int[] { 0xFF0106, 0x480, 0xFF8000, 0xFF0106, 0x11223344, 0xFF8000, 0, 0xFF7FFC,
				0xFFFE00 }, cpu.A);
		assertFalse(cpu.flagS);
		assertArrayEquals(new int[] { 0x1234, 0x5678, 0x9ABC }, words(0xFF0100, 3));
		assertArrayEquals(new int[] { 0x9ABC, 0x5678 }, words(0xFF010E, 2));
		assertArrayEquals(new int[] { 0x00FF, 0xFDF4, 0, 0x1100, 0x2200, 0x3300, 0x4400 }, words(0xFF0120, 7));
		assertArrayEquals(new int[] { 0x00FF, 0x0700 }, words(0xFF7FFC, 2));
	}

	@Test
	void branchesAndSubroutines() {
		M68kCpu cpu = run(
				0x7000, // moveq #0,d0
				0x7204, // moveq #4,d1
				0x5240, // loop: addq.w #1,d0
				0x51C9, 0xFFFC, // dbra d1,loop
				0x7403, // moveq #3,d2
				0x5342, // l2: subq.w #1,d2
				0x57CA, 0xFFFC, // dbeq d2,l2
				0x6100, 0x003C, // bsr.w sub1
				0x4EBA, 0x003C, // jsr sub2(pc)
				0x41FA, 0x003C, // lea sub3(pc),a0
				0x4E90, // jsr (a0)
				0x40C5, // move.w sr,d5
				0x0C40, 0x0005, // cmp.w #5,d0
				0x6624, // bne.s bad
				0x6D22, // blt.s bad
				0x6E20, // bgt.s bad
				0x7CFF, // moveq #-1,d6
				0x4A86, // tst.l d6
				0x6A1A, // bpl.s bad
				0x6318, // bls.s bad
				0x6B00, 0x0004, // bmi.w ok1
				0x6012, // bra.s bad
				0x41FA, 0x000A, // ok1: lea ok2(pc),a0
				0x7004, // moveq #4,d0
				0x4EF0, 0x00FC, // jmp -4(a0,d0.w)
				0x6006, // bra.s bad
				0x7E01, // ok2: moveq #1,d7
				0x4EFA, 0x0004, // jmp end(pc)
				0x7EFF, // bad: moveq #-1,d7
				0x60FE, // end: bra.s end
				0x7601, // sub1: moveq #1,d3
				0x4E75, // rts
				0x7802, // sub2: moveq #2,d4
				0x4E75, // rts
				0x3F3C, 0x001F, // sub3: move.w #0x1F,-(sp)
				0x4E77 // rtr
		);
		assertArrayEquals(new int[] { 4, 0xFFFF, 0, 1, 2, 0x271F, -1, 1 }, cpu.D);
		assertEquals(0xFFFE00, cpu.A[8]);
	}

	@Test
	void exceptionsTrapsAndStop() {
		M68kCpu cpu = run(
				0x4DF9, 0x00FF, 0x0100, // lea 0xFF0100,a6
				0x80FC, 0x0000, // divu.w #0,d0
				0x7214, // moveq #20,d1
				0x43BC, 0x000A, // chk.w #10,d1
				0x4E43, // trap #3
				0x4AFC, // illegal
				0x4E7A, 0x4EC0, // .word 0x4E7A, 0x4EC0
				0xA000, 0xF000, // .word 0xA000, 0xF000
				0x44FC, 0x0002, // move.w #2,ccr
				0x4E76, // trapv
				0x4E72, 0x2000, // stop #0x2000
				0x207C, 0x00FF, 0x8000, // move.l #0xFF8000,a0
				0x4E60, // move.l a0,usp
				0x027C, 0xDFFF, // andi.w #0xDFFF,sr
				0x4E60, // move.l a0,usp
				0x0A7C, 0x4E71, // eori.w #0x4E71,sr
				0x4E40, // trap #0
				0x60FE // bra.s .
		);
		// divide by zero, CHK, TRAP #3, ILLEGAL, two invalid opcodes, line A, line F, TRAPV, then STOP
		assertArrayEquals(new int[] { 0x0506, 0x2304, 0x0404, 0x0A0B, 0x0700 }, words(0xFF0100, 5));
		assertTrue(cpu.stopped);
		cpu.execute(1000);
		assertTrue(cpu.stopped);
		cpu.requestInterrupt(6);
		cpu.execute(5000);
		// level 6 interrupt, then in user mode: MOVE USP and EORI to SR are privileged, TRAP #0
		assertArrayEquals(new int[] { 0x0506, 0x2304, 0x0404, 0x0A0B, 0x071E, 0x0808, 0x2000 }, words(0xFF0100, 7));
		assertFalse(cpu.flagS);
		assertEquals(0xFF8000, cpu.A[7]);
		assertEquals(0xFFFE00, cpu.A[8]);
		assertEquals(20, cpu.D[1]);
	}

	@Test
	void pendingInterruptLevels() {
		M68kCpu cpu = run(
				0x4DF9, 0x00FF, 0x0100, // lea 0xFF0100,a6
				0x46FC, 0x2500, // move.w #0x2500,sr
				0x4A80, // wait: tst.l d0
				0x67FC, // beq.s wait
				0x46FC, 0x2300, // move.w #0x2300,sr
				0x60FE // bra.s .
		);
		cpu.requestInterrupt(4);
		cpu.requestInterrupt(6);
		cpu.D[0] = 1;
		cpu.execute(5000);
		// level 6 is taken at once; level 4 waits for the mask to drop to 3
		assertArrayEquals(new int[] { 0x1E1C, 0 }, words(0xFF0100, 2));
	}
}
