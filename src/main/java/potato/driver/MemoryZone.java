package potato.driver;

import java.io.Serializable;

/**
 * An address range on a memory map, backed by a data buffer or by a device.
 */

public final class MemoryZone implements Serializable {
	public final int startAddress;
	public final int endAddress;
	public final int mask;
	public final int baseOffset;

	public MemoryDevice device;
	public int[] dataBuffer;

	public boolean canWrite;

	MemoryZone(final int startAddress, final int endAddress,
			final int mask, final int baseOffset, final int[] dataBuffer,
			final MemoryDevice device, final boolean canWrite) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.mask = mask;

		this.dataBuffer = dataBuffer;
		this.device = device;
		this.canWrite = canWrite;
		this.baseOffset = baseOffset;
	}

	private void reconfigure(final int[] dataBuffer, final MemoryDevice device,
			final boolean canWrite) {
		this.dataBuffer = dataBuffer;
		this.device = device;
		this.canWrite = canWrite;
	}
	
	/**
	 * A data buffer takes priority over a device; the result is always masked to one byte.
	 */
	public final int read(final int iAddress) {
		if (this.dataBuffer != null) {
			// The index is (address & mask) + baseOffset: mask 0x1FFF, offset 0x2000 and address
			// 0xE005 give index 0x2005.
			return ((this.dataBuffer[(iAddress & this.mask) + this.baseOffset]) & 0xFF);
		}

		return (this.device.read((iAddress & this.mask) + this.baseOffset) & 0xFF);
	}

	/**
	 * With both a buffer and a device set, the byte goes to both; the buffer takes it only if
	 * canWrite is set.
	 */
	public final void write(final int iAddress, final int iData) {
		if (this.dataBuffer != null && this.canWrite) {
			this.dataBuffer[(iAddress & this.mask) + this.baseOffset] = iData & 0xFF;
		}

		if (this.device != null) {
			this.device.write((iAddress & this.mask) + this.baseOffset, iData & 0xFF);
		}		
	}
}
