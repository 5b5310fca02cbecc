/*
 * Emulates a 68K-style CPU over the bus passed in, running opcodes until a cycle budget is spent.
 * execute() counts cycles up from minus the budget and fetches each opcode word. It hands the word
 * to M68kTables.decodeOpcode, which calls back into this class for operands, flags and memory. Any
 * code other than SUCCESS goes to dispatchException, which pushes a frame and loads a handler
 * address from the vector table in low memory. Operand access takes two steps:
 * decodeEffectiveAddress records the operand's kind, register and address in instance fields, then
 * readEffectiveAddress or writeEffectiveAddress use them, so each decode must come before its
 * access and is replaced by the next. Interrupts are kept as a pending bit mask plus its highest
 * level, taken when requested or at the top of each loop pass if above the current mask.
 */
package potato.cpu.m68k_v2;

import java.io.Serializable;

import potato.cpu.Cpu;
import potato.driver.PotatoGEN;

/**
 * All CPU state is in public fields that M68kTables.decodeOpcode, which receives this instance,
 * can read and change directly.
 */
public final class M68kCpu implements Cpu, Serializable {

    /** Internal registers */
    public int[] D;
    /**
     * A[0] to A[6] are A0-A6, A[7] is the user stack pointer and A[8] the supervisor one; callers
     * reach the right one through resolveRegIndex.
     */
    public int[] A; // Accesses to A7 depend on the current SR register, so we put SSP into A8 and have a function to get the current reg number to use

    /**
     * Address of the next word to fetch; it moves by 2 per opcode and again for each immediate or
     * extension word fetched.
     */
    public int PC;
    /**
     * Set just past the opcode word at each fetch, so OLD_PC - 2 is the opcode's own address; the
     * PC-relative modes also use it as their base.
     */
    public int OLD_PC; // Program counter & old program counter (for exception)
    /**
     * While set, execute() runs no opcodes and only checks for an interrupt; takeInterrupt clears
     * it.
     */
    public boolean stopped = false; // M68K is stopped until next interrupt (STOP)

    // Cycle counter for the current execute() call
    public int cycles;

    /** Status register */
    public boolean flagC, flagV, flagZ, flagN, flagX; // Conditions codes
    /**
     * flagS also chooses which of A[7] and A[8] acts as the stack pointer, in resolveRegIndex and
     * the push and pop methods.
     */
    public boolean flagS, flagT; // Supervisor and Trace flags

    /** Interrupt management */
    public int irqMask; // Current IRQ level
    /**
     * One bit per level, level n at bit n-1 through IRQ_LEVEL; level 0 adds no bit.
     */
    public int pendingInterrupts = 0;

    // Current emulated opcode (for cycle accurate) and opcode tables
    public int currentOpcode;
    /**
     * Static, so every instance shares the tables built by the most recent constructor call.
     */
    private static int[] opcodeList; // Used for trace
    private static int[] effAddrCode;
    /**
     * Both mask tables are indexed by the size codes SIZE_BYTE, SIZE_WORD and SIZE_LONG.
     */
    private static int[] sizeMask = M68kTables.sizeMask;
    private static int[] msbMask = M68kTables.msbMaskTable;

    /**
     * Highest level whose bit is set in pendingInterrupts, brought up to date whenever a request is
     * made or taken; execute() and requestInterrupt take this level.
     */
    private int irqLevel = 7;
    /**
     * Example: levels 2 and 5 pending give 2|16 = 0b10010; 32 minus its 27 leading zeros gives
     * back 5, the highest level set.
     */
    private static final int[] IRQ_LEVEL = {0, 1, 2, 4, 8, 16, 32, 64}; // Pending interrupt bit for each level

    private CpuCallback callback = null;

    // Constants used in decoding phase

    /** Registers constants & control */
    public static final int D_REGS = 8;                 //  Data registers
    /**
     * Nine slots, A0-A7 plus the separate supervisor stack pointer in A[8].
     */
    public static final int A_REGS = 9;                 // Address registers
    public static final int BYTE_MASK = 0xff;           // Byte mask
    public static final int WORD_MASK = 0xffff;         // Word operation
    public static final int LONG_MASK = 0xffffffff;     // Long operation
    public static final int PC_MASK = 0xffffff;         // 24 bits address space
    public static final int MODE_MASK = 0x38;           // Mode mask
    public static final int REG_MASK = 0x7;             // Reg mask
    public static final int FIRST_FOUR = 0xf000;

    /**
     * decodeOpcode returns this when no exception is due, and writeMemory returns it after a
     * write; any other decode result goes to dispatchException.
     */
    public static final int SUCCESS = -1;               // Successful return code
    /**
     * A code that dispatchException reports and then exits on.
     */
    public static final int UNIMPLEMENTED = 0xBEEFDEAD;

    /** Flags constants */
    public static final int BIT_C = 1;
    /**
     * Flag positions in the value getStatusRegister builds: C, V, Z, N, X in bits 0-4, S in bit 13
     * and T in bit 15.
     */
    public static final int BIT_V = 2;
    public static final int BIT_Z = 4;
    public static final int BIT_N = 8;
    public static final int BIT_X = 16;
    public static final int BIT_S = 8192;
    public static final int BIT_T = 32768;
    /**
     * Bits 8-10, where getStatusRegister places irqMask.
     */
    public static final int INT_MASK = 0x700; // For recording interrupt priority

    /** Exception constants */
    public static final int BAD_INST = 1;
    /**
     * Codes decodeOpcode may return; dispatchException maps each to a cycle cost, a stack frame
     * and a vector address.
     */
    public static final int NO_PRIVILEGE = 2;
    public static final int CHK_EXCEPTION = 3;
    public static final int ILLEGAL_TRAP = 4;
    public static final int STOP_TRAP = 5;
    public static final int TRAPV_TRAP = 6;
    public static final int TRAP_TRAP = 7;
    public static final int DIV_BY_ZERO = 8;

    /** Errors */
    public static final int FAILURE = 0xDEADBEEF;

    /** Addressing modes for decoding stage */
    public static final int EA_MODE_DATA_REG = 0;
    /**
     * Values of opcode bits 3-5; mode 7 is split further by the register field into the sub-modes
     * below.
     */
    public static final int EA_MODE_ADDR_REG = 1;
    private static final int EA_MODE_ADDR_INDIRECT = 2;
    private static final int EA_MODE_ADDR_INDIRECT_POST = 3;
    private static final int EA_MODE_ADDR_INDIRECT_PRE = 4;
    private static final int EA_MODE_ADDR_INDIRECT_DISP = 5;
    private static final int EA_MODE_ADDR_INDIRECT_DISP_INDEXED = 6;
    private static final int EA_MODE_7 = 7;

    /**
     * Sub-modes of mode 7 taken from bits 0-2; in an allowedMask each one sits at bit 7 plus its
     * value.
     */
    private static final int EA_MODE_ABSOLUTE_SHORT = 0;
    private static final int EA_MODE_ABSOLUTE_LONG = 1;
    private static final int EA_MODE_PC_INDIRECT_DISP = 2; // word(16)
    private static final int EA_MODE_PC_INDIRECT_DISP_INDEXED = 3; // BYTE(8)
    private static final int EA_MODE_IMMEDIATE = 4;

    /** Bit values */
    private static final int BIT1 = 1;
    private static final int BIT2 = 2;
    private static final int BIT3 = 4;
    private static final int BIT4 = 8;
    private static final int BIT5 = 16;
    private static final int BIT6 = 32;
    private static final int BIT7 = 64;
    private static final int BIT8 = 128;
    private static final int BIT9 = 256;
    private static final int BIT10 = 512;
    private static final int BIT11 = 1024;
    private static final int BIT12 = 2048;

    /** Parameter to store effective addressing modes */
    private static final int MEMORY = 0;
    /**
     * Values of type, telling the read and write methods whether the operand is memory at
     * memoryAddr, register reg_num in A or D, or immValue.
     */
    private static final int REG_A = 1;
    public static final int REG_D = 2;
    private static final int IMMEDIATE = 3;

    /** Parameters values for read/write memory */
    public static final int READ = 0xffff;
    /**
     * Passed as the read argument of enterException.
     */
    public static final int WRITE = 0;

    /** Values for tested conditions */
    private static final int COND_T = 0;
    /**
     * Condition numbers 0-15 in the order testCondition switches on them.
     */
    private static final int COND_F = 1;
    private static final int COND_HI = 2;
    private static final int COND_LS = 3;
    private static final int COND_CC = 4;
    private static final int COND_CS = 5;
    private static final int COND_NE = 6;
    private static final int COND_EQ = 7;
    private static final int COND_VC = 8;
    private static final int COND_VS = 9;
    private static final int COND_PL = 10;
    private static final int COND_MI = 11;
    private static final int COND_GE = 12;
    private static final int COND_LT = 13;
    private static final int COND_GT = 14;
    private static final int COND_LE = 15;

    /**
     * Size codes; readMemory and writeMemory take them as their length argument and they index the
     * mask tables.
     */
    public static final int SIZE_BYTE = 0;
    public static final int SIZE_WORD = 1;
    public static final int SIZE_LONG = 2;
    public static final int SIZE_BAD = 3;

    /** Map address space masks */
    public static final int DATA_ADDR = 0xFFF-2;
    /**
     * 0xFFC also clears bit 0, dropping data register direct as well.
     */
    public static final int MEMORY_ADDR = DATA_ADDR-1;
    /**
     * 0x7E4 sets bits 2, 5, 6, 7, 8, 9 and 10: (An), displacement, indexed, both absolute forms
     * and both PC-relative forms, with no register direct, post-increment, pre-decrement or
     * immediate.
     */
    public static final int CONTROL_ADDR = 0x7E4;
    /**
     * 0x1FF sets bits 0-8: modes 0-6 and the two absolute forms, leaving out the PC-relative forms
     * and immediate.
     */
    public static final int ALTERABLE_ADDR = 0x1FF;
    public static final int ALL_ADDR = 0xFFF;
    /**
     * 0xFFD & 0x1FF = 0x1FD, the alterable modes minus address register direct; one less, 0x1FC,
     * also drops data register direct.
     */
    public static final int DATA_ALT_ADDR = DATA_ADDR & ALTERABLE_ADDR;
    public static final int MEM_ALT_ADDR = DATA_ALT_ADDR - 1;
    /**
     * 0x7E4 & 0x1FF = 0x1E4, bits 2, 5, 6, 7 and 8.
     */
    public static final int CONT_ALT_ADDR = CONTROL_ADDR & ALTERABLE_ADDR;

    boolean debug = false;

    /** Internal variables used for the current instruction */
    /** WARNING : using a structural language, these variables are global */
    /** NEVER use them as parameters to function (unlike C or C++) */

    // Effective address management
    public PotatoGEN bus;
    /**
     * Operand kind left by the last decodeEffectiveAddress call.
     */
    public int type = MEMORY;
    /**
     * Register index from the last decode; address register indexes have already gone through
     * resolveRegIndex.
     */
    private int reg_num = 0;
    /**
     * Operand address for memory modes, or the address of the immediate data for immediates;
     * getEffectiveAddress returns it.
     */
    public int memoryAddr = 0;
    private int immValue = 0;
    /**
     * Mode of the preceding decode call, read by the long pre-decrement check before being
     * overwritten.
     */
    private int previousMode = 0;

    /**
     * Set by decodeEffectiveAddress for a long pre-decrement in an opcode whose top four bits are
     * 2, when the preceding decode was not itself a pre-decrement.
     */
    private boolean hackMoveLPredec = false;

    @Override
    public final int stubLookup(String name) {
        return 0;
    }

    public M68kCpu(PotatoGEN bus) {
        this.bus = bus;
        // The tables are static in M68kTables, so each new CPU rebuilds and replaces them for
        // every instance.
        M68kTables.opcodeTable = new int[65536];      // Allocate tables used when decoding
        M68kTables.dispatchTable = new int[65536];     // Allocate tables used when decoding

        // opcodeList and effAddrCode alias the arrays, so they see the contents filled in after
        // they are taken.
        opcodeList = M68kTables.opcodeTable;
        M68kTables.effAddrTable = new int[0x3f+1];
        M68kTables.fillOpcodeTable(M68kTables.opcodeTable);   // Fill opcode table
        effAddrCode = M68kTables.effAddrTable;

        M68kTables.fillEffAddrTable(effAddrCode);               // Fill table that evaluate the effective address cycles count
        M68kTables.fillDispatchTable(M68kTables.dispatchTable);    // Fill instruction dispatch table

        D = new int[D_REGS];
        A = new int[A_REGS];

        // Zeroes D0-D7 and A0-A7; A[8] keeps Java's array default of zero until reset loads it.
        for (int x = 0; x < D_REGS; x++) {
            D[x] = A[x] = 0;
        }
        System.out.println("M68k created");
        System.out.flush();
    }

    /** This function is called when the 68K resets : the 32 bits located between 0x0000 and 0x0003
     are loaded into the 68K SSP register, and the 32 bits located between 0x0004 and 0x0007
     are loaded into the program counter. */
    public final void reset() {
        // Enters supervisor mode with irqMask 7; since a level is taken only when above the mask
        // and levels go up to 7, requests stay pending until the mask is lowered.
        flagS = true;
        flagZ = false;
        flagV = false;
        flagN = false;
        flagC = false;
        flagX = false;
        irqMask = 7;

        // Both vectors are read with size code 2, a long; OLD_PC is set along with PC.
        this.A[8] = this.readMemory(0x0000, 2);
        this.OLD_PC = this.PC = this.readMemory(0x0004, 2);
        System.out.println("M68k reset, PC Read=0x"+Integer.toHexString(PC));
    }

    /** Called to start the 68K execution */
    public final void start() {
        reset();
        System.out.println("M68k start");
    }

    /** Called to stop the 68K execution */
    public final void stop() {
        System.out.println("M68k stop");
    }

    /** Set the callback that will be called by emulator to execute driver code */
    private void setCallback(CpuCallback callback) {
        this.callback = callback;
    }

    /**
     * The highest pending level, if above irqMask, is taken at once, pushing a frame and jumping to
     * its vector. Otherwise only the pending bit is left, to be taken by execute() once the mask is
     * lowered.
     */
    public final void requestInterrupt(int level) {
        // Example: level 2 pending and level 5 requested give irqLevel 5; with irqMask 3 level 5
        // is taken now and level 2 stays pending. A level outside 0-7 throws from the IRQ_LEVEL
        // lookup.
        this.pendingInterrupts |= IRQ_LEVEL[level];
        this.irqLevel = 32 - Integer.numberOfLeadingZeros(this.pendingInterrupts);
        // Check if this IRQ can be generated according to the current mask
        if (this.irqLevel > this.irqMask) {
            takeInterrupt(this.irqLevel);
        }
    }

    /**
     * Drops one level's bit and recomputes irqLevel; an empty mask gives 0.
     */
    private void clearInterrupt(int level) {
        this.pendingInterrupts &= ~IRQ_LEVEL[level];
        this.irqLevel = 32 - Integer.numberOfLeadingZeros(this.pendingInterrupts);
    }

    public final int getStatusRegister() {
        // Example: supervisor mode, mask 7 and Z set give 0x2000 | 0x700 | 4 = 0x2704.
        int sr = (this.irqMask & 7) << 8;

        if (this.flagS) {
            sr |= BIT_S;
        }
        if (this.flagT) {
            sr |= BIT_T;
        }
        if (this.flagX) {
            sr |= BIT_X;
        }
        if (this.flagZ) {
            sr |= BIT_Z;
        }
        if (this.flagN) {
            sr |= BIT_N;
        }
        if (this.flagC) {
            sr |= BIT_C;
        }
        if (this.flagV) {
            sr |= BIT_V;
        }
        return sr;
    }

    public final void setStatusRegister(int sr) {
        // Inverse of getStatusRegister; bits outside the seven flags and the mask are dropped.
        // Lowering the mask takes no pending interrupt here; execute() checks before its next
        // fetch.
        this.irqMask = (sr >> 8) & 7;
        this.flagS = (sr & BIT_S) != 0;
        this.flagT = (sr & BIT_T) != 0;
        this.flagX = (sr & BIT_X) != 0;
        this.flagZ = (sr & BIT_Z) != 0;
        this.flagN = (sr & BIT_N) != 0;
        this.flagV = (sr & BIT_V) != 0;
        this.flagC = (sr & BIT_C) != 0;
    }

    private final void takeInterrupt(int irqLevel) {
        // The level's bit is cleared first, so irqLevel now names the highest level still waiting.
        pendingInterrupts &= ~IRQ_LEVEL[irqLevel];
        this.irqLevel = 32 - Integer.numberOfLeadingZeros(pendingInterrupts);

        // Push PC and SR on the supervisor stack
        this.A[8] -= 4;
        this.writeMemory(this.PC, this.A[8], 2);
        this.A[8] -= 2;
        this.writeMemory(this.getStatusRegister(), this.A[8], 1);

        // Raising the mask to the level taken holds off that level and all lower ones until SR is
        // set lower again.
        this.irqMask = irqLevel;

        // Auto vectored interrupt
        this.OLD_PC = this.PC = this.readMemory(0x60+(irqLevel<<2), 2);

        this.flagS = true;
        // Clears stopped so a CPU halted by STOP resumes at the handler.
        this.stopped = false;
	}

    public final void execute(int numCycles) {
        // cycles starts at minus the budget, e.g. -100 for execute(100); decodeEffectiveAddress
        // and dispatchException add to it, and the loop ends once it reaches zero or above, so the
        // last opcode may overshoot.
        this.cycles = -numCycles;

        // Execute execute loop
        if (stopped) {
            // 68K is stopped
            if (pendingInterrupts != 0 && irqLevel > irqMask)
                takeInterrupt(irqLevel);
            // A stopped CPU returns here even when an interrupt woke it; the next execute call
            // starts fetching at the handler.
            return;
        }

        do {
            // Check pending interrupts
            if (pendingInterrupts != 0 && irqLevel > irqMask) {
                // Checked before every fetch, so a mask lowered by the previous opcode lets a
                // pending level in at once.
                takeInterrupt(irqLevel);
            }

            // Check for bad PC
            if ((this.PC & 1) != 0) {
                // Address error
                System.out.println("Address exception at location 0x"+Integer.toHexString(this.OLD_PC));
                // An odd PC is reported with OLD_PC and a register dump before the process exits.
                dumpRegisters();

                this.readMemory(this.OLD_PC, 2);         // perform a dummy read from the certain location
                System.exit(-42);
                this.PC = this.readMemory(0xC, 2);

                this.enterException(0, this.PC, READ, currentOpcode);
                continue;
            }

            // Fetch next opcode
            this.currentOpcode = this.bus.readWord(this.PC&PC_MASK)&WORD_MASK;   // Fetch opcode

            // Both now point past the opcode word; extension words are fetched from here. The
            // fetch goes to the bus directly, so only the odd-PC test above guards its alignment.
            this.OLD_PC = this.PC += 2;

            // Execute opcode and dispatch exception
            final int exception;
            // The decoder runs the whole instruction and returns SUCCESS or an exception code.
            if ((exception = M68kTables.decodeOpcode(this, this.currentOpcode)) != SUCCESS) {
                dispatchException(exception);
            }

        } while (this.cycles < 0);
    }

    /*-------------------------------------- Fast memory accesses --------------------------------------*/
    // Fetch immediate 8 bits value
    public final int fetchImmByte() {
        // A byte immediate takes a whole word in the stream; the value is that word's low byte and
        // PC still moves by 2.
        final int value = this.readMemory(this.PC, 1) & 0xFF;
        this.PC += 2;
        return value;
    }

    // Fetch immediate 16 bits value
    public final int fetchImmWord() {
        // The word comes back zero-extended; callers needing a signed value cast it to short, as
        // decodeEffectiveAddress does.
        final int value = this.readMemory(this.PC, 1);
        this.PC += 2;
        return value;
    }

    // Fetch immediate 32 bits value
    public final int fetchImmLong() {
        final int value = this.readMemory(this.PC, 2);
        this.PC += 4;
        return value;
    }

    // Fetch a value according to the operand's size
    public final int fetchImmediate(int size) {
        // Same steps as the three fetch methods, chosen by size code; any other size returns 0
        // without moving PC.
        int value = 0;
        switch (size) {
            case SIZE_BYTE:
                value = this.readMemory(this.PC, 1) & 0xFF;
                this.PC += 2;
                break;
            case SIZE_WORD:
                value = this.readMemory(this.PC, 1);
                this.PC += 2;
                break;
            case SIZE_LONG:
                value = this.readMemory(this.PC, 2);
                this.PC += 4;
                break;
        }
        return value;
    }

    public final int popWord()  {
        // Selects the active stack pointer from flagS. The value is read as a word (size code
        // 1) and the stack moves by 2, keeping it word aligned.
        final int reg = flagS ? 8 : 7;
        final int value = readMemory(this.A[reg], 1);

        this.A[reg]+=2;
        return value;
    }

    public final int popLong() {
        // Long form of popWord: reads 4 bytes at the active stack pointer, then moves it up by 4.
        final int reg = flagS ? 8 : 7;
        final int value = readMemory(this.A[reg], 2);

        this.A[reg]+=4;
        return value;
    }

    /**
     * Decrements the active stack pointer before writing, the mirror of the pop methods, so a push
     * then a pop of the same size gives back the value and the pointer.
     */
    private void pushWord(final int value) {
        final int reg = flagS ? 8 : 7;

        this.A[reg] -= 2;
        writeMemory(value, this.A[reg], 1);
    }

    // Push a 32 bits value on the stack
    public final void pushLong(final int value) {
        final int reg = flagS ? 8 : 7;
        this.A[reg] -= 4;
        writeMemory(value, this.A[reg], 2);
    }

    // A7 maps to the supervisor stack pointer (A8) in supervisor mode
    public final int resolveRegIndex(final int id) {
        // For 0-6 the id is returned as given; 7 maps to A[8] when flagS is set and to A[7]
        // otherwise, e.g. A7 in supervisor mode reads A[8].
        switch (id & 0x7) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return id;
            case 7:
                return this.flagS ? 8 : 7;
            default:
                return 0;
        }
    }

    /**
     * Writes into the memory map.
     */
    public final int writeMemory(final int value, final int address, final int length) {
        final int addr = address&0xFFFFFF;   // Truncate address to 16 Mb address space
        // Address error
        if ((addr & 1) != 0 && length != SIZE_BYTE) {
            System.out.println("Address exception at location 0x"+Integer.toHexString(this.OLD_PC));
            System.out.println("  was writing to location 0x"+Integer.toHexString(addr));
            dumpRegisters();

            this.PC = readMemory(0x0000000c, 2);
            enterException(0, addr, 0, currentOpcode);

            System.exit(SUCCESS);
            return FAILURE;
        } else {
            switch (length) {
                case SIZE_BYTE:
                    bus.writeByte(addr, value & 0xff);
                    return SUCCESS;
                case SIZE_WORD: // WORD SIZE
                    bus.writeWord(addr, value & 0xffff);
                    return SUCCESS;
                case SIZE_LONG: // LONG SIZE
                    bus.writeWord(addr, (value >> 16) & 0xffff);      // Write MSW first
                    // The low half goes 2 bytes higher, so longs are stored big-endian: 0x12345678
                    // writes 0x1234 then 0x5678.
                    bus.writeWord(addr + 2, value & 0xffff);
                    return SUCCESS;
                case SIZE_BAD: default :
                    System.out.println("Illegal size in MEM_PUT, exiting");
                    System.exit(SUCCESS);
                    return FAILURE;
            }
        }
    }

    /**
     * Reads from the memory map.
     */
    public final int readMemory(final int address, final int length) {
        // Byte and word results are zero-extended, e.g. a word 0xFFFE comes back as 0x0000FFFE.
        // The 24-bit cut is applied only at the bus call, after the alignment test, which looks at
        // bit 0 alone.
        switch (length) {
            case SIZE_BYTE:
                return bus.readByte(address & 0xffffff)&0xFF;
            case SIZE_WORD:
                if ((address & 1) != 0) {
                    System.out.println("Address exception at location 0x"+Integer.toHexString(this.OLD_PC));
                    System.out.println("  was reading from location 0x"+Integer.toHexString(address));
                    dumpRegisters();

                    this.readMemory(this.OLD_PC, 2); // Perform a dummy read from the certain location
                    System.exit(-42);
                    this.PC = this.readMemory(12, 2);
                    this.enterException(0, address, READ, this.currentOpcode);
                    return FAILURE;
                }
                return this.bus.readWord(address & 0xffffff)&0xFFFF;
            case SIZE_LONG: // LONG SIZE
                if ((address & 1) != 0) {
                    System.out.println("Address exception at location 0x"+Integer.toHexString(this.OLD_PC));
                    System.out.println("  was reading from location 0x"+Integer.toHexString(address));
                    dumpRegisters();

                    this.readMemory(this.OLD_PC, 2); // Perform a dummy read from the certain location
                    System.exit(-42);
                    this.PC = this.readMemory(12, 2);
                    this.enterException(0, address, READ, this.currentOpcode);
                    return FAILURE;
                } else {
                    final int phys = address & 0xffffff;
                    // High word from phys, low word from phys + 2, e.g. words 0x1234 and 0x5678
                    // give 0x12345678.
                    return ((this.bus.readWord(phys) & 0xFFFF) << 16) | (this.bus.readWord(phys + 2) & 0xffff);
                }
            case SIZE_BAD: default:
                // Bad value for len parameter !
                System.out.println("Illegal size in MEM_REQ, exiting");
                System.exit(-1);
                return FAILURE;
        }
    }

    public final boolean testCondition(int conditionCode) {
        boolean result = false;
        // Only the low four bits are used, numbered as the COND_ constants.
        switch (conditionCode & 0xf) {
            case 0:
                result = true;
                break;
            case 1:
                result = false;
                break;
            case 2:
                result = !flagC && !flagZ;
                break;
            case 3:
                result = flagC || flagZ;
                break;
            case 4:
                result = !flagC;
                break;
            case 5:
                result = flagC;
                break;
            case 6:
                result = !flagZ;
                break;
            case 7:
                result = flagZ;
                break;
            case 8:
                result = !flagV;
                break;
            case 9:
                result = flagV;
                break;
            case 10:
                result = !flagN;
                break;
            case 11:
                result = flagN;
                break;
            case 12:
                // GE holds when N equals V, LT when they differ.
                result = flagN && flagV || !flagN && !flagV;
                break;
            case 13:
                result = flagN && !flagV || !flagN && flagV;
                break;
            case 14:
                // GT is GE with Z clear, LE is LT or Z set; e.g. N=1, V=1, Z=0 makes both GE and
                // GT true.
                result = flagN && flagV && !flagZ || !flagN && !flagV && !flagZ;
                break;
            case 15:
                result = flagN && !flagV || !flagN && flagV || flagZ;
                break;
        }
        return result;
    }

    /*-------------------------------------- Exceptions --------------------------------------*/  
    /** Enter emulator exception
     */
    private void enterException(int vec_nr, int lastpc, int read, int curr_opcode) {
        // vec_nr 1 and 2 build the same six-byte frame of PC and SR on A[8]; 0 builds a longer one
        // through pushLong and pushWord, which follow flagS; any other value pushes nothing.
        switch (vec_nr){
            case 0:{
                this.cycles += 50;

                this.pushLong(this.OLD_PC);
                this.pushWord(this.getStatusRegister());
                this.pushWord(curr_opcode);
                this.pushLong(lastpc);
                this.pushWord(6);
                writeMemory(22, this.A[8], 1);
                System.exit(SUCCESS);
                break;
            }
            case 1: case 2:
                // The PC pushed is whatever the caller left in PC, and SR is read before flagS and
                // flagT change below, so the frame keeps the pre-exception mode and trace bit.
                this.A[8] -= 4;
                this.writeMemory(this.PC, this.A[8], 2);
                this.A[8] -= 2;
                this.writeMemory(this.getStatusRegister(), this.A[8], 1);
                break;
        }

        // Every vec_nr ends in supervisor mode with tracing off.
        this.flagS = true;
        this.flagT = false;
    }

    /** Dump CPU registers
     *
     */
    private void dumpRegisters() {
        // The A column goes through resolveRegIndex, so the A7 entry shows the stack pointer in
        // use.
        for (int i = 0; i < D_REGS; i++) {
            System.out.println("D["+i+"]=0x"+Integer.toHexString(D[i])+" A["+i+"]=0x"+Integer.toHexString(A[resolveRegIndex(i)]));
        }
        System.out.println(" at PC=0x"+Integer.toHexString(OLD_PC)+" SR=0x"+Integer.toHexString(getStatusRegister()));
        // The opcode's name comes through opcodeList, the shared opcode table.
        System.out.println("The opcode was 0x"+Integer.toHexString(currentOpcode)+" <==> "+M68kTables.opcodeNames[opcodeList[currentOpcode]]);
    }

    private final void traceInstruction(int opcode) {
        // Prints only while PC lies inside the fixed window given by these bounds.
        if (this.PC >= 22752 && this.PC < 22814) {
            System.out.println("Executing : " + M68kTables.opcodeNames[M68kTables.opcodeTable[opcode]]+"at PC=0x"+Integer.toHexString(this.PC));
            this.dumpRegisters();
        }
    }

    /** Dispatch exception according to the 68K specification */
    private final void dispatchException(int exception) {
        final int opcode = this.currentOpcode;

        // The top four opcode bits choose the path: 0xA and 0xF opcodes go to their own vectors
        // whatever the code; every other nibble switches on the exception code. Vector addresses
        // are 4 times the vector number.
        switch (opcode >> 12 & 0xf) {
            case 0, 0b1, 0b10, 0b11, 0b100, 0b101, 0b110, 0b111, 0b1000, 0b1001, 0b1011, 0b1100, 0b1101, 0b1110:
                switch (exception) { // Management of customized exceptions
                    case BAD_INST:
                        System.out.println("BAD_INST exception raised at location=0x" + Long.toString(this.PC));
                        this.cycles += 34;
                        // The frame stores the current PC as the return address, so the handler
                        // address must be loaded only after enterException returns. Illegal
                        // opcodes and privilege violations return to the faulting opcode itself.
                        this.PC = this.OLD_PC - 2;
                        this.enterException(1, 0, READ, opcode);
                        this.PC = this.readMemory(0x00000010, 2);
                        break;
                    case NO_PRIVILEGE:
                        this.cycles += 34;
                        this.PC = this.OLD_PC - 2;
                        this.enterException(1, 0, READ, opcode);
                        this.PC = this.readMemory(0x00000020, 2);
                        break;
                    case CHK_EXCEPTION:
                        // CHK, TRAPV, TRAP and divide by zero leave PC after the instruction, so
                        // the handler returns to the next opcode.
                        this.cycles += 40;
                        this.enterException(2, 0, READ, opcode);
                        this.PC = this.readMemory(0x00000018, 2);
                        break;
                    case ILLEGAL_TRAP:
                        this.cycles += 34;
                        this.PC = this.OLD_PC - 2;
                        this.enterException(1, 0, READ, opcode);
                        this.PC = this.readMemory(0x00000010, 2);
                        break;
                    case STOP_TRAP:
                        this.stopped = true;
                        // A positive count ends the execute loop at once; stopped then keeps the
                        // CPU idle until an interrupt.
                        this.cycles = 0xFFFF;
                        break;
                    case TRAPV_TRAP:
                        this.cycles += 34;
                        this.enterException(2, 0, READ, opcode);
                        this.PC = this.readMemory(0x0000001c, 2);
                        break;
                    case TRAP_TRAP:
                        this.cycles += 34;
                        this.enterException(2, 0, READ, opcode);
                        // TRAP #n uses the low four opcode bits: TRAP #3 reads its handler from
                        // 0x80 + 12 = 0x8C.
                        this.PC = this.readMemory(0x00000080+((this.currentOpcode&0xf )*4), 2); // EXCEPTION_TRAP_BASE
                        break;
                    case DIV_BY_ZERO:
                        this.cycles += 38;
                        this.enterException(2, 0, READ, opcode);
                        this.PC = this.readMemory(0x14, 2);
                        break;
                    case UNIMPLEMENTED:
                        System.out.println("Unimplemented instruction found at PC=0x" + Integer.toHexString(OLD_PC));
                        System.out.println("Code=0x"+Integer.toHexString(this.readMemory(this.OLD_PC, 0))+Integer.toHexString(this.readMemory(this.OLD_PC+1, 0)));
                        System.exit(SUCCESS);
                        break;
                }

                // Checked only after a non-SUCCESS code, since this method runs only then.
                if (flagT) {
                    System.out.println("TRACE exception raised");
                    System.exit(SUCCESS);
                    this.cycles += 34;
                    this.enterException(1, 0, READ, opcode);
                    this.PC = this.readMemory(0x0000024, 2);
                    System.out.println("PC read=0x" + Integer.toHexString(PC));
                }
                break;
            // Line A opcodes are rewound to their own address so the frame returns to them, then
            // vector 10 at 0x28 gives the handler; line F does the same with vector 11 at 0x2C.
            case 0b1010:
                this.cycles += 34;
                this.PC = this.OLD_PC - 2;
                this.enterException(2, 0, READ, opcode);
                System.out.println("LINE_A_UNIMPLEMENTED exception raised at PC=0x" + Integer.toHexString(PC));
                this.PC = this.readMemory(0x00000028, 2);
                System.out.println("PC read=0x"+Integer.toHexString(PC));
                break;
            case 0b1111:
                this.cycles += 34;
                this.PC = this.OLD_PC - 2;
                this.enterException(2, 0, READ, opcode);
                System.out.println("LINE_F_UNIMPLEMENTED exception raised");
                this.PC = this.readMemory(0x0000002c, 2);
                System.out.println("PC read=0x" + Integer.toHexString(this.PC));
                break;
        }
    }

    public final void setNZFlags(int result, int size) {
        // Z looks only at the bits sizeMask keeps for the size, so upper bits left from a wider
        // computation do not clear it.
        this.flagN = (result & this.msbMask[size])!=0;
        this.flagZ = (result & this.sizeMask[size])==0;
    }

    /**
     * Same N and Z as setNZFlags, plus V and C cleared; X is kept.
     */
    public final void setLogicFlags(int result, int size) {
        this.flagN = (result & this.msbMask[size])!=0;
        this.flagZ = (result & this.sizeMask[size])==0;
        this.flagV = this.flagC = false;
    }

    /**
     * Only V, C and X change; N and Z are set separately. V means both operands share a sign bit
     * the result lacks; C is the carry out of the sign bit, so two operands with the sign bit set
     * always carry.
     */
    public final void setAddFlags(int source, int dest, int result, int size) {
        final boolean srcmsb = (source&msbMask[size])!=0, dstmsb = (dest&msbMask[size])!=0, resmsb = (result&msbMask[size])!=0;
        this.flagV = srcmsb& dstmsb&!resmsb|!srcmsb&!dstmsb&resmsb;
        this.flagX = this.flagC = srcmsb& dstmsb|dstmsb&!resmsb|srcmsb&!resmsb;
    }

    /**
     * Flags for dest - source: V when the operands' sign bits differ and the result's differs from
     * dest's; C is the borrow, so a source with the sign bit and a dest without always borrows. X
     * is not changed here.
     */
    public final void setSubFlags(int source, int dest, int result, int size) {
        final boolean srcmsb = (source&msbMask[size])!=0, dstmsb = (dest&msbMask[size])!=0, resmsb = (result&msbMask[size])!=0;
        this.flagV = !srcmsb& dstmsb&!resmsb|srcmsb&!dstmsb&resmsb;
        this.flagC = srcmsb&!dstmsb|resmsb&!dstmsb|srcmsb&resmsb;
    }

    /**
     * V when both source and result have the sign bit set; C and X when either one does.
     */
    public final void setDecimalFlags(int source, int result, int size) {
        final boolean srcmsb = (source&msbMask[size])!=0, resmsb = (result&msbMask[size])!=0;
        this.flagV = srcmsb&resmsb;
        this.flagX = this.flagC = srcmsb|resmsb;
    }

    /**
     * Calculate the effective address cycles
     * @param opcode   the 16 bits opcode
     * @param eaCode   -1 to get the long operation cycles
     * @param mask     allowed addressing modes
     */
    private static int effectiveAddressCycles(int opcode, int eaCode, int mask) {
        // get the matching code from the opcode
        int subreg, reg, long_cyc = 0, short_cyc = 0;
        // A low nibble of 1-3 together with the data-alterable mask reads the field in bits 6-11
        // instead of bits 0-5.
        if (((opcode&0xF) == 1 || (opcode&0xF) == 2 || (opcode&0xF) == 3) && mask == DATA_ALT_ADDR) {
            // Destination field: register in the upper bits, mode in the lower bits
            subreg = opcode>>6&0x3F;
            reg = subreg&REG_MASK;
            subreg = (subreg&MODE_MASK)>>3;
        } else {
            // Bits 3-5 give the mode and bits 0-2 the register; e.g. field 0x28 is mode 5,
            // register 0, costing 8 cycles, or 12 for a long.
            reg = ((subreg = opcode&0x3F)&MODE_MASK)>>3;
            subreg = subreg&REG_MASK;
        }
        // then get the form of the cycle table
        switch (reg) {
            case EA_MODE_DATA_REG:
                short_cyc = 0;
                break;
            case EA_MODE_ADDR_REG:
                short_cyc = 0;
                break;
            case EA_MODE_ADDR_INDIRECT:
                short_cyc = 4;
                long_cyc = 8;
                break;
            case EA_MODE_ADDR_INDIRECT_POST:
                short_cyc = 4;
                long_cyc = 8;
                break;
            case EA_MODE_ADDR_INDIRECT_PRE:
                short_cyc = 6;
                long_cyc = 10;
                break;
            case EA_MODE_ADDR_INDIRECT_DISP:
                short_cyc = 8;
                long_cyc = 12;
                break;
            case EA_MODE_ADDR_INDIRECT_DISP_INDEXED:
                short_cyc = 10;
                long_cyc = 14;
                break;
            case EA_MODE_7:
                switch (subreg) {
                    case EA_MODE_ABSOLUTE_SHORT:
                        short_cyc = 8;
                        long_cyc = 12;
                        break;
                    case EA_MODE_ABSOLUTE_LONG:
                        short_cyc = 12;
                        long_cyc = 16;
                        break;
                    case EA_MODE_PC_INDIRECT_DISP:
                        short_cyc = 8;
                        long_cyc = 12;
                        break;
                    case EA_MODE_PC_INDIRECT_DISP_INDEXED:
                        short_cyc = 10;
                        long_cyc = 14;
                        break;
                    case EA_MODE_IMMEDIATE:
                        short_cyc = 4;
                        long_cyc = 8;
                        break;
                }
                break;
        }
        // then take it or leave it
        if (eaCode == -1) {
            return long_cyc;
        } else {
            return short_cyc;
        }
    }

    /**
     * Compute access to the effective address and takes the appropriate amount of cycles
     */
    public final boolean decodeEffectiveAddress(int eaMode, int size, int allowedMask) {
        boolean status;
        // Get the appropriate registers & compute
        int idx, reg, mode;
        int long_cyc = 0, short_cyc = 0;

        // Only the low six bits matter here: mode from bits 3-5, register from bits 0-2.
        eaMode &= 0xffff;
        mode = (eaMode & MODE_MASK)>>3;
        reg = eaMode & REG_MASK;

        status = false;
        idx = reg;
        switch (mode) {
            case EA_MODE_DATA_REG:
                // allowedMask bit n permits mode n; for mode 7 the bit is 7 plus the sub-mode,
                // e.g. immediate needs bit 11, which DATA_ADDR has and ALTERABLE_ADDR lacks.
                if ((allowedMask&(1<<EA_MODE_DATA_REG))!=0) {
                    type = REG_D;
                    idx = reg;
                    long_cyc = short_cyc = 0;
                    status = true;
                } else {
                    System.out.println("Illegal EA_MODE_DATA_REG for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            case EA_MODE_ADDR_REG:
                if ((allowedMask&(1<<EA_MODE_ADDR_REG))!=0) {
                    type = REG_A;
                    // resolveRegIndex maps A7 to the stack pointer in use, here and in every
                    // address-register mode below.
                    idx = this.resolveRegIndex(reg);
                    long_cyc = short_cyc = 0;
                    status = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_REG mode for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            case EA_MODE_ADDR_INDIRECT:
                if ((allowedMask & (1 << EA_MODE_ADDR_INDIRECT)) != 0) {
                    type = MEMORY;
                    idx = resolveRegIndex(reg);
                    // The register value is used as is; the 24-bit cut happens later in readMemory
                    // and writeMemory.
                    memoryAddr = this.A[idx];
                    long_cyc = 8;
                    short_cyc = 4;
                    status = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            case EA_MODE_ADDR_INDIRECT_POST: {
                final boolean isSSP;
                if ((allowedMask&(1<<EA_MODE_ADDR_INDIRECT_POST))!=0) {
                    type = MEMORY;
                    // Tests the register field, so either stack pointer counts, whichever
                    // resolveRegIndex picks.
                    isSSP = reg==7;
                    idx = resolveRegIndex(reg);
                    // The address is taken before the increment: a word access through (A0)+ with
                    // A0 = 0x1000 uses 0x1000 and leaves A0 at 0x1002.
                    memoryAddr = this.A[idx];
                    switch (size){
                        case SIZE_BYTE:
                            // The stack pointer always stays word aligned
                            if(isSSP) {
                                this.A[idx] += 2;
                            } else {
                                this.A[idx]++;
                            } break;
                        case SIZE_WORD:
                            this.A[idx] += 2;
                            break;
                        case SIZE_LONG:
                            this.A[idx] += 4;
                            break;
                        default:
                            System.out.println("Illegal size for indirect post increment EA mode !");
                            System.exit(SUCCESS);
                            break;
                    }
                    long_cyc = 8;
                    short_cyc = 4;
                    status = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT_POST for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            }
            case EA_MODE_ADDR_INDIRECT_PRE: {
                boolean isSSP;
                if ((allowedMask&(1<<EA_MODE_ADDR_INDIRECT_PRE))!=0) {
                    type = MEMORY;
                    isSSP = reg==7;
                    idx = resolveRegIndex(reg);
                    switch (size) {
                        case SIZE_BYTE:
                            // The stack pointer always stays word aligned
                            if(isSSP) {
                                this.A[idx] -= 2;
                            } else {
                                this.A[idx]--;
                            } break;
                        case SIZE_WORD:
                            this.A[idx] -= 2;
                            break;
                        case SIZE_LONG:
                            // Code to patch the address register in move.l -(a0), xxx and -(a0), -(a1)
                            if (this.previousMode != EA_MODE_ADDR_INDIRECT_PRE && (this.currentOpcode>>12&0xF)==2) {
                                this.hackMoveLPredec = true;
                            }
                            this.A[idx] -= 4;
                            break;
                        default:
                            System.out.println("Illegal size for indirect pre decrement EA mode !");
                            System.exit(SUCCESS);
                            break;
                    }
                    // The decrement comes first and the new value is the address: a long -(A0)
                    // with A0 = 0x1000 uses 0x0FFC.
                    memoryAddr = this.A[idx];
                    long_cyc = 10;
                    short_cyc = 6;
                    status = true;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT_PRE for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            }
            case EA_MODE_ADDR_INDIRECT_DISP:
                if ((allowedMask&(1<<EA_MODE_ADDR_INDIRECT_DISP))!=0) {
                    type = MEMORY;
                    short disp;
                    idx = resolveRegIndex(reg);
                    // fetchImmWord is zero-extended, so the short cast sign-extends it: extension
                    // 0xFFFE gives -2.
                    memoryAddr = this.A[idx] + (disp = (short)fetchImmWord());
                    long_cyc = 12;
                    short_cyc = 8;
                    status = true;
                } else {
                    System.out.println("Illegal EA mode for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            case EA_MODE_ADDR_INDIRECT_DISP_INDEXED: {
                if ((allowedMask&(1<<EA_MODE_ADDR_INDIRECT_DISP_INDEXED))!=0) {
                    type = MEMORY;
                    idx = resolveRegIndex(reg);
                    // Extension word: bit 15 picks A or D, bits 12-14 the register, bit 11 a long
                    // index or a sign-extended word index, bits 0-7 a signed displacement.
                    final short ext = (short)fetchImmWord();
                    // Here disp is BYTE(8)
                    final byte disp8 = (byte)(ext&0xFF);
                    final boolean xn = ((ext&0x8000)!=0)  ;
                    final int rn = (ext&0x7000)>>12;
                    final int[] reg_ = xn ? this.A : this.D;
                    int rt = reg_[xn ? resolveRegIndex(rn) : rn];
                    final boolean WL = (ext&0x800)!=0; // word/long index
                    // Example: A0 = 0x1000 and extension 0x1004 give D1 as a word index with
                    // displacement 4, so the address is 0x1004 + (short)D1.
                    memoryAddr = this.A[idx]+disp8+(WL ?  rt : (short)rt);
                    long_cyc = 14;
                    short_cyc = 10;
                    status = true;
                } else {
                    System.out.println("Illegal EA mode for this opcode, exiting !");
                    System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                    System.exit(SUCCESS);
                }
                break;
            }
            case EA_MODE_7:
                switch (reg) {
                    case EA_MODE_ABSOLUTE_SHORT:
                        if ((allowedMask&(1<<(EA_MODE_7+EA_MODE_ABSOLUTE_SHORT)))!=0) {
                            type = MEMORY;
                            // Sign-extended: 0x8000 becomes 0xFFFF8000, which the 24-bit cut in
                            // the memory methods turns into 0xFF8000.
                            memoryAddr = (short)fetchImmWord();
                            long_cyc = 12;
                            short_cyc = 8;
                            status = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                            System.exit(SUCCESS);
                        }
                        break;
                    case EA_MODE_ABSOLUTE_LONG:
                        if ((allowedMask&(1<<(EA_MODE_7+EA_MODE_ABSOLUTE_LONG)))!=0) {
                            type = MEMORY;
                            // All 32 bits are kept here; the memory methods use only the low 24.
                            memoryAddr = fetchImmLong();
                            long_cyc = 16;
                            short_cyc = 12;
                            status = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                            System.exit(SUCCESS);
                        }
                        break;
                    case EA_MODE_PC_INDIRECT_DISP:
                        if ((allowedMask&(1<<(EA_MODE_7+EA_MODE_PC_INDIRECT_DISP)))!=0) {
                            // OLD_PC is captured before fetchImmWord advances PC. The base
                            // is therefore the address of the displacement word itself.
                            final int base = this.OLD_PC;
                            final short disp = (short)fetchImmWord();
                            type = MEMORY;
                            memoryAddr = base + disp;
                            long_cyc = 12;
                            short_cyc = 8;
                            status = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                            System.exit(SUCCESS);
                        }
                        break;
                    case EA_MODE_PC_INDIRECT_DISP_INDEXED:
                        if ((allowedMask&(1<<(EA_MODE_7+EA_MODE_PC_INDIRECT_DISP_INDEXED)))!=0) {
                            type = MEMORY;
                            final short data = (short)fetchImmWord();
                            final int rn = (data&0x7000)>> 12;
                            final boolean xn = (data&0x8000)!=0;
                            final int[] reg_ = xn ? this.A : this.D;
                            final boolean WL = (data&0x800)!=0 ; // word/long index
                            // Same extension word layout as the address-register indexed mode, but
                            // the base is OLD_PC instead of an address register.
                            memoryAddr = OLD_PC +(byte)(data&0xFF)+(WL ?  reg_[xn ? resolveRegIndex(rn) : rn] : (short)reg_[xn ? resolveRegIndex(rn) : rn]);
                            long_cyc = 14;
                            short_cyc = 10;
                            status = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                            System.exit(SUCCESS);
                        }
                        break;
                    case EA_MODE_IMMEDIATE:
                        if ((allowedMask&(1<<(EA_MODE_7+EA_MODE_IMMEDIATE)))!=0) {
                            type = IMMEDIATE;
                            // memoryAddr is the address of the immediate data, taken before
                            // fetchImmediate moves PC past it; a byte immediate still uses a full
                            // word.
                            memoryAddr = this.PC;
                            immValue = fetchImmediate(size);
                            long_cyc = 8;
                            short_cyc = 4;
                            status = true;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                            System.exit(SUCCESS);
                        }
                        break;
                    default:
                        System.out.println("PC=0x"+Integer.toHexString(PC)+" SR=0x"+Integer.toHexString(getStatusRegister())+" Opcode=0x"+Integer.toHexString(eaMode));
                        System.out.println("Illegal EA mode for this opcode, exiting !");
                        System.exit(SUCCESS);
                        break;
                }
                break;
        }
        // Set the global variables
        this.reg_num = idx;
        this.previousMode = mode; // Used by move.l for the pre-decrement hack
        // Update the cycles count according to effective address mode
        this.cycles += size==SIZE_LONG ? long_cyc : short_cyc;
        return status;
    }


    // Replacement to the previous function for better code reuse
    public final void writeEffectiveAddress(int value, int size) {
        // An IMMEDIATE operand has no case of its own and reaches the default branch.
        switch (this.type) {
            case MEMORY: // MEMORY INDIRECT
                this.writeMemory(value, memoryAddr, size);
                break;
            case REG_A: // REGISTER DIRECT ADDRESS
                // Only the bits of the operand size are replaced
                final int mask = M68kTables.sizeMask[size];
                this.A[this.reg_num] = (this.A[this.reg_num]&~mask)|(value&mask);
                break;
            case REG_D: // REGISTER DIRECT DATA
                final int mask_ = M68kTables.sizeMask[size];
                this.D[this.reg_num] = (this.D[this.reg_num]&~mask_)|(value&mask_);
                break;
            default:
                System.out.println("Illegal EA parameter, exiting !");
                System.exit(-1);
                break;
        }
    }

    public final int getEffectiveAddress() {
        // Address left by the last decode; for an immediate it points at the data in the
        // instruction stream.
        return this.memoryAddr;
    }

    public final int readEffectiveAddress(int size) {
        // Register values come back masked to the operand size and not sign-extended; immediates
        // return immValue as fetched, with no mask.
        switch (this.type) {
            case MEMORY: // Memory indirect
                return readMemory(this.memoryAddr, size);
            case REG_A: // Register direct address
                return this.A[this.reg_num] & M68kTables.sizeMask[size];
            case REG_D: // Register direct data
                return this.D[this.reg_num] & M68kTables.sizeMask[size];
            case IMMEDIATE: // Immediate
                return this.immValue;
            default:
                System.out.println("Illegal EA parameter, exiting !");
                System.exit(-1);
                break;
        }
        return 0;
    }
}
