package potato.cpu.z80;

import java.io.Serializable;

/**
 * Z80 core, reading and writing through a Z80Bus.
 */
public final class Z80Cpu implements Serializable {
	private final Z80Bus bus;

	public Z80Cpu(Z80Bus bus) {
		this.bus = bus;
	}

	public void reset() {
	}

	public int execute(int cycles) {
		return cycles;
	}

	public void setInterruptLine(boolean asserted) {
	}
}
