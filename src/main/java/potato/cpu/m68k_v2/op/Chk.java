package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Chk {

	public final static int getCycles()
	{

	    return 10;


		}

	
	public final static int execute(M68kCpu cpu)
	{
	    int op = cpu.currentOpcode;
			int upperBound;

	    int reg = (op >> 9) & 7;

	    /* Read the value to test */
	    if (!cpu.decodeEffectiveAddress(op, 1, M68kCpu.DATA_ADDR))
	    {
	      return 1;
	    }

	   // Bound and tested value are both sign-extended from 16 bits; e.g. 0xFFFF becomes -1.
	   upperBound = (short)cpu.readEffectiveAddress(1);
	   int test = (short) (cpu.D[reg]&0xffff);
			

	    cpu.flagZ = !cpu.flagZ;
	    cpu.flagC = !cpu.flagC;
	    cpu.flagV = !cpu.flagV;
	    
	    if (test < 0) cpu.flagN = true;
	    else if(test > upperBound)
	    	cpu.flagN = false;
	    else
	    	cpu.flagN = !cpu.flagN;

	    /* Check to make sure that 0 <= test <= upperBound */
	    if ((test>=0) && test<=upperBound)
	    	return -1;	 
	    
	    // A value below 0 or above the bound returns CHK_EXCEPTION instead of SUCCESS.
	    return M68kCpu.CHK_EXCEPTION;
      

	}

}
