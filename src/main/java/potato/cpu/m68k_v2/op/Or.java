/*
 * Executes OR between a data register and an effective address. Bit 8 of the opcode selects
 * memory-alterable modes with the result written to memory, or data modes with the result merged
 * into the register. Logic flags come from the combined value.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Or {

    /**
     * Memory destinations cost 8, or 12 with an all-ones mask. Register destinations cost 4, or
     * with an all-ones mask 6 when the mode bits 4-5 are set and the low six bits are not 0x3C,
     * and 8 otherwise.
     */
    public static int getCycles(final int opcode) {
        final int mask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        if ((opcode & 0x100) != 0) {
            if (mask == 0xFFFFFFFF) {
                return 12;
            }
            return 8;
        }
        if (mask == 0xFFFFFFFF) {
            if ((opcode & 0x30) != 0 && (opcode & 0x3F) != 0x3C) {
                return 6;
            }
            return 8;
        }
        return 4;
    }

    public static int execute(final M68kCpu cpu) {
        final int[] dRegs = cpu.D;
        final int opcode = cpu.currentOpcode;
        // bit 8 selects the effective address as destination
        final int eaModes = (opcode & 0x0100) != 0 ? M68kCpu.MEM_ALT_ADDR : M68kCpu.DATA_ADDR;
        final int size = (opcode >> 6) & 3;
        if (size == 3) {
            return 1;
        }
        final int dIdx = (opcode >> 9) & 7;
        final int mask = M68kTables.sizeMasks[size];
        if (!cpu.decodeEffectiveAddress(opcode, size, eaModes)) {
            return 1;
        }
        // Only the register bits inside mask take part, so register bits above the operand size
        // stay out of the result.
        int result = dRegs[dIdx] & mask;
        result |= cpu.readEffectiveAddress(size);
        if ((opcode & 0x0100) != 0) {
            cpu.writeEffectiveAddress(result, size);
        } else {
            // For a register destination, bits outside mask are kept and bits inside are replaced.
            dRegs[dIdx] &= ~mask;
            dRegs[dIdx] |= (result & mask);
        }
        cpu.setLogicFlags(result, size);
        return -1;
    }

}
