package potato.cpu.m68k_v2;

/**
 * Decoding tables of the 68000 and the opcode decoder.
 */
public final class M68kTables {
	public static int[] opcodeTable;
	public static int[] dispatchTable;
	public static int[] effAddrTable;
	public static String[] opcodeNames = { "???" };

	public static final int[] sizeMask = { 0xff, 0xffff, 0xffffffff };
	public static final int[] sizeMasks = { 0xff, 0xffff, 0xffffffff, 0xDEADBEEF };
	public static final int[] msbMaskTable = { 0x80, 0x8000, 0x80000000 };
	public static int[] signBits;
	public static int[] operandSizes;
	public static int[] eaModeIndex;
	public static int[] modeIndex;
	public static int[] addrCycles;
	public static int[] wordCycles;
	public static int[] longCycles;
	public static int[][] wordTiming;
	public static int[][] longTiming;
	public static int[][] wordEaTiming;
	public static int[][] longEaTiming;

	public static void fillOpcodeTable(int[] table) {
	}

	public static void fillEffAddrTable(int[] table) {
	}

	public static void fillDispatchTable(int[] table) {
	}

	public static int decodeOpcode(M68kCpu cpu, int opcode) {
		return M68kCpu.UNIMPLEMENTED;
	}
}
