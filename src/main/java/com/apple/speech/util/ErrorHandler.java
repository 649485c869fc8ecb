package com.apple.speech.util;

/*

ErrorHandler
------------
A class to package all the error handling for the application.

*/

public class ErrorHandler {

	/**
	 * Carries the nonzero status code returned by a native call.
	 */
	public static class ErrorHandlerThrowable extends Throwable  {
		private int fStatus = 0;
		public ErrorHandlerThrowable (int status) {
			fStatus = status;
		}
		
		public int getStatus() {
			return fStatus;
		}
		
		/*--------------------------
		 *	p r i n t S t a c k T r a c e
		 *--------------------------*/
		public void printStackTrace() {
			System.err.println("ErrorHandler.chechStatus(\"" + fStatus + "\") :");
			super.printStackTrace();
		}
	}
		
	/**
	 * Status 0 gives null. Any other status yields a throwable that is printed but not thrown, so
	 * the caller decides whether to throw it.
	 */
	public ErrorHandlerThrowable checkStatus(int status) {
		if (status == 0) return null;

		ErrorHandlerThrowable t = new ErrorHandlerThrowable(status);
		t.printStackTrace();
		return t;
	}
}
