/*
 * Alternative marker that accepts no children; committing it throws, so parents skip OR nodes.
 */
package com.apple.speech.recognition;

public class OR extends LanguageData {
	public OR() {
		super(null, -1);
	}
	
	// methods for subclasses
	// connectable?
	protected boolean insertable(LanguageData data) {
		return false;
	}

	int commitToNative(Recognizer r) {
		throw new Error("OR.commitToNative Illegal");
	}
}
