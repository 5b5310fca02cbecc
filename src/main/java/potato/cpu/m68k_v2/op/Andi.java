/*
 * Executes ANDI by fetching an immediate source, ANDing it into a data-alterable effective address
 * at the opcode's size, writing the result back and setting logic flags.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Andi {

    /**
     * The cost is 8, or 16 with an all-ones mask, when opcode bits 3-5 are clear. Any other mode
     * costs 12, or 20 with an all-ones mask.
     */
    public static int getCycles(final int opcode) {
        final int mask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        if ((opcode & 0x38) != 0) {
            if (mask == 0xFFFFFFFF) {
                return 20;
            }
            return 12;
        }
        if (mask == 0xFFFFFFFF) {
            return 16;
        }
        return 8;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        final int size = (opcode >> 6) & 3;
        if (size == 3) {
            return 1;
        }
        // OLD_PC is set before the immediate fetch.
        cpu.OLD_PC = cpu.PC;
        final int source = cpu.fetchImmediate(size);
        if (!cpu.decodeEffectiveAddress(opcode, size, M68kCpu.DATA_ALT_ADDR)) {
            return 1;
        }
        final int result = source & cpu.readEffectiveAddress(size);
        cpu.writeEffectiveAddress(result, size);
        cpu.setLogicFlags(result, size);
        return -1;
    }
}
