/*
 * Lets the user correct the spelling of one text box. Menu items in the object menu and the
 * contextual menu start a check. A Checker finds the misspelled ranges once and walks through
 * them, and a modal dialog drives it with Change, Ignore, Add and Done. The Checker edits its own
 * copy of the text, so the box is untouched while the dialog is open. When the dialog closes,
 * setText applies the new text as one undoable EditAction, and only if it differs from the
 * starting text.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.spell.SpellCheck;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualTextBox;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Checks the spelling of a text box: a dialog goes through the misspelled words one by one,
 * offering suggestions, and the corrections of one check are one undoable action.
 */
public class SpellCheckEditor extends Editor {
	DocumentManager docManager;
	JMenuItem checkItem = makeMenuItem(Messages.getString("SpellCheckEditor.CheckSpelling"), null, true);
	/**
	 * A second item with the same label lets the shared listener tell a contextual-menu click from
	 * an object-menu click by its source.
	 */
	JMenuItem contextualItem = makeMenuItem(Messages.getString("SpellCheckEditor.CheckSpelling"), null, true);
	/** the text box the contextual menu was opened on */
	VisualTextBox contextualBox;

	/**
	 * The contextual item checks the box saved when that menu was built; the object item checks
	 * the text box of the leading selection.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == contextualItem)
				checkSpelling(contextualBox);
			else
				checkSpelling(VisualTextBoxEditor.getTextBox(getLeadingSelection()));
		}
	};

	/**
	 * The check starts from the object and contextual menus; the editor has no panel (its only
	 * caller passes false for showPanel).
	 */
	public SpellCheckEditor(SelectionModel selectionModel, DocumentManager docManager, boolean showPanel) {
		super(selectionModel);
		this.docManager = docManager;
		checkItem.addActionListener(actionListener);
		contextualItem.addActionListener(actionListener);
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		return VisualTextBoxEditor.getTextBox(obj) != null;
	}

	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}

	public void updateObjectMenu(JMenu objectMenu) {
		VisualTextBox box = VisualTextBoxEditor.getTextBox(getLeadingSelection());
		if (box == null)
			return;
		// The separator is added only when the menu already has items, so the menu never starts
		// with one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// A locked box gets a disabled item, and checkSpelling also returns early for locked
		// boxes.
		checkItem.setEnabled(!box.isLocked());
		objectMenu.add(checkItem);
	}

	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		// This is overwritten each time a contextual menu is built; it is null when the clicked
		// object has no text box, and then no item is added.
		contextualBox = VisualTextBoxEditor.getTextBox(clickedObject);
		if (contextualBox == null)
			return;
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		contextualItem.setEnabled(!contextualBox.isLocked());
		menu.add(contextualItem);
	}

	/** Sets the text of a text box as one undoable action. */
	boolean setText(VisualTextBox box, final String text) {
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return false;
		try {
			// get keeps each box's old text so that restore can put it back on undo.
			return new EditAction(docEditor, new Object[] { box }, null) {
				protected Object get(Object obj) {
					return ((VisualTextBox) obj).getText();
				}

				protected void apply(Object obj) {
					((VisualTextBox) obj).setText(text);
				}

				protected void restore(Object obj, Object oldValue) {
					((VisualTextBox) obj).setText((String) oldValue);
				}
			}.perform();
		} catch (LockedException e) {
			// A locked box makes the change fail, and nothing is set.
			return false;
		}
	}

	/**
	 * Goes through the misspelled words of the box in a dialog; the corrections made are set as
	 * one action when the dialog closes.
	 */
	public void checkSpelling(VisualTextBox box) {
		if (box == null || ((VisualComponent) box).isLocked())
			return;
		// This is called before the Checker constructor runs SpellCheck.check on the text.
		SpellCheck.initialize();
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		java.awt.Frame owner = docEditor == null ? null : docEditor.getRootFrame();
		String original = box.getText();
		final Checker checker = new Checker(original);
		// The first next() moves the index from -1 to 0; false means no misspelled ranges, so a
		// message is shown instead of the dialog.
		if (!checker.next()) {
			JOptionPane.showMessageDialog(owner, Messages.getString("SpellCheckEditor.NoErrors"),
					Messages.getString("SpellCheckEditor.Title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final JDialog dialog = new JDialog(owner, Messages.getString("SpellCheckEditor.Title"), true);
		final JLabel word = new JLabel();
		final JTextField change = new JTextField(20);
		final JList suggestions = new JList();
		final JButton changeButton = new JButton(Messages.getString("SpellCheckEditor.Change"));
		final JButton ignoreButton = new JButton(Messages.getString("SpellCheckEditor.Ignore"));
		final JButton addButton = new JButton(Messages.getString("SpellCheckEditor.Add"));
		final JButton doneButton = new JButton(Messages.getString("SpellCheckEditor.Done"));
		// This fills the dialog for the current word: the word, up to 10 suggestions, and the
		// change field with the first suggestion, or the word itself when there are none.
		final Runnable show = new Runnable() {
			public void run() {
				String w = checker.getWord();
				word.setText(w);
				String[] s = SpellCheck.getSuggestions(w, 10);
				suggestions.setListData(s);
				change.setText(s.length > 0 ? s[0] : w);
			}
		};
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// Change replaces the word and Add adds it to the dictionary; Ignore does neither.
				// Every button except Done then moves on, and the dialog hides after the last
				// word.
				if (src == changeButton)
					checker.replace(change.getText());
				else if (src == addButton)
					SpellCheck.addWord(checker.getWord());
				if (src == doneButton || !checker.next())
					dialog.setVisible(false);
				else
					show.run();
			}
		};
		changeButton.addActionListener(l);
		ignoreButton.addActionListener(l);
		addButton.addActionListener(l);
		doneButton.addActionListener(l);
		suggestions.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				// The guard skips events that fire with no selected value.
				if (suggestions.getSelectedValue() != null)
					change.setText(suggestions.getSelectedValue().toString());
			}
		});

		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = normalInsets;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		fields.add(new JLabel(Messages.getString("SpellCheckEditor.NotFound")), c);
		c.gridx = 1;
		fields.add(word, c);
		c.gridx = 0;
		c.gridy++;
		fields.add(new JLabel(Messages.getString("SpellCheckEditor.ChangeTo")), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		fields.add(change, c);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		JScrollPane scroll = new JScrollPane(suggestions);
		scroll.setPreferredSize(new java.awt.Dimension(200, 120));
		fields.add(scroll, c);
		JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
		buttons.add(changeButton);
		buttons.add(ignoreButton);
		buttons.add(addButton);
		buttons.add(doneButton);
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(fields, BorderLayout.CENTER);
		content.add(east, BorderLayout.EAST);
		dialog.setContentPane(content);
		// The Enter key presses Change.
		dialog.getRootPane().setDefaultButton(changeButton);
		show.run();
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// The dialog is modal, so this blocks until the listener hides it; the corrections are
		// read only after that.
		dialog.setVisible(true);
		dialog.dispose();
		// An unchanged text adds no undo entry.
		if (!checker.getText().equals(original))
			setText(box, checker.getText());
	}

	/** Walks through the misspelled words of a text, replacing some of them. */
	static class Checker {
		String text;
		/**
		 * These are start and end offsets into the original text. shift stays correct only if the
		 * ranges are in ascending order and do not overlap.
		 */
		int[][] ranges;
		/**
		 * The index starts at -1, so getWord and replace are valid only after next() has returned
		 * true.
		 */
		int index = -1;
		/** how much longer the text has become by the replacements so far */
		int shift = 0;

		Checker(String text) {
			this.text = text;
			ranges = SpellCheck.check(text);
		}

		/** Moves to the next misspelled word; false if there is none. */
		boolean next() {
			index++;
			return index < ranges.length;
		}

		String getWord() {
			// The offsets are moved by the growth so far. For example, with ranges [2,5] and
			// [10,13], replacing the first word with four letters gives shift = 4 - 3 = 1, so the
			// second word is read at [11,14].
			return text.substring(ranges[index][0] + shift, ranges[index][1] + shift);
		}

		void replace(String s) {
			int start = ranges[index][0] + shift, end = ranges[index][1] + shift;
			text = text.substring(0, start) + s + text.substring(end);
			shift += s.length() - (end - start);
		}

		String getText() {
			return text;
		}
	}
}
