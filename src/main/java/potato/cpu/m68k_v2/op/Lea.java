package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Lea {

    /* LEA
     * (Any mode), An (and no other register) : 0100 RRR1 11XX XXXX
     * 'RRR' is the register to load the address into
     * 'XX XXXX' is the EA mode
     */
    public static final int getTiming(int word) {
        return M68kTables.addrCycles[M68kTables.eaModeIndex[word & 0x0038]];
    }

    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        int reg = (opcode >> 9) & 7;

        // On success the address is left in memoryAddr; no memory is read.
        if (!(cpu.decodeEffectiveAddress(opcode, 2, M68kCpu.CONTROL_ADDR))) {
            return 1;
        }

        // Only the address register changes; no flags are set.
        cpu.A[cpu.resolveRegIndex(reg)] = cpu.memoryAddr;
        return -1;
    }
}
