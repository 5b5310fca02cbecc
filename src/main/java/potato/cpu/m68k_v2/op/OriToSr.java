package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class OriToSr {

	public final static int getCycles()
	{

	    return 20;


		}

	
	public final static int execute(M68kCpu cpu)
	{
	    // Outside supervisor mode returns NO_PRIVILEGE before the immediate is fetched or SR changes.
	    if (!cpu.flagS)
	    {
	      return M68kCpu.NO_PRIVILEGE;
	    }

	    cpu.setStatusRegister(cpu.getStatusRegister() | cpu.fetchImmWord());	    
	    return -1;

	}

}
