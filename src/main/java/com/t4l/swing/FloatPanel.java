package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for a float within a range. A typed number inside the range becomes the value
 * (change listeners are told); text that is not such a number is shown in red and put back to
 * the value when the field loses focus or enter is pressed.
 */
public class FloatPanel extends JPanel {
	private final JTextField field;
	private final float min, max;
	private float value;
	private NumberFormat format = NumberFormat.getNumberInstance();
	private final Vector listeners = new Vector();
	/**
	 * Above zero while the text is being set from the value, so the document events this causes
	 * are not taken as typing.
	 */
	private int adjusting = 0;

	public FloatPanel(int columns, float min, float max) {
		super(new BorderLayout());
		this.min = min;
		this.max = max;
		// The value starts at the minimum.
		value = min;
		field = new JTextField(columns);
		add(field, BorderLayout.CENTER);
		setOpaque(false);
		showValue();
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			// Attribute changes do not alter the text, so they are ignored.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showValue();
			}
		});
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				showValue();
			}
		});
	}

	/** The number in the text, or NaN when it is not a number inside the range. */
	float parse(String text) {
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(text.trim(), pos);
		// The whole trimmed text must parse: "12abc" stops the parse early and gives NaN, not 12.
		if (n == null || pos.getIndex() != text.trim().length())
			return Float.NaN;
		float f = n.floatValue();
		// Numbers outside the range give NaN too, so they show in red and never become the value.
		if (f < min || f > max)
			return Float.NaN;
		return f;
	}

	private void textChanged() {
		if (adjusting > 0)
			return;
		float f = parse(field.getText());
		if (Float.isNaN(f)) {
			field.setForeground(Color.red);
			return;
		}
		field.setForeground(javax.swing.UIManager.getColor("TextField.foreground"));
		// Only a real change notifies listeners; typing the same number again is silent.
		if (f != value) {
			value = f;
			fireChangeListeners();
		}
	}

	private void showValue() {
		adjusting++;
		try {
			field.setText(format.format(value));
			// Showing the value always clears any red left by invalid text.
			field.setForeground(javax.swing.UIManager.getColor("TextField.foreground"));
		} finally {
			adjusting--;
		}
	}

	public float getFloat() {
		return value;
	}

	/**
	 * Sets the value, kept inside the range; listeners are told when it changes.
	 */
	public void setFloat(float f) {
		if (f < min)
			f = min;
		if (f > max)
			f = max;
		// The change test uses the clamped value, so asking for a value past a bound while already
		// at that bound tells no one.
		boolean changed = f != value;
		value = f;
		showValue();
		if (changed)
			fireChangeListeners();
	}

	public void setNumberFormat(NumberFormat f) {
		format = f;
		showValue();
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		field.setToolTipText(s);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		field.setEnabled(b);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	protected void fireChangeListeners() {
		// The listeners are copied first so one may add another while being told.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(new ChangeEvent(this));
	}
}
