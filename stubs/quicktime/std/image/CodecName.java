/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

/** The name of one codec. */
public class CodecName {
	private final int cType;
	private final String typeName;

	CodecName(int cType, String typeName) {
		this.cType = cType;
		this.typeName = typeName;
	}

	public int getCType() {
		return cType;
	}

	public String getTypeName() {
		return typeName;
	}
}
