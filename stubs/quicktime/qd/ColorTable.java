/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.qd;

/** A colour table; the project only ever passes null. */
public class ColorTable {
	private ColorTable() {
	}
}
