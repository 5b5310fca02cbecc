/*
 * Executes AND between a data register and a data or memory-alterable effective address, with
 * opcode bit 8 choosing whether the result is written to memory or merged into the register, and
 * estimates its cycle cost.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class And  {
	/**
	 * Returns -1 for the invalid-size marker. Memory destinations cost 12 with an all-ones mask
	 * and 8 otherwise. Register destinations cost 4 without an all-ones mask; with one they cost 8
	 * when the mode field is zero or the low six bits equal 0x3c, and 6 otherwise.
	 */
	public static final int getCycles(int op) {

		int mask;
		int add = 0;

		mask = M68kTables.sizeMasks[(op >> 6) & 3];

		if (mask == 0xdeadbeef) {
			return -1;
		}

		if ((op & 0x100) != 0) { // logic to mem
			add = mask == -1 ? 12 : 8;
		} else {

			if (mask == -1) {
				if ((op & 0x30) == 0 || (op & 0x3f) == 0x3c) {
					add = 8;
				} else {
					add = 6;
				}
			} else {
				add = 4;
			}
		}

		return add;

	}

	public static final int execute(M68kCpu cpu) {

		int op = cpu.currentOpcode;
		int eaModes = (op & 0x100) != 0 ? M68kCpu.MEM_ALT_ADDR : M68kCpu.DATA_ADDR;
		int size = ((op >> 6) & 3);
		if (size == 3) return 1;
		int smask = M68kTables.sizeMasks[size];
		int data[] = cpu.D;

		if (!cpu.decodeEffectiveAddress(op, size, eaModes)) return 1;

		int reg = ((op >> 9) & 7);
		int src = cpu.readEffectiveAddress(size);
		int dst = data[reg];
		int logic = (src & dst);
		
		if ((op & 0x100) != 0) { // logic to mem
			cpu.writeEffectiveAddress(logic, size);
		} else {
			// logic to reg
			data[reg] &= ~smask;
			// Keeps the register bits outside smask and replaces only those inside it.
			data[reg] |= (logic & smask);

		}

		cpu.setLogicFlags(logic, size);
		
		return -1;
	}

}
