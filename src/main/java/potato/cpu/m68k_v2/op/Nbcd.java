/*
 * Negates a packed BCD byte with X as borrow, writes the result to a data-alterable address, and
 * sets C and X from the high-digit borrow.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Nbcd {

    public static int getCycles(final int opcode) {
        if ((opcode & 0x30) != 0) {
            return 8;
        }
        return 6;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        if (!cpu.decodeEffectiveAddress(opcode, 0, M68kCpu.DATA_ALT_ADDR)) {
            return 1;
        }
        final int dst = cpu.readEffectiveAddress(0);
        // For example, 0x25 with X clear gives a low digit of 5 with a borrow, and a high digit of
        // 10-2-1=7 with a borrow, so the result is 0x75 with C and X set.
        int low = 10 - (dst & 0x0F) - (cpu.flagX ? 1 : 0);
        int borrowLow = 0;
        if (low < 10) {
            borrowLow = 1;
        }
        int high = 10 - ((dst >> 4) & 0x0F) - borrowLow;
        int borrowHigh = 0;
        if (high < 10) {
            borrowHigh = 1;
        }
        final int result = ((high % 10) << 4) + low % 10;
        cpu.flagC = borrowHigh != 0;
        cpu.flagX = borrowHigh != 0;
        cpu.writeEffectiveAddress(result, 0);
        // Z is only cleared here and never set, so a zero result leaves Z as it was.
        if (result != 0) {
            cpu.flagZ = false;
        }
        return -1;
    }
}
