/*
 * Compares a data register with an operand at byte, word or long size. The operand is subtracted
 * from the register and the difference is masked. Only the flags change; neither operand is
 * written. Size 3 returns 1 before anything is decoded.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Cmp {

	public final static int getCycles(int op)
	{

	    int mask = M68kTables.sizeMasks[(op >> 6) & 3];

	    if (mask == -1)
	    {
	      return 6;	    
	    }
	    
	    return 4;


		}

	
	public final static int execute(M68kCpu cpu)
	{
	    int op = cpu.currentOpcode; 

	    int y, x;
	    
	    int mode = (op >> 6) & 3;

	    if (mode == 3)
	    {
	      return 1;
	    }

	    if (!cpu.decodeEffectiveAddress(op, mode, M68kCpu.ALL_ADDR))
	       return 1;
	         
	        
	    x = ((op >> 9) & 7);
	    int mask = M68kTables.sizeMasks[mode];
	    
	    final int src = cpu.readEffectiveAddress(mode);
	    x = cpu.D[x] & mask;
	    
	    // Example at byte size: 0x10 - 0x20 = -0x10, masked to 0xF0, which is the value setNZFlags
	    // and setSubFlags receive.
	    y = x - src;
	    y = y & mask;


			// update flags
	    cpu.setNZFlags(y, mode);
	    cpu.setSubFlags(src,x,y,mode);


	    return -1;

	}

}
