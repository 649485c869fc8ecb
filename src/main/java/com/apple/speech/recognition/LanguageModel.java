/*
 * Holds a speech language model in one of two forms: a simple list of phrase strings, or a complex
 * graph whose top Model is read from a serialized file. setPhrases records the longest phrase so
 * that getMaxLength can size results. setDataFile or setTopLanguageModel switch the type to
 * complex, after which a fixed size is used. isRecognized compares a result string with an
 * unrecognized marker.
 */
package com.apple.speech.recognition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

// LanguageModel encapsulated the LanguageModel structure.

public class LanguageModel {
	// static
	public static final int kSIMPLE       = 0;
	public static final int kCOMPLEX      = 1;
	
	// statics
	private static final int kUnknownLength =  4;
	
	// members
	private		String		fUnrecognizedString	= "???";
	private		String		fName					      = "";
	private   int         fPointer;
	private		String[]	fPhrases				      = new String[0];
	/**
	 * Never below kUnknownLength; setPhrases raises it to the length of the longest phrase.
	 */
	private		int			fMaxLength				    = kUnknownLength; 
	private		int			fType					        = kSIMPLE;
	private		Model		  fTopLM					      = null;
	private		String		fDataFilename			    = null;	

	public LanguageModel() {
	}

	public LanguageModel(String name) {
		fName = name;
	}
	
	// create top LanguageModel from disk
	// keeps only the top level language model
	public LanguageModel setDataFile(String filename) {
		fType         = kCOMPLEX;
		fDataFilename = filename;
		// Loads at once, so chaining new LanguageModel().setDataFile(name) gives a ready model;
		// the type is already complex even if loading fails.
		loadFromDisk();
		return this;
	}

	// getDataFile()
	// return the filename tied to this Model
	public String getDataFile() {
		return fDataFilename;
	}

	public int getType() {
		return fType;
	}
	
	public void setTopLanguageModel(Model model) {
		fTopLM  = model;
		fType   = kCOMPLEX;
	}

	public Model getTopLanguageModel() {
		return fTopLM;
	}
	
	public void setName(String name) {
		fName = name;
	}
	
	
	public String getName() {
		return fName;
	}
	
	public String[] getPhrases() {
		return fPhrases;
	}

	public void setPhrases(String[] value) {
		if (value == null) {
			// no phrases
			fPhrases   = new String[0];
			fMaxLength = kUnknownLength;
			return;
		}
		
		fPhrases			= value;
		// Reset before the scan, so for {"hi", "hello world"} the result is 11, while phrases all
		// shorter than 4 leave it at 4.
		fMaxLength		   	= kUnknownLength;
		
		for (int i = 0; i < value.length; ++i) {
			if (value[i].length() > fMaxLength) {
				fMaxLength = value[i].length();
			}
		}
	}
		
	public String toString() {
		// referenced by name only
		return getName();
	}
	
	boolean isRecognized(String phrase) {
		// Only an exact match with the marker counts as unrecognized; a null phrase counts as
		// recognized.
		return !(fUnrecognizedString.equals(phrase));
	}
	
	int getMaxLength() {
		// A simple model returns one more than fMaxLength, e.g. 12 for an 11-character longest
		// phrase. setPhrases never changes fType, so a complex model keeps the fixed size.
		if (fType == kSIMPLE) {
			return fMaxLength + 1;
		} else {
			return 2056;
		}
	}
	
	void setPointer(int pointer) {
		fPointer = pointer;
	}
	
	int getPointer() {
		return fPointer;
	}
	
	// read in data from disk
	private void loadFromDisk() {
		// A null or blank filename skips loading without any message.
		if (fDataFilename == null || fDataFilename.trim().length() == 0) return;
		
		File           f;
		ObjectInputStream ois;
		
		f = new File(fDataFilename);
		
		try {
			ois = new ObjectInputStream(new FileInputStream(f)) {
				// only language data graphs are expected in a model file
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class c = super.resolveClass(desc);
					// Only Vector, its Object[] backing array and LanguageData subclasses may be
					// deserialized; any other class stops the load with InvalidClassException.
					if (c == Vector.class || c == Object[].class || LanguageData.class.isAssignableFrom(c)) {
						return c;
					}
					throw new InvalidClassException(desc.getName(), "unexpected class in language model file");
				}
			};
			// The file starts with an object count. The first object must be the top Model, and
			// the rest are read and discarded.
			int count = ois.readInt();
			
			if (count > 0) {
				Model topmodel = (Model) ois.readObject();
				setTopLanguageModel(topmodel);
			}
			
			// skip whatever else is in there;
			for (int i = 1; i < count; ++i) ois.readObject();
			ois.close();
		} catch (Throwable t) {
			// Every failure, including a class rejected above, is only printed; a failure before
			// the top Model is read leaves the current one in place.
			t.printStackTrace();
		}
	}
}
