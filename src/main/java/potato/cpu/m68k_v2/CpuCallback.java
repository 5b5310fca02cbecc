package potato.cpu.m68k_v2;

/**
 * Driver code that the emulator may call back while the 68000 runs.
 */
public interface CpuCallback {
}
