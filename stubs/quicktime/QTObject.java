/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime;

/** The base of QuickTime objects, which are disposed of explicitly. */
public class QTObject {
	/** Releases the object; the stand-in's objects live in Java memory, so nothing is left to release. */
	public void disposeQTObject() throws QTException {
	}
}
