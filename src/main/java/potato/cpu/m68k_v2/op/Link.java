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
	    int ssp = 7;
	    
	    if ( cpu.flagS) ssp++;
	    
	    cpu.pushLong(addr[reg]);		  		    
	    addr[reg] = addr[ssp];
	    addr[ssp] += (short)cpu.fetchImmWord();
	    
	    
		return -1;

	}

}
