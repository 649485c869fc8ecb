/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

/** The result of compressing one frame. */
public class CompressedFrameInfo {
	private final int dataSize, similarity;

	CompressedFrameInfo(int dataSize, int similarity) {
		this.dataSize = dataSize;
		this.similarity = similarity;
	}

	public int getDataSize() {
		return dataSize;
	}

	/** 0: the frame shares nothing with the previous one (a key frame). */
	public int getSimilarity() {
		return similarity;
	}
}
