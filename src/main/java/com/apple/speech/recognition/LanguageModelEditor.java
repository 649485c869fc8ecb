/*
 * Property editor whose value is either a LanguageModel or a filename string. Its text, the data
 * file path, feeds both the generated initializer and the custom composer.
 */
package com.apple.speech.recognition;

import com.apple.speech.recognition.editor.ui.LanguageModelComposer;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class LanguageModelEditor extends PropertyEditorSupport {	
	Object							  fValue					         = null;
	LanguageModelComposer  	fComposer				 		   = null;
	
	public LanguageModelEditor() {
		init();
	}
	
	private void init() {
	}
	
	// set and return values
	public Object getValue() {
		return fValue;
	}
	
	/**
	 * Unlike PropertyEditorSupport.setValue, this fires no change event; setFilename and
	 * setLanguageModel do.
	 */
	public void setValue(Object val) {
		fValue = val;
	}

	public String getAsText() {
		// The value must not be null; a LanguageModel gives its data file, or its name without one.
		Object val = getValue();
		return (val instanceof LanguageModel && ((LanguageModel)val).getDataFile() != null) ? ((LanguageModel)val).getDataFile() : val.toString();
	}
	
	public String getJavaInitializationString() {
     	// Wraps the text in a setDataFile call, so a String value p produces new
     	// LanguageModel().setDataFile("p").
     	return ("new LanguageModel().setDataFile(\"" + getAsText() + "\")");
	}
		
	public void setAsText(String val) {
	}
	
	public Component getCustomEditor() {
		fComposer = new LanguageModelComposer(getAsText(), this);
		return fComposer;
	}
	
	public boolean supportsCustomEditor() {
		return true;
	}
	
	public void setFilename(String str) {
		try {
			fValue = str;
			firePropertyChange();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void setLanguageModel(LanguageModel model) {
		fValue = model;
		firePropertyChange();
	}
}
