/*
 * Stand-in for com.apple.mrj.jdirect.MethodClosure of the Mac OS JDirect bridge (not served).
 * JDirect made a C function pointer that called a Java method; here getProc() is a number the
 * host keeps, and the host calls the method through invoke(proc, args).
 */
package com.apple.mrj.jdirect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class MethodClosure {
	private static final Hashtable closures = new Hashtable(); // Integer proc -> MethodClosure
	private static int nextProc = 0x00010000;

	private final Object fTarget;
	private final Method fMethod;
	private final int fProc;

	/**
	 * @param target the object the method is called on
	 * @param methodName a method of the target's class (any access), taking ints only
	 * @param jvmSignature its JVM signature, e.g. "(III)I"
	 */
	public MethodClosure(Object target, String methodName, String jvmSignature) {
		fTarget = target;
		fMethod = findMethod(target.getClass(), methodName, jvmSignature);
		fMethod.setAccessible(true);
		synchronized (closures) {
			fProc = nextProc;
			nextProc += 16;
			closures.put(new Integer(fProc), this);
		}
	}

	/** The "function pointer" to hand to the host. */
	public int getProc() {
		return fProc;
	}

	/**
	 * Calls the closure registered as proc; the result of an int method, else 0.
	 * @throws IllegalArgumentException for an unknown proc
	 */
	static int invoke(int proc, int[] args) {
		MethodClosure c = (MethodClosure) closures.get(new Integer(proc));
		if (c == null)
			throw new IllegalArgumentException("no method closure at 0x" + Integer.toHexString(proc));
		Object[] a = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = new Integer(args[i]);
		try {
			Object r = c.fMethod.invoke(c.fTarget, a);
			return (r instanceof Integer) ? ((Integer) r).intValue() : 0;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
	}

	private static Method findMethod(Class c, String name, String sig) {
		String params = sig.substring(sig.indexOf('(') + 1, sig.indexOf(')'));
		Class[] types = new Class[params.length()];
		for (int i = 0; i < types.length; i++) {
			if (params.charAt(i) != 'I')
				throw new IllegalArgumentException("only int parameters are supported: " + sig);
			types[i] = Integer.TYPE;
		}
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				return k.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
			}
		}
		throw new IllegalArgumentException("no method " + name + sig + " in " + c.getName());
	}
}
