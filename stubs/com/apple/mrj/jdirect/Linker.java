/*
 * Stand-in for com.apple.mrj.jdirect.Linker of the Mac OS JDirect bridge (not served).
 * JDirect bound the native methods of a SharedLibrary class to a Carbon framework; here every
 * such native is a JNI forwarder in libjdirectshim (stubs/native/jdirectshim.c) that calls the
 * Java host in Natives.
 */
package com.apple.mrj.jdirect;

/**
 * Made in the static initializer of each class with JDirect natives, before any native call.
 */
public class Linker {
	private static boolean loaded = false;

	/** The Java side of the host, which the forwarders of the library call. */
	private static Class host;

	/**
	 * Loads the JNI library of the host once per VM; a missing library fails the class that
	 * builds the linker, as a missing framework did.
	 */
	public Linker(Class c) {
		// c is ignored here, and one library serves every class; JDirect linked the natives of
		// that class.
		load();
	}

	private static synchronized void load() {
		if (!loaded) {
			System.loadLibrary("jdirectshim");
			host = Natives.class;
			loaded = true;
		}
	}
}
