package com.apple.speech.synthesis;

import com.apple.mrj.jdirect.MethodClosure;

import java.util.Vector;

// a thunk to describe a upp glue routine to surface upcall to java.
class UPPMethodThunk extends MethodClosure {

	/**
	 * Listeners for the one callback this thunk forwards; never null after construction.
	 */
	Vector fListeners;
	UPPMethodThunk(Object target, String methodName,String sig) {
		super(target,methodName,sig);
		fListeners = new Vector();
	}
}
