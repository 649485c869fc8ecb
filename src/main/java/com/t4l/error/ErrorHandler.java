package com.t4l.error;

/**
 * Something that deals with throwables nobody else caught (see
 * <code>ErrorManager.addErrorHandler()</code>).
 */
public interface ErrorHandler {
	/**
	 * Deals with a throwable, if it can.
	 *
	 * @return true if the throwable was dealt with, so no other handler needs to see it
	 */
	public boolean handleThrowable(Throwable t);
}
