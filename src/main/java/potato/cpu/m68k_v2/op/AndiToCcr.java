/*
 * ANDs an immediate byte into the low byte of the status register, keeps the high byte, and always
 * costs 20 cycles.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class AndiToCcr {

    public static int getCycles() {
        return 20;
    }

    public static int execute(final M68kCpu cpu) {
        final int sr = cpu.getStatusRegister();
        cpu.setStatusRegister((sr & 0xFF00) | ((sr & cpu.fetchImmByte())));
        return -1;
    }
}
