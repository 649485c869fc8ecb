package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTUtils;

/**
 * QuickTime helpers shared by the movie and sound code: exporters with their stored settings,
 * reading and converting movies, and resampling sound files.
 */
public class MiscQT {

	/**
	 * Gives the exporter for a file type ("mov", "avi", "dvc", "mpg4", "3gpp", "wav"; other
	 * four-letter QuickTime file types pass through).
	 *
	 * @param settingsName the preference that keeps the exporter's settings; null for
	 *            "qtexporter." plus the type.
	 * @param prompt whether the user confirms the settings now: they are then stored under
	 *            the settings name.
	 * @param disposables where QuickTime objects made here for the caller to dispose go.
	 */
	public static MovieExporter getMovieExporter(String type, String settingsName, boolean prompt, Vector disposables, PreferenceManager prefs) throws QTException {
		MovieExporter exporter = new MovieExporter(getFileType(type));
		// For example type "avi" with no settings name uses "qtexporter.avi".
		String prefName = settingsName != null ? settingsName : "qtexporter." + type;
		if (prompt) {
			// Stores the exporter's current settings as text under the preference name.
			String settings = new String(exporter.getExportSettingsFromAtomContainer().getBytes());
			prefs.setString(prefName, settings);
		}
		return exporter;
	}

	/** The QuickTime file type (OSType) of a movie file type name. */
	static int getFileType(String type) {
		// Names match in any case; an unknown name is passed on with its case kept.
		String t = type.toLowerCase();
		if (t.equals("mov") || t.equals("moov"))
			return QTUtils.toOSType("MooV");
		if (t.equals("avi"))
			return QTUtils.toOSType("VfW ");
		if (t.equals("dvc") || t.equals("dv"))
			return QTUtils.toOSType("dvc!");
		if (t.equals("mpg4") || t.equals("mp4"))
			return QTUtils.toOSType("mpg4");
		if (t.equals("3gpp") || t.equals("3gp"))
			return QTUtils.toOSType("3gpp");
		if (t.equals("wav") || t.equals("wave"))
			return QTUtils.toOSType("WAVE");
		return QTUtils.toOSType(type);
	}

	/**
	 * Exports the whole movie into the file, reporting to the monitor (which may cancel).
	 *
	 * @param note the monitor's note while exporting; null for the default one.
	 */
	public static void convertMovie(QTFile dest, Movie movie, final ProgressMonitor monitor, MovieExporter exporter, String note) throws QTException {
		if (monitor != null) {
			monitor.setNote(note != null ? note : "Step 3 of 3: Exporting Movie...");
			monitor.setIndeterminate(false);
			// A progress proc is installed only when there is a monitor to report to.
			exporter.setProgressProc(new MovieProgress() {
				public int execute(Movie m, int message, int operation, float percentDone) {
					// Returning a nonzero code stops the export; the monitor being done counts as
					// a cancel.
					if (monitor.isDone())
						return -27; // abortErr
					// QuickTime reports 0 to 1; e.g. 0.42 shows as 42.
					monitor.setProgress((int) (percentDone * 100));
					return 0;
				}
			});
		}
		// The whole movie from time 0 over its full duration; null selects no single track.
		exporter.toFile(dest, movie, null, 0, movie.getDuration());
	}

	/** Reads a movie (or a sound file QuickTime reads) from a file. */
	public static Movie readMovie(File file) throws QTException {
		OpenMovieFile in = OpenMovieFile.asRead(getQTFile(file, false));
		// The file is closed whether or not the movie could be read.
		try {
			return Movie.fromFile(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The QuickTime file of a file.
	 *
	 * @param temporary true for a temporary file, deleted when the program ends.
	 */
	public static QTFile getQTFile(File file, boolean temporary) {
		QTFile f = new QTFile(file);
		if (temporary)
			f.deleteOnExit();
		return f;
	}

	/** Ends the QuickTime sessions still open. */
	public static void shutdown() {
		// Loops because one close ends only one open; sessions opened several times need as many
		// closes.
		while (QTSession.isInitialized())
			QTSession.close();
	}

	/**
	 * Gives the entry a resampled copy of its file (see resampleAudioFile); the entry keeps its
	 * file if it cannot be resampled.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String quality) {
		// A null result leaves the entry on its original file.
		File f = resampleAudioFile(entry.getFile(), quality);
		if (f != null)
			entry.setFile(f);
	}

	/**
	 * Writes a PCM WAV copy of a sound file: for AudioUtilities.VALUE_QUALITY_LOW, 11025 Hz 16-bit
	 * mono; otherwise 16-bit at the file's own rate and channels.
	 *
	 * @return the copy (a temporary file), or null if the file cannot be read as sampled sound.
	 */
	public static File resampleAudioFile(File file, String quality) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(file);
			AudioFormat src = in.getFormat();
			// Converts to 16-bit signed little-endian first, since toMono and the rate change
			// below work on 16-bit signed samples. A 16-bit signed big-endian source is left as it
			// is; toMono reads either byte order.
			if (src.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || src.getSampleSizeInBits() != 16) {
				in = AudioSystem.getAudioInputStream(new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false), in);
				src = in.getFormat();
			}
			if (AudioUtilities.VALUE_QUALITY_LOW.equals(quality)) {
				// Mixed to mono before the rate change, so the converter only changes the sample
				// rate.
				if (src.getChannels() != 1)
					in = toMono(in);
				in = AudioSystem.getAudioInputStream(new AudioFormat(11025f, 16, 1, true, false), in);
			}
			// The copy is a temporary file, deleted when the program ends.
			File out = File.createTempFile("resampled", ".wav");
			out.deleteOnExit();
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
			in.close();
			return out;
		} catch (Exception e) {
			System.err.println("MiscQT: \"" + file.getName() + "\" could not be resampled (" + e.getMessage() + ").");
			return null;
		}
	}

	/** Mixes 16-bit signed PCM channels down to one. */
	private static AudioInputStream toMono(AudioInputStream in) throws IOException {
		AudioFormat f = in.getFormat();
		// Reads the whole sound into memory.
		byte[] all = in.readAllBytes();
		// A trailing partial frame is dropped by the integer division.
		int channels = f.getChannels(), frames = all.length / f.getFrameSize();
		boolean big = f.isBigEndian();
		byte[] mono = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			int sum = 0;
			for (int c = 0; c < channels; c++) {
				// Offset of channel c's 16-bit sample in frame i.
				int o = i * f.getFrameSize() + c * 2;
				sum += big ? (short) ((all[o] << 8) | (all[o + 1] & 0xff)) : (short) ((all[o + 1] << 8) | (all[o] & 0xff));
			}
			// The channels are averaged, e.g. left 1000 and right -2000 give -500.
			int v = sum / channels;
			// Written low byte first, matching the little-endian format below.
			mono[2 * i] = (byte) v;
			mono[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat m = new AudioFormat(f.getSampleRate(), 16, 1, true, false);
		// The length is given in frames, one 2-byte sample each.
		return new AudioInputStream(new java.io.ByteArrayInputStream(mono), m, frames);
	}
}
