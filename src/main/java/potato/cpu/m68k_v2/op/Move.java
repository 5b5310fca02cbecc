package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Move {
    public static final int getTiming(int opcode) {

        int size = M68kTables.operandSizes[(opcode >> 12) & 3];
        // Source mode comes from bits 3-5 and destination mode from bits 6-8, each masked before
        // indexing the timing tables.
        int srcMode = M68kTables.eaModeIndex[opcode & 0x0038] & 0x0B;
        int dstMode = M68kTables.eaModeIndex[(opcode >> 3) & 0x0038] & 0x08;

        // An operandSizes entry of -1 selects longTiming.
        if (size != -1) {
            return M68kTables.wordTiming[srcMode][dstMode];
        } else {
            return M68kTables.longTiming[srcMode][dstMode];
        }
    }

    /* MOVE
     *
     * This instruction copies the source operand to the
     * destination operand and sets the flags from the moved value.
     * The destination mode is in bits 6-8, its register in bits 9-11.
     */
    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        int size = M68kTables.operandSizes[(opcode >> 12) & 3];
        int dstReg;
        int dstMode;
        int value;

        // The source EA is bits 0-5. Reading it before the destination is decoded consumes the
        // source extension words first.
        if (!(cpu.decodeEffectiveAddress(opcode, size, M68kCpu.ALL_ADDR))) {
            return 1;
        } else {
            value = cpu.readEffectiveAddress(size);
            dstMode = ((opcode >> 6) & 0x07);
            dstReg = ((opcode >> 9) & 0x07);
            // The destination field holds the register in bits 9-11 and the mode in bits 6-8, so
            // it is rebuilt as mode << 3 | register. E.g. 0x3200 gives register 1, mode 0, EA
            // 0x01.
            if (!(cpu.decodeEffectiveAddress((dstReg | (dstMode << 3)), size, M68kCpu.DATA_ALT_ADDR))) {
                return 1;
            } else {
                cpu.writeEffectiveAddress(value, size);
                cpu.setLogicFlags(value, size);
                return -1;
            }
        }
    }
}
