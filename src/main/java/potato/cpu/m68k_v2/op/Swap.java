/*
 * Exchanges the high and low words of a data register, sets logic flags from the result at size 2,
 * and always costs 4 cycles.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Swap {

    public static int getCycles() {
        return 4;
    }

    public static int execute(final M68kCpu cpu) {
        final int reg = cpu.currentOpcode & 7;
        // For example, 0x12345678 becomes 0x56781234.
        final int temp = (((cpu.D[reg] & 0xFFFF) << 16) | ((cpu.D[reg] >> 16) & 0xFFFF));
        cpu.D[reg] = temp;
        cpu.setLogicFlags(temp, 2);
        return -1;
    }
}
