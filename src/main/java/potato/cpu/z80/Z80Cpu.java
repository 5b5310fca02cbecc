/*
 * Interprets Z80 instructions one at a time against a Z80Bus. execute() loops, and on each pass it
 * takes a pending interrupt, burns time while halted, or calls step(). step() reads any DD/FD
 * prefixes into xy and then hands the opcode to unprefixed(), cb() or ed(). Those routines split
 * the opcode into bit fields and add T-states into t. They reach registers through get8/set8 and
 * getRP/setRP/hlx, which switch H, L and HL to the IX or IY halves while xy is non-zero, and they
 * reach memory operands through ea.
 */
package potato.cpu.z80;

import java.io.Serializable;

/**
 * Z80 core, reading and writing through a Z80Bus. I/O ports read the bus's open bus value and
 * writes to them are dropped.
 */
public final class Z80Cpu implements Serializable {
	/**
	 * Bits 3 and 5 of F (mask 0x28) have no constant here; the instructions copy them straight
	 * from results.
	 */
	private static final int FC = 0x01, FN = 0x02, FPV = 0x04, FH = 0x10, FZ = 0x40, FS = 0x80;

	/** Flag tested by the conditions NZ/Z, NC/C, PO/PE and P/M. */
	private static final int[] COND = { FZ, FC, FPV, FS };

	/** T-states of the opcodes 0x00-0x3F then 0xC0-0xFF, taking no branch. */
	private static final int[] CYC = {
		4, 10, 7, 6, 4, 4, 7, 4, 4, 11, 7, 6, 4, 4, 7, 4,
		8, 10, 7, 6, 4, 4, 7, 4, 12, 11, 7, 6, 4, 4, 7, 4,
		7, 10, 16, 6, 4, 4, 7, 4, 7, 11, 16, 6, 4, 4, 7, 4,
		7, 10, 13, 6, 11, 11, 10, 4, 7, 11, 13, 6, 4, 4, 7, 4,
		5, 10, 10, 10, 10, 11, 7, 11, 5, 10, 10, 0, 10, 17, 7, 11,
		5, 10, 10, 11, 10, 11, 7, 11, 5, 4, 10, 11, 10, 0, 7, 11,
		5, 10, 10, 19, 10, 11, 7, 11, 5, 4, 10, 4, 10, 0, 7, 11,
		5, 10, 10, 4, 10, 11, 7, 11, 5, 6, 10, 4, 10, 0, 7, 11 };

	private final Z80Bus bus;

	/**
	 * ix, iy, sp and pc hold 16-bit values; the others hold 8-bit values.
	 */
	private int a, f, b, c, d, e, h, l, ix, iy, sp, pc, i, r;
	private int af2, bc2, de2, hl2; // alternate register set
	private int im;
	private boolean iff1, iff2, halted, intLine;
	private boolean eiDelay; // set by EI: no interrupt before the next instruction

	private int t; // T-states of the instruction being run
	private int xy; // index prefix of the instruction being run: 0 none, 1 DD (IX), 2 FD (IY)
	private int ea; // address of the (HL), (IX+d) or (IY+d) operand

	public Z80Cpu(Z80Bus bus) {
		this.bus = bus;
		reset();
	}

	/**
	 * Only A, F, SP, PC, I, R, IM and the interrupt flags are set. The other registers and intLine
	 * keep their values.
	 */
	public void reset() {
		a = f = 0xFF;
		sp = 0xFFFF;
		pc = i = r = im = 0;
		iff1 = iff2 = halted = eiDelay = false;
	}

	/**
	 * Level of the /INT line: while asserted and interrupts are enabled, the interrupt is taken.
	 */
	public void setInterruptLine(boolean asserted) {
		intLine = asserted;
	}

	/**
	 * Runs instructions until at least the given T-states have passed; returns the T-states run.
	 */
	public int execute(int cycles) {
		// done can end above cycles, because a whole instruction or interrupt always finishes once
		// started.
		int done = 0;
		while (done < cycles) {
			if (intLine && iff1 && !eiDelay) {
				done += interrupt();
			} else if (halted) {
				// NOPs until an interrupt
				int n = (cycles - done + 3) >> 2;
				r = (r & 0x80) | ((r + n) & 0x7F);
				done += n << 2;
			} else {
				// Cleared before the step, so the instruction after EI runs before the interrupt
				// test comes round again.
				eiDelay = false;
				done += step();
			}
		}
		return done;
	}

	/**
	 * Clears HALT and both flip-flops and pushes PC. In mode 2 the vector pointer is I:bus byte,
	 * so I=0x12 and a bus byte of 0xFF read the new PC little-endian from 0x12FF and 0x1300.
	 */
	private int interrupt() {
		halted = iff1 = iff2 = false;
		incR();
		push(pc);
		if (im == 2) {
			int v = (i << 8) | (bus.getOpenBus() & 0xFF);
			pc = rd(v) | (rd(v + 1) << 8);
			return 19;
		}
		// mode 0 runs the RST the data bus holds (0xFF: RST 38h), mode 1 is RST 38h
		pc = im == 1 ? 0x38 : bus.getOpenBus() & 0x38;
		return 13;
	}

	private int step() {
		t = 0;
		xy = 0;
		int op = fetchOp();
		// A run of DD/FD prefixes leaves only the last one in effect. Each prefix costs 4 T and
		// bumps R.
		while (op == 0xDD || op == 0xFD) {
			xy = op == 0xDD ? 1 : 2;
			t += 4;
			op = fetchOp();
		}
		if (op == 0xCB) {
			if (xy != 0) {
				// In DD CB d op, the displacement comes before the opcode. The cast sign-extends
				// it, so IX=0x1000 with d=0xFE gives 0x0FFE. Neither byte goes through fetchOp, so
				// R does not change.
				ea = (idx() + (byte) fetch()) & 0xFFFF;
				cb(fetch());
			} else {
				cb(fetchOp());
			}
		} else if (op == 0xED) {
			// ED ignores a preceding DD/FD.
			xy = 0;
			ed(fetchOp());
		} else {
			unprefixed(op);
		}
		return t;
	}

	private void unprefixed(int op) {
		// x is op>>6, y is bits 3-5, z is bits 0-2 and p is y>>1. For example, 0x3E splits into
		// x=0, y=7, z=6, which is LD A,n.
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, v, n;
		switch (op >> 6) {
		case 1:
			// 0x76 would otherwise decode as LD (HL),(HL).
			if (op == 0x76) {
				halted = true;
				t += 4;
				return;
			}
			if (y == 6 || z == 6) {
				// LD r,(IX+d) and LD (IX+d),r use H and L themselves
				ea = addr();
				xy = 0;
				t += 7;
			} else {
				t += 4;
			}
			set8(y, get8(z));
			return;
		case 2:
			// ALU A,r, with y choosing the operation. The (IX+d) form costs 4 prefix + 4 + 8 for
			// addr() + 3 = 19.
			t += 4;
			if (z == 6) {
				ea = addr();
				t += 3;
			}
			alu(y, get8(z));
			return;
		case 0:
			t += CYC[op];
			switch (z) {
			case 0:
				// y=0 is NOP and y=1 is EX AF,AF'. For y≥2, the ternary decrements B only for DJNZ
				// (y=2), JR (y=3) always jumps, and JR cc tests cond(y-4). Taken jumps add 5
				// except JR, whose 12 T are already in CYC.
				if (y == 1) {
					v = af2;
					af2 = (a << 8) | f;
					a = v >> 8;
					f = v & 0xFF;
				} else if (y >= 2) {
					v = (byte) fetch();
					if (y == 2 ? (b = (b - 1) & 0xFF) != 0 : y == 3 || cond(y - 4)) {
						pc = (pc + v) & 0xFFFF;
						t += y == 3 ? 0 : 5;
					}
				}
				return;
			case 1:
				if ((y & 1) == 0) {
					setRP(p, fetch16());
				} else {
					n = hlx();
					v = getRP(p);
					int res = n + v;
					// ADD HL,rp keeps S, Z and P/V, clears N and takes H from the carry out of bit
					// 11. For example, 0x0FFF+1 gives (n^v^res)>>8 = 0x1F, so H is set. C is bit
					// 16.
					f = (f & 0xC4) | ((res >> 8) & 0x28) | (((n ^ v ^ res) >> 8) & FH) | (res >> 16);
					setHLX(res);
				}
				return;
			case 2:
				switch (y) {
				case 0: wr(bc(), a); break;
				case 1: a = rd(bc()); break;
				case 2: wr(de(), a); break;
				case 3: a = rd(de()); break;
				case 4: wr16(fetch16(), hlx()); break;
				case 5: setHLX(rd16(fetch16())); break;
				case 6: wr(fetch16(), a); break;
				default: a = rd(fetch16());
				}
				return;
			case 3:
				// INC/DEC rp leaves the flags alone. setRP masks the result, so DEC SP from 0
				// gives 0xFFFF.
				setRP(p, getRP(p) + ((y & 1) == 0 ? 1 : -1));
				return;
			case 4:
			case 5:
				if (y == 6)
					ea = addr();
				v = get8(y);
				if (z == 4) {
					v = (v + 1) & 0xFF;
					// H is set when the low nibble wraps to 0, and P/V is set only on 0x7F→0x80.
					// DEC mirrors this with 0xF and 0x80→0x7F.
					f = (f & FC) | szFlags(v) | (v & 0x28) | ((v & 0xF) == 0 ? FH : 0) | (v == 0x80 ? FPV : 0);
				} else {
					v = (v - 1) & 0xFF;
					f = (f & FC) | FN | szFlags(v) | (v & 0x28) | ((v & 0xF) == 0xF ? FH : 0) | (v == 0x7F ? FPV : 0);
				}
				set8(y, v);
				return;
			case 6:
				if (y == 6) {
					ea = addr();
					if (xy != 0)
						t -= 3; // LD (IX+d),n takes 19
				}
				set8(y, fetch());
				return;
			default:
				if (y < 4) {
					// RLCA, RRCA, RLA, RRA
					v = f & 0xC4;
					a = rot(y, a);
					// rot() has just written F. Its carry is kept, and the S, Z and P/V saved
					// before the call replace its other flags.
					f = v | (a & 0x28) | (f & FC);
				} else if (y == 4) {
					daa();
				} else if (y == 5) {
					a ^= 0xFF;
					f = (f & 0xC5) | FH | FN | (a & 0x28);
				} else if (y == 6) {
					f = (f & 0xC4) | FC | (a & 0x28);
				} else {
					// CCF moves the old carry into H and inverts C.
					f = (f & 0xC4) | ((f & FC) != 0 ? FH : FC) | (a & 0x28);
				}
				return;
			}
		default:
			t += CYC[op - 0x80];
			switch (z) {
			case 0:
				// RET cc costs 5 plus 6 when taken.
				if (cond(y)) {
					pc = pop();
					t += 6;
				}
				return;
			case 1:
				if ((y & 1) == 0) {
					v = pop();
					if (p == 3) {
						a = v >> 8;
						f = v & 0xFF;
					} else {
						setRP(p, v);
					}
				} else if (p == 0) {
					pc = pop();
				} else if (p == 1) {
					v = bc2;
					bc2 = bc();
					setBC(v);
					v = de2;
					de2 = de();
					setDE(v);
					v = hl2;
					hl2 = hl();
					setHL(v);
				} else if (p == 2) {
					pc = hlx();
				} else {
					sp = hlx();
				}
				return;
			case 2:
				// The operand is fetched even when the condition fails, so PC always skips it.
				n = fetch16();
				if (cond(y))
					pc = n;
				return;
			case 3:
				switch (y) {
				case 0: pc = fetch16(); break;
				case 2: fetch(); break; // OUT (n),A
				case 3: fetch(); a = bus.getOpenBus() & 0xFF; break; // IN A,(n)
				case 4:
					v = rd16(sp);
					wr16(sp, hlx());
					setHLX(v);
					break;
				case 5:
					v = de();
					// EX DE,HL uses hl(), not hlx(), so a DD/FD prefix has no effect on it.
					setDE(hl());
					setHL(v);
					break;
				case 6: iff1 = iff2 = false; break;
				default: iff1 = iff2 = eiDelay = true;
				}
				return;
			case 4:
				n = fetch16();
				// CALL cc adds 7 when taken (10 becomes 17).
				if (cond(y)) {
					push(pc);
					pc = n;
					t += 7;
				}
				return;
			case 5:
				if ((y & 1) == 0) {
					push(p == 3 ? (a << 8) | f : getRP(p));
				} else {
					n = fetch16();
					push(pc);
					pc = n;
				}
				return;
			case 6:
				alu(y, fetch());
				return;
			default:
				push(pc);
				// RST y jumps to y*8.
				pc = y << 3;
			}
		}
	}

	/** CB-prefixed operations; with an index prefix ea already holds IX+d or IY+d. */
	private void cb(int op) {
		// x=0 rotates or shifts, x=1 is BIT, x=2 is RES and x=3 is SET. In an indexed form with
		// z≠6, the result is also copied into register z; xy is cleared first so that set8 writes
		// the plain H or L.
		int x = op >> 6, y = (op >> 3) & 7, z = op & 7, v;
		if (xy != 0) {
			v = rd(ea);
			t += x == 1 ? 16 : 19;
		} else {
			ea = hl();
			v = get8(z);
			t += z != 6 ? 8 : x == 1 ? 12 : 15;
		}
		if (x == 1) {
			v &= 1 << y;
			// Z and P/V are set when the bit is clear, and S is set only by a set bit 7. Memory
			// forms take bits 3 and 5 from the high byte of ea.
			f = (f & FC) | FH | (v == 0 ? FZ | FPV : v & FS) | ((z == 6 || xy != 0 ? ea >> 8 : get8(z)) & 0x28);
			return;
		}
		v = x == 0 ? rot(y, v) : x == 2 ? v & ~(1 << y) : v | (1 << y);
		if (xy != 0 || z == 6)
			wr(ea, v);
		if (z != 6) {
			xy = 0;
			set8(z, v);
		}
	}

	/**
	 * Opcodes outside 0x40-0x7F and the block group cost 8 T and do nothing.
	 */
	private void ed(int op) {
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, v;
		t += 8;
		if ((op & 0xC0) == 0x40) {
			switch (z) {
			case 0: // IN r,(C)
				v = bus.getOpenBus() & 0xFF;
				f = (f & FC) | szpFlags(v);
				if (y != 6)
					set8(y, v);
				t += 4;
				return;
			case 1: // OUT (C),r
				t += 4;
				return;
			case 2: {
				int hv = hl(), res;
				v = getRP(p);
				if ((y & 1) == 0) {
					res = hv - v - (f & FC);
					// The overflow test lands in bit 15, and >>13 moves it onto FPV (bit 2). For
					// example, ADC HL with 0x7FFF+1 sets P/V. F is rebuilt entirely here.
					f = FN | (((hv ^ v) & (hv ^ res) & 0x8000) >> 13);
				} else {
					res = hv + v + (f & FC);
					f = ((~(hv ^ v) & (hv ^ res) & 0x8000) >> 13);
				}
				f |= ((res >> 8) & 0xA8) | ((res & 0xFFFF) == 0 ? FZ : 0) | (((hv ^ v ^ res) >> 8) & FH) | ((res >> 16) & 1);
				setHL(res);
				t += 7;
				return;
			}
			case 3:
				if ((y & 1) == 0)
					wr16(fetch16(), getRP(p));
				else
					setRP(p, rd16(fetch16()));
				t += 12;
				return;
			case 4: // NEG
				v = a;
				a = 0;
				// A=1 gives 0 - 1 = 0xFF with C set.
				alu(2, v);
				return;
			case 5: // RETN, RETI
				iff1 = iff2;
				pc = pop();
				t += 6;
				return;
			case 6:
				// y&3 values of 0 and 1 give mode 0, 2 gives mode 1 and 3 gives mode 2. For
				// example, ED 5E has y=3, which selects IM 2.
				im = Math.max(0, (y & 3) - 1);
				return;
			default:
				// ED 77 and ED 7F act as 8-T no-ops.
				if (y >= 6)
					return;
				t += 1;
				if (y == 0) {
					i = a;
				} else if (y == 1) {
					r = a;
				} else if (y < 4) {
					a = y == 2 ? i : r;
					f = (f & FC) | szFlags(a) | (a & 0x28) | (iff2 ? FPV : 0);
				} else {
					// RRD, RLD
					ea = hl();
					v = rd(ea);
					if (y == 4) {
						// RRD with A=0x12 and (HL)=0x34 leaves (HL)=0x23 and A=0x14.
						wr(ea, ((a << 4) | (v >> 4)) & 0xFF);
						a = (a & 0xF0) | (v & 0xF);
					} else {
						wr(ea, ((v << 4) | (a & 0xF)) & 0xFF);
						a = (a & 0xF0) | (v >> 4);
					}
					f = (f & FC) | szpFlags(a);
					t += 9;
				}
			}
		} else if ((op & 0xE4) == 0xA0) {
			// Matches y 4-7 with z 0-3, that is 0xA0-0xA3, 0xA8-0xAB, 0xB0-0xB3 and 0xB8-0xBB.
			block(y, z);
		}
	}

	/** LDI/CPI/INI/OUTI (y 4), the D forms (y 5) and their repeating forms (y 6, 7). */
	private void block(int y, int z) {
		// Odd y walks downward. The read is skipped for INI, and for OUTI the value read is unused
		// because writes to ports are dropped.
		int dir = (y & 1) == 0 ? 1 : -1, hv = hl(), v = z == 2 ? 0 : rd(hv);
		boolean again;
		t += 8;
		if (z == 0) {
			wr(de(), v);
			setDE(de() + dir);
			setBC(bc() - 1);
			v += a;
			// Bits 3 and 5 come from bits 3 and 1 of A plus the byte copied. S, Z and C stay.
			f = (f & 0xC1) | (bc() != 0 ? FPV : 0) | (v & 8) | ((v & 2) << 4);
			again = bc() != 0;
		} else if (z == 1) {
			int res = (a - v) & 0xFF;
			setBC(bc() - 1);
			f = (f & FC) | FN | szFlags(res) | ((a ^ v ^ res) & FH) | (bc() != 0 ? FPV : 0);
			v = res - ((f >> 4) & 1);
			f |= (v & 8) | ((v & 2) << 4);
			again = bc() != 0 && res != 0;
		} else {
			if (z == 2)
				wr(hv, bus.getOpenBus());
			b = (b - 1) & 0xFF;
			f = FN | szFlags(b) | (b & 0x28);
			again = b != 0;
		}
		setHL(hv + dir);
		if (y >= 6 && again) {
			// Winding PC back by 2 reruns the same ED instruction on the next step: 16 T per pass,
			// plus 5 while it repeats.
			pc = (pc - 2) & 0xFFFF;
			t += 5;
		}
	}

	private void alu(int op, int v) {
		int res;
		switch (op) {
		case 0:
		case 1:
			// op 0 is ADD and op 1 is ADC. The overflow term lands on bit 2 (P/V), and res>>8 is
			// the carry because res never exceeds 0x1FF.
			res = a + v + (op == 1 ? f & FC : 0);
			f = szFlags(res & 0xFF) | (res & 0x28) | ((a ^ v ^ res) & FH) | ((~(a ^ v) & (a ^ res) & 0x80) >> 5) | (res >> 8);
			a = res & 0xFF;
			break;
		case 4:
			a &= v;
			f = szpFlags(a) | FH;
			break;
		case 5:
			a ^= v;
			f = szpFlags(a);
			break;
		case 6:
			a |= v;
			f = szpFlags(a);
			break;
		default:
			// SUB, SBC and CP (which takes bits 3 and 5 from the operand)
			res = a - v - (op == 3 ? f & FC : 0);
			// A negative res makes (res>>8)&FC equal to 1, so 0x80-0x01 gives 0x7F with P/V set
			// and C clear.
			f = szFlags(res & 0xFF) | ((op == 7 ? v : res) & 0x28) | ((a ^ v ^ res) & FH) | (((a ^ v) & (a ^ res) & 0x80) >> 5) | FN | ((res >> 8) & FC);
			if (op != 7)
				a = res & 0xFF;
		}
	}

	/** RLC, RRC, RL, RR, SLA, SRA, SLL, SRL; sets S, Z, P/V and C. */
	private int rot(int op, int v) {
		// Left forms take the carry from bit 7 and right forms from bit 0. RL and RR read the old
		// C before F is rewritten below.
		int cy = op == 0 || op == 2 || op == 4 || op == 6 ? v >> 7 : v & 1;
		switch (op) {
		case 0: v = (v << 1) | cy; break;
		case 1: v = (v >> 1) | (cy << 7); break;
		case 2: v = (v << 1) | (f & FC); break;
		case 3: v = (v >> 1) | ((f & FC) << 7); break;
		case 4: v <<= 1; break;
		case 5: v = (v >> 1) | (v & 0x80); break;
		case 6: v = (v << 1) | 1; break;
		default: v >>= 1;
		}
		v &= 0xFF;
		f = szpFlags(v) | cy;
		return v;
	}

	private void daa() {
		int diff = 0, cy = f & FC, lo = a & 0xF;
		// ADD 0x15+0x27 gives A=0x3C with H clear. Low nibble 0xC > 9 gives diff 6, so A becomes
		// 0x42.
		if ((f & FH) != 0 || lo > 9)
			diff = 6;
		if (cy != 0 || a > 0x99) {
			diff |= 0x60;
			cy = FC;
		}
		int hf = (f & FN) != 0 ? ((f & FH) != 0 && lo < 6 ? FH : 0) : (lo > 9 ? FH : 0);
		a = ((f & FN) != 0 ? a - diff : a + diff) & 0xFF;
		f = szpFlags(a) | hf | (f & FN) | cy;
	}

	private boolean cond(int y) {
		// y picks the flag through y>>1, and y's low bit says whether it must be set. For example,
		// y=3 (C) is true when carry is set.
		return ((f & COND[y >> 1]) != 0) == ((y & 1) != 0);
	}

	private static int szFlags(int v) {
		return (v & FS) | (v == 0 ? FZ : 0);
	}

	/** S, Z, bits 3 and 5 and parity of an 8-bit value. */
	private static int szpFlags(int v) {
		// P/V is set for an even bit count, so 0x03 sets it.
		return (v & 0xA8) | (v == 0 ? FZ : 0) | ((~Integer.bitCount(v) & 1) << 2);
	}

	/** Register r of an opcode (B, C, D, E, H, L, (HL), A); H and L become halves of IX/IY after a prefix. */
	private int get8(int reg) {
		switch (reg) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return xy == 0 ? h : idx() >> 8;
		case 5: return xy == 0 ? l : idx() & 0xFF;
		case 6: return rd(ea);
		default: return a;
		}
	}

	private void set8(int reg, int v) {
		switch (reg) {
		case 0: b = v; break;
		case 1: c = v; break;
		case 2: d = v; break;
		case 3: e = v; break;
		case 4:
			// Under a prefix, this replaces only the high byte of IX or IY.
			if (xy == 0)
				h = v;
			else
				setHLX((idx() & 0xFF) | (v << 8));
			break;
		case 5:
			if (xy == 0)
				l = v;
			else
				setHLX((idx() & 0xFF00) | v);
			break;
		case 6: wr(ea, v); break;
		default: a = v;
		}
	}

	/** Address of the (HL) operand, or (IX+d)/(IY+d) fetching d. */
	private int addr() {
		if (xy == 0)
			return hl();
		// The displacement fetch costs 8 T on top of the caller's count.
		t += 8;
		return (idx() + (byte) fetch()) & 0xFFFF;
	}

	private int getRP(int p) {
		return p == 0 ? bc() : p == 1 ? de() : p == 2 ? hlx() : sp;
	}

	private void setRP(int p, int v) {
		if (p == 0)
			setBC(v);
		else if (p == 1)
			setDE(v);
		else if (p == 2)
			setHLX(v);
		else
			sp = v & 0xFFFF;
	}

	private int idx() {
		return xy == 1 ? ix : iy;
	}

	private int hlx() {
		return xy == 0 ? hl() : idx();
	}

	private void setHLX(int v) {
		if (xy == 0)
			setHL(v);
		else if (xy == 1)
			ix = v & 0xFFFF;
		else
			iy = v & 0xFFFF;
	}

	private int bc() {
		return (b << 8) | c;
	}

	private int de() {
		return (d << 8) | e;
	}

	private int hl() {
		return (h << 8) | l;
	}

	private void setBC(int v) {
		b = (v >> 8) & 0xFF;
		c = v & 0xFF;
	}

	private void setDE(int v) {
		d = (v >> 8) & 0xFF;
		e = v & 0xFF;
	}

	private void setHL(int v) {
		h = (v >> 8) & 0xFF;
		l = v & 0xFF;
	}

	private void incR() {
		// Only the low 7 bits count, so 0xFF becomes 0x80.
		r = (r & 0x80) | ((r + 1) & 0x7F);
	}

	private int fetchOp() {
		incR();
		return fetch();
	}

	private int fetch() {
		int v = rd(pc);
		pc = (pc + 1) & 0xFFFF;
		return v;
	}

	private int fetch16() {
		int v = fetch();
		return v | (fetch() << 8);
	}

	private int rd(int addr) {
		return bus.read(addr & 0xFFFF) & 0xFF;
	}

	private int rd16(int addr) {
		return rd(addr) | (rd(addr + 1) << 8);
	}

	private void wr(int addr, int v) {
		bus.write(addr & 0xFFFF, v & 0xFF);
	}

	private void wr16(int addr, int v) {
		wr(addr, v);
		wr(addr + 1, v >> 8);
	}

	private void push(int v) {
		// SP wraps, so from 0x0001 it becomes 0xFFFF, and wr's masking puts the high byte at
		// 0x0000.
		sp = (sp - 2) & 0xFFFF;
		wr(sp + 1, v >> 8);
		wr(sp, v);
	}

	private int pop() {
		int v = rd16(sp);
		sp = (sp + 2) & 0xFFFF;
		return v;
	}
}
