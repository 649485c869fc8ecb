package com.t4l.audio;

import com.t4l.audio.resources.Messages;
import com.t4l.io.MiscIO;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The audio back end: reads the length and kind of sound files, plays, stops, records and
 * edits them.
 * <p>
 * WAV, AIFF and AU play through <code>javax.sound.sampled</code>, MIDI through the
 * <code>javax.sound.midi</code> sequencer; MP3 files can be measured but not played. A machine
 * without an audio device plays nothing: the calls return at once and say so on the console.
 */
public class AudioUtilities {
	/** The key under which a page keeps its sound (an AudioEntry) as a value. */
	public static final String KEY_AUDIO = "audio";

	/** Resampling quality for small files: 11025 Hz, 16 bit, mono. */
	public static final String VALUE_QUALITY_LOW = "low";

	/** The data type of MIDI files; every other file is "sound". */
	static final String TYPE_MUSIC = "music";
	static final String TYPE_SOUND = "sound";

	private static boolean initialized = false;
	private static boolean canPlay = false;
	private static boolean canRecord = false;

	/** What is playing now, by entry: a Clip or a Sequencer. */
	private static Map playing = new IdentityHashMap();

	/** The sound that copyClip stored, played by pasteClip. */
	private static byte[] clipboardData;
	private static AudioFormat clipboardFormat;

	/**
	 * Looks for an output and an input line once. Never throws: without a device,
	 * playing and recording are simply unavailable.
	 */
	public static synchronized void initialize() {
		if (initialized)
			return;
		initialized = true;
		AudioFormat f = new AudioFormat(22050f, 16, 1, true, false);
		try {
			canPlay = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, f));
		} catch (Throwable t) {
			canPlay = false;
		}
		try {
			canRecord = AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, f));
		} catch (Throwable t) {
			canRecord = false;
		}
		if (!canPlay)
			System.err.println("AudioUtilities: no audio output device was found; sounds will not be heard.");
	}

	static boolean isMidi(File f) {
		String s = MiscIO.getSuffix(f).toLowerCase();
		return s.equals("mid") || s.equals("midi") || s.equals("kar") || s.equals("rmi");
	}

	static boolean isMP3(File f) {
		return MiscIO.getSuffix(f).equalsIgnoreCase("mp3");
	}

	/**
	 * "music" for MIDI files, "sound" for every other file.
	 */
	public static String getDataType(AudioEntry entry) {
		File f = entry.getFile();
		if (f != null && isMidi(f))
			return TYPE_MUSIC;
		return TYPE_SOUND;
	}

	/**
	 * The length of the entry's file in seconds, or -1 if it cannot be read as a sound.
	 */
	public static double getNaturalDuration(AudioEntry entry) {
		File f = entry.getFile();
		if (f == null || !f.exists())
			return -1;
		return getDuration(f);
	}

	/**
	 * The length of a sound file in seconds, or -1 if it cannot be read as a sound.
	 */
	public static double getDuration(File f) {
		try {
			if (isMidi(f)) {
				Sequence seq = MidiSystem.getSequence(f);
				return seq.getMicrosecondLength() / 1e6;
			}
			if (isMP3(f))
				return getMP3Duration(f);
			AudioFileFormat aff = AudioSystem.getAudioFileFormat(f);
			AudioFormat format = aff.getFormat();
			long frames = aff.getFrameLength();
			if (frames == AudioSystem.NOT_SPECIFIED) {
				AudioInputStream in = AudioSystem.getAudioInputStream(f);
				try {
					frames = in.skip(Long.MAX_VALUE) / format.getFrameSize();
				} finally {
					in.close();
				}
			}
			return frames / (double) format.getFrameRate();
		} catch (Exception e) {
			return -1;
		}
	}

	private static final int[][] MP3_BITRATES = {
			// MPEG-1 layers I, II, III
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			// MPEG-2 and 2.5 layer I, layers II and III
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	private static final int[] MP3_RATES = { 44100, 48000, 32000 };

	/**
	 * Adds up the frames of an MPEG audio file (an ID3v2 tag in front is skipped).
	 */
	static double getMP3Duration(File f) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
		try {
			byte[] b = new byte[(int) f.length()];
			in.readFully(b);
			int i = 0;
			if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
				i = 10 + (((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f));
			}
			double seconds = 0;
			int frames = 0;
			while (i + 4 <= b.length) {
				if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
					i++;
					continue;
				}
				int version = (b[i + 1] >> 3) & 3; // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
				int layer = 4 - ((b[i + 1] >> 1) & 3); // 1, 2 or 3
				int bitrateIndex = (b[i + 2] >> 4) & 15;
				int rateIndex = (b[i + 2] >> 2) & 3;
				int padding = (b[i + 2] >> 1) & 1;
				if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
					i++;
					continue;
				}
				int rate = MP3_RATES[rateIndex];
				if (version == 2)
					rate /= 2;
				else if (version == 0)
					rate /= 4;
				int bitrate;
				if (version == 3)
					bitrate = MP3_BITRATES[layer - 1][bitrateIndex] * 1000;
				else
					bitrate = MP3_BITRATES[layer == 1 ? 3 : 4][bitrateIndex] * 1000;
				int samples, length;
				if (layer == 1) {
					samples = 384;
					length = (12 * bitrate / rate + padding) * 4;
				} else if (layer == 3 && version != 3) {
					samples = 576;
					length = 72 * bitrate / rate + padding;
				} else {
					samples = 1152;
					length = 144 * bitrate / rate + padding;
				}
				seconds += samples / (double) rate;
				frames++;
				i += Math.max(length, 1);
			}
			if (frames == 0)
				throw new IOException("No MPEG audio frames were found in \"" + f.getName() + "\".");
			return seconds;
		} finally {
			in.close();
		}
	}

	/**
	 * Plays the entry.
	 *
	 * @param time the clock time (as System.currentTimeMillis()) of the start of the entry's
	 *            track; the entry starts its own start time later.
	 * @param duration how many seconds to play. A looping entry repeats its sound to fill them;
	 *            when not blocking, a looping entry repeats until it is stopped.
	 * @param blocking whether to return only when the sound is done; otherwise the sound is
	 *            started (at its time) by another thread.
	 */
	public static void play(final AudioEntry entry, boolean blocking, final long time, final double duration) {
		final Object token = new Object();
		synchronized (playing) {
			Object old = playing.put(entry, token);
			if (old != null)
				close(old);
		}
		if (blocking) {
			playAt(entry, token, true, time, duration);
		} else {
			new Thread("Playing " + entry.getName()) {
				public void run() {
					playAt(entry, token, false, time, duration);
				}
			}.start();
		}
	}

	/** Waits for the time, then plays, unless the entry was stopped or played again meanwhile. */
	static void playAt(AudioEntry entry, Object token, boolean blocking, long time, double duration) {
		File f = entry.getFile();
		long wait = time + (long) (entry.getStartTime() * 1000) - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
		}
		boolean loopForever = entry.isLooping() && !blocking;
		Object player = null;
		try {
			if (f == null)
				player = null;
			else if (isMidi(f))
				player = startMidi(entry, f, loopForever);
			else
				player = startSampled(entry, f, 0, -1, loopForever);
		} catch (Exception e) {
			System.err.println("AudioUtilities: \"" + f.getName() + "\" cannot be played here (" + e.getMessage() + ").");
		}
		synchronized (playing) {
			if (playing.get(entry) != token) {
				// stopped (or played again) while starting
				if (player != null)
					close(player);
				return;
			}
			if (player == null) {
				playing.remove(entry);
				return;
			}
			playing.put(entry, player);
		}
		if (!loopForever)
			new StopThread(entry, player, System.currentTimeMillis() + (long) (duration * 1000)).run();
	}

	/** Stops the player at a given time, unless it was stopped or replaced before. */
	static class StopThread extends Thread {
		final AudioEntry entry;
		final Object player;
		final long end;

		StopThread(AudioEntry entry, Object player, long end) {
			this.entry = entry;
			this.player = player;
			this.end = end;
		}

		public void run() {
			while (System.currentTimeMillis() < end) {
				synchronized (playing) {
					if (playing.get(entry) != player)
						return;
				}
				try {
					Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
				} catch (InterruptedException e) {
					break;
				}
			}
			synchronized (playing) {
				if (playing.get(entry) == player)
					playing.remove(entry);
			}
			close(player);
		}
	}

	private static Object startMidi(AudioEntry entry, File f, boolean loop) throws Exception {
		Sequencer seq = MidiSystem.getSequencer();
		seq.open();
		seq.setSequence(MidiSystem.getSequence(f));
		if (entry.isLooping())
			seq.setLoopCount(loop ? Sequencer.LOOP_CONTINUOUSLY : 1000);
		seq.start();
		return seq;
	}

	/**
	 * Opens a clip of the file (from and to in seconds of the file; to &lt; 0 for the end),
	 * sets its volume and starts it.
	 */
	private static Clip startSampled(AudioEntry entry, File f, double from, double to, boolean loop) throws Exception {
		initialize();
		if (!canPlay)
			return null;
		AudioInputStream in = openPCM(f);
		AudioFormat format = in.getFormat();
		Clip clip = AudioSystem.getClip();
		clip.open(in);
		in.close();
		setVolume(clip, entry.getVolume());
		int first = (int) (from * format.getFrameRate());
		int last = to < 0 ? clip.getFrameLength() - 1 : Math.min(clip.getFrameLength() - 1, (int) (to * format.getFrameRate()));
		clip.setFramePosition(Math.max(0, Math.min(first, clip.getFrameLength())));
		if (entry.isLooping()) {
			clip.setLoopPoints(0, -1);
			clip.loop(loop ? Clip.LOOP_CONTINUOUSLY : 1000);
		} else {
			if (to >= 0 && last > first)
				clip.setLoopPoints(first, last);
			clip.start();
		}
		return clip;
	}

	/** Opens a sampled sound file as PCM (other encodings are decoded to 16 bit). */
	static AudioInputStream openPCM(File f) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(f);
		AudioFormat format = in.getFormat();
		if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED)
			in = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), in);
		return in;
	}

	private static void setVolume(Clip clip, float volume) {
		if (volume >= 1 || !clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
			return;
		FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
		float db = volume <= 0 ? gain.getMinimum() : (float) (20 * Math.log10(volume));
		gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
	}

	static void close(Object player) {
		if (player instanceof Clip) {
			((Clip) player).stop();
			((Clip) player).close();
		} else if (player instanceof Sequencer) {
			((Sequencer) player).stop();
			((Sequencer) player).close();
		}
	}

	/** Stops the entry if it is playing. */
	public static void stop(AudioEntry entry) {
		Object player;
		synchronized (playing) {
			player = playing.remove(entry);
		}
		if (player != null)
			close(player);
	}

	/**
	 * Plays part of the entry's file without blocking: from <code>f</code> to <code>t</code>
	 * seconds of the file, beginning at <code>start</code> (if later than <code>f</code>).
	 * The rate is applied where the line can change its sample rate. The listener hears a
	 * ChangeEvent from the entry when the part is done or stopped.
	 */
	public static void playClip(final AudioEntry entry, double start, double f, double t, float rate, final ChangeListener pl) {
		stop(entry);
		File file = entry.getFile();
		Clip clip = null;
		try {
			if (file != null && !isMidi(file))
				clip = startSampled(entry, file, Math.max(start, f), t, false);
		} catch (Exception e) {
			System.err.println("AudioUtilities: \"" + file.getName() + "\" cannot be played here (" + e.getMessage() + ").");
		}
		if (clip == null) {
			if (pl != null)
				pl.stateChanged(new ChangeEvent(entry));
			return;
		}
		if (rate != 1 && clip.isControlSupported(FloatControl.Type.SAMPLE_RATE)) {
			FloatControl c = (FloatControl) clip.getControl(FloatControl.Type.SAMPLE_RATE);
			c.setValue(Math.max(c.getMinimum(), Math.min(c.getMaximum(), c.getValue() * rate)));
		}
		final Clip played = clip;
		synchronized (playing) {
			playing.put(entry, clip);
		}
		long end = System.currentTimeMillis() + (long) ((t - Math.max(start, f)) * 1000 / rate);
		clip.addLineListener(new LineListener() {
			public void update(LineEvent event) {
				if (event.getType() == LineEvent.Type.STOP || event.getType() == LineEvent.Type.CLOSE) {
					played.removeLineListener(this);
					if (pl != null)
						pl.stateChanged(new ChangeEvent(entry));
				}
			}
		});
		new StopThread(entry, clip, end).start();
	}

	/**
	 * The PCM data of a sampled sound file, with its format.
	 */
	static class PCM {
		AudioFormat format;
		byte[] data;

		PCM(File f) throws Exception {
			AudioInputStream in = openPCM(f);
			format = in.getFormat();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int k;
			while ((k = in.read(b)) != -1)
				out.write(b, 0, k);
			in.close();
			data = out.toByteArray();
		}

		/** The byte offset of a time in seconds, on a frame boundary, within the data. */
		int offset(double seconds) {
			long frame = Math.round(seconds * format.getFrameRate());
			long off = frame * format.getFrameSize();
			return (int) Math.max(0, Math.min(data.length, off));
		}

		File write(byte[] bytes) throws IOException {
			File out = File.createTempFile("audio", ".wav");
			out.deleteOnExit();
			AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length / format.getFrameSize());
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
			return out;
		}
	}

	/**
	 * The time in seconds of the entry's file that plays at a time of the entry's track;
	 * times before the entry give 0.
	 */
	static double toFileTime(AudioEntry entry, double trackTime) {
		double t = trackTime - entry.getStartTime();
		if (!entry.isLooping())
			t = t * entry.getRate();
		return Math.max(0, t);
	}

	/**
	 * Removes the sound between two times of the entry's track from a copy of its file, and
	 * gives the entry that copy (the original file stays as it was, for restore()).
	 *
	 * @return false if the file cannot be edited (MIDI, MP3 or unreadable).
	 */
	public static boolean deleteClip(AudioEntry entry, double startTime, double endTime) {
		try {
			PCM pcm = new PCM(entry.getFile());
			int a = pcm.offset(toFileTime(entry, startTime));
			int b = pcm.offset(toFileTime(entry, endTime));
			if (b <= a)
				return false;
			byte[] result = new byte[pcm.data.length - (b - a)];
			System.arraycopy(pcm.data, 0, result, 0, a);
			System.arraycopy(pcm.data, b, result, a, pcm.data.length - b);
			stop(entry);
			entry.setFile(pcm.write(result));
			return true;
		} catch (Exception e) {
			System.err.println("AudioUtilities: the sound could not be cut (" + e.getMessage() + ").");
			return false;
		}
	}

	/**
	 * Keeps the sound between two times of the entry's track for pasteClip.
	 */
	public static boolean copyClip(AudioEntry entry, double f, double t) {
		try {
			PCM pcm = new PCM(entry.getFile());
			int a = pcm.offset(toFileTime(entry, f));
			int b = pcm.offset(toFileTime(entry, t));
			if (b <= a)
				return false;
			byte[] copy = new byte[b - a];
			System.arraycopy(pcm.data, a, copy, 0, copy.length);
			clipboardData = copy;
			clipboardFormat = pcm.format;
			return true;
		} catch (Exception e) {
			System.err.println("AudioUtilities: the sound could not be copied (" + e.getMessage() + ").");
			return false;
		}
	}

	/**
	 * Inserts the copied sound at a time of the entry's track, in a copy of its file.
	 *
	 * @return false if nothing was copied, or the formats differ.
	 */
	public static boolean pasteClip(AudioEntry entry, double time) {
		if (clipboardData == null)
			return false;
		try {
			PCM pcm = new PCM(entry.getFile());
			if (!pcm.format.matches(clipboardFormat))
				return false;
			int a = pcm.offset(toFileTime(entry, time));
			byte[] result = new byte[pcm.data.length + clipboardData.length];
			System.arraycopy(pcm.data, 0, result, 0, a);
			System.arraycopy(clipboardData, 0, result, a, clipboardData.length);
			System.arraycopy(pcm.data, a, result, a + clipboardData.length, pcm.data.length - a);
			stop(entry);
			entry.setFile(pcm.write(result));
			return true;
		} catch (Exception e) {
			System.err.println("AudioUtilities: the sound could not be pasted (" + e.getMessage() + ").");
			return false;
		}
	}

	/**
	 * Records from the default input into a WAV file until the user stops it.
	 *
	 * @return the recording, or null if there is no input device or nothing was recorded.
	 */
	public static AudioEntry record(Frame frame) {
		initialize();
		AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
		final TargetDataLine line;
		try {
			if (!canRecord)
				throw new IllegalStateException();
			line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
			line.open(format);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(frame, Messages.getString("noRecordingDevice"), Messages.getString("recordTitle"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		try {
			final File file = File.createTempFile("recording", ".wav");
			file.deleteOnExit();
			final IOException[] error = new IOException[1];
			Thread writer = new Thread() {
				public void run() {
					try {
						AudioSystem.write(new AudioInputStream(line), AudioFileFormat.Type.WAVE, file);
					} catch (IOException e) {
						error[0] = e;
					}
				}
			};
			line.start();
			writer.start();
			JOptionPane.showMessageDialog(frame, Messages.getString("recording"), Messages.getString("recordTitle"), JOptionPane.INFORMATION_MESSAGE);
			line.stop();
			line.close();
			writer.join();
			if (error[0] != null)
				throw error[0];
			if (getDuration(file) <= 0)
				return null;
			return new AudioEntry(0, file, Messages.getString("recordedSound"));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, e.getMessage(), Messages.getString("recordTitle"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
