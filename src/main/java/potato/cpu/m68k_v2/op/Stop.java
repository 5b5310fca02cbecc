package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Stop {

    public static int getCycles() {
        return 4;
    }

    public static int execute(final M68kCpu cpu) {
        // Returns NO_PRIVILEGE outside supervisor mode. A trace flag that was set stays set after
        // the new status value is loaded.
        if (!cpu.flagS) {
            return M68kCpu.NO_PRIVILEGE;
        }
        final boolean traceBit = cpu.flagT;
        cpu.setStatusRegister(cpu.fetchImmWord());
        if (traceBit) {
            cpu.flagT = true;
        }
        return M68kCpu.STOP_TRAP;
    }

}
