package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/**
 * Adds the sounds of an audio track to a movie, each entry at its start time.
 */
public class QTSoundData {

	/**
	 * Adds the entries of the track to the movie.
	 *
	 * @param loop whether looping entries repeat their sound to fill their duration (otherwise
	 *            each plays once, cut at its duration).
	 * @param dataType only entries of this data type are added; null adds all but "music" (MIDI),
	 *            which goes into a movie of its own type only.
	 */
	public static void addAudioTrackToMovie(AudioTrack track, Movie movie, boolean loop, String dataType) throws QTException {
		for (int i = 0; i < track.getAudioEntryCount(); i++) {
			AudioEntry e = track.getAudioEntry(i);
			String type = e.getDataType();
			// With no type given, only "music" entries are skipped; with a type, only matching
			// entries (any case) are added. An entry of null type is added only when no type is
			// given.
			if (dataType == null ? "music".equalsIgnoreCase(type) : !dataType.equalsIgnoreCase(type))
				continue;
			addAudioEntry(e, movie, loop);
		}
	}

	static void addAudioEntry(AudioEntry e, Movie movie, boolean loop) throws QTException {
		Movie sound = MiscQT.readMovie(e.getFile());
		int scale = movie.getTimeScale();
		// start is in the movie's time scale, left in the sound's: e.g. 1.5 s at 600 gives 900.
		int start = (int) Math.round(e.getStartTime() * scale);
		int left = (int) Math.round(e.getDuration() * sound.getTimeScale());
		int length = sound.getDuration();
		// A sound of no length adds nothing and would never use up left.
		if (length <= 0)
			return;
		do {
			// Each pass inserts the sound from its beginning, cut to what is left; e.g. a 10 s
			// sound looping over 25 s inserts 10, 10 and 5 s.
			int d = Math.min(length, left);
			sound.insertSegment(movie, 0, d, start);
			// The inserted length is converted back to the movie's time scale to place the next
			// copy.
			start += (int) Math.round(d * (double) scale / sound.getTimeScale());
			left -= d;
		} while (loop && e.isLooping() && left > 0);
		sound.disposeQTObject();
	}
}
