/*
 * Adds source, destination and the X flag at the size set by bits 6-7. The operands are either two
 * data registers or, with bit 3 set, two memory operands reached by predecremented address
 * registers. getCycles and execute decode the same size field through M68kTables.sizeMasks. The
 * masked result goes back to the destination, then N, Z and the remaining add flags are updated.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class AddExtended {

	public final static int getCycles(int op)
	{

	    int mask = M68kTables.sizeMasks[(op >> 6) & 3];

	    // A size entry equal to 0xdeadbeef returns -1 here, and the same entry makes execute
	    // return 1 before any register or flag changes.
	    if (mask == 0xdeadbeef)
	    {
	      return -1;
	    }
	    // A mask of -1 keeps all 32 bits, so these counts belong to the widest size.
	    if (mask == -1)
	    {
	      if ((op & 8) != 0)
	      {
	        return 30;
	      }
	      return 8;
	    }
	    if ((op & 8) != 0)
	    {
	      return 18;
	    }
	    return 4;


		}

	
	public final static int execute(M68kCpu cpu)
	{	
		
		
	    int op = cpu.currentOpcode;
	    int mode = (op >> 6) & 3;
	    int mask = M68kTables.sizeMasks[mode];
	    
	    if (mask == 0xdeadbeef) return 1;
			int result;
			int source, dest;
	    int   dstReg = (op >> 9) & 7;
	    int   srcReg = (op) & 7;
	    int[] addr = cpu.A;
	    int[] data = cpu.D;
	    
	    if ((op & 8) != 0) /* Memory operands: predecrement both address registers by the operand size */
	    {	      
	      dstReg = cpu.resolveRegIndex(dstReg);
	      srcReg = cpu.resolveRegIndex(srcReg);
	      
	      // Both address registers drop by the operand size: 1, 2 or 4 bytes. A7 (index 7 or 8)
	      // drops by 2 for a byte, which keeps the stack pointer even.
	      switch(mode)
	      {
	      	case 0: addr[dstReg] -= dstReg >= 7 ? 2 : 1;
	      		addr[srcReg] -= srcReg >= 7 ? 2 : 1;
	      		break;
	      	case 1: addr[dstReg] -= 2;
	      		addr[srcReg] -= 2;
	      		break;
	      	case 2: addr[dstReg] -= 4;
	      		addr[srcReg] -= 4;
	      		break;
	      }
	      
	      source = cpu.readMemory(addr[srcReg], mode); 
	      dest = cpu.readMemory(addr[dstReg], mode);
	      // Example at byte size with X set: 0xFF + 0x01 + 1 = 0x101, which the mask cuts to 0x01.
	      result = (source + dest + (cpu.flagX?1:0));
	      result &= mask;
	      cpu.writeMemory(result, addr[dstReg], mode);
	    }
	    else /* Data register operands */
	    {
	      source = data[srcReg] & mask;
	      dest = data[dstReg] & mask;
	      result = (dest + source + (cpu.flagX ? 1:0));
	      result &= mask;
	      // Only the bits under the mask are replaced; the register's upper bits keep their value.
	      data[dstReg] &= ~mask;
	      data[dstReg] |= (result&mask);	      
	    }

	    cpu.flagN = (result & M68kTables.signBits[mode]) != 0;
	    // A zero result leaves Z unchanged, so Z stays cleared once any part of a chained addition
	    // was nonzero.
	    if ((result & mask) != 0)
	        cpu.flagZ = false;

	    cpu.setAddFlags(source, dest, result, mode);
	    
	    return -1;


		}

}
