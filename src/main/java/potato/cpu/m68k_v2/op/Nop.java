/*
 * Reports a fixed 4-cycle cost for NOP, both as its normal and its idle cycles.
 */
package potato.cpu.m68k_v2.op;

public final class Nop {

    public static int getCycles() {
        return 4;
    }

    public static int getIdleCycles() {
        return 4;
    }

}
