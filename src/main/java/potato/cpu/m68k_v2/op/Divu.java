/*
 * Divides a 32-bit data register, read as unsigned, by a word-sized source operand. Quotient and
 * remainder are packed into that register when the quotient fits in 16 bits. Division by zero
 * returns DIV_BY_ZERO before any flag or register changes.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Divu {

    public static int getCycles() {
        return 140;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_ADDR)) {
            return 1;
        }
        final int reg = (opcode >> 9) & 7;
        final int divisor = cpu.readEffectiveAddress(1);
        if (divisor == 0) {
            // division by zero
            return M68kCpu.DIV_BY_ZERO;
        }
        final long dividend = cpu.D[reg] & 0xFFFFFFFFL;
        final long quotient = dividend / divisor;
        // On overflow, V is set, C cleared and the register keeps its old value.
        cpu.flagC = false;
        // A quotient above 0xFFFF would not fit the low word.
        if (quotient > 0xFFFFL) {
            cpu.flagV = true;
        } else {
            cpu.flagV = false;
            final int q = (int) (quotient & 0xFFFF);
            final int r = (int) (dividend % divisor & 0xFFFF);
            // The quotient occupies the low word and the remainder the high word; for example, 100
            // divided by 7 gives 0x0002000E.
            final int val = q | (r << 16);
            cpu.setNZFlags(val, 1);
            cpu.D[reg] = val;
        }
        return -1;
    }

}
