/*
 * Emulates MOVEM, which moves a set of registers chosen by a 16-bit mask word to or from
 * consecutive memory. execute fetches the mask, snapshots the address and data registers into
 * static arrays, and for every set mask bit calls resolveEa. resolveEa decodes the operand address
 * from those copies into effectiveAddr and currentReg and records its cost in extraCycles. Opcode
 * bit 10 picks loading from memory over storing to it. All working state is static, so calls share
 * it, and resolveEa must run before its results are read.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Movem {

    private static final int SIZE_BYTE = 0;
    private static final int SIZE_WORD = 1;
    private static final int SIZE_LONG = 2;
    private static final int SIZE_ILLEGAL = 3;
    private static final int EA_MODE_DATA_REG = 0;
    private static final int EA_MODE_ADDR_REG = 1;
    private static final int EA_MODE_ADDR_INDIRECT = 2;
    private static final int EA_MODE_ADDR_INDIRECT_POST = 3;
    private static final int EA_MODE_ADDR_INDIRECT_PRE = 4;
    private static final int EA_MODE_ADDR_DISP16 = 5;
    private static final int EA_MODE_ADDR_INDEX = 6;
    private static final int EA_MODE_EXTENDED = 7;
    private static final int EA_EXT_ABS_SHORT = 0;
    private static final int EA_EXT_ABS_LONG = 1;
    private static final int EA_EXT_PC_DISP = 2;
    private static final int EA_EXT_PC_INDEX = 3;
    private static final int EA_EXT_IMMEDIATE = 4;
    /**
     * One bit per addressing mode; execute ORs these into the allowedModes mask that resolveEa
     * tests before it accepts a mode.
     */
    private static final int VALID_DATA_REG = 1;
    private static final int VALID_ADDR_REG = 2;
    private static final int VALID_INDIRECT = 4;
    private static final int VALID_POST_INC = 8;
    private static final int VALID_PRE_DEC = 16;
    private static final int VALID_DISP16 = 32;
    private static final int VALID_INDEX = 64;
    private static final int VALID_ABS_SHORT = 128;
    private static final int VALID_ABS_LONG = 256;
    private static final int VALID_PC_DISP = 512;
    private static final int VALID_PC_INDEX = 1024;
    private static final int VALID_IMMEDIATE = 2048;

    /**
     * Cycle cost of the operand address, overwritten by each resolveEa call and added once by
     * execute after its loop.
     */
    public static int extraCycles;
    /**
     * Register named in the EA field by the latest resolveEa call: the raw number in data register
     * mode, otherwise resolved through resolveRegIndex. execute uses it for the increment and the
     * final write-back.
     */
    public static int currentReg = 0;
    static int effectiveAddr = 0;
    static int spareValue;
    static boolean byteFlag;
    /**
     * True when the EA register field is 7; byte-sized steps on that register move by 2 instead of
     * 1.
     */
    static boolean isA7 = false;
    /**
     * Working copies of cpu.A and cpu.D, refilled at the start of every execute. Address
     * arithmetic reads these, so registers loaded during the instruction do not shift the
     * addresses of later transfers.
     */
    static int[] addrRegs = new int[9];
    static int[] dataRegs = new int[8];
    static int spareSize;
    /**
     * Address register value captured before any predecrement; it is stored when the EA register
     * itself is in the list.
     */
    static int srcAddrValue;

    /* Resolves the effective address of a MOVEM operand into effectiveAddr,
     * working on the local register copies, and adds its cycle cost.
     */
    private static boolean resolveEa(M68kCpu cpu, int word, int index, int allowedModes) {
        int lc = 0;
        int wc = 0;
        boolean valid = false;
        // Only bits 0-5 matter: bits 3-5 select the mode and bits 0-2 the register; e.g. 0x48E7
        // gives 0x27, which is mode 4 (predecrement) and register 7.
        int eaWord = word & 0x0000FFFF;
        int sizeMask = M68kTables.sizeMasks[index];
        int eaReg = eaWord & 0x3F;
        int mode = (eaReg & 0x38) >> 3;
        int reg = eaReg & 0x07;

        // A mode missing from allowedModes prints the PC and opcode and ends the whole process
        // through System.exit rather than returning false.
        switch (mode) {
            case EA_MODE_DATA_REG:
                if ((allowedModes & VALID_DATA_REG) != 0) {
                    currentReg = reg;
                    wc = 0; lc = 0;
                    valid = true;
                } else {
                    System.out.println("Illegal EA_MODE_DATA_REG for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case EA_MODE_ADDR_REG:
                if ((allowedModes & VALID_ADDR_REG) != 0) {
                    currentReg = cpu.resolveRegIndex(reg);
                    wc = 0; lc = 0;
                    valid = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_REG mode for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case EA_MODE_ADDR_INDIRECT:
                if ((allowedModes & VALID_INDIRECT) != 0) {
                    currentReg = cpu.resolveRegIndex(reg);
                    effectiveAddr = addrRegs[currentReg];
                    wc = 4; lc = 8;
                    valid = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case EA_MODE_ADDR_INDIRECT_POST:
                if ((allowedModes & VALID_POST_INC) != 0) {
                    isA7 = reg == 7;
                    currentReg = cpu.resolveRegIndex(reg);
                    effectiveAddr = addrRegs[currentReg];
                    wc = 4; lc = 8;
                    valid = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT_POST for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case EA_MODE_ADDR_INDIRECT_PRE:
                if ((allowedModes & VALID_PRE_DEC) != 0) {
                    currentReg = cpu.resolveRegIndex(reg);
                    isA7 = reg == 7;
                    // The copy is decremented before its address is used: by 4 for long, by 2 for
                    // word, and for byte by 1, or by 2 when the register is A7.
                    switch (sizeMask) {
                        case 0xFFFFFFFF:
                            addrRegs[currentReg] -= 4;
                            break;
                        case 0x000000FF:
                            if (isA7) {
                                addrRegs[currentReg] -= 2;
                            } else {
                                addrRegs[currentReg] -= 1;
                            }
                            break;
                        case 0x0000FFFF:
                            addrRegs[currentReg] -= 2;
                            break;
                        default:
                            System.out.println("Illegal size for indirect pre decrement EA mode !");
                            System.exit(-1);
                            break;
                    }
                    effectiveAddr = addrRegs[currentReg];
                    wc = 6; lc = 10;
                    valid = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT_PRE for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case 0x05:
                if ((allowedModes & VALID_DISP16) != 0) {
                    currentReg = cpu.resolveRegIndex(reg);
                    // Extension words are fetched on every call; execute rewinds PC to OLD_PC
                    // before each call, so each register rereads the same words.
                    short disp = (short) cpu.fetchImmWord();
                    effectiveAddr = addrRegs[currentReg] + disp;
                    wc = 8; lc = 12;
                    valid = true;
                } else {
                    System.out.println("Illegal EA mode for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case 0x06:
                if ((allowedModes & VALID_INDEX) != 0) {
                    currentReg = cpu.resolveRegIndex(reg);
                    // Bit 15 of the extension word picks an address index register over a data
                    // one, bits 12-14 give its number, bit 11 picks the full 32-bit index over a
                    // sign-extended low word, and the low byte is a signed displacement; e.g.
                    // 0x1008 with D1 = 0x0001FFFE adds 8 and -2.
                    int ext = cpu.fetchImmWord();
                    int disp = (byte) ext;
                    int[] idxRegs = (ext & 0x8000) != 0 ? addrRegs : dataRegs;
                    int idxIndex = ((ext & 0x7000) >> 12);
                    if ((ext & 0x8000) != 0) idxIndex = cpu.resolveRegIndex(idxIndex);
                    int idxVal = idxRegs[idxIndex];
                    if ((ext & 0x0800) == 0) idxVal = (short) idxVal;
                    effectiveAddr = addrRegs[currentReg] + disp + idxVal;
                    wc = 10; lc = 14;
                    valid = true;
                } else {
                    System.out.println("Illegal EA mode for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                    System.exit(-1);
                }
                break;
            case 0x07:
                switch (reg) {
                    case 0:
                        if ((allowedModes & VALID_ABS_SHORT) != 0) {
                            // The absolute short address is sign-extended, so 0x8000 becomes
                            // 0xFFFF8000.
                            effectiveAddr = (short) cpu.fetchImmWord();
                            wc = 8; lc = 12;
                            valid = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                            System.exit(-1);
                        }
                        break;
                    case 1:
                        if ((allowedModes & VALID_ABS_LONG) != 0) {
                            effectiveAddr = cpu.fetchImmLong();
                            wc = 12; lc = 16;
                            valid = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                            System.exit(-1);
                        }
                        break;
                    case 2:
                        if ((allowedModes & VALID_PC_DISP) != 0) {
                            // PC-relative forms use OLD_PC as their base; execute sets it just
                            // past the mask word.
                            effectiveAddr = cpu.OLD_PC + (short) cpu.fetchImmWord();
                            wc = 8; lc = 12;
                            valid = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                            System.exit(-1);
                        }
                        break;
                    case 3:
                        if ((allowedModes & VALID_PC_INDEX) != 0) {
                            int base = cpu.OLD_PC;
                            int ext = cpu.fetchImmWord();
                            int disp = (byte) ext;
                            int idxIndex = (ext & 0x7000) >> 12;
                            int[] idxRegs = (ext & 0x8000) != 0 ? addrRegs : dataRegs;
                            if ((ext & 0x8000) != 0) idxIndex = cpu.resolveRegIndex(idxIndex);
                            int idxVal = idxRegs[idxIndex];
                            if ((ext & 0x0800) == 0) idxVal = (short) idxVal;
                            effectiveAddr = base + disp + idxVal;
                            wc = 10; lc = 14;
                            valid = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                            System.exit(-1);
                        }
                        break;
                    case 4:
                        if ((allowedModes & VALID_IMMEDIATE) != 0) {
                            // The address is the current PC, where the immediate data begins,
                            // taken before fetchImmediate is called.
                            effectiveAddr = cpu.PC;
                            cpu.fetchImmediate(index);
                            wc = 4; lc = 8;
                            valid = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                            System.exit(-1);
                        }
                        break;
                    default:
                        System.out.println("Illegal MOVEM EA mode");
                        System.out.println("PC=0x" + Integer.toHexString(cpu.PC) + " Opcode=0x" + Integer.toHexString(eaWord));
                        System.exit(-1);
                        break;
                }
                break;
        }
        // execute calls this once per listed register and adds this EA cost once, after the loop.
        extraCycles = (sizeMask == 0xFFFFFFFF) ? lc : wc;
        // Every path that does not end the process sets valid, so a call that returns always
        // yields true.
        return valid;
    }

    private static int getEa() {
        return effectiveAddr;
    }

    /**
     * Bit 10 picks longCycles over wordCycles; each table is indexed by the mode class that
     * eaModeIndex gives for bits 3-5.
     */
    public static final int getTiming(int opcode) {
        int sizeSelect = opcode & 0x0400;
        int modeIndex = M68kTables.eaModeIndex[opcode & 0x0038];
        return (sizeSelect != 0) ? M68kTables.longCycles[modeIndex] : M68kTables.wordCycles[modeIndex];
    }

    public static final int execute(M68kCpu cpu) {
        int opcode = cpu.currentOpcode;
        int step = 0;
        int offset = 0;
        int value = 0;
        int eaMask;

        // The register mask word follows the opcode and is fetched before any EA extension words.
        int movemWord = cpu.fetchImmWord();

        // OLD_PC now marks the first EA extension word. Each iteration rewinds PC to it, so every
        // resolveEa call decodes the same words and PC ends up past them. With an empty mask
        // nothing is fetched and PC stays here.
        cpu.OLD_PC = cpu.PC;
        // Bit 6 picks long (index 2) over word (index 1); the comparisons below expect sizeMasks
        // to give 0xFFFFFFFF or 0xFFFF.
        int sizeIndex = ((opcode & 0x0040) != 0) ? 2 : 1;
        int sizeMask = M68kTables.sizeMasks[sizeIndex];

        // With bit 10 set, registers are loaded from memory, which allows postincrement and
        // PC-relative sources. With it clear, registers are stored to memory, which allows
        // predecrement but not postincrement. Register direct and immediate modes are in neither
        // mask, so they end the process in resolveEa.
        if ((opcode & 0x0400) != 0) {
            eaMask = VALID_PC_INDEX | VALID_PC_DISP | VALID_ABS_LONG | VALID_ABS_SHORT | VALID_INDEX | VALID_DISP16 | VALID_POST_INC | VALID_INDIRECT;
        } else {
            eaMask = VALID_ABS_LONG | VALID_ABS_SHORT | VALID_INDEX | VALID_DISP16 | VALID_PRE_DEC | VALID_INDIRECT;
        }
        // Mode 4 (0x20) is predecrement and mode 3 (0x18) is postincrement; step is only applied
        // when usePostInc is false.
        if ((opcode & 0x0038) == 0x0020) {
            step = sizeMask == 0xFFFF ? -2 : -4;
        } else {
            step = sizeMask == 0xFFFF ? 2 : 4;
        }
        // In postincrement and predecrement the register copy itself moves each iteration, so no
        // running offset is added. Every other mode adds offset to a fixed base; e.g. two
        // words at (A0) go to A0 and A0+2.
        boolean usePostInc = ((opcode & 0x0038) == 0x0018) || ((opcode & 0x0038) == 0x0020);
        // Nine entries are copied from cpu.A, matching the size of addrRegs.
        System.arraycopy(cpu.A, 0, addrRegs, 0, 9);
        System.arraycopy(cpu.D, 0, dataRegs, 0, 8);
        extraCycles = 0;
        // Captured before resolveEa starts decrementing the copy of that register.
        if ((opcode & 0x0038) == 0x0020) {
            srcAddrValue = addrRegs[cpu.resolveRegIndex(opcode & 0x0007)];
        }
        for (int i = 0; i < 16; i++) {
            if ((movemWord & (1 << i)) != 0) {
                cpu.PC = cpu.OLD_PC;
                if (!resolveEa(cpu, opcode, sizeIndex, eaMask))
                    return 1;
                int ea = getEa();
                if (!usePostInc) {
                    ea += offset;
                    offset += step;
                }

                // Each transfer costs 8 cycles for a long and 4 for a word, on top of the EA cost
                // added once after the loop.
                if (sizeMask == 0xFFFFFFFF) {
                    cpu.cycles += 2 * 4;
                } else {
                    cpu.cycles += 4;
                }
                if ((opcode & 0x0400) != 0) {
                    if (sizeMask == 0xFFFF) {
                        // Word loads are sign-extended to 32 bits before being stored, so 0x8000
                        // loads as 0xFFFF8000, even into a data register.
                        value = (short) cpu.readMemory(ea, 1);
                    } else if (sizeMask == 0xFFFFFFFF) {
                        value = cpu.readMemory(ea, 2);
                    }
                    // Mask bits 0-7 are D0-D7 and bits 8-15 are A0-A7.
                    if (i < 8) {
                        cpu.D[i] = value;
                    } else {
                        cpu.A[cpu.resolveRegIndex(i - 8)] = value;
                    }
                } else {
                    if ((opcode & 0x0038) == 0x0020) {
                        // Predecrement reverses the mask: bit i below 8 is A(7-i) and bit i from 8
                        // up is D(15-i). With A0 = 0x1000 and bits 0 and 15 set for longs, A7 goes
                        // to 0x0FFC and D0 to 0x0FF8.
                        if ((i < 8)) {
                            // When the stored register is the EA register, the value captured
                            // before the loop is written in its place.
                            if (cpu.resolveRegIndex(7 - i) != currentReg)
                                cpu.writeMemory(cpu.A[cpu.resolveRegIndex(7 - i)], ea, sizeIndex);
                            else
                                cpu.writeMemory(srcAddrValue, ea, sizeIndex);
                        } else {
                            cpu.writeMemory(cpu.D[15 - i], ea, sizeIndex);
                        }
                    } else {
                        if (i < 8)
                            cpu.writeMemory(cpu.D[i], ea, sizeIndex);
                        else
                            cpu.writeMemory(cpu.A[cpu.resolveRegIndex(i - 8)], ea, sizeIndex);
                    }
                }

                // Postincrement advances the copy only after the access, by the same amounts
                // predecrement uses.
                if ((opcode & 0x0038) == 0x0018) {
                    switch (sizeMask) {
                        case 0xFFFFFFFF:
                            addrRegs[currentReg] += 4;
                            break;
                        case 0x000000FF:
                            if (isA7) {
                                addrRegs[currentReg] += 2;
                            } else {
                                addrRegs[currentReg] += 1;
                            }
                            break;
                        case 0x0000FFFF:
                            addrRegs[currentReg] += 2;
                            break;
                        default:
                            System.out.println("Illegal size for indirect post increment EA mode !");
                            System.exit(-1);
                            break;
                    }
                }

            }
        }
        // Postincrement and predecrement both write the moved copy back after all transfers, so it
        // overrides any value loaded into that same register. With an empty mask, addrRegs is a
        // fresh copy, so the value stored is unchanged.
        if (usePostInc)
            cpu.A[currentReg] = addrRegs[currentReg];
        // The EA cost is added once per instruction, however many registers moved; with an empty
        // mask it stays 0.
        cpu.cycles += extraCycles;
        return -1;
    }
}
