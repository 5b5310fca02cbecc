package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Rte {
    public static final int getCycles() {
        return 20;
    }

    /* RTE
     * 0100 1110 0111 0011
     *
     * Pops the system byte and the program counter off the system
     * stack and sets these regs accordingly.
     *
     * Timing (in cycles)
     * 20 ?
     */
    public static final int execute(M68kCpu cpu) {
        // Returns NO_PRIVILEGE outside supervisor mode, as AndiToSr does.
        if (!(cpu.flagS)) {
            /* Privilege violation handling */
            return M68kCpu.NO_PRIVILEGE;
        } else {
            // Both values are popped before the status register changes.
            int statusWord = cpu.popWord();
            cpu.PC = cpu.popLong();
            cpu.setStatusRegister(statusWord);
            cpu.OLD_PC = cpu.PC;
        }
        return -1;
    }
}
