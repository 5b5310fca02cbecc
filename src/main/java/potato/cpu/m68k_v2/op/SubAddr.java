package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class SubAddr {
    public static final int getTiming(int opcode) {
        boolean longOperand = (opcode & 0x0100) != 0;

        int sizeMask = (longOperand ? 0xFFFFFFFF : 0x0000FFFF);
        if (sizeMask == 0xFFFFFFFF) {
            // Long sources in modes 2 and above cost 6, except immediate (0x3C). Register and
            // immediate sources cost 8, as do all word sources.
            if (((opcode & 0x0030) != 0) && ((opcode & 0x003F) != 0x003C)) {
                return 6;
            } else {
                return 8;
            }
        } else {
            return 8;
        }
    }

    /* SUB Addr
     * 1001 XXX0 00XX XXXX
     * TODO see which kind of instruction I can use I can make on behalf of the ea mode !!!!
     *
     * "Sub"s from address register.
     * TODO see how to handle CCR !!!
     *
     * Timing (in cycles)
     * 6 / 8
     */
    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        int reg;
        int size;
        int value;

        // Bit 8 selects long (size 2) over word (size 1).
        size = (opcode & 0x0100) != 0 ? 2 : 1;

        reg = (opcode >> 9) & 7;

        if (!(cpu.decodeEffectiveAddress(opcode, size, M68kCpu.ALL_ADDR))) {
            return 1;
        } else {
            value = cpu.readEffectiveAddress(size);
            if (size == 1) {
                // A word source is sign-extended before it is subtracted from the whole register,
                // e.g. 0xFFFF subtracts -1. No flags change.
                value = (short) (value & 0x0000FFFF);
            }
            cpu.A[cpu.resolveRegIndex(reg)] -= (value);
            return -1;
        }
    }
}
