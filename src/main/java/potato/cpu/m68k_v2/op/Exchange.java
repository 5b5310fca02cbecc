package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

/**
 * Swaps two registers picked by bits 9-11 and 0-2, with bits 3-7 choosing data/data,
 * address/address or data/address. Address indexes pass through resolveRegIndex before use. Any
 * other selector prints a message and ends the JVM through System.exit.
 */
public final class Exchange {

	public final static int getCycles()
	{

	    return 6;


		}

	
	public final static int execute(M68kCpu cpu)
	{
		int op = cpu.currentOpcode;
		int addr[] = cpu.A;
		int data[] = cpu.D;
		
	    int x = (op >> 9) & 7;
	    int y = op & 7;
	    int temp;

	    switch ((op >> 3) & 31)
	    {
	      case 8:  /* Data */
	        temp = data[x];
	        data[x] = data[y];
	        data[y] = temp;
	        break;

	      case 9:  /* Address */
		      x = cpu.resolveRegIndex(x);
		      y = cpu.resolveRegIndex(y);
		      
	        temp = addr[x];
	        addr[x] = addr[y];
	        addr[y] = temp;
	        break;

	      // In this form x always names a data register and y an address register, so only y is
	      // resolved.
	      case 17:  /* Address/Data */	      	
		      y = cpu.resolveRegIndex(y);
		      
	        temp = data[x];
	        data[x] = addr[y];
	        addr[y] = temp;	        
	        break;

	      default:
	        System.out.println("Invalid EXG opmode field, exiting");
	        System.exit(-1);
	        return 1;
	    }	    
	    
		return -1;

	}

}
