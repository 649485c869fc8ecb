/*
 * Stand-in for the class of the same name in Sun's Jimi image library (com.sun.jimi, not served
 * by any registry). Only the members the project calls; JPEG encoding is handed on to
 * javax.imageio.
 */
package com.sun.jimi.core;

/** An image could not be encoded. */
public class JimiException extends Exception {
	private static final long serialVersionUID = 1L;

	public JimiException(String message) {
		super(message);
	}

	public JimiException(String message, Throwable cause) {
		super(message, cause);
	}
}
