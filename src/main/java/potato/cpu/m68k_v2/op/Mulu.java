package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Mulu {
    public static final int getCycles() {
        return 70;
    }

    /* MULU
     * 1100 RRR0 11XX XXXX
     *
     * This instruction multiplies an unsigned word by
     * an unsigned word and produces an unsigned longword result.
     * RRR is the dest register number
     * MODE is the source mode
     *
     * Timing : 38+2n (in cycles)
     * n is the number of 1 in the source operand
     * I just used n=16 as there are few 0 in the coded routine
     * and I also consider that the memory accesses are included.
     * TODO : fix the timing
     */
    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        int tempInt;
        long tempInt2;
        int reg;

        if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_ADDR)) {
            return 1;
        } else {
            reg = (opcode >> 9) & 7;
            tempInt = cpu.readEffectiveAddress(1);
            // Both operands are taken as unsigned 16-bit values. The largest product, 0xFFFF *
            // 0xFFFF = 0xFFFE0001, fits in 32 bits, so the cast loses nothing.
            tempInt2 = (tempInt & 0x0000FFFFL) * (cpu.D[reg] & 0x0000FFFFL);
            tempInt = (int) ((tempInt2 & 0x00000000FFFFFFFFL));
            cpu.D[reg] = (tempInt);
            // Flags come from the full 32-bit product (size 2).
            cpu.setLogicFlags(tempInt, 2);
            return -1;
        }
    }
}
