/*
 * Compares an immediate with a data-alterable operand. The immediate is fetched first, then the
 * operand is decoded and read. The masked difference, operand minus immediate, feeds the flags and
 * nothing is written back. getCycles charges more for a non-register destination and for the long
 * size.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Cmpi {
	public final static int getCycles(int op) {

		int mode = M68kTables.sizeMasks[(op >> 6) & 3];

		if ((op & 0x38) == 0) {
			if (mode == -1) {
				return 16;
			}
			return 8;
		}

		else {
			if (mode == -1) {
				return 20;
			}
			return 12;
		}

	}

	public final static int execute(M68kCpu cpu) {
	    int op = cpu.currentOpcode; 

	    int y, x;
	    
	    int mode = (op >> 6) & 3;    
	    if (mode == 3) return 1;

	    cpu.OLD_PC = cpu.PC;
	    
	    final int imm = cpu.fetchImmediate(mode);
	    
	    if (!cpu.decodeEffectiveAddress(cpu.currentOpcode, mode, M68kCpu.DATA_ALT_ADDR))
	    	return 1;
	    
	    
	    x = cpu.readEffectiveAddress(mode);
	    
	    // Example at word size: operand 0x0005 minus immediate 0x0007 gives -2, masked to 0xFFFE.
	    y = x - imm;
	    y = y & M68kTables.sizeMasks[mode];


			// update flags
	    cpu.setNZFlags(y, mode);
	    cpu.setSubFlags(imm,x,y,mode);


	    return -1;
	}

}
