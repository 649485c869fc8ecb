/*
 * Path node that accepts only Model or Phrase children. When committed, it creates a native path,
 * stores its pointer, then commits each child and attaches it.
 */
package com.apple.speech.recognition;

import com.apple.speech.util.SystemFunctions;

public class Path extends LanguageData {
	public Path() {
		super(null, -1);
	}
	
	// methods for subclasses
	// connectable?
	protected boolean insertable(LanguageData data) {
		return data instanceof Model || data instanceof Phrase;
	}

	int commitToNative(Recognizer r) {
		int[] ptr = new int[1];
		
		SystemFunctions.getCharPtr(getKey());

		Recognizer.SRNewPath(Recognizer.getSystem(), ptr);
		setNativePtr(ptr[0]);

		super.commitToNative(r);	
		return ptr[0];
	}
}
