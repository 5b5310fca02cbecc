/*
 * Emulates OR with an immediate source. getTiming gives the cycle count from the size and whether
 * the destination is a data register. execute ORs the fetched immediate into the decoded
 * destination and sets the logic flags.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Ori {
    public static final int getTiming(int opcode) {

        // A sizeMasks entry of 0xDEADBEEF returns -1 instead of a cycle count.
        int sizeMask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        if (sizeMask == 0xDEADBEEF) {
            return -1;
        }

        // Mode bits 3-5 of zero mean a data register destination, costing 8 or 16; any other mode
        // costs 12 or 20.
        if ((opcode & 0x0038) != 0) {
            if (sizeMask == 0xFFFFFFFF) {
                return 20;
            } else {
                return 12;
            }
        } else {
            if (sizeMask == 0xFFFFFFFF) {
                return 16;
            } else {
                return 8;
            }
        }
    }

    /*  OR (immediate)
     *
     * "OR"s an immediate operand with the destination operand
     * and stores the result in the destination.
     * The size is taken from bits 6-7.
     */
    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        int tempInt;
        int size;

        size = (opcode >> 6) & 0x3;

        // Size 3 gives no operand size, so execute fails with 1.
        if (size == 3) {
            return 1;
        }

        cpu.OLD_PC = cpu.PC;

        // The immediate is fetched before the destination is decoded.
        tempInt = cpu.fetchImmediate(size);

        if (!(cpu.decodeEffectiveAddress(opcode, size, M68kCpu.DATA_ALT_ADDR))) {
            return 1;
        } else {
            tempInt = tempInt | cpu.readEffectiveAddress(size);
            cpu.writeEffectiveAddress(tempInt, size);
            cpu.setLogicFlags(tempInt, size);
            return -1;
        }
    }
}
