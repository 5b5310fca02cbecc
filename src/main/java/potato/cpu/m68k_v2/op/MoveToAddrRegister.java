/*
 * Loads an address register from any operand and changes no flags. With bit 12 set the operand is
 * a word, sign-extended to 32 bits; otherwise the full long is stored. getCycles picks its timing
 * table by the same bit and indexes it by addressing mode.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class MoveToAddrRegister  {
	public final static int getCycles(int op)
	{
		int[][] timing = (op & 0x1000) != 0 ? M68kTables.wordEaTiming : M68kTables.longEaTiming;	

	    return timing[M68kTables.modeIndex[op & 0x38]][2];

		}

	
	public final static int execute(M68kCpu cpu)
	{
	    int op= cpu.currentOpcode;
	    int reg;
			int size;

	    size = (op & 0x1000) != 0?1:2;
	    int[] addr = cpu.A;
	    reg = cpu.resolveRegIndex((op >> 9) & 7);
	    
	    if (!cpu.decodeEffectiveAddress(op, size, M68kCpu.ALL_ADDR))
	      return 1;

	    // size is 1 for word and 2 for long, so bit 0 picks the sign-extending path: 0x8000
	    // becomes 0xFFFF8000.
	    if ((size&1) != 0)
	    	addr[reg] = (short) cpu.readEffectiveAddress(size);
	    			
	    else	    	
	    	addr[reg] = cpu.readEffectiveAddress(size);
	    	
		return -1;
		}
}
