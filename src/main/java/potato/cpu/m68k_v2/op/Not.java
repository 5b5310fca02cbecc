/*
 * Executes NOT by inverting every bit of a data-alterable operand at the opcode's size, writing it
 * back and setting logic flags.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Not {

    /**
     * Returns -1 for the invalid-size marker. Register modes (bits 4-5 clear) cost 4, or 6 with an
     * all-ones mask. Other modes cost 8, or 12 with an all-ones mask.
     */
    public static int getCycles(final int opcode) {
        final int mask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        if (mask == 0xDEADBEEF) {
            return -1;
        }
        if ((opcode & 0x30) != 0) {
            if (mask == 0xFFFFFFFF) {
                return 12;
            }
            return 8;
        }
        if (mask == 0xFFFFFFFF) {
            return 6;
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
        final int source = cpu.readEffectiveAddress(size);
        final int result = ~source;
        cpu.writeEffectiveAddress(result, size);
        cpu.setLogicFlags(result, size);
        return -1;
    }
}
