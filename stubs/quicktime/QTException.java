/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime;

/** A QuickTime error, with its numeric code. */
public class QTException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public QTException(int code) {
		super(errorCodeToString(code) + " (" + code + ")");
		this.code = code;
	}

	public QTException(String message) {
		super(message);
		code = -50;
	}

	public int errorCode() {
		return code;
	}

	public String errorCodeToString() {
		return errorCodeToString(code);
	}

	public static String errorCodeToString(int code) {
		switch (code) {
		case -27: return "abortErr";
		case -43: return "fnfErr";
		case -47: return "fBsyErr";
		case -48: return "dupFNErr";
		case -50: return "paramErr";
		case -61: return "wrPermErr";
		case -108: return "memFullErr";
		case -2048: return "noMovieFound";
		case -2050: return "badDataRefIndex";
		case -8961: return "cantDoThatInCurrentMode";
		default: return "QuickTime error";
		}
	}
}
