/*
 * Implements a QuickTime-backed movie toolkit that checks once whether a QuickTime session can be
 * opened and reports the file types it reads and writes. exportMovie builds a temporary movie from
 * an Animation's video and audio tracks and then either flattens it or passes it to an exporter;
 * MIDI "music" data forces MOV output and a second pass that adds the music tracks. convertMovie
 * reads the first source file, appends each later one, can add a watermark text track, and writes
 * the result. The export, conversion and settings methods each open a QTSession and close it in a
 * finally block. The two file-writing methods return null on success or a message string on
 * failure.
 */
package com.obberex.qt;

import com.obberex.FileListener;
import com.obberex.animation.FrameImporter;
import com.obberex.animation.MovieToolkit;
import com.t4l.UserCancelledException;
import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.Animation;
import com.t4l.awt.Title;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.ProgressMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDColor;
import quicktime.qd.QDDimension;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.TextMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTPointer;

/**
 *  An implementation of <code>MovieToolkit</code> that uses QuickTime to do all
 * of the import/export magic.
 *
 *@see #isAvailable
 */
public class QTUtils implements StdQTConstants, MovieToolkit {
    /**
     * Sentinel settings value that exportMovie tests for. When it is paired with the "mov" file
     * type, no exporter is built and the temporary movie is flattened straight into the
     * destination.
     */
    public static final String BEST_MOVIE = "BEST MOVIE";

    /**
     * Only meaningful after initialize has set checked; until then it holds the default false.
     */
    private boolean qtPresent;
    /**
     * Set before the probe runs, so a probe that throws is still never repeated.
     */
    private boolean checked = false;

    /**
     *  This returns true if the QuickTime Java library is available.
     */
    public boolean isAvailable() {
        initialize();
        return qtPresent;
    }

    /**
     * Construction fails unless the one-time probe could open a session, so every existing
     * instance has found QuickTime present.
     */
    public QTUtils() {
        if (!isAvailable())
            throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
    }

    /**
     * Probes once by opening and then closing a session. The close runs in finally whether or not
     * the open worked. A failure on close is only logged and leaves qtPresent as the open step set
     * it.
     */
    protected void initialize() {
        if (!checked) {
            checked = true;
            qtPresent = false;
            try {
                QTSession.open();
                qtPresent = true;
            } catch (Throwable e) {
                //qt not present
                qtPresent = false;
            } finally {
                try {
                    QTSession.close();
                } catch (Throwable e) {
                    if (qtPresent) {
                        System.out.println("QTUtils: Strangely enough: only the QTSession.close() command produced an error:");
                    } else {
                        System.out.println("QTUtils: Could not open or close a QT Session:");
                    }
                }
            }
        }
    }

    public void shutdown() {
        MiscQT.shutdown();
    }

    /**
     * Writeable types. Both getters return these arrays themselves, so a caller that edits a
     * returned array changes what later calls see.
     */
    String[] fileTypes = {"mov", "avi", "dvc"};

    /* The list of file types that we can read.  "moov" is listed as well as "mov". */
    String[] readableFileTypes = {"moov", "mov", "avi", "dvc", "mpg", "mpeg", "3gp", "mp4"};

    static QTVideoCapture videoCapture;

    public String[] getReadableFileTypes() {
        initialize();
        return readableFileTypes;
    }

    public String[] getWriteableFileTypes() {
        initialize();
        return fileTypes;
    }

    /**
     *  Returns an instance of FrameImporter that can convert files into individual frames suitable
     * for a Animation.
     */
    public FrameImporter getFrameImporter() {
        // The probe runs before delegating, as in the other getters, though its result is not
        // checked here.
        initialize();
        return MiscQT.getFrameImporter();
    }

    public void captureMovie(Frame frame, int width, int height, FileListener listener) {
    }

    /**
     * Reports true only when MiscQT.getMovieExporter returns without throwing, called with its
     * third argument set to true. Any exception is logged and yields false.
     */
    public boolean changeMovieSettings(String fileTypeString, String movieSettings, Frame frame, Animation movie) {
        //We'll do some initializing here in case there is an error.
        boolean success = false;
        Exception error = null;
        try {
            QTSession.open();
            Vector disposables = new Vector();
            MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString, movieSettings, true, disposables);
            success = true;
            disposables.add(exporter);
        } catch (Exception e) {
            error = e;
        } finally {
            QTSession.close();
        }
        if (error != null) {
            ErrorManager.println(error);
            return false;
        }
        return success;
    }


    // Exports the animation to a movie file.  Returns null on success, or an error message.
    // If the animation contains MIDI data and the file type is not 'mov', the user is offered to switch to 'mov'.
    public String exportMovie(Animation animation, ProgressMonitor progress, String fileTypeString, String movieSettings, boolean promptSettings, File desiredFile) {
        // Returns null on success and also when the user cancels. Any other failure returns a
        // message and deletes the partly written destination.
        initialize();
        Vector disposables = new Vector();
        File midiFile = null;
        // Lower-cased so the case-sensitive equals("mov") tests further down match input such as
        // "MOV".
        fileTypeString = fileTypeString.toLowerCase();
        Exception error = null;
        boolean containsMusicData = false;
        // Scans every audio track. One track holding the "music" data type is enough to trigger
        // the MOV prompt and the later music pass.
        for (int i = 0; i < animation.getAudioTrackCount(); i++) {
            if (animation.getAudioTrack(i).containsDataType("music")) {
                containsMusicData = true;
            }
        }

        // This prompt runs before the try block, so choosing Cancel throws UserCancelledException
        // to the caller instead of becoming a returned message. A dialog closed without a choice
        // matches neither YES nor CANCEL and keeps the original type, as No does.
        if (containsMusicData && !fileTypeString.equalsIgnoreCase("mov")) {
            int choice = JOptionPane.showConfirmDialog(null, "This animation contains MIDI data.  The only file type that \nsupports this audio format is \"MOV\", would you like to use \"MOV\" \ninstead of \"" + fileTypeString.toUpperCase() + "\"?", "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                fileTypeString = "mov";
                if (desiredFile != null) {
                    String path = desiredFile.getAbsolutePath();
                    String suffix = MiscIO.getSuffix(path);
                    // Without a suffix the existing file is deleted and the same path is kept for
                    // the MOV output.
                    if (suffix == null || suffix.length() == 0) {
                        //no problem.  Just delete the old file.
                        desiredFile.delete();
                    } else {
                        // Strips the suffix and its dot, then looks for a free name. For
                        // "clip.avi" it tries "clip.mov", then "clip 2.mov", "clip 3.mov", and so
                        // on until a name does not exist.
                        path = path.substring(0, path.length() - suffix.length() - 1);
                        File temp = new File(path + ".mov");
                        int ctr = 2;
                        while (temp.exists()) {
                            temp = new File(path + " " + (ctr++) + ".mov");
                        }
                        desiredFile = temp;
                    }
                }
            } else if (choice == JOptionPane.CANCEL_OPTION) {
                throw new UserCancelledException();
            }
        }

        try {
            QTSession.open();

            // With no file given, a save dialog asks for one. A null answer cancels the monitor
            // and throws UserCancelledException, which the catch below does not record, so the
            // method returns null.
            if (desiredFile == null) {
                desiredFile = MiscIO.saveFileDialog(null, null, animation.getName(), fileTypeString);
            }
            if (desiredFile == null) {
                if (progress != null) {
                    progress.cancel();
                }
                throw new UserCancelledException();
            }

            if (desiredFile.exists()) {
                //delete any existing file before exporting to it.
                desiredFile.delete();
            }

            //Now if the user wants .MOV, we'll skip the export configuration step.
            MovieExporter exporter = null;
            // The exporter stays null only on the BEST_MOVIE MOV path. The same condition at the
            // flatten step picks the branch that does not need it.
            if (movieSettings != null && fileTypeString.equals("mov") && movieSettings.equals(BEST_MOVIE)) {
                //skip this step--the movie settings are "BEST MOVIE", and the user just wants a MOV.
            } else {
                exporter = MiscQT.getMovieExporter(fileTypeString, movieSettings, false, disposables);
            }

            // The video and audio tracks are assembled in this temporary file before anything is
            // written to the destination.
            midiFile = FileManager.createTempFile(null, "movie", null, true);
            QTFile f = MiscQT.getQTFile(midiFile, true);
            Movie theMovie = Movie.createMovieFile(f, StdQTConstants.kMoviePlayer,
                    StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);

            // Video goes in first, then the monitor switches to an indeterminate "Writing
            // Audio..." state for the audio phase.
            QTVideoData.addVideoTrack(theMovie, animation, progress, disposables);

            if (progress != null) {
                progress.setNote("Writing Audio...");
            }
            if (progress != null) {
                progress.setIndeterminate(true);
            }

            for (int i = 0; i < animation.getAudioTrackCount(); i++) {
                // This pass passes null as the last argument. The music pass further down passes
                // "music" for the same tracks.
                QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i), theMovie, true, null);
            }

            QTFile dest = MiscQT.getQTFile(desiredFile, false);

            // Realize the Movie
            theMovie.setActive(true);
            try {
                // Two QuickTime error codes become RuntimeExceptions whose text later comes back
                // as the returned message through getLocalizedMessage. Other QTExceptions are
                // rethrown as they are, and non-QuickTime exceptions first print the destination's
                // path and existence.
                dest.createMovieFile(StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
            } catch (Exception e) {
                ErrorManager.println(e);
                if (e instanceof QTException) {
                    QTException qtError = (QTException) e;
                    if (qtError.errorCode() == -61) {
                        throw new RuntimeException("An error occurred while trying to write to the file: " + dest + ".  I don't have permission to access that file/location.  Please try saving in a different location.");
                    } else if (qtError.errorCode() == -47) {
                        throw new RuntimeException("An error occurred while trying to write to the file:\n" + dest.getAbsolutePath() + "\nThe file is busy.  If you have this file open in another application, please close it and try to export again.");
                    }
                } else {
                    System.err.println("** QT encountered the above error when trying to create the file: " + dest + ":");
                    System.err.println("Exists: " + dest.exists());
                    System.err.println("Absolute Path: " + dest.getAbsolutePath());
                }
                throw e;
            }

            // Either flattens directly (BEST_MOVIE with MOV) or runs the movie through the
            // exporter via MiscQT.convertMovie.
            if (movieSettings != null && movieSettings.equals(BEST_MOVIE) && fileTypeString.toLowerCase().equals("mov")) {
                theMovie.flatten(0, dest, QTUtils.kMoviePlayer, -1, Integer.MIN_VALUE, -1, dest.getName());
            } else {
                MiscQT.convertMovie(dest, theMovie, progress, exporter, null);
            }

            theMovie.setActive(false);

            // Queued for the finally block, which disposes each collected QT object.
            disposables.add(theMovie);
            // The exporter may be null on the BEST_MOVIE path; it is added only when present.
            if (exporter != null) {
                disposables.add(exporter);
            }

            if (containsMusicData && fileTypeString.equalsIgnoreCase("mov")) {
                //move the exported movie aside, then add the music tracks and write it back out
                QTFile mutedMovie = new QTFile(dest);
                // The temp file is created and then deleted so that the exported movie can be
                // renamed onto its path. Files.move is the fallback when renameTo reports failure.
                File muted = FileManager.createTempFile(null, "muted", "mov", true);
                muted.delete();
                if (!mutedMovie.renameTo(muted)) {
                    Files.move(mutedMovie.toPath(), muted.toPath());
                }

                // Reopens the movie without music, adds the music tracks, and flattens it back
                // into the recreated destination.
                OpenMovieFile openFile = OpenMovieFile.asRead(MiscQT.getQTFile(muted, true));
                theMovie = Movie.fromFile(openFile);

                for (int i = 0; i < animation.getAudioTrackCount(); i++) {
                    QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i), theMovie, true, "music");
                }

                dest.createNewFile();
                theMovie.flatten(0, dest, QTUtils.kMoviePlayer, -1, Integer.MIN_VALUE, -1, dest.getName());

                muted.delete();
                openFile.close();

                disposables.add(openFile);
                disposables.add(theMovie);
            }


        } catch (Exception ex) {
            // An exception is kept only while the monitor is absent or not done, and never for
            // UserCancelledException. A cancel through the monitor therefore returns null even if
            // a step failed.
            if (progress == null || !progress.isDone()) {
                if (!(ex instanceof UserCancelledException)) {
                    error = ex;
                }
            }
        } finally {
            //dispose all the QT objects:
            for (int i = 0; i < disposables.size(); i++) {
                try {
                    ((QTObject) disposables.get(i)).disposeQTObject();
                } catch (QTException e) {
                    System.err.println("The following exception occurred while trying to dispose a \"" + disposables.get(i).getClass().getName() + "\" object:");
                    ErrorManager.println(e);
                }
            }
            QTSession.close();
        }
        if (error != null) {
            try {
                if (desiredFile != null && desiredFile.exists()) {
                    desiredFile.delete();
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }

            ErrorManager.println(error);
            if (error instanceof QTException) {
                QTException qtError = (QTException) error;
                // One QuickTime error code gets a specific hint about export settings. Other
                // QuickTime errors report their code string and number, and other exceptions
                // report their localized message or, without one, toString.
                if (qtError.errorCode() == -2009) {
                    return "An error occurred while trying to export this movie: the movie somehow conflicted with your export settings.  Please check your export settings, and make sure the \"Audio\" and \"Video\" components are selected.  It is a known bug that sometimes these settings are deactivated during regular export operations.";
                } else {
                    return "A quicktime error occurred: " + QTException.errorCodeToString(qtError.errorCode()) + " (" + qtError.errorCode() + ")";
                }
            } else {
                return error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
            }
        } else {
            return null;
        }
    }


    /**
     * Requires a non-null progress monitor and at least one source file, because both are used
     * unconditionally. The destination is created before the session opens.
     */
    public String convertMovie(File destFile, File[] sourceFiles, String fileTypeString, String exportSettings, ProgressMonitor progress, Object exporterObject, boolean promptSettings, String watermark) {
        initialize();
        Exception ex = null;
        fileTypeString = fileTypeString.toLowerCase();
        try {
            progress.setNote("Preparing:");

            destFile.createNewFile();

            QTSession.open();
            QTFile exportFile = new QTFile(MiscQT.getQTFile(destFile, true));

            Movie theMovie = MiscQT.readMovie(sourceFiles[0]);

            //make a MovieExporter:
            MovieExporter exporter = (MovieExporter) exporterObject;
            // A caller-supplied exporter is reused as given. Otherwise one is built from the
            // settings, with promptSettings passed through.
            if (exporter == null) {
                exporter = MiscQT.getMovieExporter(fileTypeString, exportSettings, promptSettings, null);
            }

            //now, concatenate the other files to the first one:
            for (int i = 1; i < sourceFiles.length; i++) {
                // Progress is i out of the remaining files. With three sources, i=1 gives 50 and
                // i=2 gives 100. With one source the loop never runs, so the divisor of zero is
                // never reached.
                progress.setProgress(100 * i / (sourceFiles.length - 1));
                if (progress.isDone()) {
                    // Throwing here lands in the catch below, where a done monitor means the
                    // exception is dropped and null is returned.
                    throw new Exception("User cancelled.");
                }

                Movie newMovie = MiscQT.readMovie(sourceFiles[i]);
                //just insert the entire second movie right at the end of the first one:

                newMovie.insertSegment(theMovie, 0, newMovie.getDuration(), theMovie.getDuration());

                // Disposed right away once its segment has been inserted at the end of theMovie.
                newMovie.disposeQTObject();
            }

            if (watermark != null) {
                // Passes false, so only the direct text-track attempt is made. If it fails the
                // movie continues without a watermark.
                theMovie = addWatermark(theMovie, watermark, false);
            }


            //now process the entire movie, including the MovieExporter settings:
            if (exporter != null) {
                MiscQT.convertMovie(exportFile, theMovie, progress, exporter, null);
            } else {
                progress.setNote("Processing:");
                progress.setProgress(0);
                // The cancel button is disabled for the flatten, which reports progress through
                // the progress proc set on the next line.
                progress.cancel.setEnabled(false);
                //without an exporter, save the movie to disk flattened.
                theMovie.setProgressProc(MiscQT.getMovieProgress(progress, "Writing:"));
                theMovie.flatten(1, exportFile, QTUtils.kMoviePlayer, -1, Integer.MIN_VALUE, -1, exportFile.getName());
            }
            theMovie.disposeQTObject();
        } catch (Exception e) {
            if (!progress.isDone()) {
                ex = e;
                ex.printStackTrace();
            }
        } finally {
            QTSession.close();
        }
        if (ex != null) {
            if (ex instanceof QTException) {
                // QuickTime errors return their code string. Other exceptions return the simple
                // class name with the message, for example "IOException: message".
                return ((QTException) ex).errorCodeToString();
            } else {
                String name = ex.getClass().getName();
                name = name.substring(name.lastIndexOf(".") + 1);
                return name + ": " + ex.getLocalizedMessage();
            }
        } else {
            return null;
        }
    }

    /**
     * Adds a text track as wide as the movie and 20 high, on the movie's time scale. It holds one
     * 14-point white text sample on the semi background inside a box from y=1 to 19. The sample
     * lasts the longer of the movie's duration and the given gap, cast to int.
     */
    private void addUpperWatermark(Movie theMovie, String watermark, long gapBetweenMovieEndAndWatermark) throws QTException {
        QDRect mBounds = theMovie.getBounds();

        Track newTrack = theMovie.addTrack(mBounds.getWidth(), 20f, 0);

        TextMedia textMedia = new TextMedia(newTrack, theMovie.getTimeScale());

        QTPointer string = new QTPointer(watermark.getBytes());
        QDRect bounds = new QDRect(0, 1, mBounds.getWidth(), 19);
        textMedia.beginEdits();

        QDColor semi = new QDColor(0, 0, 0, 0.5f);
        textMedia.getTextHandler().addTextSample(string,//theText
                0,//font number
                14,//font size
                0,//text face
                QDColor.white,//foreground-color
                semi,//background-color
                1,//justification
                bounds,//displayBounds
                0,//display flags
                0,//scroll delay
                0,//highlight start
                0,//highlight end
                QDColor.gray,//highlight-color

                (int) java.lang.Math.max(theMovie.getDuration(), gapBetweenMovieEndAndWatermark));//duration

        textMedia.endEdits();
        int kTrackStart = 0;
        int kMediaTime = 0;
        int kMediaRate = 1;
        // Inserts the whole text media at the start of the track at rate 1, so the text shows from
        // the movie's first frame.
        newTrack.insertMedia(kTrackStart, kMediaTime,
                textMedia.getDuration(),
                kMediaRate);//rate
    }


    /**
     *  Caches generated watermark movie files by size so they can be reused.
     */
    private Hashtable watermarkTable = new Hashtable();

    /**
     * Tries the direct text track first. The fallback of pasting in a generated watermark movie
     * runs only when canSafelyReferenceFiles is true. Every failure path returns theMovie, with or
     * without a watermark.
     */
    private Movie addWatermark(Movie theMovie, String watermark, boolean canSafelyReferenceFiles) throws Exception {

        long time = System.currentTimeMillis();

        //try to write the watermark to it directly:
        try {
            addUpperWatermark(theMovie, watermark, 0);
            return theMovie;

        } catch (Exception e) {//it didn't work directly, so we'll paste it in from a watermark movie file.

            if (!canSafelyReferenceFiles) {
                return theMovie;
            }

            //use the largest track size in the movie:
            int x = 0;
            int y = 0;
            try {
                // Takes the largest width and height over all tracks, using 1-based track indices.
                // Tracks of 320x240 and 640x0 give 640x240.
                for (int i = 0; i < theMovie.getTrackCount(); i++) {
                    QDDimension dim = theMovie.getIndTrack(i + 1/*1-based*/).getSize();
                    x = Math.max(x, dim.getWidth());
                    y = Math.max(y, dim.getHeight());
                }
                //make sure it has a real size:
                if (x == 0 || y == 0) {
                    // This exception and any exception from reading track sizes are caught just
                    // below. There only a zero dimension is replaced by 150, so a width found
                    // before the failure is kept.
                    throw new Exception("??");
                }
            } catch (Exception sizeError) {//fall back to a default size.
                if (x == 0) x = 150; //150 is our "default" width
                if (y == 0) y = 150; //150 is our "default" height
            }

            Dimension size = new Dimension(x, y);
            File watermarkFile = (File) watermarkTable.get(size);//if we've already made it with this size before, we'll use it.
            if (watermarkFile == null) {//if not, create it now.
                try {
                    watermarkFile = FileManager.createTempFile(null, "watermark", "mov", true);
                    watermarkFile.deleteOnExit();
                    watermarkFile.createNewFile();

                    // One-frame animation sized to the chosen dimensions and painted with a green
                    // background and the watermark title. Each frame lasts 1.5 times the
                    // denominator, so a denominator of 600 gives 900.
                    Animation blackAnimation = new AbstractAnimation() {
                        public int getFrameCount() {
                            return 1;
                        }

                        public int getFrameLength(int which, int denominator) {
                            return (int) (1.5 * denominator);
                        }

                        public void setFps(int i) {/*cant do anything*/ }

                        public java.awt.Rectangle[] paint(Graphics2D g, int frame) {
                            Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
                            Title t = new Title("Default", 20, watermark, Color.white, 1, 1);

                            if (g instanceof Graphics2D) {
                                g.setColor(Color.green);
                                g.fillRect(r.x, r.y, r.width, r.height);
                                t.drawTitle(g, getWidth(), getHeight());
                            } else {
                                BufferedImage buffer = ImageUtilities.checkoutImage(getWidth(), getHeight(), 1, true);
                                Graphics2D z = buffer.createGraphics();
                                z.setColor(Color.green);
                                z.fillRect(r.x, r.y, r.width, r.height);
                                t.drawTitle(z, getWidth(), getHeight());
                                g.drawImage(buffer, 0, 0, null);
                                buffer.flush();
                                ImageUtilities.checkinImage(buffer);
                            }

                            return new Rectangle[]{r};
                        }

                        public int getWidth() {
                            return size.width;
                        }

                        public boolean setName(String s) { return true; }

                        public int getHeight() {
                            return size.height;
                        }
                    };

                    // Generated through exportMovie itself as a MOV with null settings, so an
                    // exporter is built. exportMovie opens and closes its own session while this
                    // caller's session is open.
                    String error = exportMovie(blackAnimation, null, "mov", null, false, watermarkFile);
                    if (error != null) {
                        throw new Exception("Exception occurred creating the watermark.");
                    }
                    // Cached only after a successful export. When creation fails, nothing is
                    // cached and the movie is returned unchanged.
                    watermarkTable.put(size, watermarkFile);
                } catch (Exception watermarkError) {//couldn't create it
                    return theMovie;
                }
            }
            //now try to read it:
            try {
                // Copies the watermark movie's settings onto theMovie, selects the whole watermark
                // movie and pastes it into theMovie. Any failure is printed and the movie is still
                // returned.
                Movie watermarkMovie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(watermarkFile, true)));

                theMovie.copySettings(watermarkMovie);
                watermarkMovie.setSelection(0, watermarkMovie.getDuration());
                theMovie.pasteSelection(watermarkMovie.copySelection());
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
            return theMovie;
        }
    }
}
