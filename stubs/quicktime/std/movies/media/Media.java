/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;

/**
 * The data of a track: samples, each with a duration in the media's time scale and a sample
 * description, one after another from media time 0.
 */
public class Media extends QTObject {
	/** Stand-in internal: one sample. */
	public static class Sample {
		public final byte[] data;
		public final int duration;
		/** 1-based index into the sample descriptions. */
		public final int descriptionIndex;
		public final int flags;

		public Sample(byte[] data, int duration, int descriptionIndex, int flags) {
			this.data = data;
			this.duration = duration;
			this.descriptionIndex = descriptionIndex;
			this.flags = flags;
		}
	}

	private final int subType;
	private final int timeScale;
	final Vector descriptions = new Vector();
	final Vector samples = new Vector();

	/** Stand-in internal: a media of the given kind, given to the track. */
	protected Media(Track track, int timeScale, int subType) throws QTException {
		if (timeScale <= 0)
			throw new QTException(-50);
		this.timeScale = timeScale;
		this.subType = subType;
		if (track != null)
			track.setMedia(this);
	}

	public HandlerInfo getHandlerDescription() {
		return new HandlerInfo(subType);
	}

	public int getTimeScale() {
		return timeScale;
	}

	public int getDuration() {
		int d = 0;
		for (int i = 0; i < samples.size(); i++)
			d += ((Sample) samples.get(i)).duration;
		return d;
	}

	public int getSampleDescriptionCount() {
		return descriptions.size();
	}

	/**
	 * Empty here, as is endEdits; in QuickTime these two calls bracket adding samples to a media.
	 */
	public void beginEdits() throws QTException {
	}

	public void endEdits() throws QTException {
	}

	/**
	 * The start of the first sample after the given time (searching forward for a positive rate,
	 * backward otherwise), with that sample's duration; time -1 if there is none.
	 */
	public TimeInfo getNextInterestingTime(int flags, int time, float rate) throws QTException {
		// Flags are ignored and every sample start counts, whereas in QuickTime the flags choose
		// which times count.
		int t = 0;
		TimeInfo before = new TimeInfo(-1, 0);
		for (int i = 0; i < samples.size(); i++) {
			Sample s = (Sample) samples.get(i);
			if (rate > 0 && t > time)
				return new TimeInfo(t, s.duration);
			if (rate < 0 && t < time)
				before = new TimeInfo(t, s.duration);
			t += s.duration;
		}
		return rate > 0 ? new TimeInfo(-1, 0) : before;
	}

	/** Stand-in internal: adds a sample with its description (kept once). */
	public void addSample(byte[] data, int duration, Object description, int flags) throws QTException {
		if (duration <= 0)
			throw new QTException(-50);
		int index = descriptions.indexOf(description);
		if (index == -1) {
			descriptions.add(description);
			index = descriptions.size() - 1;
		}
		samples.add(new Sample(data, duration, index + 1, flags));
	}

	/** Stand-in internal: the samples, in order. */
	public Vector getSamples() {
		return samples;
	}

	/** Stand-in internal: the sample descriptions (1-based in the members above). */
	public Vector getSampleDescriptions() {
		return descriptions;
	}

	/** Stand-in internal: the index of the sample playing at a media time, or -1. */
	public int getSampleIndexAt(int mediaTime) {
		int t = 0;
		for (int i = 0; i < samples.size(); i++) {
			Sample s = (Sample) samples.get(i);
			if (mediaTime >= t && mediaTime < t + s.duration)
				return i;
			t += s.duration;
		}
		return -1;
	}
}
