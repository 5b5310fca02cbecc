package potato.gpu;

import java.io.Serializable;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.z80.Z80Cpu;
import potato.driver.PotatoDriver;
import potato.driver.PotatoGEN;

/**
 * All chip state lives in instance fields except pixels, which is static, so a second instance
 * would draw into the same array.
 */
public final class VideoDisplayProcessor implements Serializable
{
 	/**
 	 * Assigns the static pixels array before reset runs. renderScanline reassigns pixels from
 	 * PotatoDriver.getPixels() before any pixel is written, so drawing goes to the driver's array
 	 * rather than necessarily to the one passed here.
 	 */
 	public VideoDisplayProcessor(int[] pixels, Z80Cpu z80, M68kCpu m68k, PotatoGEN potatoGEN) 
 	{
 		VideoDisplayProcessor.pixels = pixels;
 		this.z80         = z80;
 		this.m68k        = m68k;
 		this.potatoGEN   = potatoGEN;
        this.reset();
 	}
 	
	/**
	 * Read by renderScanline after each line is composed, so a change applies from the next drawn
	 * line.
	 */
	public final void setEnableColumnBlend(boolean enable_column_blend)
	{
		this.enable_column_blend = enable_column_blend;
	}
    
    /**
     * The flag only feeds status bit 0x04 in readStatus, and nothing in this class changes it
     * except reset, so the caller driving line timing must keep it current.
     */
    public final void setHorizontalBlanking(boolean bHorizontalBlanking)
    {
        this.bHorizontalBlanking = bHorizontalBlanking;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Reset VDP
    ///////////////////////////////////////////////////////////////////////////
    
    private void reset()
    {
        // Puts every memory, register and derived value back to its starting state. The
        // constructor calls it, and the lookup tables built here (HV counter, scroll sizes, tile
        // row offsets) are not written anywhere else, so they must be filled before any rendering.
        int i;
    
		for (i=0; i<vram.length; i++)
			vram[i] = 0;

		for (i=0; i<cram.length; i++)
			cram[i] = 0;

		for (i=0; i<vsram.length; i++)
			vsram[i] = 0;

		for (i=0; i<regs.length; i++)
			regs[i] = 0;

		// Clearing the pending flag makes the next control-port write count as a first command
		// word or a register write rather than a second half.
		bPendingCommandWord = false;
		cmd_word            = 0;
		cmd_code            = 0;
		cmd_addr            = 0;
		addr_latch          = 0;

		// readStatus reports the FIFO as empty and not full, since no code here changes these two
		// flags after reset.
		bEmptyFifo                       = true;
		bFullFifo                        = false;
		bVerticalInterruptPending        = false;
		bSpriteOverflowOnCurrentScanline = false;
		bSpriteCollision                 = false;
		bOddFrame                        = false;
		bVerticalBlanking                = false; // 1 when outside of the active display area
        bHorizontalBlanking              = false; // 1 when outside of the active display area
		bDmaInProgress                   = false;
		bPalMode                         = false;

		current_scanline      = 0;
		current_column        = 0;
		
		for (i=0; i<=234; i++)
			current_scanline_lut[i] = i;

		for (i=235; i<262; i++)
			current_scanline_lut[i] = i - 6;

		for (i=0; i<=233; i++)
			current_column_lut[i] = i;

		// Columns 234 to 341 read 87 lower, so 234 reads 147 and 341 reads 254.
		for (i=234; i<342; i++)
			current_column_lut[i] = i - 87;

		// With every entry clean, updateCramLut leaves cram_lut as it is until a CRAM write marks
		// an entry dirty.
		for (i=0; i<cram.length; i++)
			cram_lut_dirty[i] = false;

		for (i=0; i<tile_cache.length; i++)
			tile_cache[i] = 0;

		// All tiles start clean because both vram and tile_cache are zero, so the decoded cache
		// already matches memory.
		for (i=0; i<tile_dirty.length; i++)
			tile_dirty[i] = false;

		dma_source           = 0;
		dma_length           = 0;
		dma_vram_fill_pending = false;

		// Indexed by the two-bit size fields of register 16, where index 1 and index 2 both map to
		// 64. Every size is a power of two, so the width - 1 and height - 1 masks in the plane
		// drawers wrap cleanly.
		scroll_width_lut[0]  =  32;
		scroll_width_lut[1]  =  64;
		scroll_width_lut[2]  =  64;
		scroll_width_lut[3]  = 128;

		scroll_height_lut[0] =  32;
		scroll_height_lut[1] =  64;
		scroll_height_lut[2] =  64;
		scroll_height_lut[3] = 128;

		// Only slots 0 and 2 are used, matching the plane numbers 0 (set by register 2) and 2 (set
		// by register 4) passed to the plane drawers.
		scroll_vram_offset[0]    = 0x0000;
		scroll_vram_offset[2]    = 0x0000;

		scroll_width                = scroll_width_lut[0];
		scroll_height               = scroll_height_lut[0];
		
		window_vertical_start      = 0;
		window_vertical_end        = 320;
		window_horizontal_start    = 0;
		window_horizontal_end      = 224;

		sprites_vram_offset         = 0x0000;
		line_interrupt_counter      = 0;

		// Starts in the 40-cell, 320-pixel width, the same result as writing register 12 with bit
		// 0 or bit 7 set.
		scanline_width         = 40;
		scanline_width_in_pixels = scanline_width << 3;

		enable_highlight_shadow = false;
		
		// First index selects the mirrored half of the tile cache, second index reverses the row order
		for (i=0; i<8; i++)
        {
			// Each entry is the tile_cache offset of one row within a tile's 64 entries. 0x20000
			// is tile_cache.length / 2, where decodeTile stores the mirrored copy, and 7^i turns
			// row 0 into row 7. For example tile_offset[1][1][0] is 0x20000 + 56, the last row of
			// the mirrored copy, which is the row a tile flipped both ways shows first.
			tile_offset[0][0][i] = 0x00000 + (i * 8);
			tile_offset[0][1][i] = 0x00000 + ((7^i) * 8);
			tile_offset[1][0][i] = 0x20000 + (i * 8);
			tile_offset[1][1][i] = 0x20000 + ((7^i) * 8);
        }       

		for (i=0; i<16; i++)
        {
			// Interlaced cells are 8 by 16 pixels stored as two consecutive tiles, so 16 rows of 8
			// entries span both tiles. 15^i reverses across the pair, so row 0 with vertical flip
			// reads offset 120, the last row of the second tile.
			tile_offset_interlaced[0][0][i] = 0x00000 + (i * 8);
			tile_offset_interlaced[0][1][i] = 0x00000 + ((15^i) * 8);
			tile_offset_interlaced[1][0][i] = 0x20000 + (i * 8);
			tile_offset_interlaced[1][1][i] = 0x20000 + ((15^i) * 8);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Update CRAM Lut (cram for color)
    ///////////////////////////////////////////////////////////////////////////
   
    private void updateCramLut()
    {
		// Expand the 3 bit CRAM channels to 8 bit RGB (0xRRGGBB)
		for (int i=0; i<64; i++)
			if (cram_lut_dirty[i] == true)
			{
				int color, r, g, b;
				
				color = cram[i];

				// CRAM words hold each channel in three bits: red in bits 1-3, green in 5-7 and
				// blue in 9-11. For example 0x0222 gives 1 for each channel; that becomes 0x20,
				// then 0x3f with the low bits set, so the entry is 0x3f3f3f. A channel of 7
				// becomes 0xe0 | 0x1f = 0xff.
				r  = (color >> 1) & 0x07;
				g  = (color >> 5) & 0x07;
				b  = (color >> 9) & 0x07;
				
				r  <<= 5;
				g  <<= 5;
				b  <<= 5;

				// Non-zero channels get their low bits set so full intensity reaches 0xff
				if(r != 0) r |= 0x1f;
				if(g != 0) g |= 0x1f;
				if(b != 0) b |= 0x1f;

				cram_lut[i] = (r << 16) | (g << 8) | (b << 0);
				
				// Later lines reuse the converted value until writeData or copyFromBus marks the
				// entry again.
				cram_lut_dirty[i] = false;
			}
	}
 
    ///////////////////////////////////////////////////////////////////////////
    // Decode Tile
    ///////////////////////////////////////////////////////////////////////////
    
	// Decodes one 8x8 tile into the tile cache, storing a horizontally mirrored
	// copy in the upper half so flipping needs no work while rendering

	private void decodeTile(int tile)
	{
		// Each tile takes 64 ints in the cache, one per pixel, so tile n starts at n * 64. The
		// mirrored copy of the same tile sits at that offset plus moff.
		int plane_topbotL = (tile * 8 * 8);
		// Each tile is 16 words in vram
		int w = (tile * 4 * 8);
		// moff is 0x20000 for the 0x40000-entry cache, exactly room for 2048 tiles of 64 pixels,
		// the range of an 11-bit tile code.
		int moff = tile_cache.length / 2;

		// Tile data is 32 bytes per tile, and w starts as that byte offset. The shift turns it
		// into a vram word index, so tile 3 starts at byte 96, word 48, and each row reads two
		// words.
		w = w >> 1;

		for (int y = 0; y < 8; y++)
		{
			// High to low nibble, normal and mirrored
			int p0 = vram[w++];
			 // For a first word of 0x1234, the normal row gets 1, 2, 3, 4 in positions 0 to 3,
			 // while the mirrored row gets the same values in positions 7 down to 4.
			 tile_cache[plane_topbotL + 0]         = (p0 >> 12) & 0xf;
			 tile_cache[plane_topbotL + moff + 7 ] = (p0 >> 12) & 0xf;

			 tile_cache[plane_topbotL + 1]         = (p0 >> 8) & 0xf;
			 tile_cache[plane_topbotL + moff + 6 ] = (p0 >> 8) & 0xf;

			 tile_cache[plane_topbotL + 2]         = (p0 >> 4) & 0xf;
			 tile_cache[plane_topbotL + moff + 5 ] = (p0 >> 4) & 0xf;

			 tile_cache[plane_topbotL + 3]         = (p0 >> 0) & 0xf;
			 tile_cache[plane_topbotL + moff + 4 ] = (p0 >> 0) & 0xf;


			// High to low nibble, normal and mirrored
			int p1 = vram[w++];
			 tile_cache[plane_topbotL + 4]         = (p1 >> 12) & 0xf;
			 tile_cache[plane_topbotL + moff + 3 ] = (p1 >> 12) & 0xf;

			 tile_cache[plane_topbotL + 5]         = (p1 >> 8) & 0xf;
			 tile_cache[plane_topbotL + moff + 2 ] = (p1 >> 8) & 0xf;

			 tile_cache[plane_topbotL + 6]         = (p1 >> 4) & 0xf;
			 tile_cache[plane_topbotL + moff + 1 ] = (p1 >> 4) & 0xf;

			 tile_cache[plane_topbotL + 7]         = (p1 >> 0) & 0xf;
			 tile_cache[plane_topbotL + moff + 0 ] = (p1 >> 0) & 0xf;

			// 8 pixels in a row
			plane_topbotL += 8;
		}

		// Callers test tile_dirty before calling, so a tile is decoded again only after a VRAM
		// write through writeData, copyFromBus, fillVram or copyVram has marked it.
		tile_dirty[tile] = false;

	}   
  
    ///////////////////////////////////////////////////////////////////////////
    // Write Register
    ///////////////////////////////////////////////////////////////////////////
    
	private void writeRegister(int reg, int value)
	{
		// A register write also resets the command, so until a new command is loaded the data port
		// works with code 0 at address 0. readData then reads VRAM, and writeData stores nothing
		// but still advances the address.
		cmd_code = 0;
		cmd_addr = 0;
		
		// Every register is stored raw. Registers without derived state, such as 3, 7, 10, 11, 13,
		// 15 and 19 to 23, are read straight from regs when needed, so new values apply on their
		// next use.
		regs[reg] = value;

		switch(reg)
		{
			// Register 1 needs no derived state: startDma and renderScanline test its DMA enable,
			// display enable and vertical interrupt enable bits directly.
			case ModeSet_2_Register:

				break;

			case ScrollAPatternNameTableAddress_Register:
				// Bits 3-5 give the plane 0 name table in 8 KB steps. Shifting by 10 forms the
				// byte address and the final shift makes a word index, so 0x30 gives byte 0xC000,
				// word 0x6000.
				scroll_vram_offset[0] = (((value & 0x38) << 10) >> 1);
				break;

			case ScrollBPatternNameTableAddress_Register:
				// Bits 0-2 select the plane 2 name table in 8 KB steps, so 0x07 gives byte 0xE000,
				// word 0x7000.
				scroll_vram_offset[2] = (((value & 0x07) << 13) >> 1);
				break;

			case SpriteAttributeTableAddress_Register:
				// Bits 0-6 select the sprite table in 512-byte steps, so 0x78 gives byte 0xF000,
				// word 0x7800, where drawSprites starts following links.
				sprites_vram_offset = (((value & 0x7f) << 9) >> 1);
				break;

			case ScrollSize_Register:
				// Width comes from bits 0-1 and height from bits 4-5, so 0x11 sets a 64 by 64 cell
				// plane and 0x03 sets 128 wide by 32 tall.
				scroll_width  = scroll_width_lut [(value     ) & 3];
				scroll_height = scroll_height_lut[(value >> 4) & 3];
				break;

			case WindowHorizontalPosition_Register:
				// With bit 7 set, the window spans from the left edge to (value & 0x1f) * 16
				// pixels, so 0x85 ends it at 80. Otherwise it starts there and runs to the line
				// width in effect at this moment, so register 12 must be written before this
				// register for that end to match the current mode.
				if((value & 0x80) != 0)
				{
				    window_horizontal_start  = 0;
					window_horizontal_end    = (value & 0x1f) << 4;
				}
				else
				{
				    window_horizontal_start  = (value & 0x1f) << 4;
					window_horizontal_end    = scanline_width << 3;
				}
				break;

			case WindowVerticalPosition_Register:
				if((value & 0x80) == 0)
				{
				    window_vertical_start  = 0;
					window_vertical_end    = (value & 0x1f) << 3;
				}
				else
				{
				    window_vertical_start  = (value & 0x1f) << 3;
					window_vertical_end    = 224;
				}
				break;

			case ModeSet_4_Register:
				// The 32-cell, 256-pixel mode is chosen only when bits 0 and 7 are both clear, so
				// 0x00 gives 32 and 0x81 gives 40. renderScanline then stretches 256-pixel lines
				// to 320.
				if(((value & 0x01) == 0) && ((value & 0x80) == 0))
				    scanline_width = 32;
				else
				    scanline_width = 40;
				
				scanline_width_in_pixels = scanline_width << 3;
				

				enable_highlight_shadow = (value & 0x08) != 0;
			
				// Bits 1-2 form the interlace mode. Only the value 3 (value bits 0x06 both set)
				// switches renderScanline to the interlaced drawers with 8 by 16 cells.
				video_mode = (value >> 1) & 3;
				bInterlaced = video_mode == 3;
				break;
		}
	}
  
    ///////////////////////////////////////////////////////////////////////////
    // Read Status Register
    ///////////////////////////////////////////////////////////////////////////
    
	private int readStatus()
	{
		// Reading status cancels a half-written command, so the next control write is taken as a
		// first word or a register write.
		bPendingCommandWord = false;

		int status = 0;

		// Flags occupy bits 9 down to 0; for example, an empty FIFO during vertical blanking reads
		// 0x208.
		status |= bEmptyFifo                       ? 0x200 : 0;
		status |= bFullFifo                        ? 0x100 : 0;
		status |= bVerticalInterruptPending        ? 0x80  : 0;
		status |= bSpriteOverflowOnCurrentScanline ? 0x40  : 0;
		status |= bSpriteCollision                 ? 0x20  : 0;
		status |= bOddFrame                        ? 0x10  : 0;
		status |= bVerticalBlanking                ? 0x08  : 0;
		status |= bHorizontalBlanking              ? 0x04  : 0; 
		status |= bDmaInProgress                   ? 0x02  : 0;
		status |= bPalMode                         ? 0x01  : 0;

		return status;
	}

    ///////////////////////////////////////////////////////////////////////////
    // Copy From Bus
    ///////////////////////////////////////////////////////////////////////////
    
	private void copyFromBus()
	{
		// The source is a byte address built from registers 21 to 23, shifted by 1, 9 and 17 and
		// forced even. For example, registers 21 = 0x80, 22 = 0x00 and 23 = 0x00 give 0x100.
		dma_source = (((regs[23] & 0x7f) << 17) |
		              ((regs[22]       ) <<  9) |
		              ((regs[21]       ) <<  1)) & 0xFFFFFE;
		int source;
		// Only the low byte of register 15 is used as the step added to cmd_addr after each word.
		// A step of 0 writes every word to the same address.
		int increment = regs[AutoIncrementData_Register] & 0xff;

		// The low four bits of the command code pick the target: 1 for VRAM, 3 for CRAM, 5 for
		// VSRAM. Any other code copies nothing and leaves dma_length as startDma set it.
		switch((cmd_code & 0x0f) >> 0)
		{
			case 0x1:
				while(dma_length != 0)
				{
					// Read in a word at a time from the 68000 bus
					source = potatoGEN.readBusWord(dma_source);
					// dma_source moves two bytes per word and is not written back to registers 21
					// to 23.
					dma_source += 2;

					// As in writeData, an odd destination address stores the word with its bytes
					// swapped.
					if((cmd_addr & 1) != 0)
						source = ((source & 0xff00) >> 8) | ((source & 0xff) << 8);

					vram[(cmd_addr & 0xffff) >> 1] = source;

					// The byte address divided by 32 gives the tile holding this word, so the next
					// render decodes that tile again.
					tile_dirty[(cmd_addr & 0xffff) >> 5] = true;

					cmd_addr += increment;
					dma_length--;
				}
				break;

			case 0x3:
				while(dma_length != 0)
				{
					// Read in a word at a time from the 68000 bus
					source = potatoGEN.readBusWord(dma_source);
					dma_source += 2;
					cram[(cmd_addr & 0x7F) >> 1] = source;
					cram_lut_dirty[(cmd_addr & 0x7F) >> 1] = true;
						
					cmd_addr += increment;

					// Once cmd_addr passes 0x7f the loop stops without decrementing, so the CRAM
					// copy does not continue from entry 0.
					if(cmd_addr > 0x7f)
						break;

					dma_length--;
				}
				break;

			case 0x5:
				while(dma_length != 0)
				{
					// Read in a word at a time from the 68000 bus
					source = potatoGEN.readBusWord(dma_source);
					dma_source += 2;

					// VSRAM has no dirty tracking because the plane drawers read it directly on
					// each line.
					vsram[(cmd_addr & 0x7F) >> 1] = source;

					cmd_addr += increment;
					dma_length--;
				}
				break;
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Fill VRAM
    ///////////////////////////////////////////////////////////////////////////
    
	private void fillVram(int value)
	{
		// Runs when the data-port write after a fill command arrives. value is that written word,
		// and dma_length was set by startDma.
		int increment = regs[AutoIncrementData_Register] & 0xff;

		// The first byte write stores the low byte of value at byte address cmd_addr, where an
		// even address is the high half of the vram word.
		if((cmd_addr & 1) != 0)
			vram[(cmd_addr >> 1) & 0x7fff] = (vram[(cmd_addr >> 1) & 0x7fff] & 0xff00) | ((value >> 0) & 0xff);
		else
			vram[(cmd_addr >> 1) & 0x7fff] = (vram[(cmd_addr >> 1) & 0x7fff] & 0xff  ) | (((value >> 0) & 0xff) << 8);

		tile_dirty[(cmd_addr >> 5) & 0x7ff] = true;

		// Each step then stores the high byte of value into the other byte of the word at cmd_addr
		// and advances by the register 15 step. For example, at 0x1000 with value 0xABCD, step 1
		// and length 2, word 0x800 goes from 0xCD00 to 0xCDAB to 0xABAB.
		while(dma_length != 0)
		{
			if((cmd_addr & 1) != 0)
				vram[(cmd_addr >> 1) & 0x7fff] = (vram[(cmd_addr >> 1) & 0x7fff] & 0xff  ) | (((value >> 8) & 0xff) << 8);
			else
				vram[(cmd_addr >> 1) & 0x7fff] = (vram[(cmd_addr >> 1) & 0x7fff] & 0xff00) | ((value >> 8) & 0xff);

			tile_dirty[(cmd_addr >> 5) & 0x7ff] = true;

			cmd_addr += increment;
			dma_length--;
		}
		// Clearing the flag sends later data-port writes back through the normal command code.
		dma_vram_fill_pending = false;
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Copy VRAM
    ///////////////////////////////////////////////////////////////////////////
    
	private void copyVram()
	{
		// Copies dma_length single bytes inside VRAM from dma_source to cmd_addr; both advance by
		// one per step, ignoring register 15. Bytes are big-endian within a word, so an odd
		// address is the low byte; source 0x1001, for example, reads the low byte of word 0x800.
		int filldata;

		// Byte by byte copy from dma_source to cmd_addr within vram
		while(dma_length != 0)
		{
			if((dma_source & 1) != 0)
				filldata = vram[(dma_source >> 1) & 0x7fff] & 0xff;
			else
				filldata = (vram[(dma_source >> 1) & 0x7fff] >> 8) & 0xff;

			if((cmd_addr & 1) != 0)
				vram[(cmd_addr >> 1) & 0x7fff] = (vram[(cmd_addr >> 1) & 0x7fff] & 0xff00) | filldata;
			else
				vram[(cmd_addr >> 1) & 0x7fff] = (vram[(cmd_addr >> 1) & 0x7fff] & 0xff  ) | (filldata << 8);

			// Each written byte marks its tile dirty, using the same tile numbering as fillVram.
			tile_dirty[(cmd_addr >> 5) & 0x7ff] = true;

			dma_length--;

			dma_source++;
			cmd_addr++;
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Start DMA
    ///////////////////////////////////////////////////////////////////////////
    
	private void startDma()
	{
		// Does nothing unless register 1 bit 4 is set. The command code and address stay loaded,
		// so later data-port accesses still use them.
		if (((regs[ModeSet_2_Register] >> 4) & 0x1) == 0)
			return;

		// Register 19 is the low byte of the length and register 20 the high byte, so 0x10 and
		// 0x01 give 0x110. Each step is one word for bus copies and one byte for VRAM copies and
		// fills.
		dma_length = regs[19] + (regs[20] << 8);

		// A zero length is run as 0xffff steps rather than none.
		if(dma_length == 0)
			dma_length = 0xffff;

		dma_source = (((regs[23] & 0x7f) << 17) |
		              ((regs[22]       ) <<  9) |
		              ((regs[21]       ) <<  1)) & 0xFFFFFE;

		// The top two bits of register 23 choose the kind of transfer. Values 0 and 1 copy from
		// the bus, with bit 6 also serving as source bit 23. Value 2 waits for the next data-port
		// write to supply a fill value, and 3 copies within VRAM. Bus and VRAM copies finish
		// within this call.
		switch(regs[23] >> 6)
		{
			case 0x0:
			case 0x1:
				copyFromBus();
				break;

			case 0x2:
				dma_vram_fill_pending = true;
				break;

			case 0x3:
				copyVram();
				break;

		}
	}
       
    ///////////////////////////////////////////////////////////////////////////
    // Write Control
    ///////////////////////////////////////////////////////////////////////////
    
	private void writeControl(int value)
	{
		// Commands arrive as two words, and bPendingCommandWord tells which half this is.
		// readStatus, readData and writeData all clear it, which abandons a half-loaded command.
		if (bPendingCommandWord == true)
		{
			// Second half of the command word
		
			cmd_word |= value;

			bPendingCommandWord = false;

			// Upper code bits, bit 5 requests a DMA
			cmd_code = (cmd_code & 0x3) | ((value & 0xf0) >> 2);
		
			// Upper 2 address bits
			cmd_addr = (cmd_addr & 0x3fff) | ((value & 0x3) << 14);		
			// The upper address bits are latched, so a later first word on its own can change the
			// low 14 bits while keeping them.
			addr_latch = cmd_addr & 0xc000;

			// Bit 7 of the second word sets code bit 5, the DMA request, and the transfer starts
			// only once the full address and code are in place.
			if((cmd_code & 0x20) != 0)
				startDma();
		}
		else
		{
			// Register write: 10rr rrrr dddd dddd
			if((value & 0xC000) == 0x8000)
			{
				writeRegister((value >> 8) & 0x1f, value & 0xff);
				return;
			}

			// First half of the command word
			cmd_word = value << 16;
			bPendingCommandWord = true;

			// Lower 2 code bits
			cmd_code = (cmd_code & 0x3c) | (value >> 14);

			// Lower 14 address bits, upper bits from the latch
            cmd_addr = (addr_latch & 0xc000) | (value & 0x3fff );
		}

	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Read Data
    ///////////////////////////////////////////////////////////////////////////
    
	private int readData()
	{
		// Unknown read codes return 0xffff after printing a message, and the address still
		// advances.
		int value = 0xffff;

		bPendingCommandWord = false;

		// Read codes are 0 for VRAM, 4 for VSRAM and 8 for CRAM, produced when bits 4-7 of the
		// second command word are 0x00, 0x10 and 0x20. VRAM reads return the stored word without
		// the byte swap used for odd-address writes.
		switch ((cmd_code & 0xf) >> 0)
		{
			case 0x0:
				value = vram[(cmd_addr & 0xffff) >> 1];
				break;
			case 0x4:
	            value = vsram[(cmd_addr & 0x7f) >> 1];
				break;
			case 0x8:
				value = cram[(cmd_addr & 0x7f) >> 1];
				break;
			default:
				System.out.println("GPU: Read from data port, unknown location 0x" + Integer.toHexString(cmd_code));

				break;
		}
		// The increment amount is located in register 15
		cmd_addr += regs[AutoIncrementData_Register] & 0xff;

		return value;
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Read Vsram
    ///////////////////////////////////////////////////////////////////////////
    
	private int readVsram(int line, int column)
	{
		switch(((regs[ModeSet_3_Register] >> 2) & 0x01))
		{
			case 0x00:
				return vsram[line >> 1];
			case 0x01:
				return vsram[(((column & 0x7) * 4) + line) >> 1];
		}

		return 0;
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Read Hscroll
    ///////////////////////////////////////////////////////////////////////////
    
	// Reads the horizontal scroll value according to the scroll mode in register 11
	private int readHscroll(int offset, int line)
	{
		// Register 13 bits 0-5 give the table base as a byte address in 1 KB steps. offset is the
		// plane number 0 or 2 used as a byte offset, so plane 2 reads the word after plane 0's.
		int base = (regs[HorizontalScrollDataTableAddress_Register] & 0x3f) << 10;

		switch(regs[ModeSet_3_Register] & 0x03)
		{
			case 0x00:
				return vram[(          base + (offset)) >> 1];
			case 0x01:
                return vram[((( (line & 0x7)) * 4) + base + (offset)) >> 1];
			case 0x02:
				return vram[((( (line & ~0x7)   ) * 4) + base + (offset)) >> 1];
			case 0x03:
				return vram[(( (line          ) * 4) + base + (offset)) >> 1];
		}

		return 0;
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Write Data
    ///////////////////////////////////////////////////////////////////////////
    
	private void writeData(int value)
	{
		// The step is read before the fill check, but a pending fill returns early and fillVram
		// advances cmd_addr itself.
		int increment = regs[AutoIncrementData_Register] & 0xff;

		bPendingCommandWord = false;

		// A pending DMA fill uses the data port write as fill value
		if(dma_vram_fill_pending == true)
		{
			fillVram(value);
			return;
		}

		// Write codes are 1 for VRAM, 3 for CRAM and 5 for VSRAM. Other codes, including the read
		// codes, drop the value but still advance cmd_addr below.
		switch (cmd_code & 0xf)
		{
				// VRAM
				case 0x1:
					// An odd address swaps the bytes, so writing 0x1234 at 0x1001 stores 0x3412 in
					// word 0x800.
					if((cmd_addr & 1) != 0)
						value = ((value & 0xff00) >> 8) | ((value & 0xff) << 8);

					vram[(cmd_addr & 0xffff) >> 1] = value;

					tile_dirty[(cmd_addr & 0xffff) >> 5] = true;

					break;
				case 0x3:
				    // CRAM and VSRAM each hold 64 words, so the address wraps within 0x7f bytes.
				    int addr = (cmd_addr & 0x7F) >> 1;
					cram[addr]           = value;
					// Marking the entry lets updateCramLut convert it before the next drawn line.
					cram_lut_dirty[addr] = true;
					break;
				case 0x5:
					vsram[(cmd_addr & 0x7F) >> 1] = value;
					break;
		}
		
		cmd_addr += increment;
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Memory Mapped Interface for 68000
    ///////////////////////////////////////////////////////////////////////////
    
	// Word offsets 0-1 are the data port, 2-3 the control port
	 
	public final void writeByte(int address, int value)
	{
		// The byte is written to both halves of the word
		writeWord(address & 0x1FFFFE, (value << 8) | value);
	}
	
	/**
	 * Only word offsets 0 to 3 of the low 21 address bits do anything. Offsets 0-1 both reach the
	 * data port and 2-3 both reach the control port; other offsets are ignored.
	 */
	public final void writeWord(int address, int value)
	{
		switch ((address & 0x1fffff) >> 1)
		{
			// VDP Data Port
			case 0x00:
			case 0x01:
				writeData(value);
				break;

			// VDP Control Port
			case 0x02:
			case 0x03:
			    writeControl(value);
				break;

		}

	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Memory Mapped Interface for 68000
    ///////////////////////////////////////////////////////////////////////////
    
	// Word offsets 0-1 data port, 2-3 status, 4-7 HV counter

	public final int readByte(int address)
	{
		// The word is fetched from the even address, so a byte read of the data port still runs
		// readData in full and advances cmd_addr. An odd address returns the low byte.
		int data = readWord(address & 0x1FFFFE);
		
		if((address & 1) != 0)
			return data & 0xff;
		else
			return (data >> 8) & 0xff;
	}
	
	/**
	 * Reads have side effects: the data port advances the address, and both the data and control
	 * ports clear a pending command half.
	 */
	public final int readWord(int address)
	{
		switch ((address & 0x1fffff) >> 1)
		{
			// VDP Data Port
			case 0x00:
			case 0x01:
				return readData();

			// VDP Control Port
			case 0x02:
			case 0x03:
				return readStatus();

			// HV Counter
			case 0x04:
			case 0x05:
			case 0x06:
			case 0x07:
				// The mapped scanline goes in the high byte and the mapped column in the low byte,
				// so scanline 240 at column 0 reads 0xEA00.
				return (current_scanline_lut[current_scanline] << 8) |
				        current_column_lut[current_column];
		}

		// Offsets past the counter read 0xffff.
		return 0xffff;
	}

    ///////////////////////////////////////////////////////////////////////////
    // Draw Scroll Plane
    ///////////////////////////////////////////////////////////////////////////
    
	private void drawScrollPlane(int plane, int line, int layer)
	{
		// Draws one priority layer of plane 0 or 2 for the current scanline into pixels, starting
		// at index line. Only non-zero tile pixels are written, so earlier draws show through. For
		// plane 0 it leaves the window range alone and then calls drawWindowPlane.
		int[][][] tile_offset = this.tile_offset;
		
		int base           = scroll_vram_offset[plane];
		int width          = scroll_width;
		int height         = scroll_height;
		int scanline_width = this.scanline_width;
		int x, colour, y_pixel_offset, row, code, cell_number;
		int hflip;
		int vflip;
		int priority = 0;
		int tile_address = 0;
		int colour_base = 0;
		// Plane sizes are powers of two from the size table, so these masks wrap cell columns and
		// rows around the plane.
		int hscroll_mask = width - 1;
		int vscroll_mask = height - 1;

		boolean bVscrollByColumn = (regs[ModeSet_3_Register] & 0x04) != 0;
		// Whole-screen vertical scroll comes from VSRAM word 0 for plane 0 and word 1 for plane 2.
		int vscroll = bVscrollByColumn ? 0 : vsram[plane >> 1];

		int line_offset = line;

		// Subtracting the scroll from 1024 turns a rightward scroll into a start column. With
		// hscroll 0 the offset is 1024, column 128, which masks to 0. With hscroll 8 it is 1016,
		// column 127, which a 64-cell plane masks to 63, shifting the picture 8 pixels right.
		int pixel_offset = 1024 - (readHscroll(plane, current_scanline) & 0x3ff);

		int line_width = scanline_width * 8;

		// The window only replaces plane A
		boolean bWindowDisplayed = window_vertical_end != 0 && window_vertical_start < 224
		                        && current_scanline >= window_vertical_start
		                        && current_scanline < window_vertical_end
		                        && plane == 0;

		int window_horizontal_start = this.window_horizontal_start;
		int window_horizontal_end = this.window_horizontal_end;

		// When start has reached or passed end and end is a full line width of 256 or 320, the
		// window is drawn across the whole line. For example, register 17 at 0x14 in 40-cell mode
		// gives start 320 and end 320, so start becomes 0.
		window_horizontal_start = window_horizontal_start >= window_horizontal_end && (window_horizontal_end == 256 || window_horizontal_end == 320) ? 0 : window_horizontal_start;

		if(bVscrollByColumn == true)
		{
			for(x = 0; x < line_width; x++, line_offset++, pixel_offset++)
			{
				// Column mode reads a VSRAM pair per 16-pixel column, four bytes apart. For
				// example, x from 32 to 47 uses word 4 for plane 0 and word 5 for plane 2.
				y_pixel_offset = current_scanline + (vsram[(((x >> 4) << 2) + plane) >> 1] & 0x7ff);

				row      = (y_pixel_offset >> 3) & vscroll_mask;
				// Name table entries are one word each in row-major order, with width words per
				// row.
				code     = vram[(base + ((pixel_offset >> 3) & hscroll_mask) + row * width) & 0x7fff];
				// Each entry holds priority in bit 15, palette in bits 13-14, vertical flip in bit
				// 12, horizontal flip in bit 11 and the tile number in bits 0-10.
				priority = code >> 15;
				colour   = (code >> 13) & 0x3;
				vflip    = (code & 0x1000) >> 12;
				hflip    = (code & 0x0800) >> 11;
				code     =  code & 0x7ff;

				// Pixels inside the window are left to the window plane
				if(((x < window_horizontal_start) || (x >= window_horizontal_end) || !bWindowDisplayed) && (priority == layer))
				{
					if(tile_dirty[code] == true)
						decodeTile(code);

					// The flip bits pick the mirrored half and the reversed row order from
					// tile_offset, so flipping costs no extra work per pixel.
					tile_address = (code << 6) + tile_offset[hflip][vflip][y_pixel_offset & 7];
					colour_base  = colour << 4;

					// Pixel value 0 is transparent and leaves whatever was drawn before.
					if(tile_cache[tile_address + (pixel_offset & 7)] != 0)
						pixels[line_offset] = cram_lut[colour_base + tile_cache[tile_address + (pixel_offset & 7)]];
				}
			}
		}
		else if(enable_highlight_shadow == false)
		{
			// Without per column scrolling the row is the same for the whole line
			y_pixel_offset = current_scanline + (vscroll & 0x7ff);
			// Without column scrolling the row is fixed for the whole line, so cell_number is the
			// word index of the first entry in that row.
			cell_number    = base + ((y_pixel_offset >> 3) & vscroll_mask) * width;

			for(x = 0; x < line_width; x++, line_offset++, pixel_offset++)
			{
				// Fetch the cell information at each tile boundary
				if(((pixel_offset & 7) == 0) || x == 0)
				{
					// When scrolled, the first pixel may fall inside a tile, hence the x == 0
					// check. After that, the entry is fetched only as pixel_offset crosses each
					// multiple of 8.
					code     = vram[(cell_number + ((pixel_offset >> 3) & hscroll_mask)) & 0x7fff];
					priority = code >> 15;
					colour   = (code >> 13) & 0x3;
					vflip    = (code & 0x1000) >> 12;
					hflip    = (code & 0x0800) >> 11;
					code     =  code & 0x7ff;

					// tile_address is only updated for matching priority. For other tiles it stays
					// stale, but the draw test below checks priority before reading tile_cache, so
					// the stale address is never read.
					if(priority == layer)
					{
						if(tile_dirty[code] == true)
							decodeTile(code);

						tile_address = (code << 6) + tile_offset[hflip][vflip][y_pixel_offset & 7];
						colour_base  = colour << 4;
					}
				}

				// Pixels inside the window are left to the window plane
				if(((x < window_horizontal_start) || (x >= window_horizontal_end) || !bWindowDisplayed) && (priority == layer)
				        && tile_cache[tile_address + (pixel_offset & 7)] != 0)
					pixels[line_offset] = cram_lut[colour_base + tile_cache[tile_address + (pixel_offset & 7)]];
			}
		}
		else
		{
			// Shadow and Highlight is enabled
			y_pixel_offset = current_scanline + (vscroll & 0x7ff);
			cell_number    = base + ((y_pixel_offset >> 3) & vscroll_mask) * width;

			for(x = 0; x < line_width; x++, line_offset++, pixel_offset++)
			{
				// Fetch the cell information at each tile boundary
				if(((pixel_offset & 7) == 0) || x == 0)
				{
					code     = vram[(cell_number + ((pixel_offset >> 3) & hscroll_mask)) & 0x7fff];
					priority = code >> 15;
					colour   = (code >> 13) & 0x3;
					vflip    = (code & 0x1000) >> 12;
					hflip    = (code & 0x0800) >> 11;
					code     =  code & 0x7ff;

					if(priority == layer)
					{
						if(tile_dirty[code] == true)
							decodeTile(code);

						tile_address = (code << 6) + tile_offset[hflip][vflip][y_pixel_offset & 7];
						colour_base  = colour << 4;
					}
				}

				// Pixels inside the window are left to the window plane
				if(((x < window_horizontal_start) || (x >= window_horizontal_end) || !bWindowDisplayed) && (priority == layer)
				        && tile_cache[tile_address + (pixel_offset & 7)] != 0)
					pixels[line_offset] = cram_lut[colour_base + tile_cache[tile_address + (pixel_offset & 7)]];
			}
		}

		// The window is drawn after the plane, so it overwrites plane 0 within its range for the
		// same priority layer.
		if(bWindowDisplayed == true)
			drawWindowPlane(line, layer);
	
	}

    ///////////////////////////////////////////////////////////////////////////
    // Interlace Mode: Draw Scroll Plane Interlaced
    ///////////////////////////////////////////////////////////////////////////
    
	private void drawScrollPlaneInterlaced(int plane, int line, int layer)
	{
		// Same flow as drawScrollPlane but with 8 by 16 cells. VSRAM values count interlaced lines
		// and are halved, each tile code selects a pair of consecutive tiles, and the field parity
		// picks the even or odd row of the pair.
		int[][][] tile_offset_interlaced = this.tile_offset_interlaced;
		
		int base           = scroll_vram_offset[plane];
		int width          = scroll_width;
		int height         = scroll_height;
		int scanline_width = this.scanline_width;
		int x, colour, y_pixel_offset, row, code, cell_number;
		int hflip;
		int vflip;
		int priority = 0;
		int tile_address = 0;
		int colour_base = 0;
		int hscroll_mask = width - 1;
		int vscroll_mask = height - 1;

		boolean bVscrollByColumn = (regs[ModeSet_3_Register] & 0x04) != 0;
		int vscroll = bVscrollByColumn ? 0 : vsram[plane >> 1];

		int line_offset = line;

		int pixel_offset = 1024 - (readHscroll(plane, current_scanline) & 0x03ff);

		int line_width = scanline_width * 8;

		// The window only replaces plane A
		boolean bWindowDisplayed = window_vertical_end != 0 && window_vertical_start < 224
		                        && current_scanline >= window_vertical_start
		                        && current_scanline < window_vertical_end
		                        && plane == 0;

		int window_horizontal_start = this.window_horizontal_start;
		int window_horizontal_end = this.window_horizontal_end;

		// Field parity selects the tile row in interlace mode 2
		int odd_field = bOddFrame ? 1 : 0;

		if(bVscrollByColumn)
		{
			for(x = 0; x < line_width; x++, line_offset++, pixel_offset++)
			{
				// Vertical scroll counts interlaced lines, so halving maps it to this field's
				// scanline; a VSRAM value of 16 moves the plane 8 scanlines.
				y_pixel_offset = current_scanline + ((vsram[(((x >> 4) << 2) + plane) >> 1] & 0x7ff) >> 1);

				row      = (y_pixel_offset >> 3) & vscroll_mask;
				code     = vram[(base + ((pixel_offset >> 3) & hscroll_mask) + row * width) & 0x7fff];
				priority = code >> 15;
				colour   = (code >> 13) & 0x3;
				vflip    = (code & 0x1000) >> 12;
				hflip    = (code & 0x0800) >> 11;
				// Only ten bits of tile number remain, and doubling gives the first tile of the
				// pair, so code 5 uses tiles 10 and 11.
				code     = (code & 0x3ff) << 1;

				// Pixels inside the window are left to the window plane
				if(((x < window_horizontal_start) || (x >= window_horizontal_end) || !bWindowDisplayed) && (layer == priority))
				{
					// Both tiles of the pair must be decoded because the 16 rows span them.
					if(tile_dirty[code+0] == true)
						decodeTile(code+0);

					if(tile_dirty[code+1] == true)
						decodeTile(code+1);

					// Row (y & 7) * 2 plus parity selects one of 16 rows, so y & 7 = 3 reads row 6
					// on even fields and row 7 on odd ones.
					tile_address = (code << 6) + tile_offset_interlaced[hflip][vflip][((y_pixel_offset & 7) << 1) + odd_field];
					colour_base  = colour << 4;

					if(tile_cache[tile_address + (pixel_offset & 7)] != 0)
						pixels[line_offset] = cram_lut[colour_base + tile_cache[tile_address + (pixel_offset & 7)]];
				}
			}
		}
		else if(enable_highlight_shadow == false)
		{
			y_pixel_offset = current_scanline + ((vscroll & 0x07ff) >> 1);
			cell_number    = base + ((y_pixel_offset >> 3) & vscroll_mask) * width;

			for(x = 0; x < line_width; x++, line_offset++, pixel_offset++)
			{
				// Fetch the cell information at each tile boundary
				if(((pixel_offset & 7) == 0) || x == 0)
				{
					code     = vram[(cell_number + ((pixel_offset >> 3) & hscroll_mask)) & 0x7fff];
					priority = code >> 15;
					colour   = (code >> 13) & 0x3;
					vflip    = (code & 0x1000) >> 12;
					hflip    = (code & 0x0800) >> 11;
					// Interlaced tiles are 8x16, made of two consecutive tiles
					code     = (code & 0x3ff) << 1;

					if(layer == priority)
					{
						if(tile_dirty[code+0] == true)
							decodeTile(code+0);

						if(tile_dirty[code+1] == true)
							decodeTile(code+1);

						tile_address = (code << 6) + tile_offset_interlaced[hflip][vflip][((y_pixel_offset & 7) << 1) + odd_field];
						colour_base  = colour << 4;
					}
				}

				// Pixels inside the window are left to the window plane
				if(((x < window_horizontal_start) || (x >= window_horizontal_end) || !bWindowDisplayed) && (layer == priority)
				        && tile_cache[tile_address + (pixel_offset & 7)] != 0)
					pixels[line_offset] = cram_lut[colour_base + tile_cache[tile_address + (pixel_offset & 7)]];
			}
		}
		else
		{
			// Shadow and Highlight is enabled
			y_pixel_offset = current_scanline + ((vscroll & 0x07ff) >> 1);
			cell_number    = base + ((y_pixel_offset >> 3) & vscroll_mask) * width;

			for(x = 0; x < line_width; x++, line_offset++, pixel_offset++)
			{
				// Fetch the cell information at each tile boundary
				if(((pixel_offset & 7) == 0) || x == 0)
				{
					code     = vram[(cell_number + ((pixel_offset >> 3) & hscroll_mask)) & 0x7fff];
					priority = code >> 15;
					colour   = (code >> 13) & 0x3;
					vflip    = (code & 0x1000) >> 12;
					hflip    = (code & 0x0800) >> 11;
					code     = (code & 0x3ff) << 1;

					if(layer == priority)
					{
						if(tile_dirty[code+0] == true)
							decodeTile(code+0);

						if(tile_dirty[code+1] == true)
							decodeTile(code+1);

						tile_address = (code << 6) + tile_offset_interlaced[hflip][vflip][((y_pixel_offset & 7) << 1) + odd_field];
						colour_base  = colour << 4;
					}
				}

				// Pixels inside the window are left to the window plane
				if(((x < window_horizontal_start) || (x >= window_horizontal_end) || !bWindowDisplayed) && (layer == priority)
				        && tile_cache[tile_address + (pixel_offset & 7)] != 0)
					pixels[line_offset] = cram_lut[colour_base + tile_cache[tile_address + (pixel_offset & 7)]];
			}

		}

		if(bWindowDisplayed)
			drawWindowPlaneInterlaced(line, layer);
	}

    ///////////////////////////////////////////////////////////////////////////
    // Draw Window Plane
    ///////////////////////////////////////////////////////////////////////////
    
	private void drawWindowPlane(int line, int layer)
	{
		// Builds the whole window row for the current scanline in window_scanline_buffer, marking
		// pixels of the other priority or colour 0. It then copies the unmarked pixels within the
		// horizontal window range into pixels. The window does not scroll.
		int[] window_scanline_buffer = this.window_scanline_buffer;
		int[][][] tile_offset = this.tile_offset;
        
		int cell;
		
		// Register 3 bits 1-5 give the window name table in 2 KB steps, turned into a word index;
		// 0x34 gives byte 0xD000, word 0x6800.
		int nametable_address = (((regs[WindowPatternNameTableAddress_Register] >> 1) & 0x1f) << 11) >> 1;
		int line_modulo = 32;
		int x           = 0;
		int line_offset = 0;
		int scanline_width = this.scanline_width;
		int palette;
		int tile_address;
		int colour_base;
		int col;
		int priority;
		int hflip;
		int vflip;
		int code;
        
		int window_horizontal_start = 0;
		int window_horizontal_end = 0;

		if(window_vertical_end == 0 || window_vertical_start >= 224)
			return;

		// Outside the vertical range, start and end stay 0, so the copy loop below writes nothing.
		if((current_scanline >= window_vertical_start) && (current_scanline < window_vertical_end))
		{
			window_horizontal_start  = this.window_horizontal_start;
			window_horizontal_end    = this.window_horizontal_end;

			window_horizontal_start  = window_horizontal_start >= window_horizontal_end && (window_horizontal_end == 256 || window_horizontal_end == 320) ? 0 : window_horizontal_start;

			// Clamping keeps the copy within the 320-entry buffer and the current line of pixels.
			window_horizontal_start  = window_horizontal_start > 320 ? 320 : window_horizontal_start;
			window_horizontal_end    = window_horizontal_end   > 320 ? 320 : window_horizontal_end;
		}

		// Window rows are 32 cells apart in 32-cell mode and 64 apart in 40-cell mode.
		if(scanline_width > 32)
			line_modulo = 64;

		// 8 pixels tall
		cell = nametable_address + ((current_scanline >> 3) * line_modulo);

		for(col = 0; col < scanline_width; col++)
		{
			// Window entries use the same bit layout as scroll plane entries.
			code = vram[cell++ & 0x7fff];
			palette  = (code >> 13) & 3;
			priority = code >> 15;
			vflip    = (code >> 12) & 1;
			hflip    = (code >> 11) & 1;
			code     =  code & 0x7ff;

			colour_base = palette << 4;

			if(tile_dirty[code] == true)
				decodeTile(code);
			// The row comes straight from the scanline because the window has no vertical scroll.
			tile_address = tile_offset[hflip][vflip][(current_scanline) & 7] + (code << 6);

			// if the priority matches then draw a tile, 0xff00ff marks transparent pixels
			if(layer == priority)
				for(x = 8; x != 0; x--)
					window_scanline_buffer[line_offset++] = tile_cache[tile_address++] != 0 
					                                      ? cram_lut[colour_base + tile_cache[tile_address - 1]]
					                                      : 0xff00ff;
			else
				for(x = 8; x != 0; x--)
					window_scanline_buffer[line_offset++] =  0xff00ff;
		}

		// Only the start-to-end range is copied, so plane 0 pixels drawn outside it stay visible.
		for(x = window_horizontal_start; x < window_horizontal_end; x++)
			if (window_scanline_buffer[x] != 0xff00ff)
				pixels[line + x] = window_scanline_buffer[x];
	}

    ///////////////////////////////////////////////////////////////////////////
    // Interlace Mode: Draw Window Plane Interlaced
    ///////////////////////////////////////////////////////////////////////////
    
	private void drawWindowPlaneInterlaced(int line, int layer)
	{
		// Same as drawWindowPlane, except that each entry's ten-bit tile number selects a pair of
		// consecutive tiles, both decoded before use.
		int[] window_scanline_buffer = this.window_scanline_buffer;
		int[][][] tile_offset_interlaced = this.tile_offset_interlaced;
		
		int cell;
		
		int nametable_address = (((regs[WindowPatternNameTableAddress_Register] >> 1) & 0x1f) << 11) >> 1;
		int line_modulo = 32;
		int x           = 0;
		int line_offset = 0;
		int scanline_width = this.scanline_width;
		int palette;
		int tile_address;
		int colour_base;
		int col;
		int priority;
		int hflip;
		int vflip;
		int code;
		
		int window_horizontal_start = 0;
		int window_horizontal_end = 0;
		
		// A window cell is 16 interlaced lines, 8 per field, so the limits are compared against
		// scanline numbers as in drawScrollPlaneInterlaced.
		if(window_vertical_end == 0 || window_vertical_start >= 224)
			return;

		if((current_scanline >= window_vertical_start) && (current_scanline < window_vertical_end))
		{
			window_horizontal_start  = this.window_horizontal_start;
			window_horizontal_end    = this.window_horizontal_end;

			window_horizontal_start  = window_horizontal_start > 320 ? 320 : window_horizontal_start;
			window_horizontal_end    = window_horizontal_end   > 320 ? 320 : window_horizontal_end;
		}

		if(scanline_width > 32)
			line_modulo = 64;

		// 8 pixels tall
		cell = nametable_address + ((current_scanline >> 3) * line_modulo);

		for(col = 0; col < scanline_width; col++)
		{
			code = vram[cell++ & 0x7fff];
			palette  = (code >> 13) & 3;
			priority = code >> 15;
			vflip    = (code >> 12) & 1;
			hflip    = (code >> 11) & 1;
			code     = (code & 0x3ff) << 1;

			colour_base = palette << 4;

			if(tile_dirty[code+0] == true)
				decodeTile(code+0);

			if(tile_dirty[code+1] == true)
				decodeTile(code+1);
			tile_address = tile_offset_interlaced[hflip][vflip][((current_scanline & 7) << 1)] + (code << 6);

			// if the priority matches then draw a tile, 0xff00ff marks transparent pixels
			if(layer == priority)
				for(x = 8; x != 0; x--)
					window_scanline_buffer[line_offset++] = tile_cache[tile_address++] != 0 
					                                      ? cram_lut[colour_base + tile_cache[tile_address - 1]]
					                                      : 0xff00ff;
			else
				for(x = 8; x != 0; x--)
					window_scanline_buffer[line_offset++] = 0xff00ff;
		}

		for(x = window_horizontal_start; x < window_horizontal_end; x++)
			if (window_scanline_buffer[x] != 0xff00ff)
				pixels[line + x] = window_scanline_buffer[x];
	}
 
    ///////////////////////////////////////////////////////////////////////////
    // Draw Sprite Plane
    ///////////////////////////////////////////////////////////////////////////
    
	private void drawSprites(int line, int layer)
	{
		// Walks the sprite table for the current scanline and collects entries of the requested
		// priority. It then draws them last to first, so the entry found earliest overwrites the
		// others. Each entry is four words: y, size and link, tile attributes, x.
		int[][][] tile_offset = this.tile_offset;
		
		// Follow the sprite link list, at most 80 entries
		int sprites = sprites_vram_offset;
		int width;
		int height;
		int spr_size_link;
		int spr_y;
		int spr_x;
		int loop;
		int y;
		int sprite_code;
		int priority;
		int sprite_link;
		int hflip;
		int vflip;
		int vertical_offset;
		int xmod;
		int ymod;
		int tile_number;
		int tile_number_inc;
		int tile_number_mod;
		int palette;
		int colour_base;
		int x;
		int cells_on_scanline = 0;
		// sprite_count is the index of the last collected entry, or -1 when none match.
		int sprite_count = -1;
		int[] sprites_list = this.sprites_list;
		int scanline_width_in_pixels = this.scanline_width_in_pixels;
		int[] sprite_slice = this.sprite_slice;

		for(loop = 80; loop != 0; loop--)
		{
			spr_size_link           = vram[sprites + 1];
			sprite_code             = vram[sprites + 2];
			priority                = sprite_code >> 15;
			sprite_link             = spr_size_link & 0x7f;			
			// Positions are stored with an offset of 128, so a raw y of 0x90 puts the sprite's top
			// on scanline 16, and raw values below 128 place it above the screen.
			spr_y                   = (vram[sprites + 0] & 0x1ff) - 128;
			spr_x                   = (vram[sprites + 3] & 0x1ff) - 128;
			// Size bits give 1 to 4 cells each way: width from bits 10-11, height from bits 8-9.
			width                   = (spr_size_link >> 10) & 3;
			height                  = (spr_size_link >> 8) & 3;
			width                  += 1;
			height                 += 1;

			// A sprite covers height * 8 scanlines starting at spr_y.
			if((current_scanline >= spr_y) && (current_scanline < (spr_y + (height * 8))))
			{
				if(priority == layer)
					sprites_list[++sprite_count] = sprites;

				// Count the cells of every sprite found on this scanline
				cells_on_scanline += width;

				// Cells of sprites of both priorities count toward the limit. Ten 4-cell sprites
				// on one line set the overflow flag at the tenth and drop the rest; the tenth is
				// still listed if its priority matches.
				if(cells_on_scanline >= 40)
				{
					bSpriteOverflowOnCurrentScanline = true;
					break;
				}
			}

			// A sprite at x = 0 on this scanline masks the remaining sprites
			if(spr_x == -128)
				if (current_scanline >= spr_y && current_scanline < (spr_y + (height * 8)))
					break;

			// A link of 0 ends the walk, as does reaching 80 entries.
			if(sprite_link == 0)
				break;
				
			// Links index 4-word entries from the table base, so link 5 is word
			// sprites_vram_offset + 20.
			sprites = sprites_vram_offset + (sprite_link * 4);
		}

		// Draw sprites in reverse order so the first ones end up on top

		while((sprite_count != -1))
		{
			int sprite = sprites_list[sprite_count--];

			spr_size_link = vram[sprite + 1];
			sprite_code   = vram[sprite + 2];
			spr_y         = (vram[sprite + 0] & 0x1ff) - 128;
			spr_x         = (vram[sprite + 3] & 0x1ff) - 128;

			width         = (spr_size_link >> 10) & 3;
			height        = (spr_size_link >> 8 ) & 3;
			palette       = (sprite_code >> 13) & 3;
			vflip         = (sprite_code >> 12) & 1;
			hflip         = (sprite_code >> 11) & 1;
			tile_number   =  sprite_code & 0x7ff;
			width        += 1;
			height       += 1;

			// ymod is the cell row this scanline crosses, counted from the sprite top.
			ymod   = (current_scanline - spr_y ) >> 3;
			
			tile_number_inc = height;

			if(vflip != 0)
				ymod = (height - 1) - ymod;

			// Sprite tiles run down each column first, so column c, row r uses tile number + c *
			// height + r.
			tile_number_mod = tile_number + ymod;

			// With horizontal flip, the walk starts at the last column and steps back by height.
			// For example, a 2-wide, 3-tall sprite at tile 100 on row 1 reads tiles 104 then 101,
			// instead of 101 then 104.
			if(hflip != 0)
			{
				tile_number_mod += (width - 1) * height;
				tile_number_inc = -height;
			}

			// Masking keeps the walk inside the 2048 tile numbers.
			xmod = tile_number_mod & 0x7ff;

			// Collect the sprite's pixels for this scanline first
			int slither = 0;

			for(x = 0; x < width; x++)
			{
				tile_number_mod = xmod & 0x7ff;

				if (tile_dirty[tile_number_mod] == true)
					decodeTile(tile_number_mod);

				// The flip bits pick the mirrored tile copy and reversed row order, so each cell's
				// 8 pixels are already in screen order.
				vertical_offset = tile_offset[hflip][vflip][(current_scanline - spr_y) & 7];

				// sprite_slice gathers up to 32 pixels, four cells of eight.
				for (y = 0; y < 8; y++)
					sprite_slice[slither++] = tile_cache[(tile_number_mod << 6) + vertical_offset + y];

				xmod += tile_number_inc;
			}

			slither = 0;

			// From here width is in pixels. A sprite wholly past either edge ends up with width at
			// or below 0, so the draw loops do nothing.
			width *= 8;

			// A sprite partly off the left edge skips its first -spr_x pixels. For spr_x of -10
			// and width 32, drawing starts at slice index 10 and draws 22 pixels from x 0.
			if(spr_x < 0)
			{
				width += spr_x;
				slither = 0 - spr_x;
				spr_x = 0;
			}

			// Clip at the right edge
			if ((spr_x + width) >= scanline_width_in_pixels)
				width = scanline_width_in_pixels - spr_x - 1;

			colour_base = (palette << 4);

			// Palette line 3 colours 14 and 15 act as highlight and shadow
			if (enable_highlight_shadow == true && colour_base == 0x30)
			{
				int source_slice;
				int dest_pixel;
				for (; width > 0; slither++, width--, spr_x++)
				{
					if(sprite_slice[slither] != 0)
					{
						source_slice = colour_base + sprite_slice[slither];

						// Shadow halves each channel. Masking with 0xfe per channel first stops a
						// low bit shifting into the channel below, so 0x808080 becomes 0x404040.
						if(source_slice == (0x3f)) // shadow
						{
							dest_pixel = pixels[line + spr_x];
							pixels[line + spr_x] = ((dest_pixel & 0xfe0000) >> 1) | ((dest_pixel & 0xfe) >> 1) | ((dest_pixel & 0xfe00) >> 1);
						}
						else if(source_slice == (0x3e)) // highlight
						{
							// Highlight moves each channel halfway toward 0xff, so 0x404040
							// becomes 0x9f9f9f and 0xffffff stays the same.
							dest_pixel                = pixels[line + spr_x];
							pixels[line + spr_x] = ((((dest_pixel & 0xff0000) + 0xff0000) >> 1) & 0xff0000) |
							                       ((((dest_pixel & 0xff00  ) + 0xff00  ) >> 1) & 0xff00  )|
							                       ((((dest_pixel & 0xff    ) + 0xff    ) >> 1) & 0xff    );
						}
						else
							pixels[line + spr_x] = cram_lut[source_slice];
					}
				}
			}
			else
			{
				for (; width > 0; slither++, width--, spr_x++)
				{
					// Colour 0 keeps the existing pixel; other indices look up the palette line
					// chosen by colour_base.
					pixels[line + spr_x] = sprite_slice[slither] != 0
					                     ? cram_lut[colour_base + sprite_slice[slither]]
					                     : pixels[line + spr_x];
				}
			}
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Interlace Mode: Draw Sprite Plane Interlaced
    ///////////////////////////////////////////////////////////////////////////
    
	private void drawSpritesInterlaced(int line, int layer)
	{
		// Follows the same two passes as drawSprites in interlaced units. Y positions have ten
		// bits and an offset of 256 and are halved to compare with scanlines, and tile numbers
		// address pairs of consecutive tiles.
		int[][][] tile_offset_interlaced = this.tile_offset_interlaced;
		
		// Follow the sprite link list, at most 80 entries
		int sprites = sprites_vram_offset;
		int width;
		int height;
		int spr_size_link;
		int spr_y;
		int spr_x;
		int loop;
		int y;

		int hflip;
		int vflip;
		int priority;
		int sprite_link;
		int vertical_offset;

		int xmod;
		int ymod;
		int tile_number;
		int tile_number_inc;
		int tile_number_mod;
		int palette;
		int colour_base;
		int x;
		int sprite_code;

		int cells_on_scanline = 0;
		int sprite_count = -1;
		int[] sprites_list = this.sprites_list;
		int scanline_width_in_pixels = this.scanline_width_in_pixels;
		int[] sprite_slice = this.sprite_slice;

		// Field parity selects the tile row in interlace mode 2
		int odd_field = bOddFrame ? 1 : 0;

		for(loop = 80; loop != 0; loop--)
		{
			spr_size_link           = vram[sprites + 1];
			sprite_code             = vram[sprites + 2];
			priority                = sprite_code >> 15;
			sprite_link             = spr_size_link & 0x7f;
			// A raw y of 0x120 gives spr_y 32, which is scanline 16 after halving.
			spr_y                   = (vram[sprites + 0] & 0x3ff) - 256;
			spr_x                   = (vram[sprites + 3] & 0x1ff) - 128;

			width                   = (spr_size_link >> 10) & 3;
			height                  = (spr_size_link >> 8) & 3;

			height                 += 1;
			width                  += 1;

			// Y positions are in interlaced lines, halve them for the scanline
			if(current_scanline >= (spr_y >> 1) && current_scanline < ((spr_y >> 1) + (height * 8)))
			{
				if(priority == layer)
					sprites_list[++sprite_count] = sprites;

				// Count the cells of every sprite found on this scanline
				cells_on_scanline += width;

				if(cells_on_scanline >= 40)
				{
					bSpriteOverflowOnCurrentScanline = true;
					break;
				}
			}

			// A sprite at x = 0 on this scanline masks the remaining sprites
			if(spr_x == -128)
				if (current_scanline >= (spr_y >> 1) && current_scanline < ((spr_y >> 1) + (height * 8)))
					break;

			if(sprite_link == 0)
				break;
				
			sprites = sprites_vram_offset + (sprite_link * 4);
		}

		// Draw sprites in reverse order so the first ones end up on top

		while((sprite_count != -1))
		{
			int sprite = sprites_list[sprite_count--];

			spr_size_link  = vram[sprite + 1];
			sprite_code    = vram[sprite + 2];
			spr_y          = (vram[sprite + 0] & 0x3ff) - 256;
			spr_x          = (vram[sprite + 3] & 0x1ff) - 128;

			width         = (spr_size_link >> 10) & 3;
			height        = (spr_size_link >> 8 ) & 3;
			palette       = (sprite_code >> 13) & 3;
			vflip         = (sprite_code >> 12) & 1;
			hflip         = (sprite_code >> 11) & 1;
			// The ten-bit tile number is doubled to address the first tile of a pair.
			tile_number   = (sprite_code & 0x3ff) << 1;

			width        += 1;
			height       += 1;

			ymod   = (current_scanline - (spr_y >> 1)) >> 3;
			
			tile_number_inc = height;

			if(vflip != 0)
				ymod = (height - 1) - ymod;

			// Here the flip offset is added to ymod, and the sum is doubled with it below, so the
			// result matches the non-interlaced walk counted in tile pairs.
			if(hflip != 0)
			{
				ymod += (width - 1) * height;
				tile_number_inc = -height;
			}

			// Each interlaced cell uses two consecutive tiles
			xmod = (tile_number + (ymod << 1)) & 0x7ff;

			// Collect the sprite's pixels for this scanline first
			int slither = 0;

			for(x = 0; x < width; x++)
			{
				tile_number_mod = xmod & 0x7ff;

				if (tile_dirty[tile_number_mod + 0] == true)
					decodeTile(tile_number_mod + 0);

				if (tile_dirty[tile_number_mod + 1] == true)
					decodeTile(tile_number_mod + 1);

				// The row within the 16-row pair is twice the cell row plus field parity.
				vertical_offset = tile_offset_interlaced[hflip][vflip][(((current_scanline - (spr_y >> 1)) & 7) << 1) + odd_field];

				for (y = 0; y < 8; y++)
					sprite_slice[slither++] = tile_cache[(tile_number_mod << 6) + vertical_offset + y];

				// Steps are doubled because each cell occupies two tiles.
				xmod += tile_number_inc << 1;
			}

			slither = 0;

			width *= 8;

			if(spr_x < 0)
			{
				width += spr_x;
				slither = 0 - spr_x;
				spr_x = 0;
			}

			// Clip at the right edge
			if ((spr_x + width) >= scanline_width_in_pixels)
				width = scanline_width_in_pixels - spr_x - 1;

			colour_base = (palette << 4);

			// Palette line 3 colours 14 and 15 act as highlight and shadow
			if (enable_highlight_shadow == true && colour_base == 0x30)
			{
				int source_slice;
				int dest_pixel;

				for (; width > 0; slither++, width--, spr_x++)
				{
					if(sprite_slice[slither] != 0)
					{
						source_slice = colour_base + sprite_slice[slither];

						if(source_slice == (0x3f)) // shadow
						{
							dest_pixel = pixels[line + spr_x];
							pixels[line + spr_x] = ((dest_pixel & 0xfe0000) >> 1) | ((dest_pixel & 0xfe) >> 1) | ((dest_pixel & 0xfe00) >> 1);
						}
						else if(source_slice == (0x3e)) // highlight
						{
							dest_pixel                = pixels[line + spr_x];
							pixels[line + spr_x] = ((((dest_pixel & 0xff0000) + 0xff0000) >> 1) & 0xff0000) |
							                       ((((dest_pixel & 0xff00  ) + 0xff00  ) >> 1) & 0xff00  )|
							                       ((((dest_pixel & 0xff    ) + 0xff    ) >> 1) & 0xff    );
						}
						else
							pixels[line + spr_x] = cram_lut[source_slice];
					}
				}
			}
			else
			{
				for (; width > 0; slither++, width--, spr_x++)
				{
					pixels[line + spr_x] = sprite_slice[slither] != 0
					                     ? cram_lut[colour_base + sprite_slice[slither]]
					                     : pixels[line + spr_x];
				}
			}
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // Render Scanline
    ///////////////////////////////////////////////////////////////////////////
    
	public final void renderScanline(int scanline, boolean render)
	{
		// Expects scanline numbers counting up from 0 each frame and staying below 262, so
		// readWord's HV lookup stays in range. The interrupt counter and flags updated here depend
		// on that order. With render false, interrupts and status are still updated but nothing is
		// drawn.
		current_scanline = scanline;

		// Start of frame
		if(current_scanline == 0)
		{
			// Field parity flips only in interlace mode; it chooses which row of each 16-row pair
			// the interlaced drawers read.
			if(bInterlaced == true)
				bOddFrame = !bOddFrame;

			bVerticalBlanking = false;
			line_interrupt_counter = regs[LineInterruptCounter];
		}

		// Line interrupt counter only runs inside the display area
		if (current_scanline < 224)
		{
			if (line_interrupt_counter <= 0)
			{
				if (((regs[ModeSet_1_Register]) & IE1) != 0)
					m68k.requestInterrupt(lineInterrupt);

				line_interrupt_counter = regs[LineInterruptCounter];
			}
			else
			{
				line_interrupt_counter--;
			}
		}
		else
		{
			// Below the display area, the counter is held at the reload value.
			line_interrupt_counter = regs[LineInterruptCounter];
		}

		// Vertical Interrupt
		if (current_scanline == 224)
		{
			bVerticalBlanking = true;
			if(((regs[ModeSet_2_Register]) & IE0) != 0)
			{
				bVerticalInterruptPending = true;
				m68k.requestInterrupt(verticalInterrupt);
			}
		}

		// Lines from 224 on, and lines with render false, return here after the timing work and
		// leave pixels untouched.
		if(current_scanline >= 224 || !render)
			return;

		// Converting dirty CRAM entries here means palette writes made since the last drawn line
		// take effect on this one.
		updateCramLut();

		int scanlineBuffer;
		// Each line starts at scanline * 320 in the frame buffer, whatever the display width.
		scanlineBuffer = current_scanline * 320;

		// The driver's buffer is fetched on each drawn line, so drawing follows whatever array it
		// currently returns.
		pixels = PotatoDriver.getPixels();
		// Register 7 bits 0-5 pick the backdrop among the 64 converted colours.
		int backdrop = cram_lut[regs[BackdropColor_Register] & 0x3f];

		for (int j = 0; j < 320; j++)
			pixels[scanlineBuffer + j] = backdrop;

		// The overflow flag is cleared for each drawn line before drawSprites may set it again.
		bSpriteOverflowOnCurrentScanline = false;

		// if display enabled
		if((regs[ModeSet_2_Register] & (1 << 6)) != 0)
		{
		    if(!bInterlaced)
		    {	
        		// Later calls overwrite earlier ones, so this order stacks layers from back to
        		// front: plane 2 low, plane 0 low, sprites low, then the same three at high
        		// priority.
        		drawScrollPlane         (2, scanlineBuffer, LOW_PRIORITY);
        		drawScrollPlane         (0, scanlineBuffer, LOW_PRIORITY);
        		drawSprites             (   scanlineBuffer, LOW_PRIORITY);
        		drawScrollPlane         (2, scanlineBuffer, HIGH_PRIORITY);
        		drawScrollPlane         (0, scanlineBuffer, HIGH_PRIORITY);
        		drawSprites             (   scanlineBuffer, HIGH_PRIORITY);
			}
			else
			{
        		drawScrollPlaneInterlaced       (2, scanlineBuffer, LOW_PRIORITY);
        		drawScrollPlaneInterlaced       (0, scanlineBuffer, LOW_PRIORITY);
        		drawSpritesInterlaced           (   scanlineBuffer, LOW_PRIORITY);
        		drawScrollPlaneInterlaced       (2, scanlineBuffer, HIGH_PRIORITY);
        		drawScrollPlaneInterlaced       (0, scanlineBuffer, HIGH_PRIORITY);
        		drawSpritesInterlaced           (   scanlineBuffer, HIGH_PRIORITY);
			}	

			if(enable_column_blend)
			{	
				// blend each pixel with its right neighbour
				for (int i = 0; i < (320-1); i++)
				{
					// Pixel i + 1 has not yet been rewritten when it is read, so each output
					// averages two original pixels, and pixel 319 is left as is. Blending runs
					// before the 256-wide stretch.
					int color_one = pixels[scanlineBuffer + i + 0];
					int color_two = pixels[scanlineBuffer + i + 1];
					// find the average of both colors
					pixels[scanlineBuffer + i]  = (((color_one & 0xff0000) + (color_two & 0xff0000)) >> 1 & 0xff0000)
					                            + (((color_one & 0x00ff00) + (color_two & 0x00ff00)) >> 1 & 0xff00)
					                            + (((color_one & 0x0000ff) + (color_two & 0x0000ff)) >> 1 & 0xff);
				}
			}

			// stretch 256 pixel wide lines to 320
			if(scanline_width == 32)
			{
				// 16.16 fixed point step of 0.8 source pixels per output pixel
				int  accumulator = 0;
				// 52428 / 65536 is just under 0.8, so output pixel x reads source floor(x *
				// 0.79999). Output 5 reads source 3 and output 319 reads source 255, staying
				// within the 256 drawn pixels. Each pass writes eight outputs, and eight divides
				// 320 exactly.
				int  increment   = 52428;
				int  line_offset = 0;

				while(line_offset < 320)
				{
					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;

					mode256_resize_buffer[line_offset++] = pixels[scanlineBuffer + (accumulator >> 16)];
					accumulator   += increment;
				}

				// The stretched line is copied back over the same 320 entries.
				System.arraycopy(mode256_resize_buffer,         0, pixels, scanlineBuffer, 320);
			}
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // VDP Registers
    ///////////////////////////////////////////////////////////////////////////
    
		final static int ModeSet_1_Register           = 0x0;
		/**
		 * Register numbers as carried in bits 8-12 of a register-write word and used to index
		 * regs.
		 */
		final static int ModeSet_2_Register           = 0x1;
		final static int ScrollAPatternNameTableAddress_Register = 0x2;
		final static int ScrollBPatternNameTableAddress_Register = 0x4;
		final static int WindowPatternNameTableAddress_Register = 0x3;
		final static int SpriteAttributeTableAddress_Register   = 0x5;
		final static int BackdropColor_Register       = 0x07;
		final static int LineInterruptCounter         = 0x0a;
		final static int HorizontalScrollDataTableAddress_Register = 0x0d;
		final static int ModeSet_3_Register           = 0x0b;
		final static int ModeSet_4_Register           = 0x0c;
		final static int AutoIncrementData_Register   = 0x0f;
		final static int ScrollSize_Register          = 0x10;
		final static int WindowHorizontalPosition_Register      = 0x11;
		final static int WindowVerticalPosition_Register        = 0x12;

		/**
		 * vram holds 0x8000 words covering a 64 KB byte address space; byte addresses are shifted
		 * right once to index it.
		 */
		int[]  vram  = new int[0x8000];
		int[]  cram  = new int[0x40];
		int[]  vsram = new int[0x40];

		/**
		 * 32 slots match the five-bit register number taken from a register-write word.
		 */
		int[]  regs  = new int[0x20];

		// frame buffer shared with the driver
		static int[] pixels;

		Z80Cpu   z80;
		M68kCpu  m68k;
		/**
		 * potatoGEN supplies words for bus DMA through readBusWord, and m68k receives the line and
		 * vertical interrupts.
		 */
		PotatoGEN  potatoGEN;

		// true while waiting for the second half of a command word
		boolean bPendingCommandWord = false;

		// current command word
		int  cmd_word          = 0;

		// 6 bit command code taken from the command word
		int  cmd_code          = 0;

		// 16 bit address taken from the command word
		int  cmd_addr          = 0;

		// upper address bits kept between command words
		int  addr_latch        = 0;

		// Status Register
		boolean bEmptyFifo              = true;
		boolean bFullFifo               = false;
		boolean bVerticalInterruptPending = false;
		boolean bSpriteOverflowOnCurrentScanline = false;
		boolean bSpriteCollision = false;
		// Odd Frame false for even and true for odd frame
		boolean bOddFrame = false;
		// 1 when outside of the active display area
		boolean bVerticalBlanking = false;
		// 1 when outside of the active display area
		public boolean bHorizontalBlanking = false;
		boolean bDmaInProgress = false;
		boolean bPalMode = false;

		int current_scanline;
		int current_column;

		int[] current_scanline_lut = new int[262];

		int [] current_column_lut = new int[342];

		/**
		 * Levels passed to m68k.requestInterrupt for the vertical and line interrupts.
		 */
		final static int verticalInterrupt            = 0x06;
		final static int lineInterrupt                = 0x04;
		final static int externalInterrupt            = 0x02;
		// vertical interrupt enable (register 1)
		final static int IE0                          = 0x020;
		// line interrupt enable (register 0)
		final static int IE1                          = 0x010;

		// CRAM converted to RGB
		int[] cram_lut = new int[64];
		/**
		 * Set by CRAM writes and cleared by updateCramLut.
		 */
		boolean[] cram_lut_dirty = new boolean[64];

		// decoded tiles, mirrored copies in the upper half
		int[] tile_cache = new int[0x40000];
		/**
		 * One flag per 11-bit tile number, set by any VRAM write to that tile's 32 bytes.
		 */
		boolean[] tile_dirty = new boolean[0x800];

		/**
		 * Compared with bit 15 of name table and sprite entries.
		 */
		final static int LOW_PRIORITY                   = 0;
		final static int HIGH_PRIORITY                  = 1;

		boolean bInterlaced                           = false;
		/**
		 * Bits 1-2 of register 12; bInterlaced is true when this equals 3.
		 */
		int video_mode = 0;
		int line_interrupt_counter = 0;
		/**
		 * Plane size in cells, from register 16.
		 */
		int scroll_width;
		int scroll_height;
		/**
		 * Word index of the sprite table.
		 */
		int sprites_vram_offset;
		/**
		 * Line width in cells (32 or 40) and in pixels (256 or 320).
		 */
		int scanline_width;
		int scanline_width_in_pixels;
		/**
		 * Remaining DMA steps and current source byte address; startDma and copyFromBus both
		 * overwrite them.
		 */
		int dma_length = 0;
		int dma_source = 0;

		// set by a DMA fill, the next data port write supplies the value
		boolean dma_vram_fill_pending = false;

		int[] scroll_width_lut = new int[4];
		int[] scroll_height_lut= new int[4];

		/**
		 * Word index of each plane's name table, indexed by plane number 0 or 2.
		 */
		int[] scroll_vram_offset = new int[4];

		/**
		 * Window limits, vertical in scanlines and horizontal in pixels, with the end excluded.
		 */
		int window_vertical_start;
		int window_vertical_end;
		int window_horizontal_start;
		int window_horizontal_end;

		/**
		 * Addresses of the sprite entries collected for one line; the walk visits at most 80
		 * entries, within the 128 slots.
		 */
		int[] sprites_list  = new int[128];

		// row offsets into the tile cache, by mirror and reversed row order
		int[][][] tile_offset = new int[2][2][8];
		/**
		 * Interlaced counterpart covering 16 rows across a tile pair.
		 */
		int[][][] tile_offset_interlaced = new int[2][2][16];

		// pixels of one sprite for the current scanline
		int[] sprite_slice = new int[33];

		// used for resizing from 256x224 screen sizes
		int[] mode256_resize_buffer =  new int[320];


		// 40 cells * 8 pixels = 320
		int[] window_scanline_buffer = new int[320];

		/**
		 * Bit 3 of register 12; it enables highlight and shadow in the sprite drawers.
		 */
		boolean enable_highlight_shadow = false;
		public boolean enable_column_blend = false;
		
}
