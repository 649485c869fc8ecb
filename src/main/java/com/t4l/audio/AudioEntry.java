/*
 * One audio clip held as a tree node, with all its properties stored as key/value pairs under the
 * string keys declared below. Natural duration and data type are computed on first request through
 * AudioUtilities and then cached under their keys; setFile clears the cached natural duration and
 * resets the duration from it. Editing and playback calls pass this entry to AudioUtilities. XML
 * loading turns the URL values of the file keys back into files. XML output takes those keys out
 * while the superclass writes the other keys, adds the files as resources, and then puts the keys
 * back.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.swing.ProgressMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.event.ChangeListener;

public class AudioEntry extends VectorSelectableNode implements Serializable {
private static final long serialVersionUID = -320335922227490729L;
public static final String START_TIME_KEY = "start time";
public static final String NATURAL_DURATION_KEY = "original duration";
public static final String DURATION_KEY = "duration";
public static final String ORIGINAL_FILE_KEY = "original file";
public static final String FILE_KEY = "file";
public static final String LOOPING_KEY = "looping";
public static final String DATA_TYPE_KEY = "data type";
public static final String VOLUME_KEY = "volume";
/**
 * The data type is computed once through AudioUtilities and cached, so later calls read the stored
 * value.
 */
public String getDataType() {
	String s = (String)getValue(DATA_TYPE_KEY);
	if(s != null) return s;

	s = AudioUtilities.getDataType(this);
	setValue(DATA_TYPE_KEY, s);
	return s;
}
public AudioEntry() {}

/**
 * Copies the source entry's values through assignValues.
 */
public AudioEntry(AudioEntry a) {
	assignValues(a);
}
    /**
    Loads the entry from XML. The file keys are read as URLs
    and converted back into files.*/
public AudioEntry(XMLTag xml, Hashtable resources,ProgressMonitor pm) {
	// After loadKeys the two file keys hold URLs, not files.
	loadKeys(xml,resources);
	if(pm != null && !pm.isIndeterminate())
	{
		int k = XMLTag.getOffsetFromRoot(xml);
		if(k < pm.getMaximum())
			pm.setProgress(k);
	}

	URL u = (URL)getValue(AudioEntry.FILE_KEY);
	// The key is cleared before setFile because getFile casts the stored value to File, and a URL
	// left there would fail that cast. It also means setFile never takes its early return here, so
	// the duration is always recomputed.
	setValue(FILE_KEY, null);
	if(u!= null) {
		File f = new File(u.getFile());
		// A file missing from disk makes the whole load fail with IllegalArgumentException, after
		// the URL and path are printed.
		if(f.exists() == false) {
			System.err.println("URL=\"" + u + "\"");
			System.err.println("file=\"" + f.getPath() + "\"");
			throw new IllegalArgumentException("Missing file: \"" + getName() + "\"");
		}
		setFile(f);
	}
	u = (URL)getValue(AudioEntry.ORIGINAL_FILE_KEY);
	setValue(ORIGINAL_FILE_KEY, null);
	if(u!= null) {
		File f = new File(u.getFile());
		if(f.exists() == false) {
			System.err.println("URL=\"" + u + "\"");
			System.err.println("file=\"" + f.getPath() + "\"");
			throw new IllegalArgumentException("Missing file: \"" + getName() + "\"");
		}

		setOriginalFile(f);
	}
}

/**
 * Java serialization goes through writeObjectData and readObjectData instead of default field
 * writing.
 */
private void writeObject(ObjectOutputStream os) throws IOException {
	writeObjectData(os);
}
private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
	readObjectData(is);
}

/** Everything is based around the audio file, so the hashcodes
are based off of that.*/
public int hashCode() {
	// Entries without a file cannot be hashed.
	if(getFile() == null)
		throw new NullPointerException("There was no file associated with the audio entry \"" + this + "\"");
	return getFile().hashCode();
}

/**
 * The display name is the file name without its suffix, and the start time is 0.
 */
public AudioEntry(File f) throws UnsupportedEncodingException {
	this(0.0, f, MiscIO.getFileNameWithoutSuffix(f));
}

public AudioEntry(double startTime, File f, String displayName) throws UnsupportedEncodingException {
	this(startTime, f, displayName, -1.0);
}

public AudioEntry(double startTime, File f, String displayName, double d) throws UnsupportedEncodingException {
	System.currentTimeMillis();
	setStartTime(startTime);

	setNaturalDuration(d);
	// setFile clears the natural duration set just above, so the value checked below is the one
	// AudioUtilities computes for the file.
	setFile(f);
	if(displayName == null) {
		// For example "song.wav" gives the suffix ".wav", and the name is cut at its last
		// occurrence to give "song".
		String suffix = "." + MiscIO.getSuffix(f);
		displayName = f.getName();

		if(displayName.indexOf(suffix) != -1)
			displayName = displayName.substring(0, displayName.lastIndexOf(suffix));
	}
	setName(displayName);

	double nd = getNaturalDuration();//check to see if it is good before saving the original file.
	// A negative natural duration is treated as an unreadable file, and the original file is not
	// recorded in that case.
	if(nd < 0.0) {
		throw new UnsupportedEncodingException("The file \"" + f.getName() +"\" could not be read as an audio file.");
	}
	setDuration(nd);


	setOriginalFile(f);
}
public Object clone() {
	return new AudioEntry(this);
}
public boolean isLooping() {
	Object o = getValue(LOOPING_KEY);
	if(o == null) return false;
	// Comparing the text means both a Boolean and a string "true" from loaded XML count as
	// looping.
	return o.toString().equals("true");
}

public void setLooping(boolean b) {
	setValue(LOOPING_KEY, new Boolean(b));
}
public double getStartTime() {

	Number n = (Number)getValue(START_TIME_KEY);
	if(n == null) return 0;
	return n.doubleValue();
}
public void setStartTime(double d) {
	setValue(START_TIME_KEY, new Double(d));
}
public void restore() throws Exception {
	// setFile also resets the duration to the original file's natural duration.
	setFile(getOriginalFile());
}
public File getOriginalFile() {
	File f =  (File)getValue(ORIGINAL_FILE_KEY);
	return f;
}
private void setOriginalFile(File f) {
	setValue(ORIGINAL_FILE_KEY, f);
}


public void setFile(File file) {
	File f = getFile();
	// Setting the same file again keeps the current duration; any other file clears the cached
	// natural duration and resets the duration to the new file's length.
	if(f != null && f.equals(file)) return;
	setValue(FILE_KEY, file);

	setValue(NATURAL_DURATION_KEY, null);//original duration no longer valid.
	setDuration(getNaturalDuration());
}
public double getNaturalDuration() {
	Number n = (Number)getValue(NATURAL_DURATION_KEY);
	if(n != null) return n.doubleValue();
	// The value AudioUtilities returns is cached even when negative.
	double d = AudioUtilities.getNaturalDuration(this);

	setValue(NATURAL_DURATION_KEY, new Double(d));
	return d;
}
private void setNaturalDuration(double d) {
	setValue(NATURAL_DURATION_KEY, new Double(d));
}

public File getFile() {
	return (File)getValue(FILE_KEY);
}

public boolean deleteClipSurroundings(double t, double d) {
	boolean success;

	/*this approach deletes the left handside of the clip from zero to the
	beginning of the interval, then truncates the rest of the file
	after the interval*/

	success = deleteClip(0, t);

	// The second deletion runs from d to the natural duration as it is after the first deletion,
	// and the result is true only if both deletions report success.
	success = deleteClip(d, getNaturalDuration()) && success;

	return success;
}
public void stopPlaying() {
	AudioUtilities.stop(this);
}
public boolean deleteClip(double startTime, double endTime) {
	return AudioUtilities.deleteClip(this, startTime, endTime);
}
public float getRate() {
	if(isLooping()) return 1f;
	// Playback speed is natural length over edited length, so a 10 second file given a duration of
	// 5 plays at rate 2.0; looping entries always play at 1.
	return (float) (getNaturalDuration() / getDuration());
}
public void playClip(double start, double f, double t, float rate, ChangeListener pl) {
	System.out.println("Playing clip: " + start + "," +f + "," +t + "," + rate + "," + pl);
	AudioUtilities.playClip(this, start, f, t, rate,pl);
}
public boolean copyClip(double f, double t) {

	return AudioUtilities.copyClip(this, f, t);

}
public boolean pasteClip(double time) {
	return AudioUtilities.pasteClip(this, time);
}
public boolean cutClip(double f, double t) {
	// The delete only runs if the copy succeeded.
	return AudioUtilities.copyClip(this, f,t) && deleteClip(f, t);
}
public void play(boolean blocking, long time) {
	AudioUtilities.play(this, blocking, time, getDuration());
}
public void stop() {
	AudioUtilities.stop(this);
}
public void setDuration(double d) {
	setValue(DURATION_KEY, new Double(d));
}
public double getDuration() {
	Number n = (Number)getValue(DURATION_KEY);
	return n.doubleValue();
}
public float getVolume() {
	Number n = (Number)getValue(VOLUME_KEY);
	if(n == null) return 1;
	return n.floatValue();
}
public void setVolume(float f) {
	// Both ends are allowed, so 0 and 1 are legal volumes.
	if(f < 0 || f > 1) throw new IllegalArgumentException("The volume must be between zero and one.  Illegal value: " + f);
	setValue(VOLUME_KEY, new Float(f));
}
public static boolean supportsXMLType(String s) {
	s = s.toLowerCase();
	if(s.equals("audio")) return true;
	return false;
}
public static AudioEntry createAudioEntry(XMLTag xml, Hashtable resourceTable) {
	// The type tag is required; without it the XML cannot be decoded.
	XMLTag typeTag =xml.getTag("type");
	if(typeTag == null) throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");
	String type = typeTag.getValue().toLowerCase();
	// The tag's value is compared, so only a supported type is decoded.
	if(supportsXMLType(type)) return (AudioEntry)XMLUtils.decode("audio", type, resourceTable);

	throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + type + "\".  I don't know how to interpret this object.");

}
public String getXMLObjectType() {
	return "audio";
}
public void outputXML(PrintStream ps, String indent, ResourceManager manager) {
	File origFile = getOriginalFile();
	File file = getFile();
	// Each missing file is filled from the other, so an entry with only one of them writes that
	// file for both keys.
	if(origFile == null) origFile = file;
	if(file == null) file = origFile;

	// The file keys are cleared so the superclass writes only the plain keys; the resource tags
	// written below stand in for them.
	setValue(FILE_KEY, null);
	setValue(ORIGINAL_FILE_KEY, null);
	System.out.println("nullified \"file\"");
	super.outputXML(ps, indent, manager);

	super.outputXML(System.out, indent, manager);
	// This return is reached only when both files are null, and then the keys already hold null,
	// so nothing needs restoring.
	if(file == null) return; // an entry without a file (text to speech) has only its keys
	String name;
	// When the file is the original, only one resource is written.
	if(origFile.equals(file)) {
		// addUniqueResource returns the name under which the file is stored, and the resource tag
		// refers to that name.
		name = manager.addUniqueResource(file.getName(), new FileResourceWriter(file));
		ps.println(
			indent + "<key>file</key>\n" +
			indent + "<resource>" + name + "</resource>");
	} else {
		name = manager.addUniqueResource(file.getName(), new FileResourceWriter(file));
		ps.println(
			indent + "<key>file</key>\n" +
			indent + "<resource>" + name + "</resource>");

		name = manager.addUniqueResource(file.getName(), new FileResourceWriter(origFile));
		ps.println(
			indent + "<key>original file</key>\n" +
			indent + "<resource>" + name + "</resource>");
	}
	// The file keys are restored after writing, so output leaves the entry unchanged.
	setValue(FILE_KEY, file);
	setValue(ORIGINAL_FILE_KEY, origFile);
}
public boolean getAllowsChildren() {
	return false;
}
}
