/*
 * Executes the shift and rotate group: arithmetic shift, logical shift, rotate through X and plain
 * rotate, each left or right. The memory form shifts a 16-bit operand at a decoded address by one.
 * The register form shifts the masked low bits of a data register by an immediate count of 1 to 8,
 * or by a register-held count of 0 to 63. Both forms first fill mask, testBit, count, value, ea
 * and type. One switch then applies the operation, writes the result back through the same form
 * and sets the flags.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class ShiftRotate {

    /**
     * Memory forms (bits 6-7 both set) cost 8, and the invalid-size marker gives 1. Register forms
     * cost 6, or 8 with an all-ones mask, and execute adds 2 per position shifted.
     */
    public static int getCycles(final int opcode) {
        if ((opcode & 0xC0) == 0xC0) {
            return 8;
        }
        final int mask = M68kTables.sizeMasks[(opcode >> 6) & 3];
        // 0xDEADBEEF marks an invalid size field
        if (mask == 0xDEADBEEF) {
            return 1;
        }
        if (mask == 0xFFFFFFFF) {
            return 8;
        }
        return 6;
    }

    /**
     * Returns 1 when the effective address is rejected or the size marker is invalid; otherwise it
     * returns -1 after writing the result.
     */
    public static int execute(final M68kCpu cpu) {
        final int opcode = cpu.currentOpcode;

        int mask;
        int testBit;
        int count;
        int value;
        int type;
        int size;
        int ea;
        int d = 0;

        if ((opcode & 0xC0) == 0xC0) {
            // memory form: word size, shift by one
            if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.MEM_ALT_ADDR)) {
                return 1;
            }
            // The memory form fixes size 1, mask 0xFFFF and testBit 15, so it always works on 16
            // bits.
            size = 1;
            mask = 0xFFFF;
            count = 1;
            value = cpu.readEffectiveAddress(1);
            // ea keeps the unshifted operand, because the right-shift flag code reads bit count-1
            // of it.
            ea = value;
            testBit = 15;
            // The memory form takes the operation type from bits 9-10, while the register form
            // uses bits 3-4.
            type = (opcode & 0x0600) >> 9;
        } else {
            size = (opcode >> 6) & 3;
            mask = M68kTables.sizeMasks[size];
            if (mask == 0xDEADBEEF) {
                return 1;
            }
            // testBit is the top bit position for the operand width: 31, 15 or 7.
            if (mask == 0xFFFFFFFF) {
                testBit = 31;
            } else if (mask == 0x0000FFFF) {
                testBit = 15;
            } else {
                testBit = 7;
            }

            // Opcode bit 5 selects a register count, which is masked to 0-63. Otherwise the count
            // is an immediate 1-8, with a zero field meaning 8.
            if ((opcode & 0x0020) != 0) {
                // count taken from a data register
                count = cpu.D[(opcode >> 9) & 0x07] & 0x3F;
            } else {
                count = (opcode >> 9) & 0x07;
                if (count == 0) {
                    count = 8;
                }
            }

            // Only the bits inside mask are shifted; the rest of the register is restored at
            // write-back.
            d = opcode & 7;
            value = cpu.D[d] & mask;
            ea = value;
            type = (opcode & 0x0018) >> 3;
            // Each position adds 2 cycles, so a count of 5 adds 10. The memory form adds none.
            cpu.cycles += 2 * count;
        }

        // Bit 8 set selects a left shift, and clear selects a right shift.
        final int isLeft = opcode & 0x0100;
        switch (type) {
            case 0:
                // arithmetic shift
                if (isLeft != 0) {
                    // V ends set if the top bit changed at any step.
                    int carry = 0;
                    cpu.flagV = false;
                    for (int i = 0; i < count; i++) {
                        carry = (value >> testBit) & 1;
                        value <<= 1;
                        // This compares the bit shifted out with the new top bit. For example,
                        // byte 0x40 shifted once moves out 0 and brings in 1, which sets V.
                        int nextBit = (value >> testBit) & 1;
                        if (carry != nextBit) {
                            cpu.flagV = true;
                        }
                    }
                    // value can grow past the width inside the loop, so it is trimmed before flags
                    // and write-back.
                    value = value & mask;
                    // A zero count, possible only with a register count, clears C and V and leaves
                    // X untouched.
                    if (count == 0) {
                        cpu.flagV = false;
                        cpu.flagC = false;
                    } else {
                        // C and X take the last bit shifted out. For example, byte 0x81 shifted
                        // left once gives carry 1 and result 0x02.
                        cpu.flagC = carry != 0;
                        cpu.flagX = carry != 0;
                    }
                    cpu.setNZFlags(value, size);
                    if ((opcode & 0xC0) == 0xC0) {
                        cpu.writeEffectiveAddress(value, size);
                    } else {
                        cpu.D[d] &= ~mask;
                        cpu.D[d] |= (value & mask);
                    }
                } else {
                    // The top bit is captured once and restored on every step, so the sign is
                    // kept. For example, byte 0x84 shifted right by 2 gives 0xE1.
                    int carry = (value >> testBit) & 1;
                    for (int i = 0; i < count; i++) {
                        value >>= 1;
                        if (carry != 0) {
                            value |= (1 << testBit);
                        } else {
                            value &= ~(1 << testBit);
                        }
                        value &= mask;
                    }
                    if ((opcode & 0xC0) == 0xC0) {
                        cpu.writeEffectiveAddress(value, size);
                    } else {
                        cpu.D[d] &= ~mask;
                        cpu.D[d] |= (value & mask);
                    }
                    // A zero count clears C and leaves X.
                    if (count == 0) {
                        cpu.flagC = false;
                    } else if (count <= testBit) {
                        // For counts within the width, C and X come from bit count-1 of the
                        // original operand. For example, 0x84 shifted right by 2 reads bit 1,
                        // which is 0.
                        final int lastShiftedOut = (ea >> (count - 1)) & 1;
                        cpu.flagC = lastShiftedOut != 0;
                        cpu.flagX = lastShiftedOut != 0;
                    } else {
                        // Larger counts take C and X from the top bit captured before the loop.
                        cpu.flagC = carry != 0;
                        cpu.flagX = carry != 0;
                    }
                    cpu.flagV = false;
                    cpu.setNZFlags(value, size);
                }
                break;
            case 1:
                // logical shift
                if (isLeft != 0) {
                    // carry ends as the bit shifted out on the final step.
                    int carry = 0;
                    for (int i = 0; i < count; i++) {
                        carry = (value >> testBit) & 1;
                        value <<= 1;
                    }
                    // The mask drops the bits pushed past testBit.
                    value &= mask;
                    if ((opcode & 0xC0) == 0xC0) {
                        cpu.writeEffectiveAddress(value, size);
                    } else {
                        cpu.D[d] &= ~mask;
                        cpu.D[d] |= (value & mask);
                    }
                    // A zero count clears C but leaves X. Counts up to the full width take C and X
                    // from the last bit out, and larger counts clear both.
                    if (count == 0) {
                        cpu.flagC = false;
                    } else if (count <= testBit + 1) {
                        cpu.flagC = carry != 0;
                        cpu.flagX = carry != 0;
                    } else {
                        cpu.flagC = false;
                        cpu.flagX = false;
                    }
                    cpu.flagV = false;
                    cpu.setNZFlags(value, size);
                } else {
                    // The unsigned shift brings zeros in from the top.
                    for (int i = 0; i < count; i++) {
                        value >>>= 1;
                    }
                    value &= mask;
                    if ((opcode & 0xC0) == 0xC0) {
                        cpu.writeEffectiveAddress(value, size);
                    } else {
                        cpu.D[d] &= ~mask;
                        cpu.D[d] |= (value & mask);
                    }
                    // finalVal is the masked value that feeds N and Z.
                    final int finalVal = value & mask;
                    if (count == 0) {
                        cpu.flagC = false;
                    } else if (count <= testBit + 1) {
                        // For example, 16-bit 0x0003 shifted right once reads bit 0, which is 1,
                        // so C and X are set and the result is 0x0001.
                        final int lastShiftedOut = (ea >> (count - 1)) & 1;
                        cpu.flagC = lastShiftedOut != 0;
                        cpu.flagX = lastShiftedOut != 0;
                    } else if (count > testBit) {
                        cpu.flagC = false;
                        cpu.flagX = false;
                    }
                    cpu.flagV = false;
                    cpu.setNZFlags(finalVal, size);
                }
                break;
            case 2:
                // rotate through extend
                if (isLeft != 0) {
                    // A zero count only copies X into C and writes the value back unchanged.
                    if (count == 0) {
                        cpu.flagC = cpu.flagX;
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            // On each step the outgoing top bit goes to X and C while the old X
                            // enters at bit 0, so X acts as an extra rotation bit. For example,
                            // byte 0x80 with X clear, rotated once, gives 0x00 with X and C set.
                            final int msb = (value >> testBit) & 1;
                            final int x = cpu.flagX ? 1 : 0;
                            // Masking after the shift drops the bit that moved past testBit.
                            value = ((value << 1) & mask);
                            if (x != 0) {
                                value |= 1;
                            } else {
                                value &= ~1;
                            }
                            cpu.flagX = msb != 0;
                            cpu.flagC = msb != 0;
                        }
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    }
                    // N and Z are set from the final value for every count, and V is always
                    // cleared.
                    cpu.setNZFlags(value, size);
                    cpu.flagV = false;
                } else {
                    // A zero count copies X into C and leaves the value unchanged.
                    if (count == 0) {
                        cpu.flagC = cpu.flagX;
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    } else {
                        // The outgoing low bit goes to X and C while the old X enters at testBit.
                        // For example, byte 0x01 with X set, rotated right once, gives 0x80 with X
                        // and C set.
                        for (int i = 0; i < count; i++) {
                            final int lsb = value & 1;
                            final int x = cpu.flagX ? 1 : 0;
                            // Masking before the shift keeps bits above the width from sliding
                            // into testBit.
                            value = ((value & mask) >>> 1) & mask;
                            if (x != 0) {
                                value |= (1 << testBit);
                            } else {
                                value &= ~(1 << testBit);
                            }
                            cpu.flagX = lsb != 0;
                            cpu.flagC = lsb != 0;
                        }
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    }
                    cpu.setNZFlags(value, size);
                    cpu.flagV = false;
                }
                break;
            case 3:
                // rotate
                if (isLeft != 0) {
                    // A plain rotate with a zero count clears C, leaves X, and writes the value
                    // back unchanged.
                    if (count == 0) {
                        cpu.flagC = false;
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            // The top bit re-enters at bit 0 and becomes C, and X is never touched
                            // by plain rotates. For example, byte 0x81 rotated left once gives
                            // 0x03 with C set.
                            final int msb = (value >> testBit) & 1;
                            value = ((value << 1) & mask);
                            if (msb != 0) {
                                value |= 1;
                            } else {
                                value &= ~1;
                            }
                            cpu.flagC = msb != 0;
                        }
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    }
                    cpu.setNZFlags(value, size);
                    cpu.flagV = false;
                } else {
                    // A zero count clears C and leaves the value unchanged.
                    if (count == 0) {
                        cpu.flagC = false;
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            // The low bit wraps to testBit and becomes C. For example, 16-bit
                            // 0x0001 rotated right once gives 0x8000 with C set.
                            final int lsb = value & 1;
                            value = ((value & mask) >>> 1) & mask;
                            if (lsb != 0) {
                                value |= (1 << testBit);
                            } else {
                                value &= ~(1 << testBit);
                            }
                            value &= mask;
                            cpu.flagC = lsb != 0;
                        }
                        if ((opcode & 0xC0) == 0xC0) {
                            cpu.writeEffectiveAddress(value, size);
                        } else {
                            cpu.D[d] &= ~mask;
                            cpu.D[d] |= (value & mask);
                        }
                    }
                    cpu.setNZFlags(value, size);
                    cpu.flagV = false;
                }
                break;
            default:
                break;
        }
        return -1;
    }
}
