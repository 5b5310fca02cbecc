package potato.cpu.m68k_v2;

import java.util.Arrays;

import potato.cpu.m68k_v2.op.*;

/**
 * Decoding tables of the 68000 and the opcode decoder. Each opcode is sorted once into an
 * instruction number (opcodeTable and dispatchTable); decodeOpcode runs the op class or the code
 * below that executes it. Opcodes that are no 68000 instruction, or whose addressing mode the
 * instruction does not allow, sort as "???" and raise the illegal instruction exception.
 */
public final class M68kTables {
	public static int[] opcodeTable;
	public static int[] dispatchTable;
	public static int[] effAddrTable;

	private static final int BAD = 0, ABCD = 1, ADD = 2, ADDA = 3, ADDI = 4, ADDQ = 5, ADDX = 6, AND = 7,
			ANDI = 8, ANDICCR = 9, ANDISR = 10, BCC = 11, BIT = 12, BSR = 13, CHK = 14, CLR = 15, CMP = 16,
			CMPA = 17, CMPI = 18, CMPM = 19, DBCC = 20, DIVS = 21, DIVU = 22, EOR = 23, EORI = 24, EORICCR = 25,
			EORISR = 26, EXG = 27, EXT = 28, ILLEGAL = 29, JMP = 30, JSR = 31, LEA = 32, LINK = 33, MOVE = 34,
			MOVEA = 35, MOVEFROMSR = 36, MOVETOCCR = 37, MOVETOSR = 38, MOVEUSP = 39, MOVEM = 40, MOVEP = 41,
			MOVEQ = 42, MULS = 43, MULU = 44, NBCD = 45, NEG = 46, NEGX = 47, NOP = 48, NOT = 49, OR = 50,
			ORI = 51, ORICCR = 52, ORISR = 53, PEA = 54, RESET = 55, RTE = 56, RTR = 57, RTS = 58, SBCD = 59,
			SCC = 60, SHIFT = 61, STOP = 62, SUB = 63, SUBA = 64, SUBI = 65, SUBQ = 66, SUBX = 67, SWAP = 68,
			TAS = 69, TRAP = 70, TRAPV = 71, TST = 72, UNLK = 73, LINEA = 74, LINEF = 75;

	public static String[] opcodeNames = ("??? ABCD ADD ADDA ADDI ADDQ ADDX AND ANDI ANDI_CCR ANDI_SR Bcc"
			+ " BTST/BCHG/BCLR/BSET BSR CHK CLR CMP CMPA CMPI CMPM DBcc DIVS DIVU EOR EORI EORI_CCR EORI_SR EXG EXT"
			+ " ILLEGAL JMP JSR LEA LINK MOVE MOVEA MOVE_FROM_SR MOVE_TO_CCR MOVE_TO_SR MOVE_USP MOVEM MOVEP MOVEQ"
			+ " MULS MULU NBCD NEG NEGX NOP NOT OR ORI ORI_CCR ORI_SR PEA RESET RTE RTR RTS SBCD Scc SHIFT/ROTATE"
			+ " STOP SUB SUBA SUBI SUBQ SUBX SWAP TAS TRAP TRAPV TST UNLK LINE_A LINE_F").split(" ");

	// Allowed addressing mode masks, as decodeEffectiveAddress takes them
	private static final int ALL = M68kCpu.ALL_ADDR, DATA = M68kCpu.DATA_ADDR, CTRL = M68kCpu.CONTROL_ADDR,
			ALT = M68kCpu.ALTERABLE_ADDR, DALT = M68kCpu.DATA_ALT_ADDR, MALT = M68kCpu.MEM_ALT_ADDR;
	// Extra checks of a pattern: size field (bits 6-7) 3 is invalid, a byte size cannot take An,
	// and MOVE's destination (bits 6-11) must be data alterable
	private static final int S3 = 0x1000, BA = 0x2000, SZ = S3 | BA, MV = 0x4000;

	/** Opcode patterns, the first that matches decides: mask, value, instruction, EA modes and checks. */
	private static final int[] PATTERNS = {
		0xFFFF, 0x003C, ORICCR, 0,     0xFFFF, 0x007C, ORISR, 0,
		0xFFFF, 0x023C, ANDICCR, 0,    0xFFFF, 0x027C, ANDISR, 0,
		0xFFFF, 0x0A3C, EORICCR, 0,    0xFFFF, 0x0A7C, EORISR, 0,
		0xF138, 0x0108, MOVEP, 0,      0xF1C0, 0x0100, BIT, DATA,        0xF100, 0x0100, BIT, DALT,
		0xFFC0, 0x0800, BIT, DATA & ~0x800, 0xFF00, 0x0800, BIT, DALT,
		0xFF00, 0x0000, ORI, DALT | S3, 0xFF00, 0x0200, ANDI, DALT | S3, 0xFF00, 0x0400, SUBI, DALT | S3,
		0xFF00, 0x0600, ADDI, DALT | S3, 0xFF00, 0x0A00, EORI, DALT | S3, 0xFF00, 0x0C00, CMPI, DALT | S3,
		0xE1C0, 0x2040, MOVEA, ALL,    0xF000, 0x1000, MOVE, DATA | MV,  0xE000, 0x2000, MOVE, ALL | MV,
		0xFFFF, 0x4AFC, ILLEGAL, 0,    0xFFFF, 0x4E70, RESET, 0,         0xFFFF, 0x4E71, NOP, 0,
		0xFFFF, 0x4E72, STOP, 0,       0xFFFF, 0x4E73, RTE, 0,           0xFFFF, 0x4E75, RTS, 0,
		0xFFFF, 0x4E76, TRAPV, 0,      0xFFFF, 0x4E77, RTR, 0,           0xFFF0, 0x4E40, TRAP, 0,
		0xFFF8, 0x4E50, LINK, 0,       0xFFF8, 0x4E58, UNLK, 0,          0xFFF0, 0x4E60, MOVEUSP, 0,
		0xFFC0, 0x4E80, JSR, CTRL,     0xFFC0, 0x4EC0, JMP, CTRL,
		0xFFB8, 0x4880, EXT, 0,        0xFF80, 0x4880, MOVEM, 0x1F4,     0xFF80, 0x4C80, MOVEM, 0x7EC,
		0xFFF8, 0x4840, SWAP, 0,       0xFFC0, 0x4840, PEA, CTRL,        0xFFC0, 0x4800, NBCD, DALT,
		0xF1C0, 0x41C0, LEA, CTRL,     0xF1C0, 0x4180, CHK, DATA,        0xFFC0, 0x40C0, MOVEFROMSR, DALT,
		0xFFC0, 0x44C0, MOVETOCCR, DATA, 0xFFC0, 0x46C0, MOVETOSR, DATA, 0xFFC0, 0x4AC0, TAS, DALT,
		0xFF00, 0x4000, NEGX, DALT | S3, 0xFF00, 0x4200, CLR, DALT | S3, 0xFF00, 0x4400, NEG, DALT | S3,
		0xFF00, 0x4600, NOT, DALT | S3, 0xFF00, 0x4A00, TST, DALT | S3,
		0xF0F8, 0x50C8, DBCC, 0,       0xF0C0, 0x50C0, SCC, DALT,
		0xF100, 0x5000, ADDQ, ALT | SZ, 0xF100, 0x5100, SUBQ, ALT | SZ,
		0xFF00, 0x6100, BSR, 0,        0xF000, 0x6000, BCC, 0,           0xF100, 0x7000, MOVEQ, 0,
		0xF1C0, 0x80C0, DIVU, DATA,    0xF1C0, 0x81C0, DIVS, DATA,       0xF1F0, 0x8100, SBCD, 0,
		0xF100, 0x8000, OR, DATA | S3, 0xF100, 0x8100, OR, MALT | S3,
		0xF0C0, 0x90C0, SUBA, ALL,     0xF130, 0x9100, SUBX, 0,
		0xF100, 0x9000, SUB, ALL | SZ, 0xF100, 0x9100, SUB, MALT | S3,
		0xF000, 0xA000, LINEA, 0,
		0xF0C0, 0xB0C0, CMPA, ALL,     0xF138, 0xB108, CMPM, 0,
		0xF100, 0xB100, EOR, DALT | S3, 0xF100, 0xB000, CMP, ALL | SZ,
		0xF1C0, 0xC0C0, MULU, DATA,    0xF1C0, 0xC1C0, MULS, DATA,       0xF1F0, 0xC100, ABCD, 0,
		0xF1F8, 0xC140, EXG, 0,        0xF1F8, 0xC148, EXG, 0,           0xF1F8, 0xC188, EXG, 0,
		0xF100, 0xC000, AND, DATA | S3, 0xF100, 0xC100, AND, MALT | S3,
		0xF0C0, 0xD0C0, ADDA, ALL,     0xF130, 0xD100, ADDX, 0,
		0xF100, 0xD000, ADD, ALL | SZ, 0xF100, 0xD100, ADD, MALT | S3,
		0xF8C0, 0xE0C0, SHIFT, MALT,   0xF000, 0xE000, SHIFT, S3,        0xF000, 0xF000, LINEF, 0 };

	public static final int[] sizeMask = { 0xff, 0xffff, 0xffffffff };
	public static final int[] sizeMasks = { 0xff, 0xffff, 0xffffffff, 0xDEADBEEF };
	public static final int[] msbMaskTable = { 0x80, 0x8000, 0x80000000 };
	public static int[] signBits = msbMaskTable;
	/** MOVE's size field (bits 12-13) as a size code: 1 byte, 3 word, 2 long; 0 is no MOVE. */
	public static int[] operandSizes = { M68kCpu.SIZE_BAD, M68kCpu.SIZE_BYTE, M68kCpu.SIZE_LONG, M68kCpu.SIZE_WORD };
	/**
	 * Kind of each 6-bit EA field: modes 0-6, then absolute short, absolute long, PC with
	 * displacement, PC with index and immediate (7-11). Readers index it with the mode bits only.
	 */
	public static int[] eaModeIndex = new int[64];
	public static int[] modeIndex = eaModeIndex;
	/*
	 * Base cycles by EA kind. decodeEffectiveAddress adds the operand's own cycles, so these hold
	 * what the instruction costs beyond them (LEA's are below 0: it decodes as long but only
	 * computes the address).
	 */
	public static int[] addrCycles = { 0, 0, -4, 0, 0, -4, -2, -4, -4, -4, -2, 0 };
	public static int[] wordCycles = new int[12]; // MOVEM registers to memory
	public static int[] longCycles = new int[12]; // MOVEM memory to registers
	/** MOVE by source and destination kind, word and long alike. */
	public static int[][] wordTiming = new int[12][9];
	public static int[][] longTiming = wordTiming;
	/** Columns: to Dn (ADD, SUB), Dn to the EA (ADD, SUB, EOR; row 0 is EOR to Dn), to An (MOVEA). */
	public static int[][] wordEaTiming = new int[12][3];
	public static int[][] longEaTiming = new int[12][3];
	private static final int[] EA_CYCLES = { 0, 0, 4, 4, 6, 8, 10, 8, 12, 8, 10, 4 };

	static {
		for (int ea = 0; ea < 64; ea++)
			eaModeIndex[ea] = ea < 0x38 ? ea >> 3 : Math.min(ea - 0x31, 11);
		Arrays.fill(wordCycles, 8);
		Arrays.fill(longCycles, 12);
		for (int k = 0; k < 12; k++) {
			Arrays.fill(wordTiming[k], 4);
			wordEaTiming[k] = new int[] { 4, k == 0 ? 4 : 8, 4 };
			longEaTiming[k] = new int[] { k < 2 || k == 11 ? 8 : 6, k == 0 ? 8 : 12, 4 };
		}
	}

	public static void fillOpcodeTable(int[] table) {
		for (int op = 0; op < 0x10000; op++)
			table[op] = classify(op);
	}

	/** Word-size cycles of each EA field; decodeEffectiveAddress adds 4 more for long operands. */
	public static void fillEffAddrTable(int[] table) {
		for (int ea = 0; ea < 64; ea++)
			table[ea] = EA_CYCLES[eaModeIndex[ea]];
	}

	public static void fillDispatchTable(int[] table) {
		fillOpcodeTable(table);
	}

	/** Bit of an EA field in an allowed mode mask. */
	private static int eaBit(int ea) {
		return ea < 0x38 ? 1 << (ea >> 3) : ea < 0x3D ? 0x80 << (ea & 7) : 0;
	}

	private static int classify(int op) {
		for (int i = 0; i < PATTERNS.length; i += 4) {
			if ((op & PATTERNS[i]) != PATTERNS[i + 1])
				continue;
			final int check = PATTERNS[i + 3];
			if ((check & S3) != 0 && (op & 0xC0) == 0xC0 || (check & BA) != 0 && (op & 0xF8) == 0x08
					|| (check & MV) != 0 && (eaBit(op >> 9 & 7 | op >> 3 & 0x38) & DALT) == 0
					|| (check & 0xFFF) != 0 && (eaBit(op & 0x3F) & check) == 0)
				return BAD;
			return PATTERNS[i + 2];
		}
		return BAD;
	}

	private static int logic(M68kCpu cpu, int value, int size) {
		cpu.setLogicFlags(value, size);
		return value;
	}

	/** Adds or subtracts the size-masked operands, sets X N Z V C and returns the masked result. */
	private static int arith(M68kCpu cpu, int src, int dst, int size, boolean sub) {
		final int res = (sub ? dst - src : dst + src) & sizeMask[size];
		if (sub) {
			cpu.setSubFlags(src, dst, res, size);
			cpu.flagX = cpu.flagC;
		} else {
			cpu.setAddFlags(src, dst, res, size);
		}
		cpu.setNZFlags(res, size);
		return res;
	}

	private static void compare(M68kCpu cpu, int src, int dst, int size) {
		final boolean x = cpu.flagX;
		arith(cpu, src, dst, size, true);
		cpu.flagX = x;
	}

	private static int[][] eaTiming(int size) {
		return size == M68kCpu.SIZE_LONG ? longEaTiming : wordEaTiming;
	}

	public static int decodeOpcode(M68kCpu cpu, int op) {
		final int id = dispatchTable[op];
		final int size = op >> 6 & 3, reg = op >> 9 & 7;
		switch (id) {
			case ABCD: cpu.cycles += AddBcd.getCycles(op); return AddBcd.execute(cpu);
			case ADDX: cpu.cycles += AddExtended.getCycles(op); return AddExtended.execute(cpu);
			case AND: cpu.cycles += And.getCycles(op); return And.execute(cpu);
			case ANDI: cpu.cycles += Andi.getCycles(op); return Andi.execute(cpu);
			case ANDICCR: cpu.cycles += AndiToCcr.getCycles(); return AndiToCcr.execute(cpu);
			case ANDISR: cpu.cycles += AndiToSr.getCycles(); return AndiToSr.execute(cpu);
			case BCC: cpu.cycles += Bcc.getCycles(); return Bcc.execute(cpu);
			case BIT: cpu.cycles += BitOp.getCycles(op); return BitOp.execute(cpu);
			case BSR: cpu.cycles += Bsr.getCycles(); return Bsr.execute(cpu);
			case CHK: cpu.cycles += Chk.getCycles(); return Chk.execute(cpu);
			case CMP: cpu.cycles += Cmp.getCycles(op); return Cmp.execute(cpu);
			case CMPI: cpu.cycles += Cmpi.getCycles(op); return Cmpi.execute(cpu);
			case DBCC: cpu.cycles += Dbcc.getCycles(); return Dbcc.execute(cpu);
			case DIVS: cpu.cycles += DivideSigned.getCycles(); return DivideSigned.execute(cpu);
			case DIVU: cpu.cycles += Divu.getCycles(); return Divu.execute(cpu);
			case EORICCR: cpu.cycles += EoriToCcr.getCycles(); return EoriToCcr.execute(cpu);
			case EXG: cpu.cycles += Exchange.getCycles(); return Exchange.execute(cpu);
			case LEA: cpu.cycles += Lea.getTiming(op); return Lea.execute(cpu);
			case LINK: cpu.cycles += Link.getCycles(); return Link.execute(cpu);
			case MOVE: cpu.cycles += Move.getTiming(op); return Move.execute(cpu);
			case MOVEA: cpu.cycles += MoveToAddrRegister.getCycles(op); return MoveToAddrRegister.execute(cpu);
			case MOVEFROMSR: cpu.cycles += MoveFromSr.getCycles(op); return MoveFromSr.execute(cpu);
			case MOVETOCCR: cpu.cycles += MoveToCcr.getCycles(); return MoveToCcr.execute(cpu);
			case MOVETOSR: cpu.cycles += MoveToSr.getCycles(); return MoveToSr.execute(cpu);
			case MOVEM: cpu.cycles += Movem.getTiming(op); return Movem.execute(cpu);
			case MOVEP: cpu.cycles += MovePeripheral.getCycles(op); return MovePeripheral.execute(cpu);
			case MULU: cpu.cycles += Mulu.getCycles(); return Mulu.execute(cpu);
			case NBCD: cpu.cycles += Nbcd.getCycles(op); return Nbcd.execute(cpu);
			case NEG: cpu.cycles += Negate.getCycles(op); return Negate.execute(cpu);
			case NEGX: cpu.cycles += NegateWithExtend.getCycles(op); return NegateWithExtend.execute(cpu);
			case NOT: cpu.cycles += Not.getCycles(op); return Not.execute(cpu);
			case OR: cpu.cycles += Or.getCycles(op); return Or.execute(cpu);
			case ORI: cpu.cycles += Ori.getTiming(op); return Ori.execute(cpu);
			case ORICCR: cpu.cycles += OriToCcr.getCycles(); return OriToCcr.execute(cpu);
			case ORISR: cpu.cycles += OriToSr.getCycles(); return OriToSr.execute(cpu);
			case RESET: cpu.cycles += Reset.getCycles(); return Reset.execute(cpu);
			case RTE: cpu.cycles += Rte.getCycles(); return Rte.execute(cpu);
			case SBCD: cpu.cycles += Sbcd.getCycles(op); return Sbcd.execute(cpu);
			case SHIFT: cpu.cycles += ShiftRotate.getCycles(op); return ShiftRotate.execute(cpu);
			case STOP: cpu.cycles += Stop.getCycles(); return Stop.execute(cpu);
			case SUBA: cpu.cycles += SubAddr.getTiming(op); return SubAddr.execute(cpu);
			case SUBQ: cpu.cycles += SubQ.getCycles(op); return SubQ.execute(cpu);
			case SWAP: cpu.cycles += Swap.getCycles(); return Swap.execute(cpu);
			case TAS: cpu.cycles += TestAndSet.getCycles(op); return TestAndSet.execute(cpu);
			case TRAPV: cpu.cycles += TrapOnOverflow.getCycles(); return TrapOnOverflow.execute(cpu);
			case TST: cpu.cycles += Tst.getCycles(op); return Tst.execute(cpu);
			case UNLK: cpu.cycles += Unlk.getCycles(); return Unlk.execute(cpu);
			case NOP: cpu.cycles += Nop.getCycles(); return M68kCpu.SUCCESS;

			case ADD: case SUB: {
				// bit 8: Dn op <ea> -> <ea>, otherwise <ea> op Dn -> Dn
				final boolean toEa = (op & 0x100) != 0;
				cpu.cycles += eaTiming(size)[eaModeIndex[op & 0x3F]][toEa ? 1 : 0];
				cpu.decodeEffectiveAddress(op, size, ALL);
				final int ea = cpu.readEffectiveAddress(size), dn = cpu.D[reg] & sizeMask[size];
				final int res = arith(cpu, toEa ? dn : ea, toEa ? ea : dn, size, id == SUB);
				if (toEa)
					cpu.writeEffectiveAddress(res, size);
				else
					cpu.D[reg] = cpu.D[reg] & ~sizeMask[size] | res;
				return M68kCpu.SUCCESS;
			}
			case ADDA: case CMPA: {
				// bit 8 selects a long source, otherwise a word sign-extended to 32 bits
				final int sz = (op & 0x100) != 0 ? M68kCpu.SIZE_LONG : M68kCpu.SIZE_WORD, an = cpu.resolveRegIndex(reg);
				cpu.cycles += id == ADDA ? SubAddr.getTiming(op) : 6;
				cpu.decodeEffectiveAddress(op, sz, ALL);
				int src = cpu.readEffectiveAddress(sz);
				if (sz == M68kCpu.SIZE_WORD)
					src = (short) src;
				if (id == ADDA)
					cpu.A[an] += src;
				else
					compare(cpu, src, cpu.A[an], M68kCpu.SIZE_LONG);
				return M68kCpu.SUCCESS;
			}
			case ADDI: case SUBI: case EORI: {
				cpu.cycles += Andi.getCycles(op);
				// the immediate's extension words come before the destination's
				final int imm = cpu.fetchImmediate(size);
				cpu.decodeEffectiveAddress(op, size, ALL);
				final int dst = cpu.readEffectiveAddress(size);
				cpu.writeEffectiveAddress(id == EORI ? logic(cpu, dst ^ imm, size) : arith(cpu, imm, dst, size, id == SUBI), size);
				return M68kCpu.SUCCESS;
			}
			case ADDQ: {
				// An takes the whole long and keeps the flags; a data field of 0 means 8
				final boolean an = (op & 0x38) == 0x08;
				final int sz = an ? M68kCpu.SIZE_LONG : size, q = reg == 0 ? 8 : reg;
				cpu.cycles += SubQ.getCycles(op);
				cpu.decodeEffectiveAddress(op, sz, ALL);
				final int dst = cpu.readEffectiveAddress(sz);
				cpu.writeEffectiveAddress(an ? dst + q : arith(cpu, q, dst, sz, false), sz);
				return M68kCpu.SUCCESS;
			}
			case SUBX: case CMPM: {
				// SUBX: Dy from Dx, or -(Ay) from -(Ax) when bit 3 is set; CMPM: (Ay)+ from (Ax)+
				final int mode = id == CMPM ? 0x18 : (op & 8) << 2;
				cpu.cycles += id == CMPM ? 4 : (size == M68kCpu.SIZE_LONG ? 8 : 4) + (mode != 0 ? 2 : 0);
				cpu.decodeEffectiveAddress(mode | op & 7, size, ALL);
				final int src = cpu.readEffectiveAddress(size);
				cpu.decodeEffectiveAddress(mode | reg, size, ALL);
				final int dst = cpu.readEffectiveAddress(size);
				if (id == CMPM) {
					compare(cpu, src, dst, size);
					return M68kCpu.SUCCESS;
				}
				final int res = dst - src - (cpu.flagX ? 1 : 0) & sizeMask[size];
				cpu.setSubFlags(src, dst, res, size);
				cpu.flagX = cpu.flagC;
				cpu.flagN = (res & msbMaskTable[size]) != 0;
				// Z is only cleared, so that it holds for the whole of a multi-precision chain
				if (res != 0)
					cpu.flagZ = false;
				cpu.writeEffectiveAddress(res, size);
				return M68kCpu.SUCCESS;
			}
			case EOR: {
				cpu.cycles += eaTiming(size)[eaModeIndex[op & 0x3F]][1];
				cpu.decodeEffectiveAddress(op, size, ALL);
				cpu.writeEffectiveAddress(logic(cpu, cpu.readEffectiveAddress(size) ^ cpu.D[reg], size), size);
				return M68kCpu.SUCCESS;
			}
			case EORISR:
				cpu.cycles += 20;
				if (!cpu.flagS)
					return M68kCpu.NO_PRIVILEGE;
				cpu.setStatusRegister(cpu.getStatusRegister() ^ cpu.fetchImmWord());
				return M68kCpu.SUCCESS;
			case MOVEQ:
				cpu.cycles += 4;
				cpu.D[reg] = logic(cpu, (byte) op, M68kCpu.SIZE_LONG);
				return M68kCpu.SUCCESS;
			case CLR:
				cpu.cycles += Not.getCycles(op);
				cpu.decodeEffectiveAddress(op, size, ALL);
				cpu.writeEffectiveAddress(logic(cpu, 0, size), size);
				return M68kCpu.SUCCESS;
			case EXT: {
				// 0x4880 EXT.W: byte to word; 0x48C0 EXT.L: word to long
				final int r = op & 7;
				cpu.cycles += 4;
				if (size == 2)
					cpu.D[r] = cpu.D[r] & 0xFFFF0000 | logic(cpu, (byte) cpu.D[r], M68kCpu.SIZE_WORD) & 0xFFFF;
				else
					cpu.D[r] = logic(cpu, (short) cpu.D[r], M68kCpu.SIZE_LONG);
				return M68kCpu.SUCCESS;
			}
			case PEA: case JMP: case JSR:
				cpu.cycles += addrCycles[eaModeIndex[op & 0x38]] + (id == PEA ? 8 : id == JMP ? 2 : 10);
				cpu.decodeEffectiveAddress(op, M68kCpu.SIZE_LONG, ALL);
				if (id != JMP)
					// JSR pushes the address of the next instruction, after the extension words
					cpu.pushLong(id == PEA ? cpu.memoryAddr : cpu.PC);
				if (id != PEA)
					cpu.PC = cpu.memoryAddr;
				return M68kCpu.SUCCESS;
			case RTR:
				cpu.cycles += 4;
				cpu.setStatusRegister(cpu.getStatusRegister() & 0xFF00 | cpu.popWord() & 0x1F);
				// and the return address, as RTS
			case RTS:
				cpu.cycles += 16;
				cpu.PC = cpu.popLong();
				return M68kCpu.SUCCESS;
			case TRAP:
				return M68kCpu.TRAP_TRAP;
			case MULS:
				cpu.cycles += Mulu.getCycles();
				cpu.decodeEffectiveAddress(op, M68kCpu.SIZE_WORD, ALL);
				cpu.D[reg] = logic(cpu, (short) cpu.readEffectiveAddress(M68kCpu.SIZE_WORD) * (short) cpu.D[reg], M68kCpu.SIZE_LONG);
				return M68kCpu.SUCCESS;
			case SCC: {
				final boolean set = cpu.testCondition(op >> 8);
				cpu.cycles += (op & 0x38) != 0 ? 8 : set ? 6 : 4;
				cpu.decodeEffectiveAddress(op, M68kCpu.SIZE_BYTE, ALL);
				cpu.writeEffectiveAddress(set ? 0xFF : 0, M68kCpu.SIZE_BYTE);
				return M68kCpu.SUCCESS;
			}
			case MOVEUSP: {
				// bit 3: USP to An, otherwise An to USP; A[7] is the user stack pointer
				cpu.cycles += 4;
				if (!cpu.flagS)
					return M68kCpu.NO_PRIVILEGE;
				final int an = cpu.resolveRegIndex(op & 7);
				if ((op & 8) != 0)
					cpu.A[an] = cpu.A[7];
				else
					cpu.A[7] = cpu.A[an];
				return M68kCpu.SUCCESS;
			}
			case ILLEGAL:
				return M68kCpu.ILLEGAL_TRAP;
			default:
				// no 68000 instruction; dispatchException sends line A and line F to their own vectors
				return M68kCpu.BAD_INST;
		}
	}
}
