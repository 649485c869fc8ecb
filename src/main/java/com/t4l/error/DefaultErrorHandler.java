package com.t4l.error;

/**
 * The last handler asked: it prints the throwable's stack trace and shows its message in
 * the error dialog.
 */
public class DefaultErrorHandler implements ErrorHandler {
	public boolean handleThrowable(Throwable t) {
		// Always true, so no handler after this one sees the throwable.
		ErrorManager.showErrorDialog(t, t instanceof Error, true);
		return true;
	}
}
