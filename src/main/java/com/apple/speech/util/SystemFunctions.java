/*
 * Exposes native malloc and free as int addresses, plus a helper that builds a zero-terminated
 * byte copy of a string. The static linkage field binds the natives to the library named by
 * JDirect_MacOSX at class load.
 */
package com.apple.speech.util;

import com.apple.jdirect.SharedLibrary;
import com.apple.mrj.jdirect.Linker;

public class SystemFunctions implements SharedLibrary {
    
    /**
     * Returns the block's address as an int; the caller must later hand it to freeMem once.
     */
    public static int mallocMem(int size) {
        return malloc(size);
    }
    
    public static void freeMem(int block) {
        free(block);
    }
    
    public static final String JDirect_MacOSX = "/System/Library/Frameworks/System.framework/System";
    
    private native static int malloc(int sz);
    private native static void free(int ptr);
    
    static Class loadClass (String className) {
        try {
            Class cls = Class.forName(className);
            return cls;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static byte[] getCharPtr(String str) {
        byte[] tempBytes;
        int byteCount = str.length();
        
        tempBytes = new byte[byteCount + 1];
        // This getBytes overload keeps only the low eight bits of each char, so "Hi" becomes 72,
        // 105 and then the terminator.
        str.getBytes(0, byteCount, tempBytes, 0);
        
        // Zero terminator, so native code can read the bytes as a C string.
        tempBytes[byteCount] = 0;
        
        return tempBytes;
    }

    /**
     * Binds the native methods when the class loads; the cached class field keeps the value
     * assigned here.
     */
    static Object linkage = new Linker((SystemFunctions.cachedSystemFunctionsClass != null) ? SystemFunctions.cachedSystemFunctionsClass : (SystemFunctions.cachedSystemFunctionsClass = loadClass("com.apple.speech.util.SystemFunctions")));

    private static Class cachedSystemFunctionsClass;
}
