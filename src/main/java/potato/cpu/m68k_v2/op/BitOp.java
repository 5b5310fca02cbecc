/*
 * Tests one bit of an operand and sets Z when that bit is zero. Bits 6-7 then leave the bit alone,
 * flip it, clear it or set it. The bit number comes from a data register when bit 8 is set,
 * otherwise from an immediate byte. It is taken modulo 8 for a memory operand, read as a byte, and
 * modulo 32 for a data register, read as a long.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class BitOp {

	public final static int getCycles(int op)
	{

	    int cycles = 0;

	    // mode holds the addressing-mode bits; zero means the destination is a data register.
	    int mode = op & 0x38;

	    switch ((op >> 6) & 3)
	    {
	      case 0:
	        cycles += (mode != 0) ? 4 : 6;
	        break;

	      case 1:
	        cycles += 8;
	        break;

	      case 2:
	        cycles += (mode != 0) ? 8 : 10;
	        break;

	      case 3:
	        cycles += 8;
	        break;
	    }


	    // Example: a clear (case 2) on memory costs 8 + 4 = 12 cycles; the same clear on a data
	    // register costs 10.
	    if (mode != 0)
	    {
	      cycles += 4;
	    }

	    return cycles;


		}

	
	public final static int execute(M68kCpu cpu)
	{
	    int data;
	    int op = cpu.currentOpcode;
		int bit;
	    if ((op & 0x100) != 0)
	    {
	      bit = cpu.D[(op >> 9) & 7];

	    }
	    else
	    {
	      bit = cpu.fetchImmByte();
	      cpu.OLD_PC = cpu.PC;
	    }

	    int mode;
	    /* Bit Manipulation - Destination is memory */
	    if ((op & 0x38) != 0)
	    {
	      bit &= 7;
	      mode = 0;  /* byte */
	    }

	    /* Bit Manipulation - Destination is register */
	    else
	    {
	      bit &= 31;
	      mode = 2;  /* Long */
	    }

	    /* Read and set the zero flag. */
	    if (!cpu.decodeEffectiveAddress(op, mode, M68kCpu.DATA_ADDR))
	    {
	      return 1;
	    }
	    
			data = (cpu.readEffectiveAddress(mode));
	    // Example: testing bit 3 of 0x08 finds it set, so Z becomes false.
	    cpu.flagZ = ((data & (1 << bit)) == 0);

	    switch (((op >> 6) & 3))
	    {
	      case 0:  /* Test bit */
	        break;

	      case 1:  /* Test and Invert Bit */
	        // Flips the tested bit: a set bit is written back cleared and a clear bit is written
	        // back set.
	        if ((data >> bit & 1) != 0)
	        {
	        	cpu.writeEffectiveAddress(data & ~(1 << bit), mode);
	        }
	        else
	        {	        		        	
	        	cpu.writeEffectiveAddress(data | (1 << bit), mode);
	        }
	        break;

	      case 2:  /* Test and Clear Bit */
	      	cpu.writeEffectiveAddress(data & ~(1 << bit), mode);
	        break;

	      case 3:  /* Test and Set Bit */
	      	cpu.writeEffectiveAddress(data | (1 << bit), mode);
	        break;
	    } 
	    
		return -1;

	}

}
