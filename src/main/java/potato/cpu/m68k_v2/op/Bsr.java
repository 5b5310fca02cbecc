package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Bsr {
    public static final int getCycles() {
        return 18;
    }

    /* BSR
     *
     * Pushes the return address and branches.
     *
     * Can branch :
     * An 8-bit signed distance
     * A 16-bit signed distance (when the 8-bit distance is 0)
     */
    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        short distance;

        // The low byte is a signed 8-bit distance; zero means a 16-bit distance follows.
        distance = (byte) (opcode & 0xFF);

        // If it's not a byte branch ...
        if (distance == 0x0000) {
            distance = (short) cpu.fetchImmWord();
        }
        // The return address pushed is PC after any extension word; the target is relative to
        // OLD_PC.
        cpu.pushLong(cpu.PC);
        cpu.PC = (cpu.OLD_PC + distance);
        return -1;
    }
}
