package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class AddBcd {

	public final static int getCycles(int op)
	{

	    // Memory form (bit 3 set) costs 18, register form 6.
	    return ((op & 8) != 0) ? 18 : 6;


		}

	
	public final static int execute(M68kCpu cpu)
	{
			int op = cpu.currentOpcode;
	    int[] addr = cpu.A;
	    int[] data = cpu.D;
			
	    int source, dest; 
	    int   destAddr,sourceAddr;
	    int   tempSrc, tempDst;
	    int   lower, upper, result, lowerCarry, upperCarry;
	    int   dstReg = (op >> 9) & 7;
	    int   srcReg = (op) & 7;	 

	    if ((op & 8) != 0)
	    {
	      // Memory form: both address registers drop by one byte before their bytes are read; A7
	      // (index 7 or 8) drops by 2, which keeps the stack pointer even.
	      dstReg = cpu.resolveRegIndex(dstReg);
	      srcReg = cpu.resolveRegIndex(srcReg);
	      
	      addr[dstReg] -= dstReg >= 7 ? 2 : 1;
	      addr[srcReg] -= srcReg >= 7 ? 2 : 1;
	      
	      sourceAddr = addr[srcReg];			    	      
	      source = cpu.readMemory(sourceAddr, 0);      
	      destAddr = addr[dstReg];
	      dest = cpu.readMemory(destAddr, 0);
	    }
	    else
	    {
	      source = data[srcReg] & 0xff;
	      dest = data[dstReg] & 0xff;
	    }


	    /* The Z flag is only ever cleared here, never set, so that
	     * it carries over multi-precision additions.
	     */


	    tempSrc = source;
	    tempDst = dest;
	    // Each digit sum above 9 drops by 10 and carries; e.g. 0x19 + 0x28 with X clear: 9+8=17
	    // gives 7 carry 1, 1+2+1=4, result 0x47.
	    lower = (tempSrc&0xf) + (tempDst&0xf) + (cpu.flagX?1:0);
	    if (lower > 9)
	    {
	      lower -= 10;
	      lowerCarry = 1;
	    }
	    else {
				lowerCarry = 0;
    	}
	    upper = ((tempSrc >> 4)&0xf) + ((tempDst >> 4)&0xf) + lowerCarry;
	    if (upper > 9)
	    {
	      upper -= 10;
	      upperCarry = 1;
	    }
	    else {
				upperCarry = 0;
    	}

	    result = ((upper<<4) + lower);

	    // C and X both take the carry out of the high digit.
	    cpu.flagC = cpu.flagX = (upperCarry != 0);

	    if (result != 0) {
				cpu.flagZ = false;
    	}
	    cpu.flagN = ((result & 0x80) > 0);

	    if ((op & 8) != 0)
	      cpu.writeMemory(result, addr[dstReg], 0);
	    else
	    {
	      // Register form replaces only the low byte of the destination.
	      data[dstReg] &= ~0xff;
	      data[dstReg] |= result & 0xff;
	    }	    	    
	    
	    return  -1;
		}

}
