/*
 * Writes the status register as a word to a data-alterable effective address. It costs 6 cycles
 * when opcode bits 4-5 are clear and 8 otherwise.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveFromSr {

    public static int getCycles(final int opcode) {
        if ((opcode & 0x30) != 0) {
            return 8;
        }
        return 6;
    }

    public static int execute(final M68kCpu cpu) {
        if (!cpu.decodeEffectiveAddress(cpu.currentOpcode, 1, M68kCpu.DATA_ALT_ADDR)) {
            return 1;
        }
        cpu.writeEffectiveAddress(cpu.getStatusRegister(), 1);
        return -1;
    }
}
