/*
 * Stand-in for com.apple.jdirect.SharedLibrary of the Mac OS JDirect bridge (not served).
 * A class implementing it declares JDirect_MacOSX, the framework its native methods come from;
 * here com.apple.mrj.jdirect.Linker binds them to the JNI library "jdirectshim" instead.
 */
package com.apple.jdirect;

/**
 * Marker for classes whose native methods are bound by a {@link com.apple.mrj.jdirect.Linker}.
 */
public interface SharedLibrary {
}
