/*
 * Exports an animation as a Flash movie and writes a matching HTML page beside it.
 * InterestingTimes merges frame indexes and audio entries into one list sorted by start time in
 * seconds. exportMovie walks that list: each audio entry becomes an event sound through
 * SWFAudioEntry, and each frame index is painted, compressed to JPEG, defined as an image plus an
 * enclosing shape, placed and shown. After the loop the movie is encoded to the destination file,
 * and writeSWFHTML fills an HTML page that embeds it.
 */
package com.t4l.animation.export;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.FSSound;
import com.flagstone.transform.FSSoundStreamBlock;
import com.flagstone.transform.FSSoundStreamHead2;
import com.flagstone.transform.FSStartSound;
import com.flagstone.transform.util.FSImageConstructor;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.export.swf.FSSoundConstructor;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.html.HTMLUtils;
import com.t4l.image.JpegImageToolkit;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.swing.ProgressMonitor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;

public class SWFAnimationExporter implements AnimationExporter{

	/**
	 * The single file suffix this exporter offers; getMovieTypes returns this same array.
	 */
	String[] types = {"swf"};

	public boolean editMovieType(String type, JFrame host,
		Animation animation, PreferenceManager prefs) {
		// isMovieTypeEditable always reports false, so callers have no settings editor to open
		// here.
		throw new UnsupportedOperationException("No SWF settings are available.");
	}

	public String[] getMovieTypeDescription(String fileType,
		PreferenceManager prefs) {
		return new String[] {"SWF Image Frames", "WAV audio"};
	}

	public String[] getMovieTypes() {
		return types;
	}

	public boolean isMovieTypeEditable(String type) {
		return false;
	}

	/**
	 * @return Null, or an error message if the file cannot be written
	  */
	public String exportMovie(Animation animation,
		String settings,
		ProgressMonitor monitor,
		File dest,
		PreferenceManager prefs) {
		// With no destination, the user is asked for one, named after the animation with a swf
		// suffix; dismissing the dialog leaves it null and cancels the export.
		if (dest == null){
			dest = MiscIO.saveFileDialog(null, null, animation.getName(), "swf");
		}
		if (dest == null){
			throw new UserCancelledException();
		}
		float f = animation.getPreferredTimeScale();
		//set the size
		FSMovie movie = new FSMovie();
		movie.setFrameSize(new FSBounds( 0, 0, animation.getWidth(), animation.getHeight() ) );

		FSImageConstructor imageGenerator = new FSImageConstructor();
		Vector sounds = new Vector();		

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// One RGB buffer is reused for every frame; each frame repaints it fully, so nothing
		// carries over between frames.
		BufferedImage image = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB);

		// The list must be built before the loop, since its order (frames and audio by start time)
		// decides both tag order and placement depth.
		InterestingTimes times = new InterestingTimes(animation);
		System.out.println(times.toString());
		Object[] timesList = times.toArray();
		int timesSize = timesList.length;
		for(int i = 0; i < timesList.length; i++){
			double frameRate = 0;
			Object obj = timesList[i];
			// frameRate holds seconds here, the gap to the next item's start: for starts of 1.0
			// and 1.5 it is 0.5, printed as 2.0. The last item has no successor, so its own
			// duration is used instead.
			if (i < timesSize - 1){
				Object next_obj = timesList[i+1];
				frameRate =times.getDurationBetween(obj, next_obj);
			}
			else{
				//last frame
				frameRate = times.getDuration(obj);
			}
			
			//set the frame rate
			System.out.println("Setting frameRate to " + (1.0/frameRate));
			// Set once, from the first frame's own length, so later entries do not replace it.
			// A duration of 0.5 seconds gives 2 frames per second.
			if (obj instanceof Integer && ((Integer)obj).intValue() == 0){
				movie.setFrameRate((float)(1.0 / times.getDuration(obj)));
			}
			
			// Audio is added as an event sound: defined once under a fresh identifier, then
			// started from its beginning at this point in the tag stream.
			if(obj instanceof AudioEntry){
				AudioEntry ae = (AudioEntry)obj;
				try {
					SWFAudioEntry swfae = new SWFAudioEntry(animation, ae);
					int soundId = movie.newIdentifier();
					FSDefineSound sound = swfae.defineSound(soundId);
					movie.add(sound);
					movie.add(new FSStartSound(new FSSound(soundId, 0)));
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
			else if (obj instanceof Integer){
				int f1 = ((Integer)obj).intValue();
				//paint the buffer
				Graphics2D g = image.createGraphics();
				// White fill first, so areas the animation leaves unpainted come out white in the
				// JPEG.
				g.setColor(Color.white);
				g.fillRect(0, 0, animation.getWidth(), animation.getHeight());
				animation.paint(g, f1);
				g.dispose();

				//write the buffer
				try {
					// JPEG quality 75 on a 0–100 scale.
					JpegImageToolkit.exportJPG(image, bos, 75f);
					
					//the image data
					imageGenerator.setJPEGImage(image.getWidth(), image.getHeight(), bos.toByteArray());
					// The stream is reused across frames; resetting it after the bytes are copied
					// out stops the next frame's JPEG from being appended to this one.
					bos.reset();

					int imageId = movie.newIdentifier();
					int shapeId = movie.newIdentifier();
					int xOrigin = imageGenerator.getWidth()/2;
					int yOrigin = imageGenerator.getHeight()/2;

					FSDefineObject fsImage = imageGenerator.defineImage(imageId);
					// Negative half-size offsets centre the image on the shape origin: a 320×240
					// frame is drawn from (-160,-120) to (160,120). The frame size is then taken
					// from this shape's bounds.
					FSDefineShape3 fsShape = imageGenerator.defineEnclosingShape(shapeId, imageId, -xOrigin, -yOrigin, null);
					movie.setFrameSize(fsShape.getBounds());
					movie.add(fsImage);
					movie.add(fsShape);
					// The layer is the item's list index plus one, so each placed frame gets its
					// own layer and later frames stack above earlier ones.
					movie.add(new FSPlaceObject2(shapeId, i + 1, 0, 0));

					//add stream info
					for(int s = sounds.size() - 1; s >= 0; s--){
						SWFAudioEntry swfae = (SWFAudioEntry)(sounds.get(s));

						if (swfae.hasNextStreamBlock()){
							movie.add(swfae.nextStreamBlock());
						}														
						else{
							sounds.remove(swfae);
						}
					}
					movie.add(new FSShowFrame());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				System.err.println("Unkown object in the Animation. Type: " + obj.getClass());
			}		
			
			//step the progress monitor
			if (monitor != null){
				// Cancellation is checked once per list item, after that item's tags are added.
				if (monitor.isDone()){
					throw new UserCancelledException();
				}
				// The integer division runs before the +0.5, so the value is rounded down: with 8
				// items and i = 2, 300/8 gives 37.
				monitor.setProgress((int)((100*(i+1))/timesSize + 0.5));
				monitor.setNote("Writing Frames:");
			}
		}
		try {	  
			movie.encodeToFile(dest.getAbsolutePath());

			//write an HTML file
	    	File html = new File(dest.getParentFile(), MiscIO.getFileNameWithoutSuffix(dest) + ".html");
	    	if(html.exists())
	    		html.delete();
	    	html.createNewFile();
	    	FileWriter fw = new FileWriter(html);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	
	    	writeSWFHTML(bw, animation, dest.getName());
	    	    	
	    	//done writing
	    	bw.flush();
	    	bw.close();
		    
	    }
	    catch (FileNotFoundException e) {
	      e.printStackTrace();
	      // Write errors are reported through the return value as text, not thrown; null is
	      // returned only after both files are written.
	      return e.toString();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	      return e.toString();
	    }
		
		return null;
	}
	private void writeSWFHTML(
		BufferedWriter writer,
		Animation animation,
		String swfname)
			throws IOException{
		// The title is HTML-encoded because it appears inside element text and attribute values;
		// the movie name goes into attributes as given.
		String title = HTMLUtils.encode(MiscIO.getFileNameWithoutSuffix(swfname));
		int width = animation.getWidth();
		int height = animation.getHeight();
		// Lines end with the platform separator, not a fixed newline.
		String lf = System.getProperty("line.separator");
		
		writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf);
		writer.write("<html>" + lf);
		writer.write("<head>" + lf);
		writer.write("<title>" + title + "</title>" + lf);
		writer.write("</head>" + lf);
		writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#FFFFFF\">" + lf);
		writer.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">" + lf);
		writer.write("<tr>" + lf);
		writer.write("<td width=\"100%\" height=\"100%\" valign=\"middle\" align=\"center\" bgcolor=\"#FFFFFF\">" + lf);
		writer.write(lf);
		writer.write("<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\"");
		writer.write(" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\"");
		writer.write(" ID=\"" + title + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\">" + lf);
		writer.write("<param name=\"movie\" value=\"" + swfname + "\">" + lf);
		writer.write("<param name=\"loop\" value=\"false\">" + lf);
		writer.write("<param name=\"quality\" value=\"high\">" + lf);
		writer.write("<embed NAME=\"" + title + "\" SRC=\"" + swfname + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\" LOOP=\"false\" SWLIVECONNECT=\"true\" QUALITY=\"high\"");
		writer.write(">" + lf);
		writer.write("</object>" + lf);
		writer.write(lf);
		writer.write("</td>" + lf);
		writer.write("</tr>" + lf);
		writer.write("</table>" + lf);
		writer.write(lf);
		writer.write("</body>" + lf);
		writer.write("</html>" + lf);		
	}

	/**
	 * This class maintains the information about the sound entry. 
	 * The FSSoundConstructor is used to build the sound definition and stream blocks.
	 */
	class SWFAudioEntry
	{
		/**
		 * Fields describing how the sound is split into stream blocks, one block per tick of the
		 * animation's preferred time scale.
		 */
		Animation animation;
		FSSoundConstructor soundGenerator;
		int samplesPerBlock;
		int numberOfBlocks;
		int currentBlock;
	
		public SWFAudioEntry(Animation animation, AudioEntry ae) throws Exception{
			this.animation = animation;
			double alength = animation.getLength();
			// Clips audio that runs past the end of the animation, by cutting the tail from a copy
			// of its file. The clone keeps the animation's own entry unchanged.
			if (ae.getStartTime() + ae.getDuration() > alength){
				AudioEntry clone = (AudioEntry)ae.clone();
				clone.deleteClip(alength, ae.getStartTime() + ae.getDuration());
				ae = clone;
			}

			File f = ae.getFile();
			String t = MiscIO.getSuffix(f);
			// Only wav and mp3 are read directly; other suffixes are resampled at low quality, and
			// if resampling returns null the original file is kept.
			if (!t.equalsIgnoreCase("wav") && !t.equalsIgnoreCase("mp3")){
				//resample other formats
				String q = AudioUtilities.VALUE_QUALITY_LOW;
				File newAudio = MiscQT.resampleAudioFile(f, q);
				if (newAudio != null){
					System.out.println("Setting SWF Audio to: " + newAudio.getAbsolutePath());
					f = newAudio;
				}
			}

			soundGenerator = new FSSoundConstructor(f.getAbsolutePath());

			float duration = (float)soundGenerator.getSamplesPerChannel()/soundGenerator.getSampleRate();
			int i = (int)(duration * animation.getPreferredTimeScale());

			// Integer division: 44100 samples per second at a time scale of 12 gives 3675 samples
			// per block.
			samplesPerBlock = soundGenerator.getSampleRate() / animation.getPreferredTimeScale();
			// A trailing partial block is dropped: 100000 samples at 3675 per block give 27
			// blocks, covering 99225 samples.
			numberOfBlocks = soundGenerator.getSamplesPerChannel() / samplesPerBlock;

			currentBlock = 0;
		}

		public FSDefineSound defineSound(int soundId)
		{
			return soundGenerator.defineSound(soundId);
		}

		public FSSoundStreamHead2 getHeader()
		{
			return soundGenerator.streamHeader(samplesPerBlock);
		}

		public boolean hasNextStreamBlock(){
			if (currentBlock < numberOfBlocks){
				return true;
			}
			else{
				return false;
			}
		}

		public FSSoundStreamBlock nextStreamBlock()
		{
			// Post-increment hands out block indexes 0, 1, 2 … in order, and hasNextStreamBlock
			// turns false once all numberOfBlocks are out.
			return soundGenerator.streamBlock(currentBlock++, samplesPerBlock);
		}
	}

	/**
	 * InterestingTimes is a list of all the frames/audio in the
	 * animation, sorted by start time.
	 */
	class InterestingTimes
	{
		TreeSet set;
		Animation animation;
		/**
		 * Start tick of each frame, filled by add(int) in frame order so each entry is the running
		 * total of earlier frame lengths.
		 */
		int[] frameStartTimes;
		int frameTimeCounter = 0;
		float fps;

		public InterestingTimes(Animation animation){
			// The comparator is a field, and field initialisers run before this constructor body,
			// so it already exists here.
			set = new TreeSet(comparator);
			this.animation = animation;
			frameStartTimes = new int[animation.getFrameCount()];
			fps = animation.getPreferredTimeScale();

			// Frames must be added in index order, since each start time comes from the running
			// counter.
			int f;
			//add all frames
			for (f = 0; f < animation.getFrameCount(); f++){
				add(f);
			}

			//add all audio tracks
			for (int t = 0; t < animation.getAudioTrackCount(); t++){
				AudioTrack track = animation.getAudioTrack(t);
				int e;
				for (e = 0; e < track.getAudioEntryCount(); e++){
					AudioEntry ae = track.getAudioEntry(e);
					add(ae);
				}
			}
		}
		private void add(int i){
			// The start time is stored before the set insertion because the comparator reads it
			// while placing the new element. With a time scale of 12 and frame lengths 3, 3, 6,
			// starts are 0, 3, 6 ticks, that is 0, 0.25 and 0.5 seconds.
			frameStartTimes[i] = frameTimeCounter;
			// Start times are counted in ticks at the preferred time scale; getStartTime
			// divides by fps to give seconds.
			frameTimeCounter += animation.getFrameLength(i, (int)fps);
			Integer e = new Integer(i);
			boolean b = set.add(e);
			if(!b){
				System.err.println("Err: " + i);				
			}
		}
		private void add(AudioEntry e){
			set.add(e);			
		}
		private double getStartTime(Object obj){
			if (obj instanceof AudioEntry){												
				// Audio start times are returned as they stand and compared directly with frame
				// times in seconds.
				return ((AudioEntry)obj).getStartTime();													
			}
			else if (obj instanceof Integer){				
				// Frame start times are stored in ticks by add(int) and converted to seconds here.
				return (double)frameStartTimes[((Integer)obj).intValue()] / fps;				
			}
			else{
				System.err.println("Interesting Times asked to get the start time " +
					"of an unknown object. Type: " + obj.getClass());
				// Unknown objects report time 0, so they sort with the earliest items.
				return 0;
			}
		}
		public double getDuration(Object obj){
			if (obj instanceof AudioEntry){												
				return ((AudioEntry)obj).getDuration();									
			}
			else if (obj instanceof Integer){				
				int i = ((Integer)obj).intValue();
				// A frame's length in ticks divided by the time scale: 6 ticks at 12 per second is
				// 0.5 seconds.
				return (double)animation.getFrameLength(i, (int)fps) / fps;
			}
			return 0;
		}
		public double getDurationBetween(Object a, Object b){
			double start1 = getStartTime(a);
			double start2 = getStartTime(b);
			System.out.println("getDurationBetween " + start1 + " " + start2);
			// Positive when b starts after a; items sharing a start time give 0.
			return start2 - start1;
		}
		public Iterator iterator(){ return set.iterator();}
		public int size(){ return set.size();}
		public Object[] toArray(){return set.toArray();}
		public String toString(){
			String str = "Interesting Times:";
			Iterator iter = set.iterator();
			while(iter.hasNext()){
				Object obj = iter.next();
				
				str += "\n  " + getStartTime(obj) + ":" + getDuration(obj) + "  " + obj;												
			}
			return str;
		}

		/**
		 * Sort by times
		 */
		Comparator comparator = new Comparator(){
			public int compare(Object a, Object b){
				double t1 = getStartTime(a);
				double t2 = getStartTime(b);

				// Equal start times compare as greater, so an item inserted later with the same
				// time sorts after those already present: a frame and an audio entry both starting
				// at 0 keep the frame first, because frames are added first.
				if (t1 >= t2){
					return 1;
				}
				else if (t1 < t2){
					return -1;
				}
				else {
					return 0;
				}
			}
		};
	}
}
