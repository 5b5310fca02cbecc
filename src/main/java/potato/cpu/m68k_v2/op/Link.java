/*
 * Runs LINK: pushes the chosen address register, copies the stack pointer into it, then moves the
 * stack pointer by a signed 16-bit displacement, costing 16 cycles.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Link {

	public final static int getCycles()
	{

	    return 16;


		}

	
	public final static int execute(M68kCpu cpu)
	{
		int addr[] = cpu.A;
		
	    int reg = cpu.resolveRegIndex(cpu.currentOpcode & 7);
	    // The stack register index is 7, or 8 when flagS is set.
	    int sp = 7;
	    
	    if ( cpu.flagS) sp++;
	    
	    cpu.pushLong(addr[reg]);		  		    
	    addr[reg] = addr[sp];
	    // The displacement word is sign-extended, so 0xFFF8 lowers the stack pointer by 8.
	    addr[sp] += (short)cpu.fetchImmWord();
	    
	    
		return -1;

	}

}
