package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveToCcr {
    public static final int getCycles() {
        return 12;
    }

    /* MOVE TO CCR *** To check since it's weird in the documentation *** !
     * 0100 0100 11XX XXXX
     *
     * This instruction moves a byte into the LB of the
     * status register. the high part remains unchanged.
     * MODE is the ea mode
     *
     * Timing (in cycles)
     * 12 / 16
     */
    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;

        if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_ADDR)) {
            return 1;
        } else {
            // Keeps the high byte and takes the low byte from the word source, e.g. SR 0x2700 with
            // source 0x001F gives 0x271F.
            cpu.setStatusRegister((cpu.getStatusRegister() & 0xFF00) | (cpu.readEffectiveAddress(1) & 0x00FF));
            return -1;
        }
    }
}
