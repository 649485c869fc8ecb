/*
 * Builds a side panel that lets the user attach, replace, preview or clear the audio stored on the
 * current canvas under AudioUtilities.KEY_AUDIO. A combo box picks one of three cards: no audio, a
 * sound file or recording, or text-to-speech read from one of the canvas's text boxes. Every
 * stored change goes through a SetAudio action performed by the selected document editor's action
 * manager and tagged with eventKey. updatePanel rebuilds the text-box list and the parallel ttsIDs
 * vector from the canvas and sets the controls to match the stored entry, with adjustingControls
 * raised so the shared listener ignores the events this causes. Preview runs on a separate thread
 * that polls every 100 ms until stopSoundRunning is set.
 */
package com.t4l.wb.editor;

import com.t4l.Misc;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAudio;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

/**
 * Editor offered only when the leading selection is a VisualCanvas; it owns the panel and the
 * state that the panel's listeners share.
 */
public class WBSoundEditor extends Editor {
	/**
	 * Localized labels read once per instance; SOUNDPLAY and SOUNDSTOP also act as the play
	 * button's state, since the listener compares the button's text with SOUNDPLAY to decide
	 * whether to start or stop a preview.
	 */
	String NONE = Messages.getString("soundEditorNone");
	String SOUND = Messages.getString("soundEditorSound");
	String TTSSTRING = Messages.getString("soundEditorTTS");
	String CATEGORY = Messages.getString("soundEditorCategoryLabel");
	String TTSOBJECTSTRING = Messages.getString("soundEditorTextObjectLabel");
	String TTSTEXT = Messages.getString("soundEditorTextLabel");
	String SOUNDPLAY = Messages.getString("soundEditorPlayButtonLabel");
	String SOUNDSTOP = Messages.getString("soundEditorStopButtonLabel");
	String SOUNDLOOP = Messages.getString("soundEditorLoopLabel");
	String TTSPLAY = Messages.getString("soundEditorPreviewButtonlabel");
	String RECORDEDSOUND = Messages.getString("soundEditorRecrodedSoundLabel");
	String RECORDSTRING = Messages.getString("soundEditorRecoordButtonLabel");
	String BROWSESTRING = Messages.getString("soundEditorBrowseButtonLabel");
	String CURSTRING = Messages.getString("soundEditorCurrentSoundLabel");

	/**
	 * Card names under which the three option panels are registered in the CardLayout; every
	 * cardLayout.show call must use these same strings.
	 */
	private static final String noneKey = "none", soundKey = "sound",
			ttsKey = "tts";

	WebBlenderFrame frame;
	/**
	 * Passed to every SetAudio action; the mouse listener below sets it to the time of a press,
	 * and it stays null until that happens.
	 */
	Object eventKey;
	/**
	 * IDs of the text boxes listed in ttsComboBox, in the same order, so a combo index maps
	 * straight to an ID; updatePanel clears and refills both together to keep them aligned.
	 */
	Vector ttsIDs = new Vector();

	/**
	 * Stores the press timestamp, boxed as a Long, as the key that later SetAudio actions carry.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};

	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(MouseEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};

	SimplePanel simplePanel;
	DocumentManager docManager;
	SelectionModel selectionModel;

	Runnable updateRunnable = new Runnable() {
		public void run() {
			updatePanel();
		}
	};

	/**
	 * The listener refreshes the panel after any SetAudio action, including the ones this panel
	 * performs itself; it casts every event source to Action, so sources of another type would
	 * throw.
	 */
	public WBSoundEditor(SelectionModel selectionModel,
			DocumentManager docManager, WebBlenderFrame frame) {
		super(selectionModel);
		this.frame = frame;
		this.selectionModel = selectionModel;
		this.docManager = docManager;

		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action a = (Action) e.getSource();
				if (a instanceof SetAudio) {
					updatePanel();
				}
			}
		});

		// Created last because the panel's constructor reads the localized label fields, which are
		// initialized before this constructor body runs.
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Returns the entry stored on the component under KEY_AUDIO, or null when none is stored; a
	 * stored value of another type would throw ClassCastException.
	 */
	public AudioEntry getAudioEntry(VisualComponent c) {
		Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
		if (obj != null) {
			return (AudioEntry) obj;
		}
		return null;
	}

	/**
	 * Shared between the UI and the preview thread: setting it true ends the thread's polling loop
	 * within about 100 ms.
	 */
	boolean stopSoundRunning = false;

	/**
	 * Static, so it reaches all editor state through soundEditor rather than through an enclosing
	 * instance.
	 */
	static class SimplePanel extends JPanel {
		JLabel soundLabel;

		JCheckBox soundLoopCheckbox;

		JComboBox comboBox, ttsComboBox;
		CardLayout cardLayout;
		JPanel changingPanel, soundPanel, ttsPanel;
		JButton soundPlay, soundStop, soundRecord, soundBrowse;
		JLabel currentLabel, currentSound;
		JLabel noneOptionLabel, soundOptionLabel, ttsOptionLabel;
		Runnable playSoundRunnable;
		ActionListener actionListener;

		final WBSoundEditor soundEditor;

		/**
		 * Maps index i through ttsIDs to a text box on the canvas and stores a non-looping
		 * TTSEntry for that box via SetAudio. An index past the end returns quietly, e.g. index 0
		 * on a canvas with no text boxes changes nothing. A failure while performing the action is
		 * swallowed and leaves the play button and loop box as they were.
		 */
		final void setTTSEntry(int i) {
			if (i >= soundEditor.ttsIDs.size())
				return;
			VisualCanvas vc = soundEditor.frame.getCanvas();
			// grab the text object associated with the ID
			long ttsid = ((Long) soundEditor.ttsIDs.get(i)).longValue();
			VectorSelectableNode node = vc.getObjectID(ttsid);
			// Text boxes may be wrapped in a scroll pane; its first child is taken as the box, the
			// same way updatePanel builds the list.
			if (node instanceof VisualScrollPane) {
				node = (VectorSelectableNode) ((VisualScrollPane) node)
						.getChildAt(0);
			}
			if (node instanceof VisualTextBox) {
				TTSEntry ttsent = new TTSEntry();
				ttsent.setTextBoxRoot(vc);
				ttsent.setLooping(false);
				ttsent.setTextBoxID(((VisualTextBox) node).getID());
				try {
					DocumentEditor docEditor = soundEditor.docManager
							.getSelectedDocumentEditor();
					SetAudio action = new SetAudio(null, new Object[] { vc },
							null, ttsent, soundEditor.eventKey);
					docEditor.getActionManager().perform(action);
					soundPlay.setEnabled(true);
					soundLoopCheckbox.setEnabled(true);
				} catch (Exception e) {
				}
			} else {
				// Reached when the stored ID resolves to something other than a text box; the
				// message names the class that was found.
				throw new IllegalArgumentException(
						Messages.getString("soundEditorTTSTextObjectError")
								+ node.getClass());
			}
		}

		public SimplePanel(WBSoundEditor editor) {
			super(new GridBagLayout());
			soundEditor = editor;
			soundLabel = new JLabel(editor.SOUND + ":");
			soundLoopCheckbox = new JCheckBox(editor.SOUNDLOOP);
			currentLabel = new JLabel(editor.CURSTRING);
			currentSound = new JLabel();
			// For a file sound, the natural duration is scaled by 1000 to milliseconds, and
			// endtime adds a 100 ms margin. Example: a 2.5 s sound starting at 10000 gives
			// duration 2500 and endtime 12600. A non-looping sound ends at the first poll after
			// 12600, while a looping one replays and moves endtime to now plus 2600. For
			// text-to-speech, duration stays -1 and only an outside stop ends the loop.
			playSoundRunnable = new Runnable() {
				public void run() {
					AudioEntry ae = soundEditor.getAudioEntry(soundEditor.frame
							.getCanvas());
					if (ae != null) {
						boolean isTTS = ae instanceof TTSEntry;
						// a looping sound is restarted each time its natural
						// duration (plus a small margin) has elapsed; the loop
						// polls every 100 ms until playback is stopped.
						long start = System.currentTimeMillis();
						double duration = -1;
						if (!isTTS) {
							duration = 1000 * AudioUtilities
									.getNaturalDuration(ae);
						}
						double endtime = start + duration + 100;
						ae.play(true, System.currentTimeMillis());
						soundPlay.setText(soundEditor.SOUNDSTOP);
						soundPlay
								.setToolTipText(Messages.getString("WBSoundEditor.StopSoundButtonToolTip")); //$NON-NLS-1$
						// Cleared after playback starts, so a stop left over from an earlier run
						// does not end this one at once.
						soundEditor.stopSoundRunning = false;
						while (!soundEditor.stopSoundRunning) {
							if (!isTTS) {
								if (ae.isLooping()) {
									if (endtime < System.currentTimeMillis()) {
										start = System.currentTimeMillis();
										endtime = start + duration + 100;
										ae.play(false,
												System.currentTimeMillis());
									}
								} else if (endtime < System.currentTimeMillis()) {
									soundEditor.stopSoundRunning = true;
									break;
								}
							}
							// An interrupt only yields and does not end the loop; only the flag
							// does.
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Thread.yield();
							}
						}
						// Set on every exit path so later button presses see playback as stopped;
						// then the entry is stopped and the button label and tooltip are restored.
						soundEditor.stopSoundRunning = true;
						ae.stopPlaying();
						soundPlay.setText(soundEditor.SOUNDPLAY);
						soundPlay
								.setToolTipText(Messages.getString("WBSoundEditor.PlaySoundButtonToolTip")); //$NON-NLS-1$
					}
				}
			};
			// One listener serves every control and dispatches on the event source. It returns at
			// once while adjustingControls is true, so the programmatic changes made in
			// updatePanel never perform actions.
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (soundEditor.adjustingControls)
						return;
					Object source = e.getSource();
					if (source == comboBox) {
						Object obj = comboBox.getSelectedItem();
						// Choosing none stores a null entry, which clears the canvas's audio.
						// Choosing sound only switches the card; nothing is stored until the user
						// browses or records.
						if (obj == noneOptionLabel) {
							cardLayout.show(changingPanel, noneKey);
							soundPlay.setVisible(false);
							soundLoopCheckbox.setVisible(false);
							try {
								DocumentEditor docEditor = soundEditor.docManager
										.getSelectedDocumentEditor();
								SetAudio action = new SetAudio(null,
										new Object[] { soundEditor.frame
												.getCanvas() }, null, null,
										soundEditor.eventKey);
								docEditor.getActionManager().perform(action);
							} catch (Exception ex) {
							}
						} else if (obj == soundOptionLabel) {
							cardLayout.show(changingPanel, soundKey);
							soundPlay.setVisible(QTMiddleMan.isQTJavaWorking());
							soundLoopCheckbox.setVisible(true);
						} else if (obj == ttsOptionLabel) {
							cardLayout.show(changingPanel, ttsKey);
							soundPlay.setVisible(true);
							soundLoopCheckbox.setVisible(true);
							// check to see if a textobject has been chosen as
							// the current object
							AudioEntry ae = soundEditor
									.getAudioEntry(soundEditor.frame
											.getCanvas());
							// When the canvas has no text-to-speech entry yet, the first listed
							// text box is bound; with an empty list, setTTSEntry returns without a
							// change.
							if (!(ae instanceof TTSEntry)) {
								setTTSEntry(0); // select the first textobject
							}
						}
					} else if (source == soundPlay) {
						AudioEntry ae = soundEditor.getAudioEntry(soundEditor.frame
								.getCanvas());
						if (ae != null) {
							// start thread that does playing
							if (soundPlay.getText().equals(soundEditor.SOUNDPLAY)) {
								Thread play = new Thread(playSoundRunnable);
								play.start();
							} else {
								soundEditor.stopSoundRunning = true;
								ae.stopPlaying();
								soundPlay.setText(soundEditor.SOUNDPLAY);
							}
						}
					} else if (source == soundStop) {
						AudioEntry ae = soundEditor.getAudioEntry(soundEditor.frame
								.getCanvas());
						if (ae != null) {
							ae.stopPlaying();
						}
					} else if (source == soundBrowse) {
						// Only files with these suffixes are offered in the dialog.
						String[] filter = { "wav", "mp3", "mid" };
						File file = MiscIO.openFileDialog(
								null, soundEditor.frame, new SuffixFileFilter(filter),
								Messages.getString("soundEditorAudioFilesFilter"));
						if (file == null) {
							// A null file means the dialog was cancelled, so nothing changes.
							return;
						}
						try {
							AudioEntry r;
							// The four-argument constructor is used when isQTJavaWorking reports
							// false.
							if (QTMiddleMan.isQTJavaWorking()) {
								r = new AudioEntry(0.0, file, file.getName());
							} else {
								r = new AudioEntry(0.0, file, file.getName(),
										0.0);
							}
							r.setLooping(false);
							DocumentEditor docEditor = soundEditor.docManager
									.getSelectedDocumentEditor();
							SetAudio action = new SetAudio(null,
									new Object[] { soundEditor.frame
											.getCanvas() }, null, r,
									soundEditor.eventKey);
							docEditor.getActionManager().perform(action);
							// The name label and the controls change only after the action
							// succeeds; on failure the stack trace is printed and they stay as
							// they were.
							currentSound.setText(file.getName());
							soundPlay.setEnabled(true);
							soundLoopCheckbox.setEnabled(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (source == soundLoopCheckbox) {
						// try and set whatever exists to have the same looping
						// value
						AudioEntry ae = soundEditor.getAudioEntry(soundEditor.frame
								.getCanvas());
						if (ae != null) {
							boolean l = ae.isLooping();
							// Acts only when the checkbox differs from the entry's flag. The entry
							// is changed in place and then stored again through SetAudio.
							if (l != soundLoopCheckbox.isSelected()) {
								// undoable, since changing the object
								try {
									ae.setLooping(soundLoopCheckbox
											.isSelected());
									DocumentEditor docEditor = soundEditor.docManager
											.getSelectedDocumentEditor();
									SetAudio action = new SetAudio(null,
											new Object[] { soundEditor.frame
													.getCanvas() }, null, ae,
											soundEditor.eventKey);
									docEditor.getActionManager()
											.perform(action);
								} catch (Exception ex) {
								}
							}
						}
					} else if (source == soundRecord) {
						// A null result leaves the audio unchanged. Otherwise the recording takes
						// the RECORDEDSOUND name and is resampled at low quality before it is
						// stored.
						AudioEntry r = AudioUtilities
								.record(soundEditor.frame);
						if (r != null) {
							r.setName(soundEditor.RECORDEDSOUND);
							r.setLooping(false);
							String q = AudioUtilities.VALUE_QUALITY_LOW;
							MiscQT.resampleAudioEntry(r, q);
							try {
								DocumentEditor docEditor = soundEditor.docManager
										.getSelectedDocumentEditor();
								SetAudio action = new SetAudio(null,
										new Object[] { soundEditor.frame
												.getCanvas() }, null, r,
										soundEditor.eventKey);
								docEditor.getActionManager().perform(action);
								currentSound.setText(r.getName());
								soundPlay.setEnabled(true);
								soundLoopCheckbox.setEnabled(true);
							} catch (Exception ex) {
							}
						}
					} else if (source == ttsComboBox) {
						// user has selected a different TextObject
						int i = ttsComboBox.getSelectedIndex();
						// The index is -1 when nothing is selected, e.g. while the list is being
						// cleared, and such events are skipped.
						if (i >= 0) {
							setTTSEntry(i);
						}
					}
				}
			};

			////////////////////////////////////////////////////
			//layout
			//none sound and their corresponding cards							
			noneOptionLabel = new JLabel(editor.NONE, Tech4Learning.getIcon("wb/resources/blankIcon.png"), JLabel.LEADING); //$NON-NLS-1$
			soundOptionLabel = new JLabel(editor.SOUND, Tech4Learning.getIcon("wb/resources/soundIcon.png"), JLabel.LEADING); //$NON-NLS-1$
			ttsOptionLabel = new JLabel(editor.TTSSTRING, Tech4Learning.getIcon("wb/resources/ttsIcon.png"), JLabel.LEADING); //$NON-NLS-1$

			comboBox = new JComboBox();
			comboBox.setToolTipText(Messages.getString("WBSoundEditor.PulldownToolTip")); //$NON-NLS-1$

			noneOptionLabel.setFont(preferedFont);
			soundOptionLabel.setFont(preferedFont);
			ttsOptionLabel.setFont(preferedFont);
			comboBox.setFont(preferedFont);

			comboBox.addItem(noneOptionLabel);
			comboBox.addItem(soundOptionLabel);
			comboBox.addItem(ttsOptionLabel);
			comboBox.setRenderer(getLabelCellRenderer());

			comboBox.addActionListener(actionListener);

			soundRecord = new JButton(editor.RECORDSTRING);
			soundRecord.setToolTipText(Messages.getString("WBSoundEditor.RecordSoundButtonToolTip")); //$NON-NLS-1$
			soundBrowse = new JButton(editor.BROWSESTRING);
			soundBrowse.setToolTipText(Messages.getString("WBSoundEditor.BrowseButtonToolTip")); //$NON-NLS-1$

			soundBrowse.addActionListener(actionListener);
			soundRecord.addActionListener(actionListener);
			currentSound.setToolTipText(Messages.getString("WBSoundEditor.CurrentSoundLabelToolTip")); //$NON-NLS-1$

			// create the appropriate cards
			//tts and their corresponding cards							
			ttsComboBox = new JComboBox();
			ttsComboBox.setToolTipText(Messages.getString("WBSoundEditor.TTSPulldownToolTip")); //$NON-NLS-1$
			ttsComboBox.setFont(preferedFont);
			ttsComboBox.addActionListener(actionListener);
			soundPlay = new JButton(editor.SOUNDPLAY);
			soundPlay.setToolTipText(Messages.getString("WBSoundEditor.PlaySoundButtonToolTip")); //$NON-NLS-1$
			soundPlay.addActionListener(actionListener);
			soundLoopCheckbox.addActionListener(actionListener);

			//create the  layout
			GridBagConstraints c = new GridBagConstraints();
			JPanel mini = new JPanel(new GridBagLayout());
			c.weightx = 0;
			c.weighty = 1;
			c.fill = c.NONE;
			c.anchor = c.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = normalInsets;
			mini.add(soundLabel, c);
			c.gridx++;
			mini.add(comboBox, c);
			c.gridx++;
			c.weightx = 1;
			c.fill = c.HORIZONTAL;
			mini.add(new JPanel(), c); //filler
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.fill = c.NONE;
			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.WEST;
			add(mini, c);
			c.gridy++;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			cardLayout = new CardLayout(); //the card layout
			changingPanel = new JPanel(cardLayout); //dynamically changing layout
			add(changingPanel, c);

			// The none card is an empty panel.
			changingPanel.add(new JPanel(), noneKey); //none

			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 0, 0);
			add(soundPlay, c);
			c.insets = new Insets(3, 0, 23, 0);
			add(new JPanel(), c);

			//sound  panel
			soundPanel = new JPanel(new GridBagLayout()); //sound
			c.anchor = c.WEST;
			c.insets = new Insets(0, 0, 0, 0);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			c.gridwidth = 1;
			soundPanel.add(currentLabel, c);
			c.gridx++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = c.WEST;
			c.fill = c.HORIZONTAL;
			c.weightx = 1.0;
			c.insets = normalInsets;
			soundPanel.add(currentSound, c);

			c.gridy++;
			c.gridx = 0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			c.gridwidth = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 2.0;
			JPanel weepanel = new JPanel(new GridLayout(1,0));
			weepanel.add(soundBrowse);
			// The record button is added only when isQTJavaWorking reports true; otherwise only
			// browse is shown.
			if (QTMiddleMan.isQTJavaWorking()) {
				weepanel.add(soundRecord);
			}
			soundPanel.add(weepanel, c);

			changingPanel.add(soundPanel, soundKey);

			//tts panel
			ttsPanel = new JPanel(new GridBagLayout()); //tts
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			c.gridwidth = 1;
			ttsPanel.add(new JLabel(editor.TTSOBJECTSTRING), c); //$NON-NLS-1$
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = indentInsets;
			ttsPanel.add(ttsComboBox, c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			c.gridwidth = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 2.0;
			ttsPanel.add(new JPanel(), c); //filler

			changingPanel.add(ttsPanel, ttsKey);

			//initial visibility
			soundPlay.setVisible(true);
			soundLoopCheckbox.setVisible(false);

		}

		/**
		 * Returns when no document editor is open. Otherwise it resets the name label and the play
		 * label, rebuilds the text-box list from the canvas's children, and then shows the card
		 * that matches the stored entry.
		 */
		public void updatePanel() {
			if (soundEditor.docManager.getDocumentEditorCount() == 0)
				return;
			soundEditor.adjustingControls = true; // keep the listeners from reacting while the controls are updated
			currentSound.setText(""); //$NON-NLS-1$
			soundPlay.setText(soundEditor.SOUNDPLAY);
			// the audio controls reflect the audio of the current canvas
			Object obj = soundEditor.frame.getCanvas();
			if (obj instanceof VisualCanvas) {
				ttsComboBox.removeAllItems();
				soundEditor.ttsIDs.clear();
				// grab the list of all textObjects on the canvas
				int c = ((VisualCanvas) obj).getRealChildCount();
				// Example: a 30-character text with maxChar 24 becomes its first 21 characters
				// plus "...", 24 in all; with 17, it becomes 14 plus 3. A text of exactly maxChar
				// characters is shortened too, because the test is >=.
				int maxChar = 24; // longer texts are truncated in the pulldown
				if (Misc.usingMac) {
					maxChar = 17;
				}
				for (int i = 0; i < c; i++) {
					TreeNode node = ((VisualCanvas) obj).getChildAt(i);
					if (node instanceof VisualScrollPane) {
						node = node.getChildAt(0);
					}
					if (node instanceof VisualTextBox) {
						String s = ((VisualTextBox) node).getTextBox()
								.getText();
						if (s.length() >= maxChar) {
							s = s.substring(0, maxChar - 3) + "..."; //$NON-NLS-1$
						}
						ttsComboBox.addItem(s);
						long ttsid = ((VisualTextBox) node).getID();
						soundEditor.ttsIDs.add(new Long(ttsid));
					}
				}

				//do current sound
				AudioEntry ae = soundEditor.getAudioEntry(((VisualCanvas) obj));
				if (ae != null) {
					// Any stored entry is stopped whenever the panel refreshes.
					ae.stopPlaying();
					if (ae instanceof TTSEntry) {
						String s = ((TTSEntry) ae).getTTS();
						if (s != null) {
							cardLayout.show(changingPanel, ttsKey);
							soundPlay.setVisible(true);
							soundLoopCheckbox.setVisible(true);
							soundLoopCheckbox.setEnabled(true);
							soundLoopCheckbox.setSelected(ae.isLooping());
							comboBox.setSelectedItem(ttsOptionLabel);
							// Shortened the same way as the list items, so setSelectedItem can
							// match the combo string by equality.
							if (s.length() >= maxChar) {
								s = s.substring(0, maxChar - 3) + "..."; //$NON-NLS-1$
							}

							ttsComboBox.setSelectedItem(s);
						} else {
							// A text-to-speech entry without text is treated as no audio: the
							// controls switch to none, and KEY_AUDIO is cleared directly on the
							// canvas, outside the action manager.
							System.err
									.println("Error: Trying to get text from TTSEntry: " + ae); //$NON-NLS-1$
							cardLayout.show(changingPanel, noneKey);
							soundPlay.setVisible(false);
							soundLoopCheckbox.setVisible(false);
							comboBox.setSelectedItem(noneOptionLabel);
							soundLoopCheckbox.setEnabled(false);
							((VisualCanvas) obj).setValue(
									AudioUtilities.KEY_AUDIO, null);
						}
					} else {
						cardLayout.show(changingPanel, soundKey);
						soundPlay.setVisible(QTMiddleMan.isQTJavaWorking());
						soundLoopCheckbox.setVisible(true);
						comboBox.setSelectedItem(soundOptionLabel);
						if (ae != null) {
							currentSound.setText(ae.getName());
							soundLoopCheckbox.setEnabled(true);
							soundLoopCheckbox.setSelected(ae.isLooping());
						} else {
							soundLoopCheckbox.setEnabled(false);
							soundLoopCheckbox.setSelected(false);
						}
					}
				} else {
					cardLayout.show(changingPanel, noneKey);
					soundPlay.setVisible(false);
					soundLoopCheckbox.setVisible(false);
					comboBox.setSelectedItem(noneOptionLabel);
					soundLoopCheckbox.setEnabled(false);
				}
			}
			// Lowered only at the end, so every selection change made above was ignored by the
			// listener.
			soundEditor.adjustingControls = false;
		}
	}

	/**
	 * Clears the stop flag, then accepts only a VisualCanvas as the leading selection.
	 */
	public boolean shouldShow() {
		stopSoundRunning = false;
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas) {
			return true;
		}
		return false;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	boolean adjustingControls = false;

	/**
	 * simplePanel is still null until the end of the constructor, while the document listener is
	 * registered earlier. The inner updatePanel raises and lowers the same flag, so the flag is
	 * false once both return.
	 */
	public void updatePanel() {
		adjustingControls = true;
		if (simplePanel != null) {
			simplePanel.updatePanel();
		}
		adjustingControls = false;
	}
}
