/*
 * Executes a decrement-and-branch loop. When the condition fails, the register's low word is
 * decremented and the code branches back through the word displacement unless the word wrapped to
 * 0xFFFF; otherwise the displacement word is skipped.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Dbcc {

    public static int getCycles() {
        return 12;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        final int reg = opcode & 7;
        if (!cpu.testCondition((opcode >> 8) & 0xF)) {
            // Only the low word changes; for example, 0x12340000 becomes 0x1234FFFF, which ends
            // the loop.
            cpu.D[reg] = (cpu.D[reg] & 0xFFFF0000) | ((short) (cpu.D[reg] - 1) & 0xFFFF);
            // loop ends when the low word wraps to -1
            if ((cpu.D[reg] & 0xFFFF) == 0xFFFF) {
                cpu.PC += 2;
                cpu.cycles += 2;
            } else {
                // A taken loop branch costs 2 fewer cycles, and its displacement is added to
                // OLD_PC.
                cpu.cycles -= 2;
                final short disp = (short) cpu.readMemory(cpu.PC, 1);
                cpu.PC = cpu.OLD_PC + disp;
            }
        } else {
            cpu.PC += 2;
        }
        return -1;
    }

}
