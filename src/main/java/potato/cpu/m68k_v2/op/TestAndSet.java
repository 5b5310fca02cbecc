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

	    // Only cpu.type 2 writes the byte back; other types leave the operand unchanged.
	    if(cpu.type == 2){
				cpu.writeEffectiveAddress(result | 0x80, 0);	    	
	    }	      
	    
	    return -1;

	}

}
