package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class OriToCcr {
    public static final int getCycles() {
        return 20;
    }

    /* OR TO SR
     * 0000 0000 0111 1100
     *
     * Can NEVER be protected (to my mind)
     *
     * "OR"s the Byte with the status register LB (status register)
     *
     */
    public static final int execute(M68kCpu cpu) {
        // ORs the fetched immediate into the whole status register value, without checking flagS.
        cpu.setStatusRegister(cpu.getStatusRegister() | (cpu.fetchImmByte()));
        return -1;
    }
}
