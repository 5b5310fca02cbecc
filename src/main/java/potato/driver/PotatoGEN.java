package potato.driver;

import potato.gpu.VideoDisplayProcessor;
import potato.soundchip.FmSoundChip;
import potato.soundchip.PsgSoundChip;

/**
 * Sega Genesis driver.
 */
public final class PotatoGEN extends PotatoDriver {
	FmSoundChip ym2612;
	PsgSoundChip sn76496;
	VideoDisplayProcessor gpu;

	public int getScreenWidth() { return 320; }
	public int getScreenHeight() { return 224; }
	public int getMaxScanlines() { return 0; }
	public int getSoundChannelCount() { return 0; }
	public int getPixelFormat() { return 320; }
	public int getRegionCode() { return 224; }
	public int getScanlineCount() { return 262; }
	public float getAspectRatio() { return 1; }
	public int getSoundSamplingRate() { return 22050; }
	public int getSoundClockRate() { return 60; }
	public int getSoundBitDepth() { return 16; }
	public int getStateSize() { return 0; }
	public void setMode(int mode) { }
	public void reset() { }
	public void writeControl(int data) { }
	public void renderScanline(int line, boolean force) { }

	public int read(int address) { return 0xff; }
	public void write(int address, int data) { }
	public int readByte(int address) { return 0xff; }
	public int readWord(int address) { return 0xffff; }
	public void writeByte(int address, int data) { }
	public void writeWord(int address, int data) { }
	public int readBusWord(int address) { return readWord(address); }
}
