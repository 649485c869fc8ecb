/*
 * Part of the stand-in for the Mac OS JDirect bridge (not served): a simulated 32-bit C heap.
 * JDirect code holds native addresses in Java ints; on a 64-bit VM real pointers do not fit, so
 * SystemFunctions.malloc hands out int addresses of blocks kept here, and PointerStruct and the
 * host read and write them (big-endian, as on the PowerPC Macs the code was written for).
 */
package com.apple.mrj.jdirect;

import java.util.Map;
import java.util.TreeMap;

final class Heap {
	private static final TreeMap blocks = new TreeMap(); // Integer address -> byte[]
	private static int next = 0x00100000;

	private Heap() {
	}

	/** A new zeroed block; 0 (NULL) for a negative size. */
	static synchronized int malloc(int size) {
		if (size < 0)
			return 0;
		int address = next;
		// 8-byte aligned, with a gap so that addresses one past a block are not another block
		next += ((Math.max(size, 1) + 7) & ~7) + 8;
		blocks.put(new Integer(address), new byte[size]);
		return address;
	}

	/** Unknown addresses and double frees are ignored. */
	static synchronized void free(int address) {
		blocks.remove(new Integer(address));
	}

	/** Copies len bytes from address. */
	static synchronized byte[] read(int address, int len) {
		Map.Entry e = find(address, len);
		byte[] b = new byte[len];
		System.arraycopy(e.getValue(), address - base(e), b, 0, len);
		return b;
	}

	/** Copies len bytes of data, from off, to address. */
	static synchronized void write(int address, byte[] data, int off, int len) {
		Map.Entry e = find(address, len);
		System.arraycopy(data, off, e.getValue(), address - base(e), len);
	}

	static int readInt(int address) {
		byte[] b = read(address, 4);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	static short readShort(int address) {
		byte[] b = read(address, 2);
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	static void writeInt(int address, int v) {
		write(address, new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v }, 0, 4);
	}

	/**
	 * The block holding address..address+len-1. A bad address throws instead of crashing the
	 * process as it would in C.
	 */
	private static Map.Entry find(int address, int len) {
		Map.Entry e = blocks.floorEntry(new Integer(address));
		if (e != null && len >= 0 && address - base(e) + len <= ((byte[]) e.getValue()).length)
			return e;
		throw new IllegalArgumentException("bad address 0x" + Integer.toHexString(address) + " (" + len + " bytes)");
	}

	private static int base(Map.Entry e) {
		return ((Integer) e.getKey()).intValue();
	}
}
