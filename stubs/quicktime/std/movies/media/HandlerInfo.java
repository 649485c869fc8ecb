/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

/** Names the handler of a media: subType is its kind ('vide', 'soun', 'musi', ...). */
public class HandlerInfo {
	public final int subType;

	HandlerInfo(int subType) {
		this.subType = subType;
	}
}
