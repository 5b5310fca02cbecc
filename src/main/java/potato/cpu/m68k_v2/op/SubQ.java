/*
 * Subtracts a quick value of 1 to 8 from an alterable effective address and writes the result
 * trimmed to the size mask. For destinations other than address registers, it then sets N and Z,
 * the subtract flags, and X.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class SubQ {

    /**
     * Returns -1 for the invalid-size marker. Data registers cost 4, or 8 with an all-ones mask.
     * Address registers always cost 8. Other modes cost 8, or 12 with an all-ones mask.
     */
    public static int getCycles(final int opcode) {
        final int mask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        if (mask == 0xDEADBEEF) {
            return -1;
        }
        switch (opcode & 0x38) {
            case 0x00:
                if (mask == 0xFFFFFFFF) {
                    return 8;
                }
                return 4;
            case 0x08:
                return 8;
            default:
                if (mask == 0xFFFFFFFF) {
                    return 12;
                }
                return 8;
        }
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        int effSize;
        final int size = (opcode >> 6) & 3;
        if (size == 3) {
            return 1;
        }
        // address register destinations always operate on long and leave flags alone
        boolean isAddrReg = ((opcode & 0x38) == 0x08);
        effSize = isAddrReg ? 2 : size;
        if (effSize == 3) {
            return 1;
        }
        if (!cpu.decodeEffectiveAddress(opcode, effSize, M68kCpu.ALTERABLE_ADDR)) {
            return 1;
        }
        // The quick value comes from bits 9-11, with zero meaning 8.
        int val = (opcode >> 9) & 7;
        if (val == 0) {
            val = 8;
        }
        final int source = cpu.readEffectiveAddress(effSize);
        // Masking makes borrows wrap; for example, with a mask of 0xFF, 3 minus 5 gives 0xFE.
        final int result = (source - val) & M68kTables.sizeMasks[effSize];
        cpu.writeEffectiveAddress(result, effSize);
        if (!isAddrReg) {
            cpu.setNZFlags(result, effSize);
            cpu.setSubFlags(val, source, result, effSize);
            // X copies the C just produced by setSubFlags, so it must come after that call.
            cpu.flagX = cpu.flagC;
        }
        return -1;
    }
}
