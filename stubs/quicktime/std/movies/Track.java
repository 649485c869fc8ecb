/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.media.Media;

/**
 * A track of a movie: its media, and the one edit that places a part of the media (from
 * mediaTime, mediaDuration long, in media time) at trackStart (in movie time).
 */
public class Track extends QTObject {
	final Movie movie;
	final float width, height, volume;
	Media media;
	int trackStart, mediaTime, mediaDuration;
	float rate = 1;

	Track(Movie movie, float width, float height, float volume) {
		this.movie = movie;
		this.width = width;
		this.height = height;
		this.volume = volume;
	}

	public Media getMedia() {
		return media;
	}

	/** Stand-in internal: called by a new Media for its track. */
	public void setMedia(Media m) {
		media = m;
	}

	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws QTException {
		if (media == null || trackStart < 0 || mediaTime < 0 || mediaDuration < 0 || mediaRate <= 0)
			throw new QTException(-50);
		// This replaces the track's one edit, unlike QuickTime, where each call inserts an edit
		// and shifts later ones.
		this.trackStart = trackStart;
		this.mediaTime = mediaTime;
		this.mediaDuration = mediaDuration;
		this.rate = mediaRate;
	}

	/** The length of the track's edit, in movie time. */
	public int getDuration() {
		if (media == null)
			return 0;
		return (int) Math.round(mediaDuration * (double) movie.getTimeScale() / media.getTimeScale() / rate);
	}

	/** The time in the movie at which the track starts. */
	public int getOffset() {
		return trackStart;
	}

	/** The media time shown at a movie time, or -1 outside the track. */
	public int trackTimeToMediaTime(int movieTime) {
		if (media == null || movieTime < trackStart || movieTime >= trackStart + getDuration())
			return -1;
		return mediaTime + (int) ((movieTime - trackStart) * (double) media.getTimeScale() / movie.getTimeScale() * rate);
	}
}
