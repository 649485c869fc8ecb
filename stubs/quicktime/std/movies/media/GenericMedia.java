/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;

/** A media of a kind the stand-in has no handler for; its media type says which. */
public class GenericMedia extends Media {
	private final int mediaType;

	public GenericMedia(Track track, int timeScale, int mediaType) throws QTException {
		super(track, timeScale, mediaType);
		this.mediaType = mediaType;
	}

	public int getMediaType() {
		return mediaType;
	}
}
