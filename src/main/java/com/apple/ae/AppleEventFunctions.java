/*
 * Declares static native entry points into the Carbon framework for installing, removing and
 * looking up Apple Event handlers, reading event parameters and querying manager info. Array
 * arguments carry output values back from the native calls. The static initializer creates a
 * Linker from this class and builds the two MRJOSType constants.
 */
package com.apple.ae;

import com.apple.jdirect.SharedLibrary;
import com.apple.mrj.MRJOSType;
import com.apple.mrj.jdirect.Linker;

public class AppleEventFunctions implements SharedLibrary
{
	public static final String JDirect_MacOSX = "/System/Library/Frameworks/Carbon.framework/Carbon";
	static Object linkage;
	public static final MRJOSType kTypeShortInteger;
	public static final MRJOSType kKeyAERecorderCount;
	
	public static native int AEInstallEventHandler(int eventClass, int eventID,
			int handler, int handlerRefcon, boolean isSysHandler);
	public static native int AERemoveEventHandler(int eventClass, int eventID, int handler, boolean isSysHandler);
	public static native int AEGetParamPtr(int theAppleEventAddress, int theAEKeywordAddress, int desiredType, int[] typeCodeAddress,
			int[] dataPtrAddress, int maximumSizeAsInt, int[] actualSizeAddress);
	public static native int AEManagerInfo(int keyword, int[] result);
	/**
	 * Passes a one-element array to receive the value for the recorder-count keyword, and returns
	 * -1 when the native call returns nonzero.
	 */
	static public int getAEManagerInfo()
	{
		int[]	result = new int[1];
		
		if (AEManagerInfo(kKeyAERecorderCount.toInt(), result) == 0) return result[0];
		else return -1;
	}

	public static native int AEGetEventHandler(int theAEEventClass, int theAEEventID, int[] theHandlerAddress, int[] theRefconAddress, boolean isSysHandler);
	
	public static void initAE()
	{
		CPSRegisterWithServer(2);
	}
	static private native int CPSRegisterWithServer(int targetProcess);

	static {
		// Loads the Class object through loadClass only while the cached field is null, then
		// reuses it.
		linkage = new Linker(AppleEventFunctions.appleEventFunctionsClass == null?
						(AppleEventFunctions.appleEventFunctionsClass = loadClass("com.apple.ae.AppleEventFunctions")):
						AppleEventFunctions.appleEventFunctionsClass);
		kTypeShortInteger = new MRJOSType("shor");
		kKeyAERecorderCount = new MRJOSType("recr");
	}

	static Class appleEventFunctionsClass;

	/**
	 * Rethrows a missing class as NoClassDefFoundError, which is unchecked and so can leave the
	 * static initializer.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
