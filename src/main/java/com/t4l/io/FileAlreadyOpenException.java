package com.t4l.io;

/**
 * Thrown when a program is asked to open a file that it has open already; the caller
 * need not report it.
 */
public class FileAlreadyOpenException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so the methods that open files need not declare it.
	 */
	public FileAlreadyOpenException(String message) {
		super(message);
	}
}
