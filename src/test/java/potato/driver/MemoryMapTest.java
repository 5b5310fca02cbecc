/*
 * Checks MemoryMap's zone lookup: a zone added earlier takes an address ahead of a later zone that
 * spans everything, and a zone made with false last leaves its array unchanged on write.
 */
package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MemoryMapTest {

	@Test
	void zoneStartingMidBlockIsFound() {
		int[] ram = new int[0x800], all = new int[0x10000];
		MemoryMap map = new MemoryMap(16);
		map.addZone(new MemoryZone(0x1800, 0x1FFF, 0x7FF, 0, ram, null, true));
		map.addZone(new MemoryZone(0x1000, 0x17FF, 0x7FF, 0, new int[0x800], null, true));
		map.addZone(new MemoryZone(0x0000, 0xFFFF, 0xFFFF, 0, all, null, true));
		// 0x1900 lies in 0x1800-0x1FFF, and the 0x7FF mask gives index 0x100.
		map.write(0x1900, 0x34);
		assertEquals(0x34, ram[0x100]);
		assertEquals(0, all[0x1900]);
	}

	@Test
	void readOnlyZoneKeepsItsContents() {
		MemoryMap map = new MemoryMap(16);
		// A mask of 0 sends every address to element 0, so reading 0x1000 returns 0x12.
		map.addZone(new MemoryZone(0x0000, 0xFFFF, 0, 0, new int[] { 0x12 }, null, false));
		map.write(0x1000, 0x56);
		assertEquals(0x12, map.read(0x1000));
	}
}
