/*
 * The composer is exercised through its action methods, table model and PathEditor rather than
 * through clicks. edit builds two rows by typing text into the path pane and dropping reference
 * components, and path renders a row into a fresh PathTextPane to read it back as text. Modal
 * dialogs that the composer opens are closed by a daemon thread from answer, which polls the open
 * windows. The save test reopens the file in a new composer and then gives it to a Recognizer,
 * which shows the saved file works as a language model.
 */
package com.apple.speech.recognition.editor.ui;

import static org.junit.Assert.assertEquals;

import com.apple.mrj.jdirect.Natives;
import com.apple.speech.recognition.DoneEvent;
import com.apple.speech.recognition.DoneEventListener;
import com.apple.speech.recognition.LanguageData;
import com.apple.speech.recognition.LanguageModel;
import com.apple.speech.recognition.Recognizer;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The model editor: a model edited in the composer, saved, opened again and listened to. */
public class LanguageModelComposerTest {

	/** Types text at the caret. */
	private static void type(PathTextPane pane, String text) {
		// replaceSelection inserts at the caret and overwrites any selected text.
		pane.replaceSelection(text);
	}

	/** Puts a component at the caret the way PathTextPane.drop does. */
	private static void drop(PathTextPane pane, java.awt.Component c) throws Exception {
		int pos = pane.getCaretPosition();
		// The selection is collapsed at the caret so that insertComponent replaces no text.
		pane.select(pos, pos);
		pane.getDocument().insertString(pos, " ", null);
		pane.insertComponent(c);
	}

	/**
	 * Once a window of the given type shows, closes it: a file dialog answered with the file, or
	 * a message closed when the file is null.
	 */
	private static void answer(final Class type, final File file) {
		Thread t = new Thread() {
			public void run() {
				try {
					// It polls up to 300 times at 100 ms, about 30 seconds, which is inside the 60
					// second timeout of the tests that use it.
					for (int i = 0; i < 300; i++) {
						Thread.sleep(100);
						Window[] w = Window.getWindows();
						for (int k = 0; k < w.length; k++) {
							// Window.getWindows also returns windows that are hidden, so only a
							// window that is showing counts.
							if (type.isInstance(w[k]) && w[k].isShowing()) {
								if (file != null) {
									// The cast is made only when a file is given; message dialogs
									// are passed null and are just closed.
									FileDialog d = (FileDialog) w[k];
									// The directory is given with a trailing separator and the
									// file name is set separately.
									d.setDirectory(file.getParent() + File.separator);
									d.setFile(file.getName());
								}
								// Hiding a modal dialog returns control to the code blocked on it,
								// which then reads the chosen file.
								w[k].setVisible(false);
								return;
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		// As a daemon, a thread that is still polling does not keep the JVM alive after the tests
		// end.
		t.setDaemon(true);
		t.start();
	}

	/** The path of a row as the editor's plain-text form shows it. */
	private static String path(LanguageModelTableModel m, int row) {
		PathTextPane pane = new PathTextPane();
		PathEditor.replaceAsTextInEditor(pane, (LanguageData) m.getValueAt(row, 0), true);
		// trim drops the spaces around the text, such as the one that drop inserts before a
		// component.
		return pane.getText().trim();
	}

	/** Edits the rows: colour = red | dark green; TopLM = paint it <colour>. */
	private static void edit(LanguageModelComposer c) throws Exception {
		LanguageModelTableModel m = c.getModel();
		// New leaves two rows, with the top model in row 0; row 1 is then named "colour".
		c.fNewButton_actionPerformed(null);
		m.setValueAt("colour", 1, 0);

		PathEditor pe = c.fPathEditor;
		// Opening the path cell of row 1 makes fEditor the pane for that row's path.
		pe.getTableCellEditorComponent(c.jTable1, null, false, 1, 1);
		type(pe.fEditor, "red ");
		drop(pe.fEditor, new ORReference());
		type(pe.fEditor, " dark green");
		// The path is read back from the pane before the editor moves to row 0, so the typed text
		// becomes row 1's path.
		pe.getCellEditorValue();

		pe.getTableCellEditorComponent(c.jTable1, null, false, 0, 1);
		type(pe.fEditor, "paint it ");
		// The reference names row 1, which matches the expected path "paint it <colour>".
		drop(pe.fEditor, new ModelReference(m, "colour", 1));
		pe.getCellEditorValue();
	}

	@Test(timeout = 60000)
	public void editsSavesAndOpensAModel() throws Exception {
		final LanguageModelComposer c = new LanguageModelComposer();
		final Exception[] failure = new Exception[1];
		// edit runs on the event thread; a Runnable cannot throw checked exceptions, so the
		// failure is stored and rethrown on the test thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					edit(c);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
		LanguageModelTableModel m = c.getModel();
		assertEquals("paint it <colour>", path(m, 0));
		assertEquals("red | dark green", path(m, 1));

		// A fresh temporary directory lets the file have the fixed name colours.jlm.
		File file = new File(Files.createTempDirectory("lm").toFile(), "colours.jlm");
		// The watcher starts before save because save blocks on the modal file dialog until the
		// watcher answers it.
		answer(FileDialog.class, file);
		c.fSaveButton_actionPerformed(null);

		// A second composer ensures that nothing from the first composer's rows is carried into
		// the check.
		LanguageModelComposer opened = new LanguageModelComposer();
		opened.load(file.getPath());
		LanguageModelTableModel m2 = opened.getModel();
		assertEquals(2, m2.getRowCount());
		assertEquals("TopLM", m2.getValueAt(0, 0).toString());
		assertEquals("colour", m2.getValueAt(1, 0).toString());
		assertEquals("paint it <colour>", path(m2, 0));
		assertEquals("red | dark green", path(m2, 1));

		// the saved file is a language model a recognizer listens for
		final Vector heard = new Vector();
		Recognizer r = new Recognizer();
		r.setLanguageModel(new LanguageModel().setDataFile(file.getPath()));
		r.addDoneEventListener(new DoneEventListener() {
			public void handleDoneEvent(DoneEvent e) {
				heard.add(e.getPhraseRecognized());
			}
		});
		r.start();
		try {
			Natives.simulateUtterance("paint it dark green");
		} finally {
			r.stop();
		}
		assertEquals("[paint it dark green]", heard.toString());
	}

	@Test
	public void aReferenceSetToAnotherRowLeavesTheFirstRowsKey() {
		LanguageModelTableModel m = new LanguageModelTableModel();
		// Two grow calls give rows 1 and 2 for the two names.
		m.grow();
		m.grow();
		m.setValueAt("colour", 1, 0);
		m.setValueAt("size", 2, 0);
		ModelReference r = new ModelReference(m, "colour", 1);
		// Pointing the reference at row 2 must not rename row 1 to "size".
		r.setText("size", 2);
		assertEquals("colour", m.getValueAt(1, 0).toString());
		assertEquals("size", m.getValueAt(2, 0).toString());
	}

	@Test(timeout = 60000)
	public void aFailedLoadKeepsTheRows() throws Exception {
		LanguageModelComposer c = new LanguageModelComposer();
		c.fNewButton_actionPerformed(null);
		// createTempFile leaves the file empty, so loading it fails.
		File broken = File.createTempFile("broken", ".jlm");
		// The error message is closed by the watcher so that load can return.
		answer(JDialog.class, null);
		c.load(broken.getPath());
		// The two rows created by New are still there after the failed load.
		assertEquals(2, c.getModel().getRowCount());
	}
}
