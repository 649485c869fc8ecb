package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.swing.ProgressMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLTag;

import java.util.Hashtable;

/**
 * A page sound that reads a text box of the page aloud (text to speech) instead of playing a
 * file. The entry keeps the ID of the text box; its text is looked up in the page (the text box
 * root) each time it is needed, and the last text found is kept as a value too, so an entry
 * loaded from a file still knows its text before it is given its page again.
 */
public class TTSEntry extends AudioEntry {
	private static final long serialVersionUID = 1L;

	public static final String TEXT_BOX_ID_KEY = "text box id";
	public static final String TEXT_KEY = "text";

	/** The page holding the text box; not saved. */
	transient VectorSelectableNode textBoxRoot;

	public TTSEntry() {
	}

	public TTSEntry(TTSEntry e) {
		super(e);
		// The copy shares the same page; the root is not copied.
		textBoxRoot = e.textBoxRoot;
	}

	/** Loads the entry from XML (its keys only: it has no file). */
	public TTSEntry(XMLTag xml, Hashtable resources, ProgressMonitor pm) {
		super(xml, resources, pm);
	}

	public Object clone() {
		return new TTSEntry(this);
	}

	public String getXMLObjectType() {
		return "tts";
	}

	/** The entry has no file, so the text box ID stands in for it. */
	public int hashCode() {
		// The cast keeps the low 32 bits of the ID. All entries without a text box hash to -1.
		return (int) getTextBoxID();
	}

	public void setTextBoxRoot(VectorSelectableNode root) {
		textBoxRoot = root;
		// The stored text is refreshed at once, so it matches the page before the entry is saved.
		getTTS();
	}

	public void setTextBoxID(long id) {
		setValue(TEXT_BOX_ID_KEY, new Long(id));
		getTTS();
	}

	/** The ID of the text box, or -1 if none was set. */
	public long getTextBoxID() {
		Number n = (Number) getValue(TEXT_BOX_ID_KEY);
		if (n == null)
			return -1;
		return n.longValue();
	}

	/**
	 * The text to speak: the current text of the text box if the page holds it, otherwise the
	 * text last found; null if there never was one.
	 */
	public String getTTS() {
		long id = getTextBoxID();
		// -1 means no text box was set.
		if (textBoxRoot != null && id != -1) {
			VectorSelectableNode node = textBoxRoot.getObjectID(id);
			// a scroll pane wraps its text box
			if (node instanceof VisualScrollPane)
				node = (VectorSelectableNode) node.getChildAt(0);
			if (node instanceof VisualTextBox) {
				String s = ((VisualTextBox) node).getTextBox().getText();
				// The text is kept as a value so it is saved with the entry and is still known
				// without the page.
				setValue(TEXT_KEY, s);
				return s;
			}
		}
		return (String) getValue(TEXT_KEY);
	}

	/** Starts reading the text aloud; speech never blocks. */
	public void play(boolean blocking, long time) {
		// blocking and time are ignored: speech starts at once.
		String s = getTTS();
		// Null, empty or whitespace-only text plays nothing.
		if (s == null || s.trim().length() == 0)
			return;
		TTS.setText(s);
		TTS.start();
	}

	public void stop() {
		TTS.stop();
	}

	public void stopPlaying() {
		TTS.stop();
	}
}
