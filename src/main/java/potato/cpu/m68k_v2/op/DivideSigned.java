/*
 * Divides the signed 32-bit value in a data register by a signed 16-bit operand. The remainder
 * goes to the upper half and the quotient to the lower half. A zero divisor returns DIV_BY_ZERO
 * before any flag changes. A quotient that does not fit in 16 bits sets V and leaves the register
 * as it was.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class DivideSigned {

	public final static int getCycles()
	{

	    return 158;


		}

	
	public final static int execute(M68kCpu cpu)
	{
	
	    int op = cpu.currentOpcode;
	    boolean overflow;
	    
	    if (!cpu.decodeEffectiveAddress(op, 1, M68kCpu.DATA_ADDR))
	     return 1;

	    int  reg = (op >> 9) & 7;
	    int  divisor = (short)cpu.readEffectiveAddress(1);
	    int  dividend = cpu.D[reg];

	    if (divisor==0)
	    {
	      return M68kCpu.DIV_BY_ZERO; /* Trap divide by 0 */
	    }

	    // Example: 100000 / 2 = 50000, which becomes -15536 as a short, so overflow is true.
	    overflow = dividend / divisor != (short) (dividend / divisor);

	    // On overflow V is set and C cleared; the register and other flags stay as they were.
	    cpu.flagC = false;
	    if (overflow)
	    {
	      cpu.flagV = true;
	    }
	    else
	    {
	    	cpu.flagV = false;
	      short quotient = (short)(dividend / divisor);
	      short remainder = (short)(dividend % divisor);
	      // Java's % gives the remainder the sign of the dividend, e.g. -7 / 2 gives quotient -3
	      // and remainder -1.
	      cpu.D[reg] = ((remainder&0xFFFF) << 16) | (quotient & 0xFFFF);
	      cpu.setNZFlags(quotient,1);
	    }
	    
	    return -1;


		}

}
