/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime;

/** The base of QuickTime objects, which are disposed of explicitly. */
public class QTObject {
	private boolean disposed;

	/** Releases the object; a second call does nothing. */
	public void disposeQTObject() throws QTException {
		disposed = true;
	}

	/** Stand-in internal: true once disposed. */
	protected boolean isDisposed() {
		return disposed;
	}
}
