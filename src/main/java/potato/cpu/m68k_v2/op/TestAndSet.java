package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class TestAndSet {

	public final static int getCycles(int op)
	{

	    if ((op & 0x30) != 0)
	    {
	      return 10;
	    }

	    return 4;


		}

	
	public final static int execute(M68kCpu cpu)
	{
		int op = cpu.currentOpcode;
		int result;
	    
	    if (!cpu.decodeEffectiveAddress(op, 0, M68kCpu.DATA_ALT_ADDR))
	      return 1;

	    result = cpu.readEffectiveAddress(0);
	    // Flags come from the byte before bit 7 is set.
	    cpu.setLogicFlags(result, 0);

	    // Only a data register operand (REG_D) is written back; other types leave it unchanged.
	    if(cpu.type == M68kCpu.REG_D){
				cpu.writeEffectiveAddress(result | 0x80, 0);	    	
	    }	      
	    
	    return -1;

	}

}
