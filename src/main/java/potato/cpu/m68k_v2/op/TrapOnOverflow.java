/*
 * Returns TRAPV_TRAP when the V flag is set and -1 otherwise, changing no state.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class TrapOnOverflow {

	public final static int getCycles()
	{
	    return 4;      
	}

	
	public final static int execute(M68kCpu cpu)
	{	  	    
	    if (cpu.flagV)
	      return M68kCpu.TRAPV_TRAP;		
	    
	    return -1;
	}
}
