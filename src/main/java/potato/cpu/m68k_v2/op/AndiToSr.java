package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class AndiToSr {

    public static final int getCycles() {
        return 20;
    }

    /*  ANDI TO SR
     *  0000 1110 0111 1100
     *
     * "ANDs" an immediate word with the status word.
     *
     * Timing (in cycles)
     * 20 (3/5) May be wrong since there is no page on it
     */
    public static final int execute(M68kCpu cpu) {
        // Returns 2 when not in supervisor mode; the immediate word is fetched only on the
        // supervisor path.
        if (!(cpu.flagS)) {
            /* Privilege violation handling */
            return M68kCpu.NO_PRIVILEGE;
        } else {
            cpu.setStatusRegister(cpu.getStatusRegister() & (cpu.fetchImmWord()));
            return -1;
        }
    }
}
