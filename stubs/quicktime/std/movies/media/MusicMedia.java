/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;

/** Music: a MIDI file as one sample. */
public class MusicMedia extends Media {
	public static final int MUSIC = 0x6D757369; // 'musi'

	public MusicMedia(Track track, int timeScale) throws QTException {
		super(track, timeScale, MUSIC);
	}
}
