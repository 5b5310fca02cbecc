/*
 * Executes a conditional branch. When the condition in opcode bits 8-11 holds, PC becomes OLD_PC
 * plus the signed 8-bit displacement, or plus the word at PC when that byte is zero.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Bcc {

    public static int getCycles() {
        return 10;
    }

    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;
        // a zero byte displacement means a word displacement follows
        short disp = (byte) (opcode & 0xFF);
        if (cpu.testCondition((opcode >> 8) & 0xF)) {
            if (disp == 0) {
                disp = (short) cpu.readMemory(cpu.PC, 1);
            }
            cpu.PC = cpu.OLD_PC + disp;
        } else {
            // When the branch is not taken, the word displacement is skipped.
            if (disp == 0) {
                cpu.PC += 2;
            }
            // The short form adds 2 cycles to the base 10, and the word form subtracts 2.
            cpu.cycles += ((opcode & 0xFF) != 0) ? 2 : -2;
        }
        return -1;
    }

}
