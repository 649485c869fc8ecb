/*
 * Callback object that passes its target, selector and signature unchanged to MethodClosure.
 */
package com.apple.speech.recognition;

import com.apple.mrj.jdirect.MethodClosure;

class RecogMethodThunk extends MethodClosure {
	RecogMethodThunk(Object target, String selector, String upcallSignature) {
		super(target, selector, upcallSignature);
	}
}
