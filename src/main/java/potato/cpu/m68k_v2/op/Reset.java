package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Reset {

	public final static int getCycles()
	{

	    return 132;


		}

	
	public final static int execute(M68kCpu cpu)
	{

	    // Outside supervisor mode returns NO_PRIVILEGE; otherwise no state changes here.
	    if (!cpu.flagS)
	    {
	      return M68kCpu.NO_PRIVILEGE;
	    }
	    
	    return -1;


		}

}
