package com.apple.speech.recognition.editor.ui;

import java.awt.event.FocusEvent;

import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

/**
 * Caret of PathTextPane in the Aqua manner: it blinks at the look and feel's rate, and the
 * selection stays painted while the focus is elsewhere (for instance while a model is dragged over
 * the pane, which moves the selection to the drop point).
 */
public class AquaCaret extends DefaultCaret {
	public AquaCaret() {
		// UIManager.getInt gives 0 when the key is missing or not an Integer, so 500 ms is used
		// then.
		int rate = UIManager.getInt("TextPane.caretBlinkRate");
		setBlinkRate(rate > 0 ? rate : 500);
	}

	public void focusLost(FocusEvent e) {
		super.focusLost(e);
		// super.focusLost may hide the selection. This shows it again while another component has
		// the focus.
		setSelectionVisible(true);
	}
}
