package com.apple.speech.recognition;

import com.apple.speech.recognition.editor.ui.LanguageModelTableModel;
import com.apple.speech.util.SystemFunctions;

public class Model extends LanguageData {	
	public Model(String key) {
		super(key, null, -1);
	}

	public Model(LanguageModelTableModel model, int row) {
		super(model, row);
	}
	
	public Model(String key, LanguageModelTableModel model, int row) {
		super(key, model, row);
	}
	
	// methods for subclasses
	// connectable?
	protected boolean insertable(LanguageData data) {
		return true;
	}
	
	// do the right thing
	public boolean append(LanguageData data) {
		// Example: appending a, b gives [Path(a,b)]; an OR then gives [Path, OR]; then c, d gives
		// [Path, OR, Path(c,d)]. An OR always goes straight into this list.
		if (fList.isEmpty() || (data instanceof OR)) {
			return (fList.add(data));
		}
		
		// no OR - do the smart thing
		LanguageData lastItem = (LanguageData) fList.get(fList.size() - 1);
		
		// intelligent append
		// 1. append to Path if already there
		// 2. add to list if OR already there
		// 3. append to new Path if you reach here
		if (lastItem instanceof Path) {
			return (lastItem.append(data));
		} else if (lastItem instanceof OR) {
			return (fList.add(data));
		} else {
			// A lone item is wrapped in a new Path together with the incoming one.
			fList.remove(lastItem);
			Path path = new Path();
			fList.add(path);
			path.append(lastItem);
			return (path.append(data));
		}
	}
	
	int commitToNative(Recognizer r) {
		int[]   ptr = new int[1];
		byte[] name = SystemFunctions.getCharPtr(getKey());
		
		Recognizer.SRNewLanguageModel(Recognizer.getSystem(), ptr, name, name.length);
		// The handle must be set before super adds the children to it.
		setNativePtr(ptr[0]);
		super.commitToNative(r);
		return ptr[0];
	}
}
