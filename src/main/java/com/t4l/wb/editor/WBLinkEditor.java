/*
 * Builds and drives a property panel that sets the link of the leading selected visual component,
 * using radio buttons, a page combo box and edit buttons. The constructor calls createPanel, which
 * lays out the controls and routes every control's events to one actionListener. That listener
 * maps the chosen control to a link value and passes it to setLink, which hands it to a wrapped
 * LinkEditor when one was given and to the superclass otherwise. updatePanel reads the selection's
 * current link back into the controls. The adjustingControls counter marks those programmatic
 * changes so the listener ignores them. instanceHash remembers the last target per link type so a
 * reopened dialog can be prefilled, and updatePanel empties it each time.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.LinkEditor;
import com.t4l.html.Links;
import com.t4l.io.MiscIO;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Editor for the link of the selected visual component
 * 
 */
public class WBLinkEditor extends LinkEditor {

	//---------------------
	// messages
	//---------------------
	String LINKS_TITLE = Messages.getString("linkEditorLinkToTitle"); //$NON-NLS-1$
	String LINKS_NONE = Messages.getString("linkEditorLinkNone"); //$NON-NLS-1$
	String LINKS_EDIT = Messages.getString("linkEditorLinkEdit"); //$NON-NLS-1$
	String LINKS_BROWSE = Messages.getString("linkEditorLinkBrowse"); //$NON-NLS-1$
	String LINK_NEXT = Messages.getString("linkEditorLinkNext"); //$NON-NLS-1$
	String LINK_PREVIOUS = Messages.getString("linkEditorLinkPrev"); //$NON-NLS-1$
	String LINK_FIRST = Messages.getString("linkEditorLinkFirst"); //$NON-NLS-1$
	String LINK_LAST = Messages.getString("linkEditorLinkLast"); //$NON-NLS-1$
	String LINK_ANOTHERPAGE = Messages.getString("linkEditorLinkPage"); //$NON-NLS-1$
	String LINK_URL = Messages.getString("linkEditorLinkWWW"); //$NON-NLS-1$
	String LINK_FILE = Messages.getString("linkEditorLinkFile"); //$NON-NLS-1$
	String LINK_MAILTO = Messages.getString("linkEditorLinkEmail"); //$NON-NLS-1$

	/**
	 * Titles and prompts for the dialogs opened by chooseURL, chooseMAILTO and chooseFILE; the
	 * file dialog uses only a title.
	 */
	String URL_EDIT_DIALOG_TITLE = Messages.getString("linkEditorWWWDialogTitle"); //$NON-NLS-1$
	String URL_EDIT_DIALOG_MSG = Messages.getString("linkEditorWWWDialogMessage"); //$NON-NLS-1$
	String MAILTO_EDIT_DIALOG_TITLE = Messages.getString("linkEditorEmailDialogTitle"); //$NON-NLS-1$
	String MAILTO_EDIT_DIALOG_MSG = Messages.getString("linkEditorEmailDialogLabel"); //$NON-NLS-1$
	String FILE_EDIT_DIALOG_TITLE = Messages.getString("linkEditorFileDialogTitle"); //$NON-NLS-1$

	//---------------------
	// controls for properties
	//---------------------

	JRadioButton noneButton;
	/**
	 * Relative page links; selecting one maps straight to the matching Links constant without
	 * asking for a target.
	 */
	JRadioButton nextButton;
	JRadioButton prevButton;
	JRadioButton firstButton;
	JRadioButton lastButton;

	/**
	 * Link kinds that need a target: pageButton pairs with pageList, and the other three pair with
	 * the edit buttons below, which updateLinkButtons enables only while their own radio button is
	 * selected.
	 */
	JRadioButton pageButton;
	JRadioButton urlButton;
	JRadioButton fileButton;
	JRadioButton mailtoButton;
	JComboBox pageList;

	JButton editUrl;
	JButton editMailto;
	JButton editFile;

	/**
	 * Keys under which actionListener looks in the component's values for a previous target to
	 * reuse when a type's radio button is picked; a stored value without the expected scheme
	 * prefix counts as absent and a dialog opens instead.
	 */
	String URLCACHE = "cache_url_key";
	String MAILTOCACHE = "cache_maito_key";
	String FILECACHE = "cache_file_key";

	/**
	 * Maps a link type constant to the last target known for it. updatePanel seeds it with the
	 * component's current link, and each successful choose dialog overwrites it, so reopening a
	 * dialog prefills that value.
	 */
	Hashtable instanceHash = new Hashtable();

	/**
	 * Captures the timestamp of a press as eventKey, wrapped in a Long.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		// get the original event that invoked this panel
		public void mousePressed(MouseEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};

	KeyListener eventKeyKeyListener = new KeyAdapter() {
		// get the original event that invoked this panel
		public void keyPressed(KeyEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};

	/**
	 * Handles events from every radio button, the page combo and the three edit buttons.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A positive counter means the controls are being set by code (updatePanel, the
			// page-list branch), so the event is not a user edit.
			if (adjustingControls > 0)
				return;

			// Only a VisualComponent lead selection is edited; for any other selection the event
			// does nothing.
			Object obj = frame.getSelectionModel().getLeadingSelection();
			if (obj instanceof VisualComponent) {
				VisualComponent c = (VisualComponent) obj;
				// Snapshot of the component's link and type before this event changes them.
				cacheLink = c.getLink();
				cacheLinkType = c.getLinkType();

				// Order of the branches matters. The noneButton and pageList source checks come
				// before the radio isSelected checks, and the relative-link and page checks come
				// before the edit-button source checks. So an edit-button click only gets through
				// because that button is enabled only while its own radio (URL, file or email) is
				// selected, and those radios are tested after the edit buttons.
				if (e.getSource() == noneButton) {

					setLink(null);
				}

				//---------------------
				// pageList
				//---------------------

				// changing the choice from the page list
				else if (e.getSource() == pageList) {
					// The counter stays raised while pageButton is selected by code; the canvas at
					// the chosen combo index becomes the link, so the third entry links to canvas
					// index 2.
					adjustingControls++;
					pageButton.setSelected(true);
					VisualCanvasGroup group = frame.getGroup();
					Object canvas = group.getCanvas(pageList.getSelectedIndex());
					setLink(canvas);
					adjustingControls--;
				}

				//---------------------
				// link type buttons
				//---------------------

				else if (nextButton.isSelected()) {
					setLink(Links.LINK_NEXT);
				}

				else if (prevButton.isSelected()) {
					setLink(Links.LINK_PREVIOUS);
				}

				else if (firstButton.isSelected()) {
					setLink(Links.LINK_FIRST);
				}

				else if (lastButton.isSelected()) {
					setLink(Links.LINK_LAST);
				}

				else if (pageButton.isSelected()) {
					// Points pageList at the page the component already links to, or at entry 0,
					// and links to that canvas when the current link is not a canvas.
					setPageList();
				}

				//---------------------
				// edit buttons
				//---------------------
				else if (e.getSource() == editUrl) {
					chooseURL(c);
				}

				else if (e.getSource() == editFile) {
					chooseFILE(c);
				}

				else if (e.getSource() == editMailto) {
					chooseMAILTO(c);
				}

				//---------------------
				// reuse the cached link of a certain type,
				// or ask for a new one
				//---------------------

				else if (urlButton.isSelected()) {
					// A cached URL beginning with mailto or file, in any case, is discarded, so
					// such a value opens the URL dialog rather than being reused.
					Object obj2 = c.getValue(URLCACHE);
					String s = null;
					if (obj2 != null) {
						s = obj2.toString();
					}
					if (s != null && (s.toLowerCase().startsWith("mailto") || s.toLowerCase().startsWith("file"))) {
						s = null;
					}

					if (s == null) {
						chooseURL(c);
					} else {
						// Reused cached values go through the two-argument setLink with a null
						// event key.
						setLink(s, null);
					}
				}

				else if (fileButton.isSelected()) {
					Object obj2 = c.getValue(FILECACHE);
					String s = null;
					if (obj2 != null) {
						s = obj2.toString();
					}
					// Only a cached value starting with file, in any case, is reused for a file
					// link.
					if (s != null && !s.toLowerCase().startsWith("file")) {
						s = null;
					}

					if (s == null) {
						chooseFILE(c);
					} else {
						setLink(s, null);
					}
				}

				else if (mailtoButton.isSelected()) {
					Object obj2 = c.getValue(MAILTOCACHE);
					String s = null;
					if (obj2 != null) {
						s = obj2.toString();
					}
					// Only a cached value starting with mailto, in any case, is reused for an
					// email link.
					if (s != null && !s.toLowerCase().startsWith("mailto")) {
						s = null;
					}
					if (s == null) {
						chooseMAILTO(c);
					} else {
						setLink(s, null);
					}

				}
			}
		}
	};

	/**
	 * Prefills the input dialog with the URL remembered in instanceHash. If nothing is remembered
	 * it uses the component's link, but only when that link is already of URL type; otherwise the
	 * field starts empty. On success the value becomes the link, is remembered, and the radio
	 * buttons are synced to URL.
	 */
	private void chooseURL(VisualComponent c) {
		String msg = URL_EDIT_DIALOG_MSG;
		String title = URL_EDIT_DIALOG_TITLE;
		int type = JOptionPane.PLAIN_MESSAGE;
		try {
			Object link = instanceHash.get(Links.LINK_URL);
			if (link == null) {
				if (Links.LINK_URL.equals(c.getLinkType())) {
					link = c.getLink();
				}
			}

			Object newUrl = JOptionPane
					.showInputDialog(getDocumentEditor().getRootFrame(), msg, title, type, null, null, link);
			// Null means the dialog was cancelled. In that case, or on empty input, refreshing
			// from the component reselects the radio button matching the unchanged link, and it
			// also clears instanceHash.
			if (newUrl == null || newUrl.toString().length() <= 0) {
				updatePanel();
				return;
			}

			if (newUrl.toString() != "") {
				setLink(newUrl);
				instanceHash.put(Links.LINK_URL, newUrl);
				updateLinkButtons(c, newUrl, Links.LINK_URL);
			} else {
				updatePanel();
			}
		} catch (HeadlessException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same flow as chooseURL, but with the email keys and messages; input containing no '@' shows
	 * an error dialog before the length check.
	 */
	private void chooseMAILTO(VisualComponent c) {
		String msg = MAILTO_EDIT_DIALOG_MSG;
		String title = MAILTO_EDIT_DIALOG_TITLE;
		int type = JOptionPane.PLAIN_MESSAGE;

		try {
			Object link = instanceHash.get(Links.LINK_MAILTO);
			if (link == null) {
				if (Links.LINK_MAILTO.equals(c.getLinkType())) {
					link = c.getLink();
				}
			}

			Object newUrl = JOptionPane
					.showInputDialog(getDocumentEditor().getRootFrame(), msg, title, type, null, null, link);
			if (newUrl == null || newUrl.toString().length() <= 0) {
				updatePanel();
				return;
			}

			String s = newUrl.toString();
			if (s.indexOf('@') == -1) {
				MessageDialog.showErrorDialog(getDocumentEditor().getRootFrame(), Messages
						.getString("linkEditorEmailInvalidError")); //$NON-NLS-1$
			}

			if (s.length() > 0) {
				setLink(newUrl);
				instanceHash.put(Links.LINK_MAILTO, newUrl);
				updateLinkButtons(c, newUrl, Links.LINK_MAILTO);
			} else {
				updatePanel();
			}
		} catch (HeadlessException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Starts the open dialog from the remembered or current file link. A link held as a String is
	 * wrapped in a File first, because openFileDialog takes a File.
	 */
	private void chooseFILE(VisualComponent c) {
		String title = FILE_EDIT_DIALOG_TITLE;

		try {
			Object obj = instanceHash.get(Links.LINK_FILE);
			if (obj == null) {
				if (Links.LINK_FILE.equals(c.getLinkType())) {
					obj = c.getLink();
				}
			}

			if (obj instanceof String) {
				obj = new File((String) obj);
			}

			File file = MiscIO.openFileDialog((File) obj, getDocumentEditor().getRootFrame(), null, title);
			// Cancelling refreshes the panel and then returns without changing the link.
			if (file == null) {
				updatePanel();
				return;
			}

			// The File object itself, not a path string, becomes the link and the remembered
			// value.
			setLink(file);
			instanceHash.put(Links.LINK_FILE, file);
			updateLinkButtons(c, file, Links.LINK_FILE);
		} catch (HeadlessException e1) {
			e1.printStackTrace();
		}
	}

	//---------------------
	// other members
	//---------------------

	JPanel panel;
	JPanel repaintable = null;

	/**
	 * Nesting counter, raised around code that sets controls itself; actionListener returns at
	 * once while it is above zero.
	 */
	private int adjustingControls = 0;
	String setting = "";
	int mode;
	/**
	 * Timestamp of the last press captured by the mouse and key listeners.
	 */
	Object eventKey = null;

	Object cacheLink = null;
	String cacheLinkType = null;

	DocumentManager docManager;

	DisplaysPanels displayer;

	/**
	 * Optional editor that setLink delegates to; when null, the inherited setLink is used.
	 */
	LinkEditor linkEditor = null;

	WebBlenderFrame frame;

	/**
	 * Convenience constructor with no delegate editor.
	 */
	public WBLinkEditor(WebBlenderFrame frame, SelectionModel selectionModel, DocumentManager docManager,
			DisplaysPanels displayer) {
		this(frame, selectionModel, docManager, displayer, null);
	}

	public WBLinkEditor(WebBlenderFrame frame, SelectionModel selectionModel, DocumentManager docManager,
			DisplaysPanels displayer, LinkEditor linkEditor) {
		super(selectionModel, docManager);
		this.frame = frame;
		this.displayer = displayer;
		this.docManager = docManager;
		this.linkEditor = linkEditor;
		// Runs after frame is assigned, because createPanel reads frame.isShareMode() to decide
		// whether the file row is laid out.
		panel = createPanel();
	}

	/**
	 * set a link on the object, through the wrapped link editor if there is
	 * one
	 * 
	 * @param newLink
	 *            link to set
	 * @param eventKey
	 *            event timestamp
	 */
	public boolean setLink(Object newLink, Object eventKey) {
		if (linkEditor == null) {
			return super.setLink(newLink, eventKey);
		} else {
			return linkEditor.setLink(newLink, eventKey);
		}
	}

	/**
	 * Lays out a GridBagLayout panel. It has a title row, five full-width rows for none and the
	 * relative links, then rows placing the page, URL, file and email radio buttons in column 0
	 * with their control anchored east in column 1. All nine radio buttons share one ButtonGroup,
	 * so at most one is selected at a time.
	 */
	public JPanel createPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		JLabel label = new JLabel(LINKS_TITLE);
		noneButton = new JRadioButton(LINKS_NONE);
		nextButton = new JRadioButton(LINK_NEXT);
		prevButton = new JRadioButton(LINK_PREVIOUS);
		firstButton = new JRadioButton(LINK_FIRST);
		lastButton = new JRadioButton(LINK_LAST);

		pageButton = new JRadioButton(LINK_ANOTHERPAGE);
		urlButton = new JRadioButton(LINK_URL);
		fileButton = new JRadioButton(LINK_FILE);
		mailtoButton = new JRadioButton(LINK_MAILTO);

		editUrl = new JButton(LINKS_EDIT);
		editMailto = new JButton(LINKS_EDIT);
		editFile = new JButton(LINKS_BROWSE);

		//---------------------
		// mac button ui
		//---------------------

		if (usingMac) {
			PadButtonUI padUI = new PadButtonUI();
			editUrl.setUI(padUI);
			editMailto.setUI(padUI);
			editFile.setUI(padUI);
		}

		//---------------------
		// the page list combo box
		//---------------------

		pageList = new JComboBox();
		pageList.addActionListener(actionListener);

		//---------------------
		// link buttons
		//---------------------

		ButtonGroup group = new ButtonGroup();
		group.add(noneButton);
		group.add(nextButton);
		group.add(prevButton);
		group.add(firstButton);
		group.add(lastButton);
		group.add(pageButton);
		group.add(urlButton);
		group.add(fileButton);
		group.add(mailtoButton);

		noneButton.addActionListener(actionListener);
		nextButton.addActionListener(actionListener);
		prevButton.addActionListener(actionListener);
		firstButton.addActionListener(actionListener);
		lastButton.addActionListener(actionListener);

		pageButton.addActionListener(actionListener);
		urlButton.addActionListener(actionListener);
		fileButton.addActionListener(actionListener);
		mailtoButton.addActionListener(actionListener);

		editUrl.addActionListener(actionListener);
		editMailto.addActionListener(actionListener);
		editFile.addActionListener(actionListener);

		// One constraints object is reused and mutated row by row, so each add depends on the
		// values the previous steps left in it.
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = Editor.normalInsets;
		panel.add(label, c);
		c.gridx++;

		c.gridx = 0;
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets = Editor.indentInsets;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		panel.add(noneButton, c);
		c.gridy++;
		panel.add(nextButton, c);
		c.gridy++;
		panel.add(prevButton, c);
		c.gridy++;
		panel.add(firstButton, c);
		c.gridy++;
		panel.add(lastButton, c);
		c.gridy++;

		// From here on, rows have two cells; gridwidth 1 leaves room for the control in column 1.
		c.gridwidth = 1;
		panel.add(pageButton, c);
		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(pageList, c);
		c.gridx = 0;
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		panel.add(urlButton, c);
		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(editUrl, c);

		c.gridx = 0;
		c.gridy++;

		// the file link is left out in share mode
		if (!frame.isShareMode()) {
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			panel.add(fileButton, c);
			c.gridx++;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			panel.add(editFile, c);

			c.gridx = 0;
			c.gridy++;
		}

		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		panel.add(mailtoButton, c);
		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(editMailto, c);

		// move c on to the next row
		c.gridx = 0;
		c.gridy++;
		return panel;
	}

	/**
	 * Rebuilds the combo entries from the group's canvases in order, so combo index equals canvas
	 * index, which setPageList and actionListener rely on. It only fills the list for a
	 * VisualMember selection. Trimmed names longer than 15 characters become their first 12
	 * characters plus "...", so a 20-character name shows as 15 characters.
	 */
	private void updatePageList() {
		pageList.removeAllItems();
		Object obj = frame.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualMember) {
			VisualMember member = (VisualMember) obj;
			VisualCanvasGroup group = frame.getGroup();
			for (int i = 0; i < group.getCanvasCount(); i++) {

				// chop surrounding whitespace
				String n = group.getCanvas(i).getName().trim();

				// reduce name length
				if (n.length() > 15) {
					n = new StringBuffer(n.substring(0, 12)).append("...").toString(); //$NON-NLS-1$
				}

				pageList.addItem(n);
			}
		}
	}

	/**
	 * Selects the combo entry of the canvas that the lead selection links to. When there is no
	 * canvas link, or the index lookup returns a negative value or throws, it falls back to entry
	 * 0. If the editor's current link is not a canvas, the selected canvas becomes the link, so
	 * choosing "another page" links to the first page by default.
	 */
	private void setPageList() {
		Object obj = frame.getSelectionModel().getLeadingSelection();
		boolean worked = false;

		if (obj instanceof VisualMember) {
			pageList.setEnabled(true);
			VisualMember m = (VisualMember) obj;
			Object l = m.getLink();
			if (l instanceof VisualCanvas) {
				VisualCanvasGroup group = frame.getGroup();
				int index = -1;
				try {
					index = group.getIndexOfCanvas((VisualCanvas) l);
				} catch (Exception e) {
				}

				if (index >= 0) {
					worked = true;
					pageList.setSelectedIndex(index);
				}
			}
		}

		if (!worked) {
			pageList.setSelectedIndex(0);
		}

		if (!(getLink() instanceof VisualCanvas)) {
			VisualCanvasGroup group = frame.getGroup();
			VisualCanvas c = group.getCanvas(pageList.getSelectedIndex());
			setLink(c);
		}

	}

	/**
	 * Visible only when the current leading selection passes acceptsObject.
	 */
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * In share mode a member with no "library member" value is rejected. A scroll pane is judged
	 * by its first child. Canvases, boxes and text boxes are rejected before the VisualShape and
	 * VisualComponent checks, so they are refused even if they are also of those types.
	 */
	public boolean acceptsObject(Object obj) {

		// in share mode only library members can be linked
		if (frame.isShareMode() && obj instanceof VisualMember) {
			Object v = ((VisualMember) obj).getValue("library member");
			if (v == null) {
				return false;
			}
		}

		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}

		if (obj instanceof VisualCanvas) {
			return false;
		}

		if (obj instanceof VisualBox) {
			return false;
		}

		if (obj instanceof VisualTextBox) {
			return false;
		}

		if (obj instanceof VisualShape) {
			return true;
		}

		if (obj instanceof VisualComponent) {
			return true;
		}

		return false;
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Clears the remembered targets, then, holding the panel's lock and with adjustingControls
	 * raised, reads the lead component's link type and link. A type without a link is reported as
	 * invalid and both are cleared on the component, so the panel shows "none". Otherwise the link
	 * is remembered under its type.
	 */
	public void updatePanel() {
		instanceHash.clear();
		synchronized (panel) {
			adjustingControls++;
			Object obj = frame.getSelectionModel().getLeadingSelection();
			if (obj instanceof VisualComponent) {

				VisualComponent c = (VisualComponent) obj;
				String linkType = c.getLinkType();
				Object link = c.getLink();
				if (linkType != null) {

					if (link != null) {
						instanceHash.put(linkType, link);
					} else {
						MessageDialog.showErrorDialog(frame, Messages
								.getString("linkEditorLinkInvalidError")); //$NON-NLS-1$
						c.setLinkType(null);
						c.setLink(null);
						linkType = null;
						link = null;
					}
				}

				// The page list is rebuilt before the buttons are synced, because the page branch
				// of updateLinkButtons selects an index in it.
				updatePageList();
				updateLinkButtons(c, link, linkType);
			}
			adjustingControls--;
		}
	}

	/**
	 * Selects the radio button matching linkType, or noneButton for a null or unknown type. It
	 * then enables each edit button and pageList only alongside their radio button. The page
	 * branch also calls setPageList, which can set the link to a canvas.
	 */
	private void updateLinkButtons(VisualComponent c, Object link, String linkType) {
		if (linkType != null && linkType.equals(Links.LINK_NEXT)) {
			nextButton.setSelected(true);
		} else if (linkType != null && linkType.equals(Links.LINK_PREVIOUS)) {
			prevButton.setSelected(true);
		} else if (linkType != null && linkType.equals(Links.LINK_FIRST)) {
			firstButton.setSelected(true);
		} else if (linkType != null && linkType.equals(Links.LINK_LAST)) {
			lastButton.setSelected(true);
		} else if (linkType != null && linkType.equals(Links.LINK_ANOTHERPAGE)) {
			pageButton.setSelected(true);
			setPageList();
		} else if (linkType != null && linkType.equals(Links.LINK_URL)) {
			urlButton.setSelected(true);
		} else if (linkType != null && linkType.equals(Links.LINK_FILE)) {
			fileButton.setSelected(true);
		} else if (linkType != null && linkType.equals(Links.LINK_MAILTO)) {
			mailtoButton.setSelected(true);
		} else {
			noneButton.setSelected(true);
		}

		// enable/disable the edit buttons if their corresponding fields are selected
		editFile.setEnabled(fileButton.isSelected());
		editMailto.setEnabled(mailtoButton.isSelected());
		editUrl.setEnabled(urlButton.isSelected());
		pageList.setEnabled(pageButton.isSelected());

	}

}
