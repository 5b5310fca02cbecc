/*
 * Sets logic flags from a data-alterable operand read at the opcode's size, without writing
 * anything back.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Tst {

    /**
     * Every valid size and mode yields 4 cycles, and the invalid-size marker yields 1.
     */
    public static int getCycles(final int opcode) {
        final int mask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        if (mask == 0xDEADBEEF) {
            return 1;
        }
        if ((opcode & 0x30) != 0) {
            if (mask == 0xFFFFFFFF) {
                return 4;
            }
            return 4;
        }
        if (mask == 0xFFFFFFFF) {
            return 4;
        }
        return 4;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        final int size = (opcode >> 6) & 3;
        // A size field of 3 returns 1 before any decode.
        if (size == 3) {
            return 1;
        }
        if (!cpu.decodeEffectiveAddress(opcode, size, M68kCpu.DATA_ALT_ADDR)) {
            return 1;
        }
        // The operand is read only to feed the flags, so memory and registers are never written.
        cpu.setLogicFlags(cpu.readEffectiveAddress(size), size);
        return -1;
    }
}
