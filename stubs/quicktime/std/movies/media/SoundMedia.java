/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;

/** Sound: PCM sample data; one media time unit is one sample frame. */
public class SoundMedia extends Media {
	public static final int SOUND = 0x736F756E; // 'soun'

	public SoundMedia(Track track, int timeScale) throws QTException {
		super(track, timeScale, SOUND);
	}

	public SoundDescription getSoundDescription(int index) throws QTException {
		if (index < 1 || index > descriptions.size())
			throw new QTException(-50);
		return (SoundDescription) descriptions.get(index - 1);
	}
}
