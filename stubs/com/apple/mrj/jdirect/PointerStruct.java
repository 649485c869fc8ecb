/*
 * Stand-in for com.apple.mrj.jdirect.PointerStruct of the Mac OS JDirect bridge (not served):
 * a C struct reached through a native address, here an address of the simulated heap (Heap)
 * that SystemFunctions.malloc hands out. Fields are big-endian.
 */
package com.apple.mrj.jdirect;

public abstract class PointerStruct {
	private final int fAddress;

	protected PointerStruct(int address) {
		fAddress = address;
	}

	/** Size of the struct in bytes. */
	public abstract int getSize();

	public int getPointer() {
		return fAddress;
	}

	/** A copy of the whole struct, getSize() bytes. */
	public byte[] getBytes() {
		return Heap.read(fAddress, getSize());
	}

	public byte getByteAt(int offset) {
		return Heap.read(fAddress + offset, 1)[0];
	}

	public short getShortAt(int offset) {
		return Heap.readShort(fAddress + offset);
	}

	public int getIntAt(int offset) {
		return Heap.readInt(fAddress + offset);
	}

	public byte[] getBytesAt(int offset, int length) {
		return Heap.read(fAddress + offset, length);
	}

	public void setIntAt(int offset, int value) {
		Heap.writeInt(fAddress + offset, value);
	}
}
