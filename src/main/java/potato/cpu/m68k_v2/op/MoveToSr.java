/*
 * Replaces the status register with a word operand, but only in supervisor mode. Otherwise
 * NO_PRIVILEGE is returned before the operand is decoded.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveToSr {

	public final static int getCycles()
	{

	    return 12;


		}

	
	public final static int execute(M68kCpu cpu)
	{
	    if (!cpu.flagS)
	    {
	      return M68kCpu.NO_PRIVILEGE;
	    }
	    
	    if (!cpu.decodeEffectiveAddress(cpu.currentOpcode, 1, M68kCpu.DATA_ADDR))
	         return 1;	    
	    
	    cpu.setStatusRegister(cpu.readEffectiveAddress(1));

	    return -1;


		}

}
