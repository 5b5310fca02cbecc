/*
 * Negates a byte, word or long operand in place. The operand is decoded as data-alterable, read,
 * and replaced by zero minus itself. The flags are then updated from the old and new values.
 * getCycles charges more when bits 4-5 of the addressing mode are nonzero and at long size.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Negate {

	public final static int getCycles(int op)
	{

	    int mask = M68kTables.sizeMasks[(op >> 6) & 3];

	    if ((op & 0x30) != 0)
	    {
	      if (mask == -1)
	      {
	        return 12;
	      }
	      return 8;
	    }

	    else
	    {
	      if (mask == -1)
	      {
	        return 6;
	      }
	      return 4;
	    }


		}

	
	public final static int execute(M68kCpu cpu)
	{
			int op = cpu.currentOpcode;
			int val;

	    int res;
	    
	    int mode = (op >> 6) & 3;    
	    if (mode == 3) return 1;

	    if (!cpu.decodeEffectiveAddress(op, mode, M68kCpu.DATA_ALT_ADDR))
	    	return 1;

	    val = cpu.readEffectiveAddress(mode);

	    // Example: val 1 gives -1, i.e. 0xFFFFFFFF, before the write.
	    res = -val; // simple negation

	    cpu.writeEffectiveAddress(res, mode);
	    cpu.setNZFlags(res, mode);
	    cpu.setDecimalFlags(val, res, mode);
	              	    	    
	    return -1;

	}

}
