package potato.driver;

import java.io.Serializable;

import potato.cpu.z80.Z80Bus;
import potato.gpu.VideoDisplayProcessor;
import potato.soundchip.FmSoundChip;
import potato.soundchip.PsgSoundChip;

/**
 * Memory map seen by the Z-80: 8 KB of work RAM, the YM2612, the bank
 * register, the PSG, the VDP ports and a 32 KB window into the 68k bus
 * selected by the bank register.
 */
public final class Z80MemoryBus implements MemoryDevice, Z80Bus, Serializable {
	PotatoGEN gen;

	int[] z80ram; // work RAM for the Z-80

	FmSoundChip ym2612; // FM sound chip for the system
	VideoDisplayProcessor gpu;
	PsgSoundChip sn76496; // programmable sound generator

	private int counterBankWrites = 0; // the number of bank writes
	private int[] dataBankWrites = new int[9];
	private int addrBank;

	public Z80MemoryBus(PotatoGEN gen, int[] ram) {
		this.gen = gen;
		this.z80ram = ram;
		this.ym2612 = gen.ym2612;
		this.sn76496 = gen.sn76496;
		this.gpu = gen.gpu;
	}

	public final int read(final int iAddress) {
		final int iAddr = (iAddress & 0xFFFF);

		if (iAddr < 0x4000) {
			// 0x0000-0x3FFF is 8 KB of RAM seen twice, so 0x2005 reads the same cell as 0x0005.
			return this.z80ram[iAddr & 0x1FFF];
		}

		if (iAddr < 0x6000) {
			// Only the low two address bits reach the YM2612, so its four ports repeat across
			// 0x4000-0x5FFF.
			return this.ym2612.read(iAddr & 0x03);
		}

		if (iAddr < 0x7f00) {
			// unmapped range reads as $FF
			return 0xff;
		}

		if (iAddr < 0x8000) {
			// 0x7F00-0x7FFF goes to the VDP by its low five bits.
			return this.gpu.readByte(iAddr & 0x1F);
		}

		// 0x8000-0xFFFF is a 32 KB window into the 68k bus, offset by the bank address.
		return this.gen.read(this.addrBank + (iAddr & 0x7FFF));
	}

	public final void write(final int iAddress, final int iData) {
		final int iAddr = (iAddress & 0xFFFF);

		if (iAddr < 0x4000) {
			this.z80ram[iAddr & 0x1FFF] = iData & 0xFF;

			return;
		}

		if (iAddr < 0x6000) {
			this.ym2612.write(iAddr & 0x03, iData);

			return;
		}

		// 0x6000-0x60FF is the bank register; only bit 0 of each written value is kept.
		if (iAddr < 0x6100) {
			// the bank address is shifted in one bit per write, nine writes in all
			this.dataBankWrites[this.counterBankWrites++] = iData & 0x1;
			this.counterBankWrites %= 0x9;

			// The bank changes only after the ninth write; until then the previous bank stays in
			// use. The first write sets bit 15 and the ninth sets bit 23, so 1 then eight 0s gives
			// bank 0x8000.
			if (this.counterBankWrites == 0) {
				this.addrBank = 0;
				for (int i = 8; i >= 0; i--) {
					if (this.dataBankWrites[i] != 0)
						this.addrBank |= (1 << (15 + i));
				}
			}
			return;
		}

		if (iAddr < 0x7000) {
			this.sn76496.write(iData);

			return;
		}

		// 0x7000-0x7EFF: low five bits below 0x10 go to the VDP, the rest to the PSG.
		if (iAddr < 0x7f00) {
			int iAddrSwitch = iAddr & 0x1F;

			if (iAddrSwitch < 0x10) {
				this.gpu.writeByte(iAddrSwitch & 0x1F, iData);
		
				return;
			} else {
				this.sn76496.write(iData);

				return;
			}
		}

		// 0x7F00-0x7FFF: the VDP and PSG ports by the low five bits, routed as the 68000's writes
		// to 0xC00000-0xC0001F are, so 0x7F11 reaches the PSG.
		if (iAddr < 0x8000) {
			this.gen.write(0xC00000 | (iAddr & 0x1F), iData);

			return;
		}

		if (iAddr >= 0x8000) {
			this.gen.write(this.addrBank + (iAddr & 0x7FFF), iData);

			return;
		}
	}

	public final void reset() {
	}

	public final int getOpenBus() {
		return 0xFF;
	}
}
