package potato.cpu;

/**
 * Common interface of the emulated processors.
 */
public interface Cpu {
	/**
	 * Looks up a named stub of the processor; 0 when there is none.
	 */
	public int stubLookup(String name);
}
