/*
 * Implements the MovieToolkit on the QuickTime for Java API, and each public QuickTime operation
 * opens a QTSession and closes it in a finally block. exportMovie writes an Animation's video and
 * audio tracks into a temporary movie file, then hands that movie to the package-level
 * convertMovie. That method runs a MovieExporter whose progress callback drives the
 * ProgressMonitor. The public convertMovie appends several source movies onto the first, can add a
 * watermark, then either exports or flattens to the destination. Failures come back as message
 * strings, and null means the work finished or the monitor reports it was cancelled.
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
import java.util.Hashtable;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDColor;
import quicktime.qd.QDDimension;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.TextMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTPointer;

public class QTDeprecatedUtils implements StdQTConstants,MovieToolkit {
	
	public QTDeprecatedUtils() {
		// Construction fails unless the availability probe could open a QTSession.
		if(!isAvailable()) throw new RuntimeException("QTDeprecatedUtils: This MovieToolkit could not be constructed.");
	}
	
	private boolean qt,checked = false;
	
	/**
	 * Probes QuickTime only on the first call, by opening and closing a session, and caches the
	 * outcome in qt. Later calls return the cached value without touching QuickTime.
	 */
	public boolean isAvailable() {
		if(!checked) {
			checked = true;
			qt = false;
			try {
				QTSession.open();
				qt = true;
			} catch(Throwable e) {
				qt = false;
			} finally {
				try {
					// Close runs even when open failed. A failure here only prints a note and
					// leaves qt as the open step set it.
					QTSession.close();
				} catch(Throwable e) {
					if(qt) System.out.println("QTDeprecatedUtils: Strangely enough: only the QTSession.close() command produced an error:");
					else System.out.println("QTDeprecatedUtils: Could not open or close a QT Session:");
				}
			}			
		}
		return qt;	
	}
	
	/**
	 * Both type lists are returned as the arrays themselves, so a caller that edits one changes
	 * what this toolkit reports.
	 */
	String[] readableFileTypes = new String[] {"moov", "mov", "avi", "dvc", "mpg", "mpeg"};
	public String[] getReadableFileTypes() { return readableFileTypes; }
	
	String[] fileTypes = new String[] {"mov", "avi", "dvc"};
	public String[] getWriteableFileTypes() { return fileTypes; }
	
	public FrameImporter getFrameImporter() {
		return MiscQT.getFrameImporter();
	}
	
	/**
	 * Returns true only if an exporter for the type could be obtained with prompting enabled and
	 * then disposed. Any Exception on the way yields false.
	 */
	public boolean changeMovieSettings(String type,String settings,Frame host,Animation animation) {
		boolean success = false;
		try {
			QTSession.open();
			MovieExporter exporter = MiscQT.getMovieExporter(type,settings,true,null);
			success = true;			
			exporter.disposeQTObject();
		} catch(Exception e) {
			//do nothing
		} finally {
			QTSession.close();
		}
		return success;
	}
	
	public void captureMovie(Frame frame, int width, int height, FileListener listener) {
	}
	
	/**
	 * An error text is returned for failures, and null for success or cancellation.
	 */
	public String exportMovie(Animation animation,ProgressMonitor monitor,String fileTypeString,String settings,boolean promptSettings,File destFile) {
		try {
			QTSession.open();
			// With no destination given, asks the user through a save dialog. Dismissing it
			// cancels the monitor and throws, so the catch block sees a done monitor and returns
			// null.
			if(destFile==null) destFile = MiscIO.saveFileDialog(null,null,animation.getName(),fileTypeString);

			if(destFile==null) {
				monitor.cancel();
				throw new UserCancelledException();
			}

			try {
				// An existing destination is replaced by an empty file. If that fails, its
				// exception text is returned at once, and the finally block still closes the
				// session.
				if(destFile.exists()) {
					destFile.delete();
					destFile.createNewFile();
				}
			} catch(Throwable t) {
				ErrorManager.println(t);
				return t.toString();
			}
			// The frames and audio are first built into a temporary movie, which the exporter then
			// converts into the destination file.
			File tempFile = FileManager.createTempFile(null,"movie",null,true);

			MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString,settings,promptSettings,null);

			QTFile f = MiscQT.getQTFile(tempFile,true);

			Movie theMovie = Movie.createMovieFile(f,1414942532,-1879048192);
			QTVideoData.addVideoTrack(theMovie,animation,monitor,null);
			// Adds one movie audio track for each audio track of the animation.
			for(int i = 0;i<animation.getAudioTrackCount();i++) QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i),theMovie,true,null);

			QTFile dest = MiscQT.getQTFile(destFile,false);
			dest.createNewFile();
			theMovie.setActive(true);

			convertMovie(dest,theMovie,monitor,exporter);
			// The temporary file is deleted only when the export returned normally.
			tempFile.delete();
			return null;
		} catch(Exception ex) {
			// A done monitor is taken as a user cancel and reported as null rather than as an
			// error.
			if(monitor!=null&&monitor.isDone()) { //cancelled
				return null;
			} else {
				ex.printStackTrace();
				try {
					// Tries to read the exception message as a numeric QuickTime error code. A
					// message "-50" gives "A quicktime error occurred: <code name> (-50)". A
					// non-numeric message makes parseInt throw, and the NumberFormatException's
					// own message is returned.
					int errorNumber = Integer.parseInt(ex.getLocalizedMessage());
					String errorMessageShort = QTException.errorCodeToString(errorNumber);
					String message = "A quicktime error occurred: "+errorMessageShort+" ("+errorNumber+")";
					return message;
				} catch(Exception exc) {
					return exc.getLocalizedMessage();
				}
			}
		} finally {
			QTSession.close();
		}
	}
	
	public void shutdown() {
		MiscQT.shutdown();
	}

	/**
	 * sourceFiles must hold at least one file and monitor must be non-null, since both are used
	 * without checks.
	 */
	public String convertMovie(File destFile,File[] sourceFiles,String fileTypeString,String exportSettings,ProgressMonitor monitor,Object exporterObject,boolean promptSettings,String watermark) {
		Exception ex = null;
		try {
			monitor.setNote("Preparing:");
			destFile.createNewFile();
			QTSession.open();
			QTFile exportFile = new QTFile(MiscQT.getQTFile(destFile,true));
			Movie theMovie = MiscQT.readMovie(sourceFiles[0]);
			// A non-null exporterObject must be a MovieExporter. Otherwise the cast fails and is
			// reported as "ClassCastException: ...".
			MovieExporter exporter = (MovieExporter)exporterObject;
			if(exporter==null) exporter = MiscQT.getMovieExporter(fileTypeString,exportSettings,promptSettings,null);

			//add all elements to the first movie
			for(int i = 1;i<sourceFiles.length;i++) {
				// Progress counts the appended files. With three sources, i=1 gives 50 and i=2
				// gives 100. With one source the loop never runs, so there is no division by zero.
				monitor.setProgress(100*i/(sourceFiles.length-1));
				if(monitor.isDone()) throw new Exception("User cancelled.");
				Movie newMovie = MiscQT.readMovie(sourceFiles[i]);
				// Inserts all of newMovie at the current end of theMovie, so files are joined in
				// array order.
				newMovie.insertSegment(theMovie,0,newMovie.getDuration(),theMovie.getDuration());
			}
			
			if(watermark!=null) {
				// Passes false, so only the text-track watermark is attempted.
				theMovie = addWatermark(theMovie,watermark,false);
			}
			
			if(exporter!=null) {
				convertMovie(exportFile,theMovie,monitor,exporter);
			} else {
				monitor.setNote("Processing:");
				monitor.setProgress(0);
				monitor.cancel.setEnabled(false);
				theMovie.setProgressProc(getMovieProgress(monitor,"Writing:"));
				theMovie.flatten(1,exportFile,1414942532,-1,Integer.MIN_VALUE,-1,exportFile.getName());
			}
		} catch(Exception e) {
			// Exceptions raised after the monitor is done are dropped, so a cancel returns null.
			if(!monitor.isDone()) {
				ex = e;
				ex.printStackTrace();
			}
		} finally {
			QTSession.close();
		}
		if(ex!=null) {
			if(ex instanceof QTException) return ((QTException)ex).errorCodeToString();
			else {
				// Non-QuickTime errors are reported by their simple class name, so an IOException
				// with message "denied" becomes "IOException: denied".
				String name = ex.getClass().getName();
				name = name.substring(name.lastIndexOf(".")+1);
				return name+": "+ex.getLocalizedMessage();
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the callback that QuickTime invokes while exporting or flattening. Once the monitor
	 * is done it returns -27 instead of 0. Otherwise it re-enables cancel, sets the note (default
	 * "Converting:") and turns the fraction into a percent, so 0.425 becomes 42. A null monitor is
	 * tolerated.
	 */
	private MovieProgress getMovieProgress(final ProgressMonitor monitor,final String note) {
		return new MovieProgress() {
			@Override
			public int execute(Movie m,int msg,int whatOperation,float percentDone) {
				if(monitor!=null&&monitor.isDone()) return -27;
				try {
					if(monitor!=null) {
						if(monitor.cancel!=null) monitor.cancel.setEnabled(true);
						if(note==null) monitor.setNote("Converting:");
						else monitor.setNote(note);
						monitor.setProgress((int)(percentDone*100));
					}
				} catch (Throwable t) { t.printStackTrace(); }
				
				return 0;
			}
		};
	}

	/**
	 * Exports the movie's whole duration, from time 0, through the given exporter with a
	 * monitor-bound callback.
	 */
	void convertMovie(QTFile destFile,Movie theMovie,ProgressMonitor monitor,MovieExporter exporter) throws Exception {
		MovieProgress mp = getMovieProgress(monitor,null);
		exporter.setProgressProc(mp);
		exporter.toFile(destFile,theMovie,null,0,theMovie.getDuration());
	}

	/**
	 * Adds a text track as wide as the movie and 20 units high. It holds one sample of white text
	 * on a half-transparent black background, lasting the longer of the movie's duration and
	 * duration.
	 */
	private void addUpperWatermark(Movie theMovie,String watermark,long duration) throws QTException {
		QDRect mBounds = theMovie.getBounds();
		
		Track newTrack = theMovie.addTrack(mBounds.getWidth(),20,0);
		TextMedia textMedia = new TextMedia(newTrack,theMovie.getTimeScale());
		QTPointer string = new QTPointer(watermark.getBytes());
		QDRect bounds = new QDRect(0,1,mBounds.getWidth(),19);
		
		textMedia.beginEdits();
		
		QDColor semi = new QDColor(0,0,0,0.5f);
		textMedia.getTextHandler().addTextSample(string,0,14/*font size*/,0,QDColor.white,semi,1,bounds,0,0,0,0,QDColor.gray,(int)Math.max(theMovie.getDuration(),duration));
		
		textMedia.endEdits();
		int kTrackStart = 0, kMediaTime = 0, kMediaRate = 1;
		// Places the whole text media at the start of the track at normal rate.
		newTrack.insertMedia(kTrackStart,kMediaTime,textMedia.getDuration(),kMediaRate);
	}
	
	/**
	 * Caches generated watermark movie files keyed by the Dimension they were rendered at, so a
	 * later watermark of the same size reuses the file.
	 */
	private Hashtable watermarkTable = new Hashtable();
	
	/**
	 * This creates a watermark and adds it to the movie.
	 * @param theMovie  the movie to add the watermark to
	 * @param ableToReferenceFiles  a boolean indicating whether it is safe to reference a file--i.e. this movie
	 *   will ultimately be stored as a reference movie and not a flattened movie.
	 */
	private Movie addWatermark(Movie theMovie,String watermark,boolean ableToReferenceFiles) throws Exception {
		System.currentTimeMillis();
		try {
			// The text-track watermark is tried first. Success returns immediately, and any
			// Exception falls through to the file-based approach.
			addUpperWatermark(theMovie,watermark,0);
			return theMovie;
		} catch(Exception e) { }
		
		if(!ableToReferenceFiles) return theMovie;
		
		// Size is the largest width and the largest height over all tracks, with track indices
		// starting at 1. Tracks of 320x240 and 0x0 give 320x240. A side still 0, or a failed read,
		// defaults to 150.
		int x = 0, y = 0;
		try {
			for(int i = 0;i<theMovie.getTrackCount();i++) {
				QDDimension d = theMovie.getIndTrack(i+1).getSize();
				x = Math.max(x,d.getWidth());
				y = Math.max(y,d.getHeight());
			}
			if(x==0||y==0) throw new Exception("??");
		} catch(Exception e) {
			if(x==0) x = 150;
			if(y==0) y = 150;
		}
		Dimension size = new Dimension(x,y);
		File watermarkFile = (File)watermarkTable.get(size);
		if(watermarkFile==null) {
			try {
				//create the image referenced by the movie
				watermarkFile = FileManager.createTempFile(null,"watermark","mov",true);
				// A one-frame animation at the watermark size, filled green with the text drawn in
				// white. Each frame lasts fps*1.5 ticks, so 30 fps gives 45.
				Animation blackAnimation = new AbstractAnimation() {
					@Override
					public int getFrameCount() { return 1; }

					@Override
					public int getFrameLength(int fetch,int fps) {
						return (int)(((double)fps)*1.5);
					}

					@Override
					public void setFps(int i) {
					}

					@Override
					public Rectangle[] paint(Graphics2D g,int frame) {
						Rectangle r = new Rectangle(0,0,getWidth(),getHeight());
						Title t = new Title("Default",20,watermark,Color.white,1,1);
						if((g instanceof Graphics2D)) {
							g.setColor(Color.green);
							g.fillRect(r.x,r.y,r.width,r.height);
							t.drawTitle(g,getWidth(),getHeight());
						} else {
							BufferedImage buffer = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
							Graphics2D z = buffer.createGraphics();
							z.setColor(Color.green);
							z.fillRect(r.x,r.y,r.width,r.height);
							t.drawTitle(z,getWidth(),getHeight());
							g.drawImage(buffer,0,0,null);
							buffer.flush();
						}
						Rectangle[] rects = new Rectangle[1];
						rects[0] = r;
						return rects;
					}

					@Override
					public int getWidth() {
						return size.width;
					}

					@Override
					public boolean setName(String s) {
						return false;
					}

					@Override
					public int getHeight() {
						return size.height;
					}

				};
				// Renders the watermark movie through exportMovie with no monitor and no prompt.
				// Any error string abandons the watermark and returns the movie unchanged.
				String err = exportMovie(blackAnimation,null,"mov",null,false,watermarkFile);
				if(err!=null) throw new Exception("Exception occurred creating the watermark.");
				// A file is cached only after its export succeeded.
				watermarkTable.put(size,watermarkFile);
			} catch(Exception e) {
				//an error occurred
				return theMovie;
			}
		}

		try {
			//copy pasted movie data, plus movie data for the watermark
			Movie watermarkMovie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(watermarkFile,true)));

			// Copies theMovie's settings onto the watermark movie, then pastes the watermark's
			// full selection into theMovie. Failures are printed and the movie is returned as it
			// stands.
			theMovie.copySettings(watermarkMovie);
			
			watermarkMovie.setSelection(0,watermarkMovie.getDuration());
			theMovie.pasteSelection(watermarkMovie.copySelection());
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
		return theMovie;
	}
}
