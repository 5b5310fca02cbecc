package potato.driver;

import java.io.Serializable;

/**
 *  Maps data reads and writes to the zones registered on a bus.
 */

public final class MemoryMap implements MemoryDevice, Serializable {

	private final int size;

	private final int bitMask;

	private MemoryZone[] zones = null;
	private int freeIndex = 0;

	private int[] startAddress = null;
	private int[] endAddress = null;
	
	private MemoryDevice[] device = null;
	private int[][] dataBuffer = null;
	private int[] mask = null;
	private int[] baseOffset = null;

	private int[] precalcEntries = null;
	
	public boolean[] canWrite;

	private int lastFetchIndex;

	/**
	 * maskBits sets the address width; for 16 bits the mask is 0xFFFF and there are 32768 zone
	 * slots.
	 */
	MemoryMap(int maskBits) {
		this.size = maskBits;

		this.bitMask = ((1 << maskBits) - 1);

		final int iSize = (1 << maskBits) / 2;

		this.zones = new MemoryZone[iSize];
		
		this.startAddress = new int[iSize];
		this.endAddress = new int[iSize];
		this.device = new MemoryDevice[iSize];
		this.dataBuffer = new int[iSize][];
		this.mask = new int[iSize];
		this.baseOffset = new int[iSize];
		this.canWrite = new boolean[iSize];

		this.lastFetchIndex = 0;

		// first zone index to search for each of the sixteen 4 KB blocks

		this.precalcEntries = new int[16];
	}

	/**
	 * Zones are kept in insertion order, and the per-field arrays copy them for the lookup loop.
	 */
	void addZone(MemoryZone mzNewZone) {
		this.zones[this.freeIndex] = mzNewZone;

		// This is basically a write-through cache of the values the run loop needs

		this.startAddress[this.freeIndex] = mzNewZone.startAddress;

		this.endAddress[this.freeIndex] = mzNewZone.endAddress;

		this.device[this.freeIndex] = mzNewZone.device;

		this.dataBuffer[this.freeIndex] = mzNewZone.dataBuffer;

		this.mask[this.freeIndex] = mzNewZone.mask;
		
		this.baseOffset[this.freeIndex] = mzNewZone.baseOffset;
		
		this.canWrite[this.freeIndex] = mzNewZone.canWrite;
		
		this.freeIndex++;
		
		// precalculate the first mapped zone reaching into each 4 KB block
		for (int iBankAddr = 0; iBankAddr < 16; iBankAddr++) {
			final int iAddr = iBankAddr << 12;

			boolean bFound = false;
			
			for (int iZone = 0; iZone < this.freeIndex; iZone++) {
				if ((iAddr | 0xFFF) < this.startAddress[iZone])
					continue;
				
				if (iAddr > this.endAddress[iZone])
					continue;

				// Among zones reaching into the block, the earliest added one is kept, so the search
				// meets every zone of the block and earlier zones take priority on overlaps.
				if (!bFound) {
					this.precalcEntries[iBankAddr] = iZone;
					
					bFound = true;
				}
			}
		}
	}

	private static int unmappedRead() {
		return 0;
	}

	private void clearZones() {
		final int iSize1 = (1 << size) / 2;

		this.zones = new MemoryZone[iSize1];

		this.startAddress = new int[iSize1];
		this.endAddress = new int[iSize1];
		this.device = new MemoryDevice[iSize1];
		this.dataBuffer = new int[iSize1][];
		this.mask = new int[iSize1];
		this.baseOffset = new int[iSize1];
		this.canWrite = new boolean[iSize1];

		this.freeIndex = 0;
		this.lastFetchIndex = 0;
		this.precalcEntries = new int[16];
	}

	private void refreshZones() {
		this.zones = this.zones;
	}

	/**
	 * Reuses the zone that answered the last lookup and searches again only on a miss.
	 */
	private int readCached(final int iAddress) {
		// take the relevant address here & quickly see if it matches
		// the mapped one at [lastFetchIndex]
		int iAddrSwitch = (iAddress & this.bitMask);

		if ((iAddrSwitch >= this.startAddress[this.lastFetchIndex]) && (iAddrSwitch <= this.endAddress[this.lastFetchIndex])) {

			return this.zones[this.lastFetchIndex].read(iAddrSwitch);
		}

		this.lastFetchIndex = findZone(iAddrSwitch);

		return this.zones[this.lastFetchIndex].read(iAddrSwitch);
	}

	private static boolean isEnabled() {
		return true;
	}
	
	// find the index of the zone containing the address; exits if none does
	private final int findZone(final int address) {

		// bits 12-15 of the address pick the first zone to search
		int iAddrPointer = address >> 12 & 0xF;
		
		int iZone = this.precalcEntries[iAddrPointer];
		
		// The search runs forward from the block's first entry; the first zone containing the
		// address wins.
		while(iZone < this.freeIndex) {
			if ((address < this.startAddress[iZone]) || (address > this.endAddress[iZone])) {
				iZone++;
				continue;
			}

			return iZone;
		}

		// An address no zone covers ends the process; the return after System.exit is never
		// reached.
		System.out.println("Unmapped address : 0x" + Integer.toHexString(address));

		System.exit(-1);

		return 0;
	}

	public final int read(final int iAddress) {
		final int fixed_addr = (iAddress & this.bitMask);

		final int fetchIndex = findZone(fixed_addr);

		return this.zones[fetchIndex].read(fixed_addr);
	}

	public final void write(final int iAddress, final int iData) {
		final int fixed_addr = (iAddress & this.bitMask);

		final int fetchIndex = findZone(fixed_addr);

		this.zones[fetchIndex].write(fixed_addr, iData);
	}
}
