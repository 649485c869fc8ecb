/*
 * Unchecked exception carrying only a message, thrown when an instance handshake gets the wrong
 * reply.
 */
package com.t4l.doc;

class ConsolidatorException14 extends RuntimeException {
	public ConsolidatorException14(String s) {
		super(s);
	}
}
