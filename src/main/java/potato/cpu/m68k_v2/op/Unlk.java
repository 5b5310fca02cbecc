/*
 * Restores the stack pointer from an address register, then pops a long into that register. The
 * stack pointer slot is A[8] in supervisor mode and A[7] otherwise. The copy comes before popLong,
 * so the pop happens after the stack pointer takes the register's value.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Unlk {

	public final static int getCycles()
	{

	    return 12;


		}

	
	public final static int execute(M68kCpu cpu)
	{	
	    int   reg = cpu.resolveRegIndex(cpu.currentOpcode & 7);
	    int sp = 7;
	    
	    if ( cpu.flagS) sp++;
	    
	    
	    cpu.A[sp] = cpu.A[reg];	     
	    cpu.A[reg] = cpu.popLong();

	    
	    
	    return -1;


		}

}
