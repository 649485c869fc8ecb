package com.t4l.doc.swing;

import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.resources.Messages;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ProgressMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main window of a document program. It keeps the open documents in a document manager
 * (made through <code>getSimpleDocumentManager()</code>, which subclasses may override, before
 * their own set-up runs), and does the common work on them: open, load and parse files, save
 * and revert, cut, copy, paste and delete, move between pages, add members to the page
 * shown, rulers, progress dialogs, the batch converter and the Object menu built from the editors
 * of the editing panel.
 */
public abstract class ApplicationFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * A list of files (one path a line) that the Mac launcher leaves for the program to open at
	 * start; a file ending in ".list".
	 */
	public static final String OSX_LAUNCH_FILELIST = System.getProperty("java.io.tmpdir") + File.separator + "launch_files.list";

	private static final String RULERS_PREF = "ApplicationFrame.rulersVisible";

	private SimpleDocumentManager simpleDocumentManager;
	private JMenu objectMenu;
	private JDialog batchConverter;
	private boolean rulersVisible;
	private SelectionModel selectionModelDelegate;

	public ApplicationFrame(String title) {
		super(title);
		rulersVisible = PreferenceManager.roaming.getBoolean(RULERS_PREF, false);
		DocumentManager dm = getSimpleDocumentManager();
		// the title follows the document once the frame is put together (displayable)
		dm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (isDisplayable()) {
							updateFrameTitle();
							updateMenus();
						}
					}
				});
			}
		});
		dm.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isDisplayable())
					updateFrameTitle();
			}
		});
		getSelectionModelDelegate().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isDisplayable())
					updateMenus();
			}
		});
	}

	/**
	 * Brings the menus and buttons of a subclass up to date with the document; called after each
	 * action of the document and each change of its selection.
	 */
	public void updateMenus() {
	}

	/** The name of the program, as shown in titles and messages. */
	public abstract String getApplicationName();

	/** The panel that shows the editors of the selected objects. */
	public abstract EditingPanel getEditingPanel();

	/**
	 * Takes a document that was loaded from the file: shows it, in this frame or another.
	 *
	 * @param resultOfRevert the file was read again to drop the changes of this frame's document.
	 * @param creator the program (and version) that wrote the file, or null.
	 */
	public abstract void loadDocument(Object obj, File file, boolean resultOfRevert, String creator);

	// Documents

	/** The document manager of this frame, made on the first call. */
	public SimpleDocumentManager getSimpleDocumentManager() {
		if (simpleDocumentManager == null)
			simpleDocumentManager = new SimpleDocumentManager(this);
		return simpleDocumentManager;
	}

	public DocumentManager getDocumentManager() {
		return getSimpleDocumentManager();
	}

	/** The selected document's editor, or null. */
	public DocumentEditor getDocumentEditor() {
		return getDocumentManager().getSelectedDocumentEditor();
	}

	/** The selection of the selected document, or null. */
	public SelectionModel getSelectionModel() {
		DocumentEditor e = getDocumentEditor();
		return e == null ? null : e.getSelectionModel();
	}

	/** The action manager of the selected document, or null. */
	public ActionManager getActionManager() {
		DocumentEditor e = getDocumentEditor();
		return e == null ? null : e.getActionManager();
	}

	/**
	 * A selection model that always stands for the selection of the selected document, so that
	 * views need not follow the change of document. Its listeners are moved to each new document's
	 * selection, and told of the change.
	 */
	public SelectionModel getSelectionModelDelegate() {
		if (selectionModelDelegate == null)
			selectionModelDelegate = new DelegateSelectionModel();
		return selectionModelDelegate;
	}

	private class DelegateSelectionModel implements SelectionModel {
		private final Vector listeners = new Vector();
		private SelectionModel current;

		DelegateSelectionModel() {
			current = ApplicationFrame.this.getSelectionModel();
			getDocumentManager().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SelectionModel before = current;
					if (model() == before)
						return;
					ChangeEvent ce = new ChangeEvent(DelegateSelectionModel.this);
					for (int i = 0; i < listeners.size(); i++)
						((ChangeListener) listeners.get(i)).stateChanged(ce);
				}
			});
		}

		private SelectionModel model() {
			SelectionModel m = ApplicationFrame.this.getSelectionModel();
			if (m != current) {
				for (int i = 0; i < listeners.size(); i++) {
					ChangeListener l = (ChangeListener) listeners.get(i);
					if (current != null)
						current.removeChangeListener(l);
					if (m != null)
						m.addChangeListener(l);
				}
				current = m;
			}
			return m;
		}

		public void addChangeListener(ChangeListener l) {
			if (listeners.contains(l))
				return;
			listeners.add(l);
			SelectionModel m = model();
			if (m != null)
				m.addChangeListener(l);
		}

		public void removeChangeListener(ChangeListener l) {
			listeners.remove(l);
			SelectionModel m = model();
			if (m != null)
				m.removeChangeListener(l);
		}

		public Object[] getSelection() {
			SelectionModel m = model();
			return m == null ? new Object[0] : m.getSelection();
		}

		public int getSelectionSize() {
			SelectionModel m = model();
			return m == null ? 0 : m.getSelectionSize();
		}

		public boolean contains(Object[] obj) {
			SelectionModel m = model();
			return m != null && m.contains(obj);
		}

		public boolean setSelection(Object[] obj) {
			SelectionModel m = model();
			return m != null && m.setSelection(obj);
		}

		public Object getLeadingSelection() {
			SelectionModel m = model();
			return m == null ? null : m.getLeadingSelection();
		}

		public boolean setLeadingSelection(Object obj) {
			SelectionModel m = model();
			return m != null && m.setLeadingSelection(obj);
		}

		public void addObjects(Object[] obj) {
			SelectionModel m = model();
			if (m != null)
				m.addObjects(obj);
		}

		public void removeObjects(Object[] obj) {
			SelectionModel m = model();
			if (m != null)
				m.removeObjects(obj);
		}
	}

	/**
	 * The model of the tree view of the document, through which nodes are added and removed so
	 * that the view is told; null when the frame shows no tree (nodes are then changed directly).
	 */
	public javax.swing.tree.DefaultTreeModel getTreeModel() {
		return null;
	}

	/** The panel that shows the selected document's pages, or null. */
	public VisualCanvasPanel getVisualCanvasPanel() {
		DocumentEditor e = getDocumentEditor();
		if (e instanceof VisualDocumentEditor)
			return ((VisualDocumentEditor) e).getVisualCanvasPanel();
		return null;
	}

	/** The page shown, or null. */
	public VisualCanvas getCanvas() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		return vcp == null ? null : vcp.getCanvas();
	}

	/** Shows the document's name (and the program's) in the title, and marks unsaved changes. */
	public void updateFrameTitle() {
		DocumentEditor e = getDocumentEditor();
		if (e == null) {
			setTitle(getApplicationName());
			return;
		}
		boolean dirty = false;
		try {
			dirty = e.isDirty();
		} catch (RuntimeException ex) {
			ErrorManager.println(ex);
		}
		setTitle(e.getName() + " - " + getApplicationName());
		getRootPane().putClientProperty("Window.documentModified", Boolean.valueOf(dirty)); //$NON-NLS-1$
		if (e instanceof FileSaveable)
			getRootPane().putClientProperty("Window.documentFile", ((FileSaveable) e).getSavedFile()); //$NON-NLS-1$
	}

	/** Keeps the frame from being made smaller than the given size. */
	public void lockInMinSize(int width, int height) {
		setMinimumSize(new Dimension(width, height));
	}

	// Opening

	/** Asks for a file and opens it. */
	protected void open() {
		File file = MiscIO.openFileDialog(null, this, null, getApplicationName());
		if (file == null)
			throw new UserCancelledException();
		open(file);
	}

	/**
	 * Opens the file: a file that a frame already shows only brings that frame to the front;
	 * otherwise the file is loaded.
	 */
	public void open(File file) {
		Frame[] frames = WindowManager.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (!(frames[i] instanceof ApplicationFrame))
				continue;
			DocumentManager dm = ((ApplicationFrame) frames[i]).getDocumentManager();
			for (int j = 0; j < dm.getDocumentEditorCount(); j++) {
				DocumentEditor e = dm.getDocumentEditor(j);
				if (e instanceof FileSaveable && file.equals(((FileSaveable) e).getSavedFile())) {
					frames[i].toFront();
					dm.setSelectedDocumentEditor(e);
					return;
				}
			}
		}
		load(file, false);
	}

	/**
	 * Reads the file on a new thread (with a progress dialog) through <code>parse()</code>, then
	 * gives the result to <code>loadDocument()</code> on the event thread and adds the file to the
	 * recent documents. Errors are shown in a dialog.
	 */
	public void load(final File file, final boolean isReverting) {
		Thread thread = new Thread("Loading " + file.getName()) { //$NON-NLS-1$
			public void run() {
				ProgressMonitor monitor = showProgressMonitor(Messages.getString("ApplicationFrame.LoadingFileProgressMessage"), //$NON-NLS-1$
						Messages.getString("ApplicationFrame.LoadingTitle")); //$NON-NLS-1$
				try {
					final VectorSelectableNode obj = parse(file, monitor, isReverting);
					if (monitor.isCancelled())
						return;
					Object c = obj == null ? null : obj.getValue("creator"); //$NON-NLS-1$
					final String creator = c == null ? null : c.toString();
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							loadDocument(obj, file, isReverting, creator);
							updateMenus();
							if (isFileAddedToRecentDocuments(obj, file))
								RecentDocumentMenu.documentOpened(file, System.currentTimeMillis());
						}
					});
				} catch (UserCancelledException e) {
				} catch (Throwable t) {
					if (t instanceof java.lang.reflect.InvocationTargetException)
						t = ((java.lang.reflect.InvocationTargetException) t).getTargetException();
					if (t instanceof UserCancelledException)
						return;
					ErrorManager.println(t);
					String msg = t.getLocalizedMessage();
					MessageDialog.showErrorDialog(ApplicationFrame.this, Messages.getString("ApplicationFrame.LoadError") //$NON-NLS-1$
							+ " \"" + file.getName() + "\"" + (msg == null ? "" : ":\n" + msg)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				} finally {
					monitor.finish();
				}
			}
		};
		thread.start();
	}

	/**
	 * Reads a saved document: the XML zip's <code>xml/document</code> tag becomes a page group
	 * (type "chapter"), a page ("canvas") or a page member.
	 *
	 * @param revert the file is read to drop the changes of the open document.
	 * @throws IOException for a file that is not a document this frame reads.
	 */
	public VectorSelectableNode parse(File file, ProgressMonitor monitor, boolean revert) throws Exception {
		XMLZipReader reader = new XMLZipReader(file, monitor, null, true, monitor);
		reader.read();
		XMLTag main = reader.getMainTag();
		XMLTag xml = main == null ? null : main.getTag("xml"); //$NON-NLS-1$
		XMLTag document = xml == null ? null : xml.getTag("document"); //$NON-NLS-1$
		XMLTag typeTag = document == null ? null : document.getTag("type"); //$NON-NLS-1$
		if (typeTag == null)
			throw new IOException(Messages.getString("ApplicationFrame.NotADocumentError")); //$NON-NLS-1$
		VectorSelectableNode n = VisualMember.readDocument(document, reader.resourceMap, false, monitor);
		if (n == null)
			throw new IOException(Messages.getString("ApplicationFrame.UnsupportedTypeError") + " \"" + typeTag.getValue().trim() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return n;
	}

	/** Whether opening this document puts its file on the recent documents menu. */
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		return obj != null;
	}

	// Saving

	/** Saves the selected document on a new thread. */
	public void saveAction() {
		final DocumentEditor e = getDocumentEditor();
		if (e == null)
			return;
		new Thread("Saving") { //$NON-NLS-1$
			public void run() {
				try {
					e.save();
				} catch (UserCancelledException ex) {
				} catch (RuntimeException ex) {
					ErrorManager.println(ex);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateFrameTitle();
						updateMenus();
					}
				});
			}
		}.start();
	}

	/** Drops the changes of the selected document by reading its file again. */
	public void revertAction() {
		DocumentEditor e = getDocumentEditor();
		if (!(e instanceof FileSaveable))
			return;
		try {
			((FileSaveable) e).revertFile();
		} catch (IOException ex) {
			ErrorManager.println(ex);
			MessageDialog.showErrorDialog(this, Messages.getString("ApplicationFrame.RevertError") + " " + ex.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A request to close the window (its close box, or WindowManager.tryToClose) closes it once
	 * <code>canClose(true)</code> allows.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING && isDisplayable() && getDefaultCloseOperation() == DO_NOTHING_ON_CLOSE) {
			if (canClose(true)) {
				setVisible(false);
				dispose();
			}
		}
	}

	/**
	 * Whether the frame may close: each document with unsaved changes is saved first if the user
	 * asks for it (when <code>askToSave</code>); false if the user cancels or a save fails.
	 */
	public boolean canClose(boolean askToSave) {
		DocumentManager dm = getDocumentManager();
		for (int i = 0; i < dm.getDocumentEditorCount(); i++) {
			DocumentEditor e = dm.getDocumentEditor(i);
			if (e == null || !e.isDirty() || !askToSave)
				continue;
			toFront();
			String[] options = new String[] { Messages.getString("ApplicationFrame.Save"), //$NON-NLS-1$
					Messages.getString("ApplicationFrame.DontSave"), Messages.getString("ApplicationFrame.Cancel") }; //$NON-NLS-1$ //$NON-NLS-2$
			int choice = JOptionPane.showOptionDialog(this,
					Messages.getString("ApplicationFrame.SaveChangesQuestion") + " \"" + e.getName() + "\"?", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					getApplicationName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
					options[0]);
			if (choice == 0) {
				try {
					if (!e.save())
						return false;
				} catch (UserCancelledException ex) {
					return false;
				}
			} else if (choice != 1) {
				return false;
			}
		}
		return true;
	}

	// Editing

	/** Copies the selection and deletes it. */
	public void cut() {
		if (copy())
			deleteSelection(false);
	}

	/** The clipboard flavor of copied document objects: their serialized form. */
	private static final DataFlavor OBJECTS_FLAVOR = new DataFlavor(byte[].class, "Document objects"); //$NON-NLS-1$

	/**
	 * Puts copies of the selected members (and pages, if <code>canCopyCanvases()</code>) on the
	 * clipboard, with their names as text; returns false if there was nothing to copy.
	 */
	public boolean copy() {
		SelectionModel s = getSelectionModel();
		if (s == null)
			return false;
		Object[] sel = VectorSelectableNode.sort(s.getSelection());
		Vector v = new Vector();
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] instanceof VisualMember || (sel[i] instanceof VisualCanvas && canCopyCanvases())) {
				v.add(sel[i]);
				if (names.length() > 0)
					names.append('\n');
				names.append(sel[i].toString());
			}
		}
		if (v.size() == 0)
			return false;
		final byte[] data;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(v.toArray());
			out.close();
			data = bytes.toByteArray();
		} catch (IOException e) {
			ErrorManager.println(e);
			return false;
		}
		final StringSelection text = new StringSelection(names.toString());
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { OBJECTS_FLAVOR, DataFlavor.stringFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return OBJECTS_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (OBJECTS_FLAVOR.equals(flavor))
					return data.clone();
				return text.getTransferData(flavor);
			}
		};
		getClipboard().setContents(t, new ClipboardOwner() {
			public void lostOwnership(Clipboard clipboard, Transferable contents) {
			}
		});
		return true;
	}

	private static Clipboard getClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/** Whether pages may be copied (with members). */
	public boolean canCopyCanvases() {
		return false;
	}

	/**
	 * Pastes the clipboard: copied document objects as new copies, anything else as the
	 * ClipboardManager reads it, in the order of <code>getPreferredClipboardTypes()</code>.
	 */
	public void paste() {
		Transferable t = getClipboard().getContents(this);
		if (t == null)
			return;
		Object[] obj = null;
		if (t.isDataFlavorSupported(OBJECTS_FLAVOR)) {
			try {
				byte[] data = (byte[]) t.getTransferData(OBJECTS_FLAVOR);
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
				in.setObjectInputFilter(XMLUtils.SERIALIZED_CLASSES);
				obj = (Object[]) in.readObject();
				in.close();
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		if (obj == null) {
			Object o = ClipboardManager.decodeTransferable(t, getPreferredClipboardTypes());
			if (o == null)
				return;
			if (o instanceof List)
				obj = ((List) o).toArray();
			else if (o instanceof Object[])
				obj = (Object[]) o;
			else
				obj = new Object[] { o };
		}
		pasteObjects(obj);
	}

	/** The kinds of clipboard data that paste takes, most wanted first. */
	public String[] getPreferredClipboardTypes() {
		return new String[] { "java object", "image", "plain text", "files" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Adds the pasted members to the page shown (other objects are left out). */
	public void pasteObjects(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember)
				v.add(obj[i]);
			else if (obj[i] instanceof VisualMember[]) {
				VisualMember[] m = (VisualMember[]) obj[i];
				for (int j = 0; j < m.length; j++)
					v.add(m[j]);
			}
		}
		if (v.size() > 0)
			add((VisualMember[]) v.toArray(new VisualMember[v.size()]), null, AddAction.TYPE_PASTED, false, false);
	}

	/** Deletes the selected unlocked objects through an undoable action. */
	public void delete(boolean fromKey) {
		deleteSelection(fromKey);
	}

	/**
	 * Removes the selected objects that are not locked, as one undoable action.
	 *
	 * @param fromKey the Delete key asked for it.
	 */
	protected void deleteSelection(boolean fromKey) {
		DocumentEditor e = getDocumentEditor();
		if (e == null)
			return;
		Object[] sel = e.getSelectionModel().getSelection();
		if (sel.length == 0)
			return;
		try {
			e.getActionManager().perform(new RemoveAction(e, sel));
		} catch (LockedException ex) {
			Toolkit.getDefaultToolkit().beep();
		} catch (IllegalArgumentException ex) {
			// nothing unlocked to remove
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/** Clears the selection. */
	public void unselect() {
		SelectionModel s = getSelectionModel();
		if (s != null)
			s.setSelection(new Object[0]);
	}

	// Pages

	/** Shows and selects the next page of the document (after the last, the first). */
	public void nextCanvas() {
		stepCanvas(1);
	}

	/** Shows and selects the previous page of the document (before the first, the last). */
	public void prevCanvas() {
		stepCanvas(-1);
	}

	private void stepCanvas(int step) {
		VisualCanvas c = getCanvas();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (c == null || vcp == null || !(c.getRoot() instanceof VisualCanvasGroup))
			return;
		VisualCanvas[] all = ((VisualCanvasGroup) c.getRoot()).getCanvases();
		int index = -1;
		for (int i = 0; i < all.length; i++)
			if (all[i] == c)
				index = i;
		if (index == -1 || all.length < 2)
			return;
		VisualCanvas next = all[(index + step + all.length) % all.length];
		vcp.setCanvas(next);
		SelectionModel s = getSelectionModel();
		if (s != null)
			s.setSelection(new Object[] { next });
	}

	/** Adds one member to the page shown (see <code>add(VisualMember[], ...)</code>). */
	public void add(VisualMember m, Point2D loc, int type) {
		add(new VisualMember[] { m }, loc, type);
	}

	public void add(VisualMember[] m, Point2D loc, int type) {
		add(m, loc, type, loc == null, true);
	}

	/**
	 * Adds members to the page shown, as one undoable action that selects them.
	 *
	 * @param loc where the center of the members goes, or null to leave them where they are.
	 * @param type AddAction.TYPE_NORMAL, TYPE_PASTED or TYPE_DRAGGED.
	 * @param center center each member on the page.
	 * @param resize shrink members that are larger than the page.
	 */
	public void add(VisualMember[] m, Point2D loc, int type, boolean center, boolean resize) {
		VisualCanvas c = getCanvas();
		DocumentEditor e = getDocumentEditor();
		if (c == null || e == null || m.length == 0)
			return;
		if (resize) {
			for (int i = 0; i < m.length; i++)
				fitMemberOnCanvas(c, m[i]);
		}
		if (loc != null) {
			Rectangle2D all = null;
			for (int i = 0; i < m.length; i++) {
				Rectangle2D b = m[i].getBounds();
				if (all == null)
					all = (Rectangle2D) b.clone();
				else
					all.add(b);
			}
			double dx = loc.getX() - all.getCenterX();
			double dy = loc.getY() - all.getCenterY();
			for (int i = 0; i < m.length; i++) {
				Rectangle2D b = m[i].getBounds();
				m[i].setBounds(new Rectangle2D.Double(b.getX() + dx, b.getY() + dy, b.getWidth(), b.getHeight()));
			}
		}
		try {
			e.getActionManager().perform(new AddAction(e, c, m, center, type));
		} catch (LockedException ex) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Shrinks the member (keeping its proportions) if it is wider or taller than the page, and
	 * moves it onto the page if it lies outside.
	 */
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		Rectangle2D b = m.getBounds();
		double w = b.getWidth();
		double h = b.getHeight();
		double scale = 1;
		if (w > c.getWidth() && w > 0)
			scale = c.getWidth() / w;
		if (h * scale > c.getHeight() && h > 0)
			scale = c.getHeight() / h;
		double x = b.getX();
		double y = b.getY();
		w *= scale;
		h *= scale;
		if (x < 0 || x + w > c.getWidth())
			x = Math.max(0, (c.getWidth() - w) / 2);
		if (y < 0 || y + h > c.getHeight())
			y = Math.max(0, (c.getHeight() - h) / 2);
		if (scale != 1 || x != b.getX() || y != b.getY())
			m.setBounds(new Rectangle2D.Double(x, y, w, h));
	}

	// View

	public boolean areRulersVisible() {
		return rulersVisible;
	}

	/** Shows or hides the rulers of the page panel; the choice is kept in the preferences. */
	public void setRulersVisible(boolean b) {
		if (rulersVisible == b)
			return;
		rulersVisible = b;
		PreferenceManager.roaming.setBoolean(RULERS_PREF, b);
		firePropertyChange("rulersVisible", !b, b); //$NON-NLS-1$
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.repaintRulers();
			vcp.revalidate();
			vcp.repaint();
		}
	}

	/** The name of the Object menu. */
	public String getObjectMenuName() {
		return Messages.getString("ApplicationFrame.ObjectMenu"); //$NON-NLS-1$
	}

	/**
	 * The Object menu: each time it opens, every editor of the editing panel that shows for the
	 * selection adds its items.
	 */
	public JMenu getObjectMenu() {
		if (objectMenu == null) {
			final JMenu menu = new JMenu(getObjectMenuName());
			menu.addMenuListener(new MenuListener() {
				public void menuSelected(MenuEvent e) {
					menu.removeAll();
					EditingPanel panel = getEditingPanel();
					if (panel == null)
						return;
					Editor[] editors = panel.getObjectEditors();
					for (int i = 0; i < editors.length; i++) {
						try {
							if (editors[i].shouldShow())
								editors[i].updateObjectMenu(menu);
						} catch (RuntimeException ex) {
							ErrorManager.println(ex);
						}
					}
				}

				public void menuDeselected(MenuEvent e) {
				}

				public void menuCanceled(MenuEvent e) {
				}
			});
			objectMenu = menu;
		}
		return objectMenu;
	}

	/** Shows the batch converter dialog (made on the first call). */
	public void showBatchConverter() {
		if (batchConverter == null)
			batchConverter = SimpleBatchConverter.makeDialog(this, Messages.getString("ApplicationFrame.BatchConverterTitle"), //$NON-NLS-1$
					Messages.getString("ApplicationFrame.BatchConverterMessage")); //$NON-NLS-1$
		batchConverter.setVisible(true);
		batchConverter.toFront();
	}

	/**
	 * Shows a progress dialog over this frame and returns its monitor; the dialog closes when the
	 * monitor finishes or is cancelled.
	 *
	 * @param minimumDisplayTime how long (in seconds) the dialog stays up at least once shown.
	 */
	public ProgressMonitor showProgressMonitor(float minimumDisplayTime, String message, String title) {
		final JDialog[] dialog = new JDialog[1];
		// showing the dialog clears the monitor's done: the end of the work is taken from finish and
		// cancel instead, and the dialog disposed
		final ProgressMonitor monitor = new ProgressMonitor(message, 0, 100) {
			public void finish() {
				super.finish();
				closeDialog();
			}

			public void cancel() {
				super.cancel();
				closeDialog();
			}

			private void closeDialog() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (dialog[0] != null)
							dialog[0].dispose();
					}
				});
			}
		};
		final long ms = (long) (minimumDisplayTime * 1000);
		final String dialogTitle = title;
		Runnable r = new Runnable() {
			public void run() {
				if (monitor.isDone())
					return;
				dialog[0] = monitor.createDialog(ApplicationFrame.this, dialogTitle, ms);
				dialog[0].setLocationRelativeTo(ApplicationFrame.this);
				dialog[0].setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
		return monitor;
	}

	/** A progress dialog that stays up at least half a second once shown. */
	public ProgressMonitor showProgressMonitor(String message, String title) {
		return showProgressMonitor(0.5f, message, title);
	}
}
