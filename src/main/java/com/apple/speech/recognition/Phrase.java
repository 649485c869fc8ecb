/*
 * Phrase node, keyed by its text, that accepts only other Phrase nodes as children. When
 * committed, it converts its key to bytes and creates a native phrase from them.
 */
package com.apple.speech.recognition;

import com.apple.speech.recognition.editor.ui.LanguageModelTableModel;
import com.apple.speech.util.SystemFunctions;

public class Phrase extends LanguageData {
	public Phrase(String key, LanguageModelTableModel model, int row) {
		super(key, model, row);
	}
	
	public Phrase(String key) {
		super(key, null, -1);
	}
	
	// methods for subclasses
	// connectable?
	protected boolean insertable(LanguageData data) {
		return data instanceof Phrase;
	}
	
	int commitToNative(Recognizer r) {
		int[] ptr = new int[1];
		
		byte[] name = SystemFunctions.getCharPtr(getKey());

		Recognizer.SRNewPhrase(Recognizer.getSystem(), ptr, name, name.length);
		// Stored before the children are committed, since the base commit attaches each child to
		// this pointer.
		setNativePtr(ptr[0]);
		
		super.commitToNative(r);
		return ptr[0];
	}
}
