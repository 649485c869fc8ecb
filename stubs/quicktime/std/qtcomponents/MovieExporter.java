/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.qtcomponents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * Writes a movie into a file of a type ('MooV', 'VfW ', 'dvc!', 'mpg4', '3gpp', ...). Every
 * movie type is written in the stand-in's plain movie file form (see Movie); 'WAVE' writes the
 * sound of a track (or of the first sound track) as a WAV file.
 */
public class MovieExporter extends QTObject {
	static final int WAVE = 0x57415645; // 'WAVE'

	private final int subType;
	private MovieProgress progress;

	public MovieExporter(int subType) throws QTException {
		this.subType = subType;
	}

	/** The exporter's settings; the stand-in's only setting is its file type. */
	public QTHandle getExportSettingsFromAtomContainer() throws QTException {
		return new QTHandle(("export type=" + QTUtils.fromOSType(subType)).getBytes());
	}

	public void setProgressProc(MovieProgress p) throws QTException {
		progress = p;
	}

	private void report(Movie m, int message, float done) throws QTException {
		if (progress == null)
			return;
		int r = progress.execute(m, message, 0, done);
		if (r != 0)
			throw new QTException(r);
	}

	/**
	 * Writes the part of the movie from startTime, duration long (movie time); onlyThisTrack, if
	 * not null, picks the sound track a 'WAVE' export writes.
	 */
	public void toFile(QTFile file, Movie movie, Track onlyThisTrack, int startTime, int duration) throws QTException {
		report(movie, 0, 0);
		Movie part = new Movie();
		movie.insertSegment(part, startTime, duration, 0);
		report(movie, 1, 0.5f);
		if (subType == WAVE) {
			Track t = onlyThisTrack;
			for (int i = 1; t == null && i <= movie.getTrackCount(); i++) {
				if (movie.getTrack(i).getMedia() instanceof SoundMedia)
					t = movie.getTrack(i);
			}
			if (t == null || !(t.getMedia() instanceof SoundMedia))
				throw new QTException(-50);
			writeWave(file, (SoundMedia) t.getMedia());
		} else {
			// onlyThisTrack is ignored here, unlike QuickTime, where it limits any export to that
			// one track.
			part.write(file);
		}
		report(movie, 1, 1);
		report(movie, 2, 1);
	}

	private static void writeWave(QTFile file, SoundMedia media) throws QTException {
		SoundDescription sd = media.getSoundDescription(1);
		String type = QTUtils.fromOSType(sd.getDataFormat());
		AudioFormat format = new AudioFormat(type.equals("raw ") ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED,
				sd.getSampleRate(), sd.getSampleSize(), sd.getNumberOfChannels(), sd.getSampleSize() / 8 * sd.getNumberOfChannels(),
				sd.getSampleRate(), type.equals("twos") && sd.getSampleSize() > 8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Vector samples = media.getSamples();
		for (int i = 0; i < samples.size(); i++) {
			byte[] b = ((Media.Sample) samples.get(i)).data;
			bytes.write(b, 0, b.length);
		}
		byte[] b = bytes.toByteArray();
		try {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, file);
		} catch (IOException e) {
			throw new QTException(-61);
		}
	}
}
