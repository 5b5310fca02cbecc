/*
 * Declares the read, write, reset and open-bus calls of a Z-80's bus.
 */
package potato.cpu.z80;

public interface Z80Bus {
	public void reset();

	public void write(int iAddress, int iData);

	public int read(int iAddress);

	public int getOpenBus();
}
