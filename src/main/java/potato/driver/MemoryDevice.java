package potato.driver;

// a byte-wide device that can be mapped onto a bus
public interface MemoryDevice {
	/**
	 * Address is bus-relative; callers mask the result to one byte where needed.
	 */
	int read(int address);

	void write(int address, int data);
}
