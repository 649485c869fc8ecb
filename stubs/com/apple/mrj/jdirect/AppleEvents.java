/*
 * Part of the stand-in for the Mac OS Apple Event Manager reached through JDirect (not served):
 * event handlers installed by (event class, event ID) and the parameters of the events the host
 * sends to them (com.apple.ae.AppleEventFunctions).
 */
package com.apple.mrj.jdirect;

import java.util.Hashtable;

final class AppleEvents {
	static final int noErr = 0;
	static final int paramErr = -50;
	static final int errAECoercionFail = -1700;
	static final int errAEDescNotFound = -1701;
	static final int errAEHandlerNotFound = -1717;
	static final int typeWildCard = 0x2a2a2a2a; // '****'
	static final int keyAERecorderCount = 0x72656372; // 'recr'

	private static final Hashtable handlers = new Hashtable(); // Long (class, id) -> int[] {proc, refcon}
	private static final Hashtable events = new Hashtable(); // Integer event -> Hashtable keyword -> int[] {type, value, size}
	private static int nextEvent = 0x00300000;

	private AppleEvents() {
	}

	private static Long key(int eventClass, int eventID) {
		return new Long(((long) eventClass << 32) | (eventID & 0xffffffffL));
	}

	/** A second handler for the same event replaces the first. */
	static int installEventHandler(int eventClass, int eventID, int proc, int refcon) {
		handlers.put(key(eventClass, eventID), new int[] { proc, refcon });
		return noErr;
	}

	static int removeEventHandler(int eventClass, int eventID, int proc) {
		int[] h = (int[]) handlers.get(key(eventClass, eventID));
		if (h == null || h[0] != proc)
			return errAEHandlerNotFound;
		handlers.remove(key(eventClass, eventID));
		return noErr;
	}

	static int getEventHandler(int eventClass, int eventID, int[] proc, int[] refcon) {
		int[] h = (int[]) handlers.get(key(eventClass, eventID));
		if (h == null)
			return errAEHandlerNotFound;
		proc[0] = h[0];
		refcon[0] = h[1];
		return noErr;
	}

	/** The number of Apple event recorders: none records here. */
	static int managerInfo(int keyword, int[] result) {
		if (keyword != keyAERecorderCount)
			return paramErr;
		result[0] = 0;
		return noErr;
	}

	/**
	 * Reads a parameter of an event being handled: its value to data[0], its type and size.
	 */
	static int getParamPtr(int event, int keyword, int desiredType, int[] actualType, int[] data, int maxSize, int[] actualSize) {
		Hashtable params = (Hashtable) events.get(new Integer(event));
		int[] p = params == null ? null : (int[]) params.get(new Integer(keyword));
		if (p == null)
			return errAEDescNotFound;
		// The Apple Event Manager coerces a parameter to the desired type. Here only the stored
		// type or typeWildCard is accepted, and the value is a single int in data[0], not bytes
		// copied into a buffer.
		if (desiredType != p[0] && desiredType != typeWildCard)
			return errAECoercionFail;
		if (actualType != null)
			actualType[0] = p[0];
		if (data != null && maxSize > 0)
			data[0] = p[1];
		if (actualSize != null)
			actualSize[0] = p[2];
		return noErr;
	}

	/**
	 * Sends an event to its installed handler as (event, reply 0, refcon); params holds keyword,
	 * type, value and size for each parameter. False if no handler is installed.
	 */
	static boolean send(int eventClass, int eventID, int[][] params) {
		int[] h = (int[]) handlers.get(key(eventClass, eventID));
		if (h == null)
			return false;
		Hashtable p = new Hashtable();
		for (int i = 0; i < params.length; i++)
			p.put(new Integer(params[i][0]), new int[] { params[i][1], params[i][2], params[i][3] });
		int event;
		synchronized (events) {
			event = nextEvent;
			nextEvent += 16;
			events.put(new Integer(event), p);
		}
		try {
			MethodClosure.invoke(h[0], new int[] { event, 0, h[1] });
		} finally {
			events.remove(new Integer(event));
		}
		return true;
	}
}
