/*
 * Moves a word or long between a data register and every other byte of memory. The address is an
 * address register plus a signed 16-bit displacement. Bit 6 selects long (4 bytes) or word (2
 * bytes) and bit 7 selects the direction. Bytes travel most significant first, and the address
 * rises by 2 per byte.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MovePeripheral   {  
	public final static int getCycles(int op)
	{

	    int data = (op & 0x40) != 0 ? -1 : 0xffff;
	    
	    return (data == -1) ? 24 : 16;

	    
		}

	
	public final static int execute(M68kCpu cpu)
	{
	    int op= cpu.currentOpcode;
	    int[] data = cpu.D;
	    int[] addr = cpu.A;			
	    
	    int dy = (op >> 9) & 7;
	    int x, temp;
	    
	    // The displacement is sign-extended, so 0xFFFE moves the start address back by 2.
	    short disp = (short) cpu.fetchImmWord();

	    x = addr[cpu.resolveRegIndex(op & 7)] + disp;

	    if ((op & 0x100) == 0)
	    {
	      System.out.println("ILLEGAL MOVEP detected, exiting");
	      return 1;
	    }

	    int bytesLeft = (op & 0x40) != 0 ? 4 : 2;	
	    // The word form keeps only the low 16 bits, so just two bytes are written.
	    temp = data[dy] & (((op & 0x40) != 0) ? -1 : 0xffff);

	    /* MOVE to PERIPHERAL */
	    if ((op & 0x80) != 0)
	    {
	      while (bytesLeft-- != 0)
	      {
	        // Example: long 0x11223344 at x writes 0x11 to x, 0x22 to x+2, 0x33 to x+4 and 0x44 to
	        // x+6.
	        cpu.writeMemory((temp >> (8 * bytesLeft)) & 0xff, x, 0);
	        x += 2;
	      }
	    }
	    /* MOVE from PERIPHERAL */
	    else
	    {
	      while (bytesLeft-- != 0)
	      {
	        temp = cpu.readMemory(x, 0);
	        x += 2;
	        // After the decrement, bytesLeft names the register byte being filled; the word form touches
	        // only the low two bytes.
	        switch (bytesLeft)
	        {
	          case 0:
	            data[dy] = data[dy] & 0xffffff00 | temp;
	            break;
	          case 1:
	            data[dy] = data[dy] & 0xffff00ff | (temp << 8);
	            break;
	          case 2:
	            data[dy] = data[dy] & 0xff00ffff | (temp << 16);
	            break;
	          case 3:
	            data[dy] = data[dy] & 0x00ffffff | (temp << 24);
	            break;
	        }
	      }
	    }
	    
	    
		return -1;

	}


}
