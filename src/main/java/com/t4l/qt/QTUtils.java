/*
 * Connects the application's movie interface to QuickTime for Java: it detects readable files by
 * type, builds movie exporters through MiscQT, describes export formats and writes movies. Export
 * first builds a temporary movie with a video track from QTVideoData and audio tracks from
 * QTSoundData, then converts or flattens it into the destination; MIDI audio is added in a second
 * pass over the exported file. Describing a format exports a bundled sample movie, cached in
 * static fields, through the chosen exporter and reads the result back. QuickTime objects made
 * along the way are collected in a Vector and disposed in finally blocks, and changeMovieSettings
 * and exportMovie bracket their work with QTSession.open and close.
 */
package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

public class QTUtils implements StdQTConstants, MovieToolkit {

	public static final String BEST_MOVIE = "BEST MOVIE";

	/**
	 * Throws a RuntimeException when QTMiddleMan reports QuickTime for Java unusable, so an
	 * instance can only exist while QuickTime works.
	 */
	public QTUtils() {
		if (QTMiddleMan.isQTJavaWorking()) {
			// do nothing
		} else {
			throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
		}
	}

	public void shutdown() {
		MiscQT.shutdown();
	}

	/**
	 * Both getters return these arrays themselves, so a caller that changes an element changes it
	 * for this instance; getFrameImporter lowercases each entry before comparing.
	 */
	String[] writableFileTypes = new String[] { "mov", "avi", "dvc", "mpg4" };
	String[] readableFileTypes = new String[] { "moov", "mov", "avi", "dvc", "mpg", "mpg4", "mpeg", "3gp", "mp4" };

	public String[] getReadableFileTypes() {
		return readableFileTypes;
	}

	public String[] getWriteableFileTypes() {
		return writableFileTypes;
	}

	/**
	 * Returns a FrameImporter for the given file, or if there is none, returns
	 * null.
	 */
	public FrameImporter getFrameImporter(File file) {
		// The type from MiscIO is compared unchanged against the lowercased entries, so it matches
		// only if it is already lowercase.
		String fileType = MiscIO.getFileType(file, true);

		boolean typeIsKnownToQT = false;
		String[] knownTypes = getReadableFileTypes();
		for (int i = 0; i < knownTypes.length; i++) {
			String cur = knownTypes[i];
			String match = cur.toLowerCase();
			if (match.equals(fileType)) {
				typeIsKnownToQT = true;
			}
		}

		if (!typeIsKnownToQT) {
			return null;
		} else {
			// An exception while building the importer is logged and turned into null, the same
			// result as an unknown type.
			try {
				QTFrameImporter imp = new QTFrameImporter(file);
				return imp;
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		return null;
	}

	/**
	 * Returns the String from Quicktime which describes the current Export
	 * Settings for this MovieExporter.
	 */
	public String getAtomData(String AnimationformatString, String compressionType, PreferenceManager prefs) {
		Vector disposables = new Vector();
		try {
			MovieExporter exporter = MiscQT.getMovieExporter(AnimationformatString, compressionType, false, disposables, prefs);
			// Converts the exporter's settings container bytes to a String with the platform
			// default charset; any failure, including a missing exporter, gives null.
			return new String(exporter.getExportSettingsFromAtomContainer().getBytes());
		} catch (Exception e) {
			return null; // Couldn't get saved settings
		}
	} // end getAtomData()

	public boolean changeMovieSettings(String AnimationformatString, String compressionType, Frame parentFrame, Animation theVideo,
			PreferenceManager prefs) {
		boolean returnThis = false;
		Exception error = null;
		try {
			QTSession.open();
			Vector disposables = new Vector();
			// Example: format "avi" gives the key "qtexporter.avi", and a non-null compression
			// type replaces the key entirely; the key is read before and after the exporter is
			// built to detect a change.
			String prefName = "qtexporter." + AnimationformatString;
			if (compressionType != null) {
				prefName = compressionType;
			}
			String settingsBefore = prefs.getString(prefName, null);

			// Unlike getAtomData and getDescription, this passes true, and the comparison below
			// assumes this call is what may store new settings under prefName.
			MovieExporter exporter = MiscQT.getMovieExporter(AnimationformatString, compressionType, true, disposables, prefs);

			String settingsAfter = prefs.getString(prefName, null);

			// Both null gives false, both set gives true only when the strings differ, and exactly
			// one set gives true.
			if ((settingsBefore == null) && (settingsAfter == null)) {
				// no settings were stored before or after
				returnThis = false;
			} else if ((settingsBefore != null) && (settingsAfter != null)) {
				// the settings were stored before and after, so compare them:
				returnThis = !settingsBefore.equals(settingsAfter); // false if
																	// they're
																	// the same
			} else {
				// one is defined and the other isn't, so they differ:
				returnThis = true;
			}

			disposables.add(exporter);
		} catch (Exception e) {
			error = e;
		} finally {
			// Closing in finally ends the session even when building the exporter throws; the
			// error is logged only after the session is closed.
			QTSession.close();
		}
		if (error != null) {
			ErrorManager.println(error);
		}
		return returnThis;
	}

	public String[] getDescription(String formatType, String compressionType, PreferenceManager prefs) {
		String[] returnThis = { "Unknown", "Unknown" };

		Vector disposables = new Vector();
		try {
			// The sample file and movie are made once per class: the first call copies the bundled
			// resource "tiny_test.MOV" into a temp file and opens it, and later calls reuse it.
			if (sampleFile == null) {
				sampleFile = FileManager.createTempFile(null, "sample", "MOV", false);
				// write out the sample file to disk:
				{
					// Resolves the class object once into qtUtilsClass, turning
					// ClassNotFoundException into NoClassDefFoundError.
					Class cl = qtUtilsClass;
					if (cl == null) {
						try {
							cl = Class.forName("com.t4l.qt.QTUtils");
						} catch (ClassNotFoundException ex) {
							throw new NoClassDefFoundError(ex.getMessage());
						} // end try
						qtUtilsClass = cl;
					}
					InputStream stream = cl.getResource("tiny_test.MOV").openStream();
					MiscIO.readFileFromInputStream(sampleFile, stream, -1, "MOV");
					sampleMovie = MiscQT.readMovie(sampleFile);
				}
			}

			// Each call exports into its own new temp file, so only the shared sample movie needs
			// the lock below.
			File tempFile = FileManager.createTempFile(null, "sample", "MOV", false);

			// Synchronizing on the cached sample movie lets only one thread at a time export from
			// it.
			synchronized (sampleMovie) {
				MovieExporter exporter = MiscQT.getMovieExporter(formatType, compressionType, false, disposables, prefs);

				MiscQT.convertMovie(MiscQT.getQTFile(tempFile, true), sampleMovie, null, exporter, "");
			}

			Movie readMovie = MiscQT.readMovie(tempFile);
			// The overload fills the array in place, index 0 for video and index 1 for audio; a
			// slot no track sets keeps "Unknown".
			getDescription(readMovie, returnThis);

			disposables.add(readMovie);
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			// Disposal failures are ignored so that one failing object does not stop disposal of
			// the rest.
			for (int i = 0; i < disposables.size(); i++) {
				try {
					((QTObject) disposables.get(i)).disposeQTObject();
				} catch (Exception e) {
				}
			}
		}

		return returnThis;
	} // end getDescription()

	/**
	 * Static, so every instance shares one sample; sampleMovie is also the lock taken in
	 * getDescription.
	 */
	private static File sampleFile;
	private static Movie sampleMovie;

	static Class qtUtilsClass;

	/**
	 * Walks tracks 1 to getTrackCount, since QuickTime track indexes start at 1, and classifies
	 * each media by its handler subtype; later tracks overwrite earlier values, so the last
	 * matching track wins. The audio slot becomes "None" when no sound or music track was seen.
	 */
	private void getDescription(Movie movie, String[] returnThis) throws QTException {
		boolean foundAnyAudio = false;

		for (int i = 1; i <= movie.getTrackCount(); i++) {
			Track t = movie.getTrack(i);
			Media m = t.getMedia();
			int type = m.getHandlerDescription().subType;
			if (type == 1986618469) { // 'vide'
				VideoMedia vm = (VideoMedia) m;
				int sampleDescriptionCount = vm.getSampleDescriptionCount();
				for (int j = 1; j <= sampleDescriptionCount; j++) {
					ImageDescription id = vm.getImageDescription(j);

					String s = id.getName();

					// if the description has no name, look the codec up by its type
					if ((s == null) || (s.equals(""))) {
						int codecType = vm.getImageDescription(1).getCType();
						CodecNameList lst = new CodecNameList(1);
						int count = lst.getCount();
						for (int ii = 0; ii < count; ii++) {
							CodecName cc = lst.getNth(ii);
							// The scan does not stop at a match, so the last codec in the list
							// with this type supplies the name.
							if (cc.getCType() == codecType) {
								s = cc.getTypeName();
							} // end if
						}
					}

					if ((s != null) && (!s.equals(""))) {
						returnThis[0] = s;
					}

				} // end for
			} else if (type == 1297106247) { // 'MPEG'
				returnThis[0] = "MPEG Video Data";
			} else if (type == 1836413801) { // 'musi'
				returnThis[1] = "MIDI Music Data";
				foundAnyAudio = true;
			} else if (type == 1936684398) { // 'soun'

				foundAnyAudio = true;
				SoundMedia sm = (SoundMedia) m;
				int sampleDescriptionCount = sm.getSampleDescriptionCount();

				for (int j = 1; j <= sampleDescriptionCount; j++) {
					SoundDescription sd = sm.getSoundDescription(j);
					// Each sound description replaces the audio text, so only the last one is
					// kept, shaped as the QTSoundInfo text, the channel wording and the rate.
					returnThis[1] = QTSoundInfo.describe(sd) + ", ";
					if (sd.getNumberOfChannels() == 1) {
						returnThis[1] += "Mono, ";
					} else if (sd.getNumberOfChannels() == 2) {
						returnThis[1] += "Stereo, ";
					} else {
						returnThis[1] += sd.getNumberOfChannels() + " Channels, ";
					}

					// Float division gives kilohertz: 44100 Hz becomes 44.1 and 22050 Hz becomes
					// 22.05, printed as "44.1 kHz" and "22.05 kHz".
					float kHz = sd.getSampleRate() / 1e3f;
					returnThis[1] += kHz + " kHz";
				}

			}

			// Checked after the subtype branches, so generic media of the two recognized types can
			// overwrite the video slot; any other generic type is only printed.
			if (m instanceof GenericMedia) {
				int mediaType = ((GenericMedia) m).getMediaType();
				if (mediaType == quicktime.util.QTUtils.toOSType("m1v")) {
					returnThis[0] = "MPEG-1 Video";
				} else if (mediaType == quicktime.util.QTUtils.toOSType("m2s")) {
					returnThis[0] = "MPEG-2 Video";
				} else {
					System.err.println("Unrecognized Type: \"" + quicktime.util.QTUtils.fromOSType(mediaType) + "\"");
				}
			}

		} // end for

		if (!foundAnyAudio) {
			returnThis[1] = "None";
		} // end if
	} // end getDescription()

	/**
	 * Returns null on success or when the user cancels, otherwise a message for the user; failures
	 * inside the main try come back as that message instead of being thrown, while cancelling the
	 * MIDI dialog throws UserCancelledException.
	 */
	public String exportMovie(final Animation scs, ProgressMonitor monitor, String fileType, String compressionType, boolean promptUserForSettings, File destFile, PreferenceManager prefs) {

		Vector disposables = new Vector();
		File tempFile = null;
		// Lowercasing lets the later equals("mov") checks match "MOV".
		fileType = fileType.toLowerCase();

		Exception error = null;

		// MIDI data can only be stored in a MOV file, so offer to switch the file type:
		String message = "This animation contains MIDI data.  The only file type that \n" + "supports this audio format is \"MOV\", would you like to use \"MOV\" \n" + "instead of \"" + fileType.toUpperCase() + "\"?";
		// Music counts as present if any audio track contains "music" data.
		boolean containsMusicData = false;
		for (int i = 0; i < scs.getAudioTrackCount(); i++) {
			if (scs.getAudioTrack(i).containsDataType("music")) {
				containsMusicData = true;
			}
		}
		// Yes switches to MOV and picks a new destination, No keeps the chosen type, so the MIDI
		// pass below is skipped, and Cancel aborts.
		if (containsMusicData && (!fileType.equalsIgnoreCase("mov"))) {
			int option = JOptionPane.showConfirmDialog(null, message, "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
			if (option == JOptionPane.YES_OPTION) {
				// then automatically force the extension to be "MOV"
				fileType = "mov";
				if (destFile != null) {
					String s = destFile.getAbsolutePath();
					String suffix = MiscIO.getSuffix(s);
					if ((suffix != null) && (suffix.length() != 0)) {
						// Example: "/x/clip.avi" with suffix "avi" becomes "/x/clip", then
						// "/x/clip.mov" is tried, then "/x/clip 2.mov", "/x/clip 3.mov" and so on
						// until a name is free.
						s = s.substring(0, s.length() - suffix.length() - 1); // chop off the suffix of the file
						File whatever = new File(s + ".mov");
						int ctr = 2;
						while (whatever.exists()) {
							whatever = new File(s + " " + (ctr++) + ".mov");
						} // end while
						destFile = whatever;
					} else {
						destFile.delete();
					}
				}
			} else if (option == JOptionPane.CANCEL_OPTION) {
				throw new UserCancelledException();
			} // end if
		} // end if

		try {
			QTSession.open();

			// A missing destination is asked for in a save dialog; if the user gives none, the
			// UserCancelledException thrown below is caught and not reported.
			if (destFile == null)
				destFile = MiscIO.saveFileDialog(null, null, scs.getName(), fileType);

			if (destFile == null) {
				monitor.cancel();
				throw new UserCancelledException();
			}
			// An existing destination is removed before anything is written.
			if (destFile.exists()) {
				destFile.delete();
			}

			// Now, time to write out the video track:
			MovieExporter exporter = null;
			// MOV with BEST_MOVIE is flattened directly and needs no exporter; this test must stay
			// in step with the one before the flatten call, or convertMovie would get a null
			// exporter.
			if ((compressionType != null) && (fileType.equals("mov")) && (compressionType.equals(BEST_MOVIE))) {
				// the movie is flattened directly, so no exporter is needed.
			} else {
				exporter = MiscQT.getMovieExporter(fileType, compressionType, false, disposables, prefs);
			} // end if

			/* File. */tempFile = FileManager.createTempFile(null, "movie", null, true);
			// The temporary movie holds the raw tracks, and the destination is produced from it
			// afterwards.
			QTFile toFile = MiscQT.getQTFile(tempFile, true); // This is where
																// the Quicktime
																// movie will be
																// stored
																// temporarily.
			Movie theMove = Movie.createMovieFile(toFile, // This is where the
															// Quicktime movie
															// will be stored
															// temporarily.
					kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);

			// The video track is written first with frame progress, then the audio tracks with
			// indeterminate progress; this first audio pass passes null as the last argument,
			// while the MIDI pass passes "music".
			QTVideoData.addVideoTrack(theMove, scs, monitor, disposables);

			if (monitor != null)
				monitor.setNote("Step 2 of 3: Writing Audio...");
			if (monitor != null)
				monitor.setIndeterminate(true);
			for (int i = 0; i < scs.getAudioTrackCount(); i++) {
				QTSoundData.addAudioTrackToMovie(scs.getAudioTrack(i), theMove, true, null);
			}

			File movieFile = destFile;
			QTFile dest = MiscQT.getQTFile(movieFile, false);

			// The movie is made active for the conversion and set inactive again afterwards.
			theMove.setActive(true);
			try {
				// QuickTime error codes -61 and -47 become RuntimeExceptions with advice for the
				// user; other QTExceptions, and other failures after diagnostics are printed, are
				// rethrown unchanged.
				dest.createMovieFile(kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);
			} catch (Exception exp) {
				ErrorManager.println(exp);
				if (exp instanceof QTException) {
					QTException qte = (QTException) exp;
					if (qte.errorCode() == -61) { // write permission error
						throw new RuntimeException("An error occurred while trying to write to the file: " + dest + ".  I don't have permission to access that file/location.  " + "Please try saving in a different location.");
					} // end if
					else if (qte.errorCode() == -47) { // file busy
						throw new RuntimeException("An error occurred while trying to write to the file:\n" + dest.getAbsolutePath() + "\n" + "The file is busy.  If you have this file open in another application, please close it and try to export again.");
					} // end if
				} else {
					System.err.println("** QT encountered the above error when trying to create the file: " + dest + ":");
					System.err.println("Exists: " + dest.exists());
					System.err.println("Absolute Path: " + dest.getAbsolutePath());
				}
				throw exp;
			}

			if ((compressionType != null) && (compressionType.equals(BEST_MOVIE)) && (fileType.toLowerCase().equals("mov"))) {
				theMove.flatten(0, dest, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, dest.getName());
			} else {
				MiscQT.convertMovie(dest, theMove, monitor, exporter, null);
			}

			theMove.setActive(false);

			disposables.add(theMove);
			if (exporter != null)
				disposables.add(exporter);

			/*
			 * The MIDI tracks are added to the exported movie afterwards, and
			 * the movie is flattened again.
			 */

			if (containsMusicData && (fileType.equalsIgnoreCase("mov"))) {
				// Second pass: the exported file is moved to a temp name, reopened as a movie,
				// given the audio tracks again with "music", and flattened back into the
				// destination; Files.move covers a failed renameTo and throws if it fails too.
				QTFile old = new QTFile(dest);
				File tempUgh = FileManager.createTempFile(null, "muted", "mov", true);
				// createTempFile leaves a file at this path, and the move below needs the target
				// to be absent.
				tempUgh.delete(); // tempUgh was just created
				if (!old.renameTo(tempUgh)) {
					Files.move(old.toPath(), tempUgh.toPath());
				}

				// Now FILE DOES NOT EXIST.
				OpenMovieFile openFile = OpenMovieFile.asRead(MiscQT.getQTFile(tempUgh, true));
				theMove = Movie.fromFile(openFile);
				// Audio Track:
				for (int i = 0; i < scs.getAudioTrackCount(); i++) {
					QTSoundData.addAudioTrackToMovie(scs.getAudioTrack(i), theMove, true, "music");
				}
				dest.createNewFile();
				theMove.flatten(0, dest, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, dest.getName());

				tempUgh.delete();
				openFile.close();
				disposables.add(openFile);
				disposables.add(theMove);
			}

		} catch (Exception ex) {
			// An error is kept unless the monitor reports done, which covers a cancel from the
			// frame loop, or the exception is a UserCancelledException.
			if (!((monitor != null) && (monitor.isDone()) || (ex instanceof UserCancelledException))) {
				error = ex;
			}
		} finally {
			// A failed disposal is logged and the loop goes on, and the session is closed only
			// after every object is disposed.
			for (int i = 0; i < disposables.size(); i++) {
				try {
					((QTObject) disposables.get(i)).disposeQTObject();
				} catch (QTException qte) {
					System.err.println("The following exception occurred while trying to dispose a " + "\"" + disposables.get(i).getClass().getName() + "\" " + "object:");
					ErrorManager.println(qte);
				}
			}
			QTSession.close();
		}

		if (error != null) {
			try {
				// Partial output is deleted when the export failed.
				if ((destFile != null) && destFile.exists()) {
					destFile.delete();
				}
			} catch (Exception exp) {
				ErrorManager.println(exp);
			}
			ErrorManager.println(error);
			if (error instanceof QTException) {
				QTException qte = (QTException) error;
				// Error -2009 gets a specific message; other QuickTime codes are reported with
				// QTException.errorCodeToString and the number, and other exceptions with their
				// localized message or toString.
				if (qte.errorCode() == -2009) {
					return "An error occurred while trying to export this movie: " + "the movie somehow conflicted with your export settings.  " + "Please check your export settings, and make sure the " + "\"Audio\" and \"Video\" components are selected.  It is a known bug that " + "sometimes these settings are deactivated during regular export operations.";
				} else {
					return "A quicktime error occurred: " + QTException.errorCodeToString(qte.errorCode()) + " (" + qte.errorCode() + ")";
				}
			} else {
				return error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
			}
		}
		return null;
	}
}
