package com.t4l.qt;

import com.obberex.qt.QTImage;
import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTUtils;

/**
 * Reads the frames of a movie through QuickTime: one frame for each sample of its first video
 * track, taken from the movie's picture at the sample's time. Each sound track of the movie
 * becomes an audio track holding one entry (a WAV copy) at the sound's start time.
 */
public class QTFrameImporter extends FrameImporter implements StdQTConstants {
	final Movie movie;
	final Dimension size;
	/** The start of each frame, in movie time; one more entry at the end. */
	final int[] times;
	AudioTrack[] audioTracks;

	public QTFrameImporter(File file) throws QTException {
		// The session is open only while the movie and its sample times are read.
		super(file);
		QTSession.open();
		try {
			movie = MiscQT.readMovie(file);
			QDRect r = movie.getBounds();
			size = new Dimension(r.getWidth(), r.getHeight());
			Track video = null;
			// Track numbers start at 1; the first video track found is used.
			for (int i = 1; i <= movie.getTrackCount() && video == null; i++) {
				if (movie.getTrack(i).getMedia() instanceof VideoMedia)
					video = movie.getTrack(i);
			}
			// A movie without video or with empty bounds cannot give frames.
			if (video == null || size.width <= 0 || size.height <= 0)
				throw new QTException("The movie \"" + file.getName() + "\" has no pictures.");
			times = getSampleTimes(video);
		} finally {
			QTSession.close();
		}
	}

	/** Walks the samples of the track's media, from the start of the track to its end. */
	private int[] getSampleTimes(Track t) throws QTException {
		Media m = t.getMedia();
		int mediaScale = m.getTimeScale();
		int scale = movie.getTimeScale();
		int end = t.getOffset() + t.getDuration();
		Vector v = new Vector();
		// The first frame starts where the track starts; each later entry is the next sample
		// found.
		v.add(Integer.valueOf(t.getOffset()));
		int mediaTime = t.trackTimeToMediaTime(t.getOffset());
		while (true) {
			// Asks for the next media sample after mediaTime; a negative time means there is none.
			TimeInfo ti = m.getNextInterestingTime(nextTimeMediaSample, mediaTime, 1);
			if (ti.time < 0)
				break;
			// Media time to movie time: e.g. 2997 media units at a media scale of 2997 and a movie
			// scale of 600 give 600 after the offset.
			int movieTime = t.getOffset() + (int) Math.round((ti.time - t.trackTimeToMediaTime(t.getOffset())) * (double) scale / mediaScale);
			// Samples at or past the track's end are not frames.
			if (movieTime >= end)
				break;
			v.add(Integer.valueOf(movieTime));
			mediaTime = ti.time;
		}
		// The closing entry makes frame n last from times[n] to times[n+1]; a track with one
		// sample gives two entries and one frame.
		v.add(Integer.valueOf(end));
		int[] r = new int[v.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ((Integer) v.get(i)).intValue();
		return r;
	}

	public Dimension getDimensions() {
		return new Dimension(size);
	}

	public int getTimeScale() {
		return movie.getTimeScale();
	}

	public int getEstimatedFrameCount() {
		// The final entry only closes the last frame.
		return times.length - 1;
	}

	public int getFrameLength(int frame) {
		// Valid for frames 0 to getEstimatedFrameCount() - 1.
		return times[frame + 1] - times[frame];
	}

	public BufferedImage getFrame(int frame) throws Exception {
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		// An out-of-range frame leaves the new image fully transparent.
		getFrame(frame, img);
		return img;
	}

	public boolean getFrame(int frame, BufferedImage image) throws Exception {
		if (frame < 0 || frame >= times.length - 1)
			return false;
		BufferedImage pict = QTImage.getImageFromPict(movie.getPict(times[frame]));
		Graphics2D g = image.createGraphics();
		// The movie's picture is scaled to fill the given image, whatever its size.
		g.drawImage(pict, 0, 0, image.getWidth(), image.getHeight(), null);
		g.dispose();
		return true;
	}

	/** An audio track for each sound track of the movie, holding its sound as one entry. */
	public synchronized AudioTrack[] getAudioTracks() {
		// Computed once and kept, including an empty result after a failure; synchronized so two
		// callers do not export twice.
		if (audioTracks != null)
			return audioTracks;
		Vector v = new Vector();
		try {
			for (int i = 1; i <= movie.getTrackCount(); i++) {
				Track t = movie.getTrack(i);
				if (!(t.getMedia() instanceof SoundMedia))
					continue;
				File wav = File.createTempFile("movie sound", ".wav");
				wav.deleteOnExit();
				// Exports only track t, over the whole movie's duration, as WAV.
				new MovieExporter(QTUtils.toOSType("WAVE")).toFile(new QTFile(wav), movie, t, 0, movie.getDuration());
				// Start time in seconds: e.g. an offset of 1200 at a time scale of 600 gives 2.0.
				AudioEntry e = new AudioEntry(t.getOffset() / (double) movie.getTimeScale(), wav, getFile().getName());
				AudioTrack track = new AudioTrack();
				track.addAudioEntry(e, e.getStartTime());
				v.add(track);
			}
		} catch (Exception e) {
			// The tracks made before the failure are kept.
			System.err.println("QTFrameImporter: the sound of \"" + getFile().getName() + "\" could not be read (" + e + ").");
		}
		audioTracks = (AudioTrack[]) v.toArray(new AudioTrack[v.size()]);
		return audioTracks;
	}
}
