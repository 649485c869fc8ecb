/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.image.CSequence;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTUtils;

/**
 * A movie: tracks in a time scale of 600 per second, kept in memory.
 * <p>
 * The stand-in's movie file is the plainest form of what a movie keeps: the magic number
 * "QTSM", the time scale and, for each track, its size, volume, edit, media kind and time
 * scale, sample descriptions and samples (duration, flags, description and bytes), all written
 * with DataOutputStream. fromFile also reads the sound files javax.sound.sampled reads (as a
 * sound track) and MIDI files (as a music track).
 */
public class Movie extends QTObject {
	static final int MAGIC = 0x5154534D; // "QTSM"
	static final int VERSION = 1;

	private final int timeScale = 600;
	private final Vector tracks = new Vector();
	private boolean active;
	private int timeValue;

	public Movie() {
	}

	public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
		file.createMovieFile(creator, flags);
		return new Movie();
	}

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		File f = file.getFile();
		if (f == null)
			throw new QTException(-50);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			try {
				// Only this stub's own QTSM files open as movies here, unlike QuickTime, which
				// opens real QuickTime movie files.
				if (f.length() >= 4 && in.readInt() == MAGIC)
					return read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new QTException(-2048);
		}
		Movie m = new Movie();
		if (m.importMusic(f) || m.importSound(f))
			return m;
		throw new QTException(-2048);
	}

	public int getTrackCount() {
		return tracks.size();
	}

	/** The track at a 1-based index. */
	public Track getTrack(int index) throws QTException {
		if (index < 1 || index > tracks.size())
			throw new QTException(-50);
		return (Track) tracks.get(index - 1);
	}

	public Track addTrack(float width, float height, float volume) throws QTException {
		Track t = new Track(this, width, height, volume);
		tracks.add(t);
		return t;
	}

	public void setActive(boolean b) {
		active = b;
	}

	public int getTimeScale() {
		return timeScale;
	}

	/** The end of the last track, in movie time. */
	public int getDuration() {
		int d = 0;
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.get(i);
			d = Math.max(d, t.trackStart + t.getDuration());
		}
		return d;
	}

	/** The size of the largest visual track. */
	public QDRect getBounds() {
		int w = 0, h = 0;
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.get(i);
			w = Math.max(w, (int) t.width);
			h = Math.max(h, (int) t.height);
		}
		return new QDRect(w, h);
	}

	public void setTimeValue(int time) {
		timeValue = time;
	}

	/** Brings the movie's picture up to its current time; pictures are made on demand. */
	public void update() throws QTException {
	}

	/**
	 * Copies the part of each track between srcIn and srcIn + srcDuration (movie time) into new
	 * tracks of the destination, starting at dstIn there. The media are shared, not copied.
	 */
	public void insertSegment(Movie dst, int srcIn, int srcDuration, int dstIn) throws QTException {
		if (srcIn < 0 || srcDuration < 0 || dstIn < 0)
			throw new QTException(-50);
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.get(i);
			if (t.media == null)
				continue;
			int from = Math.max(srcIn, t.trackStart);
			int to = Math.min(srcIn + srcDuration, t.trackStart + t.getDuration());
			if (to <= from)
				continue;
			double toMedia = t.media.getTimeScale() / (double) timeScale * t.rate;
			Track n = dst.addTrack(t.width, t.height, t.volume);
			n.setMedia(t.media);
			n.insertMedia((int) Math.round((dstIn + from - srcIn) * (double) dst.timeScale / timeScale),
					t.mediaTime + (int) Math.round((from - t.trackStart) * toMedia),
					(int) Math.round((to - from) * toMedia), t.rate);
		}
	}

	/**
	 * The picture of the movie at a time: the video tracks showing then, each drawn at its size.
	 */
	public Pict getPict(int time) throws QTException {
		QDRect r = getBounds();
		if (r.getWidth() <= 0 || r.getHeight() <= 0)
			throw new QTException(-50);
		BufferedImage img = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.get(i);
			if (!(t.media instanceof VideoMedia))
				continue;
			int mt = t.trackTimeToMediaTime(time);
			int index = mt < 0 ? -1 : t.media.getSampleIndexAt(mt);
			if (index == -1)
				continue;
			Media.Sample s = (Media.Sample) t.media.getSamples().get(index);
			g.drawImage(CSequence.decodeFrame(s.data), 0, 0, (int) t.width, (int) t.height, null);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new QTException(-108);
		}
		// This Pict holds PNG bytes, not QuickDraw picture data as a QuickTime Pict does.
		return new Pict(out.toByteArray());
	}

	/** Writes the movie, with its data, into a file. */
	public void flatten(int flattenFlags, QTFile file, int creator, int scriptTag, int createFlags, int resId, String resName) throws QTException {
		// This writes the stub's own format, not a QuickTime movie file, and ignores the flags,
		// creator, script tag, resource id and name.
		write(file);
	}

	/** Stand-in internal: writes the movie file. */
	public void write(File file) throws QTException {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeInt(MAGIC);
				out.writeInt(VERSION);
				out.writeInt(timeScale);
				out.writeInt(tracks.size());
				for (int i = 0; i < tracks.size(); i++)
					writeTrack(out, (Track) tracks.get(i));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new QTException(file.exists() ? -47 : -61);
		}
	}

	private static void writeTrack(DataOutputStream out, Track t) throws IOException {
		out.writeFloat(t.width);
		out.writeFloat(t.height);
		out.writeFloat(t.volume);
		out.writeInt(t.trackStart);
		out.writeInt(t.mediaTime);
		out.writeInt(t.mediaDuration);
		out.writeFloat(t.rate);
		Media m = t.media;
		if (m == null) {
			out.writeInt(0);
			return;
		}
		out.writeInt(m.getHandlerDescription().subType);
		out.writeInt(m.getTimeScale());
		Vector d = m.getSampleDescriptions();
		out.writeInt(d.size());
		for (int i = 0; i < d.size(); i++) {
			Object o = d.get(i);
			if (o instanceof ImageDescription) {
				ImageDescription id = (ImageDescription) o;
				out.writeInt(id.getCType());
				out.writeInt(id.getWidth());
				out.writeInt(id.getHeight());
			} else if (o instanceof SoundDescription) {
				SoundDescription sd = (SoundDescription) o;
				out.writeInt(sd.getDataFormat());
				out.writeInt(sd.getNumberOfChannels());
				out.writeInt(sd.getSampleSize());
				out.writeFloat(sd.getSampleRate());
			}
		}
		Vector s = m.getSamples();
		out.writeInt(s.size());
		for (int i = 0; i < s.size(); i++) {
			Media.Sample sample = (Media.Sample) s.get(i);
			out.writeInt(sample.duration);
			out.writeInt(sample.flags);
			out.writeInt(sample.descriptionIndex);
			out.writeInt(sample.data.length);
			out.write(sample.data);
		}
	}

	private static Movie read(DataInputStream in) throws IOException, QTException {
		if (in.readInt() != VERSION || in.readInt() != 600)
			throw new QTException(-2048);
		Movie movie = new Movie();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			Track t = movie.addTrack(in.readFloat(), in.readFloat(), in.readFloat());
			int trackStart = in.readInt(), mediaTime = in.readInt(), mediaDuration = in.readInt();
			float rate = in.readFloat();
			int kind = in.readInt();
			if (kind == 0)
				continue;
			int scale = in.readInt();
			Media m;
			if (kind == VideoMedia.VIDEO)
				m = new VideoMedia(t, scale);
			else if (kind == SoundMedia.SOUND)
				m = new SoundMedia(t, scale);
			else if (kind == MusicMedia.MUSIC)
				m = new MusicMedia(t, scale);
			else
				m = new GenericMedia(t, scale, kind);
			Vector descriptions = new Vector();
			int dc = in.readInt();
			for (int j = 0; j < dc; j++) {
				if (kind == VideoMedia.VIDEO) {
					descriptions.add(new ImageDescription(in.readInt(), in.readInt(), in.readInt()));
				} else if (kind == SoundMedia.SOUND) {
					SoundDescription sd = new SoundDescription(in.readInt());
					sd.setNumberOfChannels(in.readInt());
					sd.setSampleSize(in.readInt());
					sd.setSampleRate(in.readFloat());
					descriptions.add(sd);
				} else {
					descriptions.add(new Object());
				}
			}
			int sc = in.readInt();
			for (int j = 0; j < sc; j++) {
				int duration = in.readInt(), flags = in.readInt(), desc = in.readInt();
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				m.addSample(b, duration, descriptions.get(desc - 1), flags);
			}
			t.insertMedia(trackStart, mediaTime, mediaDuration, rate);
		}
		return movie;
	}

	/** Reads a sound file as one sound track of 16-bit (or 8-bit) PCM. */
	private boolean importSound(File f) throws QTException {
		AudioInputStream in;
		try {
			in = AudioSystem.getAudioInputStream(f);
		} catch (Exception e) {
			return false;
		}
		try {
			AudioFormat format = in.getFormat();
			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
				format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
				in = AudioSystem.getAudioInputStream(format, in);
			}
			String type;
			if (format.getSampleSizeInBits() == 8)
				type = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? "raw " : "twos";
			else
				type = format.isBigEndian() ? "twos" : "sowt";
			SoundDescription sd = new SoundDescription(QTUtils.toOSType(type));
			sd.setNumberOfChannels(format.getChannels());
			sd.setSampleSize(format.getSampleSizeInBits());
			sd.setSampleRate(format.getSampleRate());
			Track t = addTrack(0, 0, 1);
			SoundMedia m = new SoundMedia(t, Math.round(format.getSampleRate()));
			int frameSize = format.getFrameSize();
			byte[] chunk = new byte[frameSize * Math.round(format.getSampleRate())];
			int frames = 0;
			while (true) {
				int k = in.readNBytes(chunk, 0, chunk.length);
				if (k < frameSize)
					break;
				byte[] b = new byte[k - k % frameSize];
				System.arraycopy(chunk, 0, b, 0, b.length);
				m.addSample(b, b.length / frameSize, sd, 0);
				frames += b.length / frameSize;
			}
			if (frames == 0) {
				tracks.remove(t);
				return false;
			}
			t.insertMedia(0, 0, frames, 1);
			return true;
		} catch (IOException e) {
			throw new QTException(-2048);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads a MIDI file as one music track, the file being its one sample. */
	private boolean importMusic(File f) throws QTException {
		long micros;
		try {
			micros = MidiSystem.getSequence(f).getMicrosecondLength();
		} catch (Exception e) {
			return false;
		}
		try {
			byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
			Track t = addTrack(0, 0, 1);
			MusicMedia m = new MusicMedia(t, timeScale);
			int duration = (int) Math.max(1, Math.round(micros * timeScale / 1e6));
			m.addSample(b, duration, "MIDI", 0);
			t.insertMedia(0, 0, duration, 1);
			return true;
		} catch (IOException e) {
			throw new QTException(-2048);
		}
	}
}
