/*
 * Computes zero minus the operand minus the X flag at byte, word or long size and writes the
 * masked result back. N then takes the sign of the result at that size. Z is only cleared on a
 * nonzero result, so a zero result leaves the previous Z in place. The remaining flags come from
 * setDecimalFlags.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class NegateWithExtend {

	public final static int getCycles(int op)
	{

	    int mask = M68kTables.sizeMasks[(op >> 6) & 3];

	    if (mask == 0xdeadbeef)
	    {
	      return -1;
	    }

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
	    int mask;
	    
	    int mode = (op >> 6) & 3;    
	    if (mode == 3) return 1;

	    if (!cpu.decodeEffectiveAddress(op, mode, M68kCpu.DATA_ALT_ADDR))
	    	return 1;

	    val = cpu.readEffectiveAddress(mode);

	    mask = M68kTables.sizeMasks[mode];

	    res = 0 - val;
	    // Example at byte size with X set: 0 - 0x01 - 1 = -2, which the mask turns into 0xFE.
	    res = res - (cpu.flagX?1:0);
	    res &= mask;

	    cpu.writeEffectiveAddress(res, mode);

	    // Casting to byte or short reads the sign at the operand's size, e.g. 0xFE as a byte is
	    // -2, so N becomes true.
	    switch (mode)
	    {
	      case 0:
	        cpu.flagN = ((byte)(res) < 0);
	        if (((byte)(res) != 0))
	        {
	          cpu.flagZ = false;
	        }
	        break;
	      case 1:
	      cpu.flagN = ((short)(res) < 0);
	        if (((short)(res) != 0))
	        {
	          cpu.flagZ = false;
	        }
	        break;
	      case 2:
	        cpu.flagN = (res < 0);
	        if (res != 0)
	        {
	          cpu.flagZ = false;
	        }
	        break;
	    }
	    cpu.setDecimalFlags(val, res, mode);	    	     
	    
	    return -1;	
	}

}
