/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

/** A codec choice. */
public class CodecComponent {
	public static final CodecComponent anyCodec = new CodecComponent();
	public static final CodecComponent bestFidelityCodec = new CodecComponent();

	private CodecComponent() {
	}
}
