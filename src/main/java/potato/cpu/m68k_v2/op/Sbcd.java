/*
 * Subtracts packed BCD bytes with X as borrow, in either a register form (data registers) or a
 * predecrement memory form (address registers). Register indices are resolved before the addresses
 * drop. C and X come from the high-digit borrow.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Sbcd {

    /**
     * The memory form, with bit 3 set, costs 18 cycles; the register form costs 6.
     */
    public static int getCycles(final int opcode) {
        if ((opcode & 0x08) != 0) {
            return 18;
        }
        return 6;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        int dstIdx = (opcode >> 9) & 7;
        final int srcIdx = opcode & 7;
        int src, dst;
        if ((opcode & 0x08) != 0) {
            // predecrement memory form; A7 (index 7 or 8) drops by 2 to stay even
            dstIdx = cpu.resolveRegIndex(dstIdx);
            final int sIdx = cpu.resolveRegIndex(srcIdx);
            cpu.A[dstIdx] -= dstIdx >= 7 ? 2 : 1;
            cpu.A[sIdx] -= sIdx >= 7 ? 2 : 1;
            src = cpu.readMemory(cpu.A[sIdx], 0);
            dst = cpu.readMemory(cpu.A[dstIdx], 0);
        } else {
            src = cpu.D[srcIdx];
            dst = cpu.D[dstIdx];
        }
        // The subtraction works digit by digit. For example, 0x42 minus 0x15 with X clear gives
        // low 2-5=-3, which becomes 7 with a borrow, then high 4-1-1=2, so the result is 0x27.
        int low = (dst & 0x0F) - (src & 0x0F) - (cpu.flagX ? 1 : 0);
        int borrowLow = 0;
        if (low < 0) {
            low += 10;
            borrowLow = 1;
        }
        int high = ((dst >> 4) & 0x0F) - ((src >> 4) & 0x0F) - borrowLow;
        int borrowHigh = 0;
        if (high < 0) {
            high += 10;
            borrowHigh = 1;
        }
        final int result = (high << 4) + low;
        if ((opcode & 0x08) != 0) {
            // The result goes to the already decremented destination address.
            cpu.writeMemory(result, cpu.A[dstIdx], 0);
        } else {
            // The register form replaces only the low byte of the destination.
            cpu.D[dstIdx] &= ~0xFF;
            cpu.D[dstIdx] |= (result & 0xFF);
        }
        cpu.flagC = borrowHigh != 0;
        cpu.flagX = borrowHigh != 0;
        // Z is only ever cleared here, so a zero result leaves Z unchanged.
        if (result != 0) {
            cpu.flagZ = false;
        }
        return -1;
    }
}
