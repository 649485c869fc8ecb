/*
 * Runs the main editing window for one multi-page project: a VisualCanvasGroup of VisualCanvas
 * pages, shown one page at a time in a preview panel with a page strip, two toolbars, menus and a
 * tabbed options pane. The constructor's init ties a file document editor, the selection model and
 * the action manager together, then builds and lays out the window. Menu and toolbar commands
 * arrive at one ActionListener that matches their action command strings and passes unmatched
 * events to an ActionHandler. Page and member changes go through AddAction and RemoveAction
 * objects run by the editor's action manager, so they can be undone. Saving, adding files,
 * exporting and theme loading run on new threads with progress monitors, and the group field is
 * shared state that many methods read and that stays null until init or addDefaultGroup fills it.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.job.BackgroundJobManager;
import com.t4l.plaf.OtionsTabbedPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.ProgressMonitor;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualComponentPreviewMaker;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.wb.resources.Messages;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class WebBlenderFrame extends ApplicationFrame implements HasDocumentManager {

	private static final String KEY_DOCUMENT_EDITOR = "DocumentEditor";
	private static final String KEY_REPAINTABLE = "Repaintable";
	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";
	/**
	 * Transient-value key that init sets to TRUE on the group it creates when no group was passed
	 * in. loadDocument and the theme loader read it back to decide whether this window still holds
	 * an untouched blank project that may be replaced or closed.
	 */
	private static String DEFAULT_EMPTY_DOC = "default empty doc";
	JDialog batchConverterDialog;

	/**
	 * Each frame holds exactly one document; new and loaded projects open further frames through
	 * newProject and loadNewDocument.
	 */
	public boolean supportsTabbedDocuments() {
		return false;
	}

	public DefaultTreeModel getTreeModel() {
		return null;
	}

	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	/**
	 *  Localized name to use in menus
	 */
	public String getObjectMenuName() {
		return Messages.getString("objectMenuName");
	}

	public boolean canCopyCanvases() {
		return true;
	}

	public boolean isShareMode() {
		return false;
	}

	/**
	 * Builds a new library panel on every call; init calls it once and keeps the result, and both
	 * init and the menu code accept a null panel, so an override may return null.
	 */
	protected WebBlenderLibraryPanel getLibraryPanel() {
		return new WebBlenderLibraryPanel(this);
	}

	/**
	 * Reads fileDocumentEditor, so it must run after that field is set; init calls it right after
	 * creating the editor.
	 */
	protected WebBlenderPreview getWebBlenderPreview() {
		return new WebBlenderPreview(this, fileDocumentEditor);
	}

	/**
	 * Localized placeholder text given to every new text box, read once when the class loads.
	 */
	public static final String ORIGINAL_TEXT_BOX_TEXT = Messages.getString("newTextBoxText");
	protected FileDocumentEditor fileDocumentEditor;

	/**
	 * Holds the single FileDocumentEditor of this frame; getSimpleDocumentManager creates it on
	 * its first call.
	 */
	protected SimpleDocumentManager documentManager;
	/**
	 * A convenience object that facilitates all of the action objects that can perform changes.
	 */
	protected ActionManager actionManager = new ActionManager();

	/**
	 * Reports this frame as its application; init adds a change listener so every selection change
	 * runs guaranteeLeadingVisible.
	 */
	protected SimpleSelectionModel selectionModel = new SimpleSelectionModel() {
		protected Object getApplication() {
			return WebBlenderFrame.this;
		}
	};

	JTabbedPane optionsTabs;
	WebBlenderActions actions;

	protected VisualCanvasGroup group;
	HorizontalToolbar horizontalToolbar;
	VerticalToolbar verticalToolbar;

	protected WebBlenderPreview preview;
	protected WBScrollingPreviewStrip strip;
	WebBlenderEditingPanel editingPanel;
	WebBlenderLibraryPanel libraryPanel;
	int canvasPtr = 0;
	JDialog pics4learningBrowser;
	/**
	 * Last mode seen by the preview's "mode" listener, starting at NO_MODE, so the listener can
	 * ignore a repeated event for the same mode.
	 */
	int previewMode = VisualCanvasPanel.NO_MODE;
	WebBlenderThemeReader themeReader;
	/**
	 * Image files to hand to the theme chooser; launchArguments fills it from a .list file and the
	 * new-theme-project command clears it first.
	 */
	protected File[] openFileList = null;
	/**
	 * The 7 and 35 match the seven-per-row, 35-pixel arithmetic that initializeShapes uses to size
	 * the scroll pane around these thumbnails.
	 */
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);
	JPopupMenu extraShapesPopup;

	/**
	 * File editor bound to this frame: revert reloads through the frame's load, and saving writes
	 * the group as a zipped XML document with a progress monitor, starting the save dialog at
	 * lastSavedFile.
	 */
	static class WebBlenderFileDocumentEditor extends FileDocumentEditor {
		File lastSavedFile;
		final WebBlenderFrame owner;

		public WebBlenderFileDocumentEditor(WebBlenderFrame frame, ActionManager actionManager, File file, VisualCanvasPanel vcp) {
			// Uses the frame's documentManager and selectionModel, so both must be set before this
			// editor is built.
			super(frame.documentManager, frame.selectionModel, actionManager, null, file, vcp);
			owner = frame;
			lastSavedFile = null;
		}

		/**
		 * With no saved file an error is shown and nothing reloads; otherwise the user must
		 * confirm the warning, and load gets isReverting true so its .list handling is skipped.
		 */
		public void revertFile() {
			File f = getSavedFile();
			if (f == null) {
				MessageDialog.showErrorDialog(owner, Messages.getString("revertError"));
				return;
			}
			boolean b = MessageDialog.showWarningDialog(owner, Messages.getString("revertWarning"),
					true);
			if (!b)
				return;

			if (f != null) {
				owner.load(f, true);
			}
		}

		public File getLastSavedFile() {
			return lastSavedFile;
		}

		public void setLastSavedFile(File file) {
			lastSavedFile = file;
		}

		/**
		 * Saves with the frame's default project extension.
		 */
		public boolean saveFile() {
			return saveFile(owner.getDefaultFileExtension());
		}

		/**
		 * Writes to the saved file, or asks for a destination when there is none or it cannot be
		 * written. Returns true only when the write finishes; a cancelled dialog or any exception
		 * returns false. A template save stops right after writing and clears the template flag,
		 * leaving the saved file, action history, recent documents and title untouched.
		 */
		public boolean saveFile(String ext) {
			File save = null;
			boolean ret = false;
			ProgressMonitor progressMonitor = null;
			try {
				save = getSavedFile();
				if (save == null || !save.canWrite()) {
					File destination = getLastSavedFile();
					String name = owner.group.getName();

					// The first time this dialog title is used, its default folder is seeded from
					// the generic save dialog's folder, so it opens where other saves did.
					if (MiscIO.getDefaultDirectory(Messages.getString("saveSiteAs")) == null) {
						MiscIO.setDefaultDirectory(Messages.getString("saveSiteAs"), MiscIO.getDefaultDirectory(MiscIO.saveDialogTitle));
					}

					// The dialog starts from lastSavedFile and offers the group name as the file
					// name, with ext as the suffix.
					destination = MiscIO.saveFileDialog(destination, owner, Messages.getString("saveSiteAs"), name, ext);

					System.out.println("Saving: MiscIO return "+destination);

					// A null result means the dialog was dismissed; the exception jumps to the
					// cancel handler, which shows no error.
					if (destination == null) {
						throw new UserCancelledException();
					}
					save = destination;
				}
				System.out.println("Saving to "+save.getAbsolutePath());

				progressMonitor = owner.showProgressMonitor(Messages.getString(
						"savingSiteProgressMessage"), Messages.getString(
						"savingSiteProgressTitle"));
				progressMonitor.setIndeterminate(true);

				// The wrapper gets the group, the file's name and path, and a creator string of
				// the application name plus the version 1.2, the same value getApplicationVersion
				// returns.
				XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(owner.group, save.getName(), save.getPath(), owner
						.getApplicationName()
						+ " " + 1.2f));

				writer.setProgressMonitor(progressMonitor);
				writer.run();

				// Returns before setSavedFile, so a template file never becomes the project's
				// file; saveProjectAsTemplate puts the previous file back afterwards.
				if (isTemplate()) {
					progressMonitor.finish();
					setTemplate(false);
					return true;
				}

				// The file the writer actually wrote becomes the saved file and is then added to
				// the recent documents menu with the current time.
				setSavedFile(writer.file);

				// Tells the action manager the current state is saved before the title is
				// refreshed, so the title reflects the saved state.
				owner.actionManager.savePerformed();

				RecentDocumentMenu.documentOpened(getSavedFile(), System.currentTimeMillis());

				owner.updateFrameTitle();
				progressMonitor.finish();

				// The group takes the written file's name without its suffix; saving to Trip.abc
				// renames the group to Trip.
				String fileName = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
				owner.group.setName(fileName);
				ret = true;

			} catch (UserCancelledException e) {

				if (progressMonitor != null) {
					progressMonitor.finish();
				}
				// On cancel, save is still the file getSavedFile returned before the dialog,
				// possibly null, so the previous saved file is kept.
				setSavedFile(save);

			} catch (Exception ex) {
				if (progressMonitor != null) {
					progressMonitor.hide();

				}
				// If the failure came after a destination was chosen, save already holds that
				// destination, so it becomes the saved file even though writing failed.
				setSavedFile(save);
				// The dialog text is the localized prefix followed directly by the exception's
				// localized message.
				ErrorManager.showErrorDialog(Messages.getString("saveError")
						+ ex.getLocalizedMessage());
				ErrorManager.println(ex);
			}
			if (progressMonitor != null) {
					progressMonitor.finish();
				}
			return ret;
		}

	}

	/** Takes the events that the live dispatcher below does not match, by their source. */
	final ActionHandler actionHandler = new ActionHandler(this);

	/**
	 * Dispatches menu, toolbar and picture-browser events by comparing the event's action command
	 * with each action's ACTION_COMMAND_KEY value in turn and running the first match. Anything
	 * that matches none goes to actionHandler.
	 */
	protected ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			// A null command becomes the empty string so the equals calls below cannot throw.
			if (command == null)
				command = "";

			if (command.equals(actions.modeEdit.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				preview.setMode(VisualCanvasPanel.NO_MODE);
			} else if (command.equals(actions.modePlayback.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				preview.setMode(VisualCanvasPanel.PLAYBACK_MODE);
			} else if (command.equals(actions.addRectangle.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				preview.setMode(VisualCanvasPanel.SHAPE_MODE);
				// Focus moves to the preview so the shape tool takes the next mouse and key input
				// there.
				preview.requestFocus();
			} else if (command.equals(actions.addText.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				addText();
			} else if (command.equals(actions.addImageFile.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				addClipart((File) null);
			} else if (command.equals(actions.addP4LImage.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				showP4LBrowser();
			} else if (command.equals(actions.addPageFile.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				File file = MiscIO.openFileDialog(null, WebBlenderFrame.this, Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
						Messages.getString("fileFilterSupportedImages"));
				if (file == null) {
					// Dismissing the dialog ends the command by throwing UserCancelledException
					// rather than returning quietly.
					throw new UserCancelledException();
				}
				addCanvas(file);
			} else if (command.equals(actions.addPageFolder.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				// A chosen folder goes to addCanvas(File), which turns each file in it into a
				// page.
				File folder = MiscIO.openFolderDialog(null, WebBlenderFrame.this, "WebBlender");
				if (folder == null) {
					throw new UserCancelledException();
				}
				addCanvas(folder);
			} else if (command.equals(actions.addPageProjectFile.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				File file = MiscIO.openFileDialog(null, WebBlenderFrame.this, Tech4Learning.WB_FILEFILTER, "WebBlender");
				if (file == null) {
					throw new UserCancelledException();
				}
				addCanvas(file);
			} else if (command.equals(actions.addPageShareProjectFile.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				File file = MiscIO.openFileDialog(null, WebBlenderFrame.this, Tech4Learning.SH_FILEFILTER, "WebShare");
				if (file == null) {
					throw new UserCancelledException();
				}
				addCanvas(file);
			} else if (command.equals(actions.addPageNew.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				// Adds a default page, themed or blank, as an undoable action.
				addCanvas(true, true);
			} else if (command.equals(actions.nextPage.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				nextCanvas();
			} else if (command.equals(actions.prevPage.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				prevCanvas();
			} else if (command.equals(actions.batchConverterItem.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				showBatchConverter();
			} else if (command.equals(actions.exportPage.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				exportPage();
			} else if (command.equals(actions.exportPages.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				exportPages();
			} else if (command.equals(actions.newProject.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				newProject();
			} else if (command.equals(actions.openProject.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				open();
			} else if (command.equals(actions.newThemeProject.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				// Cleared so a theme chooser opened from the menu does not reuse files left over
				// from a .list launch.
				openFileList = null;
				chooseTheme();
			} else if (command.equals(actions.cut.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				cut();
			} else if (command.equals(actions.copy.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				copy();
			} else if (command.equals(actions.paste.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				paste();
			} else if (command.equals(actions.duplicate.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				duplicateSelection();
			} else if (command.equals(actions.delete.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				deleteSelection(false);
			} else if (command.equals(actions.undo.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				// Undo and redo go through the selected editor's action manager, then updateMenus
				// refreshes the undo, redo and revert states.
				if (group != null) {
					documentManager.getSelectedDocumentEditor().getActionManager().undo();
					updateMenus();
				}
			} else if (command.equals(actions.redo.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				documentManager.getSelectedDocumentEditor().getActionManager().redo();
				updateMenus();
			} else if (command.equals(actions.selectAll.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				selectAll();
			} else if (command.equals(actions.unselect.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
				// Clearing with null leaves no leading selection.
				docEditor.getSelectionModel().setSelection(null);
			} else if (command.equals(actions.exportProjectToFile.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				publishFile();
			} else if (command.equals(actions.exportProjectToFTP.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				publishFTP();
			} else if (command.equals(actions.exportProjectToZIP.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				publishZIP();
			} else if (command.equals(actions.saveProject.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				saveAction();
			} else if (command.equals(actions.revertProject.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				revertAction();
			} else if (command.equals(actions.closeProject.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				WindowManager.tryToClose(WebBlenderFrame.this, true);
			} else if (command.equals(actions.saveProjectAsTemplate.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				saveProjectAsTemplate();
			} else if (command.equals(actions.saveProjectAs.getValue(AbstractAction.ACTION_COMMAND_KEY))) {
				// Save As runs on its own SaveAsThread, built from actionHandler, so the dialog
				// and write happen off the event thread.
				new SaveAsThread(actionHandler).start();
			} else {
				actionHandler.actionPerformed(e);
			}
		}
	};

	ThemePreviewMaker themeCanvasPreviewMaker;

	/**
	 * Disables the project-level commands on the toolbar and File menu; unlockButtons turns the
	 * same set back on, so the two calls are meant to be paired.
	 */
	public void lockButtons() {
		setButtonsEnabled(false);
	}

	/**
	 * Runs on a new thread: stops any tool mode, saves the project as a template, then puts the
	 * template flag and the project's own saved file back as they were.
	 */
	protected void saveProjectAsTemplate() {
		Thread t = new Thread() {
			public void run() {
				getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);

				// Save under a new name as a template, then restore the project's own file
				File f = fileDocumentEditor.getSavedFile();
				fileDocumentEditor.setTemplate(true);
				// With no saved file, saveFile always opens the save dialog, so the template gets
				// its own name instead of overwriting the project.
				fileDocumentEditor.setSavedFile(null);
				((WebBlenderFileDocumentEditor) fileDocumentEditor).saveFile(Tech4Learning.WEBBLENDER_TEMPLATE);
				fileDocumentEditor.setTemplate(false);
				// Restoring the saved file keeps the project tied to its real file, since the
				// template branch of saveFile never calls setSavedFile.
				fileDocumentEditor.setSavedFile(f);
			}
		};
		t.start();
	}

	/**
	 * Paints thumbnails for theme pages. A page has its theme image member swapped for a sample
	 * image from the resources while it is painted, then swapped back; other components are
	 * painted as they are.
	 */
	class ThemePreviewMaker implements VisualComponentPreviewMaker {

		public BufferedImage getPreview(VisualComponent c, Dimension d) {
			// Scales to fit inside d while keeping the aspect ratio: an 800x600 page into 100x100
			// gives ratios 0.125 and 0.1667, the smaller 0.125 wins, and the image is 100x75.
			int w = c.getWidth();
			int h = c.getHeight();
			float widthRatio = (float) d.width / w;
			float heightRatio = (float) d.height / h;
			float ratio = Math.min(widthRatio, heightRatio);
			int newW = (int) (ratio * w);
			int newH = (int) (ratio * h);
			// Both sides are kept at least 1 because BufferedImage rejects a zero width or height.
			if (newW <= 0)
				newW = 1;
			if (newH <= 0)
				newH = 1;

			BufferedImage bi;
			if (c instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) c;
				VisualMember dst = null;
				VisualMember dstClone = null;
				VisualMember[] src = null;
				boolean switched = false;
				// Temporarily swap the theme's image for the sample master image.
				try {
					// Any failure here, such as a page without the theme image member, leaves
					// switched false and the page is painted as it is.
					dst = WebBlenderThemeReader.getMember(canvas, WebBlenderThemeReader.IMAGE_KEY);
					// The clone records the theme member's state so dst.assign(dstClone) can
					// restore it after the swap back.
					dstClone = (VisualMember) dst.clone();
					URL url = WebBlenderFrame.class.getResource("resources/theme_master_image.jpg");
					src = VisualMember.createVisualMember(url, null);
					WebBlenderThemeReader.replaceVisualMember(canvas, src, dst);
					switched = true;
				} catch (Exception e) {
				}
				bi = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				g.addRenderingHints(VisualComponent.qualityHints);
				AffineTransform t = new AffineTransform();
				// Scaling the Graphics lets the page paint in its own coordinates at the reduced
				// size.
				t.setToScale(ratio, ratio);
				g.setTransform(t);
				canvas.paint(g, true);
				g.dispose();
				if (switched) {
					// Puts the theme member back in place of the first sample member, restores its
					// state, then caches and drops every sample member.
					WebBlenderThemeReader.replaceVisualMember(canvas, new VisualMember[] { dst }, src[0]);
					dst.assign(dstClone);
					for (int i = 0; i < src.length; i++) {
						src[i].cache();
						src[i] = null;
					}
					return bi;
				}
			} else {
				// Non-page components are painted through MiscAWT.paint without using d.
				bi = MiscAWT.paint(new Object[] { c }, null, false, false, true);
			}
			return bi;
		}
	}

	/**
	 * Switches the project commands on the toolbar and File menu together; editing commands are
	 * switched separately by the preview's mode listener.
	 */
	public void setButtonsEnabled(boolean b) {
		horizontalToolbar.setEnabled(actions.newProject, b);
		horizontalToolbar.setEnabled(actions.openProject, b);
		horizontalToolbar.setEnabled(actions.saveProject, b);
		horizontalToolbar.setEnabled(actions.exportProject, b);
		horizontalToolbar.setEnabled(actions.exportProjectToFile, b);
		horizontalToolbar.setEnabled(actions.exportProjectToFTP, b);
		horizontalToolbar.setEnabled(actions.exportProjectToZIP, b);
		horizontalToolbar.setEnabled(actions.print, b);
		horizontalToolbar.setEnabled(actions.addPage, b);

		MiscAWT.setEnabled(fileMenu, actions.newThemeProject, b);
		MiscAWT.setEnabled(fileMenu, actions.newProject, b);
		MiscAWT.setEnabled(fileMenu, actions.openProject, b);
		MiscAWT.setEnabled(fileMenu, actions.saveProject, b);
		MiscAWT.setEnabled(fileMenu, actions.saveProjectAs, b);
		MiscAWT.setEnabled(fileMenu, actions.saveProjectAsTemplate, b);
		MiscAWT.setEnabled(fileMenu, actions.pageOptions, b);
		MiscAWT.setEnabled(fileMenu, actions.print, b);
		MiscAWT.setEnabled(fileMenu, actions.exportProject, b);
		MiscAWT.setEnabled(fileMenu, actions.saveProjectAsTemplate, b);
		MiscAWT.setEnabled(fileMenu, actions.exportPage, b);
		MiscAWT.setEnabled(fileMenu, actions.exportPages, b);
	}

	public void unlockButtons() {
		setButtonsEnabled(true);
	}

	/**
	 * Backing store for get and set; set never stores a null value.
	 */
	Hashtable currentSettings = new Hashtable();

	/**
	 * Returns defaultValue when the key is missing.
	 */
	public Object get(Object key, Object defaultValue) {
		Object obj = currentSettings.get(key);
		if (obj == null)
			obj = defaultValue;
		return obj;
	}

	/**
	 * Returns whether the stored state changed. A null value removes the key and returns true only
	 * if it existed; a new key returns true; replacing with the same object or an equal one
	 * returns false. For example, set("a", 1) twice returns true and then false.
	 */
	public boolean set(Object key, Object newValue) {
		if (newValue == null) {
			if (currentSettings.containsKey(key)) {
				currentSettings.remove(key);
				return true;
			}
			return false;
		}

		if (!currentSettings.containsKey(key)) {
			currentSettings.put(key, newValue);
			return true;
		}

		Object oldValue = currentSettings.put(key, newValue);
		if (oldValue == newValue)
			return false;
		if (oldValue.equals(newValue))
			return false;
		return true;
	}

	/**
	 * Gives every VisualMember in the current selection a one-element filter array holding a
	 * Negative filter and marks it dirty; other selected objects are skipped, and with no editor
	 * nothing happens.
	 */
	public void setFilter() {
		DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;

		Object[] selection = docEditor.getSelectionModel().getSelection();

		ImageFilter[] filter = { new Negative() };
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				VisualMember vm = (VisualMember) selection[i];
				vm.setImageFilter(filter);
				vm.setDirty(true);
			}
		}
	}

	/**
	 * A null group makes init build a default group with one page in a new frame.
	 */
	protected void newProject() {
		new WebBlenderFrame(null);
	}

	/**
	 * Adds a centered placeholder text box inside a scroll pane and returns the preview to
	 * NO_MODE. sel is read before the add, so it is the object that was selected before the new
	 * box.
	 */
	public void addText() {
	    Object sel = getSelectionModel().getLeadingSelection();

	    VisualMember m = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
	    ((VisualTextBox) m).setAlignment(VisualTextBox.CENTER);
	    m = VisualScrollPane.create(m, false, false, null);
	    add(m, null, 0);
	    getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
	    if (sel instanceof VisualTextBox || sel instanceof VisualScrollPane) {
	        VisualMember v = (VisualMember) sel;
	        boolean d = false;
	        if (v instanceof VisualTextBox) {
	            d = ((VisualTextBox) v).isDeleteTextWhenEditingBegins();
	        } else {
	            // A scroll pane here is expected to wrap a text box as its first child.
	            d = ((VisualTextBox) ((VisualScrollPane) v).getChildAt(0)).isDeleteTextWhenEditingBegins();
	        }
	        // When the earlier box still shows its placeholder text and has exactly the same
	        // bounds, the new box is moved by 20,20 so the two do not sit on top of each other.
	        boolean s = v.getBounds().equals(m.getBounds());
	        if (d && s) {
	            m.translate(20, 20); // Stagger.
	        }
	    }
	}

	/**
	 * With a null file the user picks one, and it is dropped with no location and resize on. If
	 * that drop throws, control falls through to addClipart(file, null), which tries the drop
	 * again. A non-null file goes straight there.
	 */
	public void addClipart(File file) {
		if (file == null) {
			file = MiscIO.openFileDialog(null, this, Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
					Messages.getString("fileFilterSupportedImages"));
			if (file == null) {
				throw new UserCancelledException();
			}
			try {
				VisualMember[] m = preview.drop(file, null);
				add(m, null, 0, false, true);
				return;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addClipart(file, null);
	}

	/**
	 * Fractional locations are truncated toward zero before the drop: (10.7, 4.2) becomes (10, 4).
	 */
	public void addClipart(File file, Point2D loc) {
		Point p = null;
		if (loc != null) {
			// preview.drop takes a Point
			p = new Point((int) loc.getX(), (int) loc.getY());
		}
		try {
			VisualMember[] m = preview.drop(file, p);
			addClipart(m, loc);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void addClipart(VisualMember[] m, Point2D loc) {
		Point p = null;
		if (loc != null) {
			p = new Point((int) loc.getX(), (int) loc.getY());
		}
		// An empty array adds nothing.
		if (m.length > 0) {
			add(m, p, 2, false, true);
		}
	}

	/**
	 * saveFile() uses this as the suffix for new project files.
	 */
	protected String getDefaultFileExtension() {
		return Tech4Learning.WEBBLENDER_FILE;
	}

	/**
	 * Marks the component and all of its children as not to be reassigned.
	 */
	private void dontReassign(VisualComponent m) {
		// Recurses over the first getRealChildCount children of each component, so the whole
		// subtree gets the flag.
		m.setTransientValue("should not reassign", "true");
		for (int i = 0; i < m.getRealChildCount(); i++) {
			dontReassign((VisualComponent) m.getChildAt(i));
		}
	}


	/**
	 * Static, so it counts across every frame: the first blank project gets the plain default
	 * name, the second gets that name plus " 2", and so on.
	 */
	static int emptyCanvasCounter = 0;

	/**
	 * Creates and names a group if there is none, adds one default page without undo, then marks
	 * that state as saved and clears the selection, so a fresh project starts clean.
	 */
	protected void addDefaultGroup(File f) {
		if (group == null) {
			group = new VisualCanvasGroup(false);
			emptyCanvasCounter++;
			if (emptyCanvasCounter < 2) {
				group.setName(Messages.getString("defaultSiteName"));
			} else {
				group.setName(Messages.getString("defaultSiteName") + " " + emptyCanvasCounter);
			}

			getDocumentEditor().setName(group.getName());
		}

		VisualCanvas[] vc = group.getCanvases();
		// Clears and restores each page's lock flag, the same step init and loadDocument run on
		// incoming pages.
		for (int i = 0; i < vc.length; i++) {
			boolean locked = vc[i].isLocked();
			vc[i].setLocked(false);
			vc[i].setLocked(locked);
		}

		addCanvas(false, true);
		actionManager.savePerformed();
		selectionModel.setSelection(new Object[0]);
		updateFrameTitle();
	}

	/**
	 * A folder is expanded one level through listFiles; each file then goes through the background
	 * loader, which skips files it cannot turn into a page.
	 */
	public void addCanvas(File file) {
		if (file.isDirectory())
			addCanvas(file.listFiles());
		else
			addCanvas(new File[] { file });
	}

	/**
	 * Animations are tried first, then readable image types, where the first member created is
	 * returned. If reading the image throws, the file falls through to the superclass parser. The
	 * caller decides by the returned type whether it is a group, a page or a member.
	 */
	public VectorSelectableNode parse(File file, ProgressMonitor monitor, boolean revert) throws Exception {
		if (VisualAnimation.isSupportedAnimation(file)) {
			VisualMember m = new VisualAnimation(getRepaintable(), file, monitor);
			return m;
		}
		if (ImageUtilities.supportsReadingFileType(MiscIO.getFileType(file, true))) {
			try {
				VisualMember[] m = VisualMember.createVisualMember(file, monitor);
				return m[0];
			} catch (Exception e) {
				// do nothing...
			}
		}

		return super.parse(file, monitor, revert);
	}

	/**
	 * Loads the files on a new thread, one page or set of pages per file. Null or empty input
	 * returns before any monitor appears. A file that fails is logged and the loop moves on;
	 * cancelling stops before the next file. The finally block refreshes the menus and finishes
	 * the monitor even on a cancel return.
	 */
	public void addCanvas(File[] files) {
		Thread addCanvasThread = new Thread() {
			public void run() {
				if (files == null || files.length == 0) {
					return;
				}
				ProgressMonitor progressMonitor = showProgressMonitor(0f, com.t4l.doc.swing.resources.Messages
						.getString("ApplicationFrame.LoadingFileProgressMessage"), addPageButton.getText());
				progressMonitor.setIndeterminate(true);
				try {
					for (int i = 0; i < files.length; i++) {
						if (progressMonitor.isCancelled()) {
							return;
						}
						try {
							VectorSelectableNode newObject = parse(files[i], progressMonitor, false);
							if (newObject instanceof VisualCanvasGroup) {
								addCanvas(((VisualCanvasGroup) newObject).getCanvases(), true, true);
							} else if (newObject instanceof VisualCanvas) {
								addCanvas((VisualCanvas) newObject, true, true);
							} else if (newObject instanceof VisualMember) {
								addCanvas((VisualMember) newObject);
							}
							// the page is shown once added, so the next file's page goes after it
							getActionManager().waitForActionsToFinish();
						} catch (Exception ex) {
							ErrorManager.println(ex);
						}
					}
				} finally {
					updateMenus();
					progressMonitor.finish();
				}
			}
		};
		addCanvasThread.start();
	}

	/**
	 * Adds a new page holding the given member.
	 */
	public void addCanvas(VisualMember member) {

	    // With a theme, the shared reader is created lazily, pointed at the group's theme, and
	    // builds the page around the member. Without one, the page is a white canvas sized from
	    // the preferences, 800x600 by default, with the member fitted and added. A null page from
	    // the reader adds nothing.
	    PreferenceManager prefs = getDocumentEditor().getPreferenceManager();
	    URL theme = getTheme();
	    if (theme != null) {

	        if (themeReader == null) {
	            themeReader = new WebBlenderThemeReader();
	        }
	        themeReader.setTheme(theme);
	    }

	    VisualCanvas c;
	    if (theme != null) {
	        c = themeReader.getPageCanvas(member,null,member.getName());

	    } else {
	        c = new VisualCanvas(Color.white, prefs.getInt("WebBlender.defaultWidth", 800), prefs
	        .getInt("WebBlender.defaultHeight", 600), true);

	        fitMemberOnCanvas(c, member);
	        c.add(member, true);
	    }

	    if (c == null) return;
	    addCanvas(c, true, true);
	}

	/**
	 * Prepares members before the superclass adds them. Each is unlocked. A text box with fancy
	 * fills becomes a shape; any other text box is made web safe and wrapped in a scroll pane that
	 * keeps the box's bounds and shows a vertical bar when it can. Elements are replaced in place,
	 * so the caller's array changes.
	 */
	public void add(VisualMember[] m, Point2D loc, int type, boolean center, boolean resize) {
		for (int i = 0; i < m.length; i++) {
			m[i].setLocked(false);
			if (m[i] instanceof VisualTextBox) {
				VisualTextBox vtb = (VisualTextBox) m[i];
				if (vtb.hasFancyFills()) {
					m[i] = vtb.toShape();
				} else {
					vtb.makeWebSafe();

					Rectangle2D r = vtb.getBounds(false);
					VisualScrollPane vsp = VisualScrollPane.create(m[i], false, false, null);
					vsp.setBounds(r);
					if (vsp.isVerticalScrollBarCapable()) {
						vsp.setVerticalScrollBarVisible(true);
					}
					m[i] = vsp;
				}
			}
		}

		super.add(m, loc, type, center, resize);
	}

	long addCanvasTimer = 0;
	long addCanvasDelay = 750;

	/**
	 * Returns a page built from the current theme, or a plain white page sized by the preferences if there is no
	 * theme.
	 */
	public VisualCanvas getDefaultCanvas() {
	    // Throws IllegalArgumentException with a localized message when the theme reader yields no
	    // page. The themed page gets the default name so addCanvas renumbers it.
	    PreferenceManager prefs = getDocumentEditor().getPreferenceManager();
	    URL theme = getTheme();
	    if (theme != null) {

	        if (themeReader == null) {
	            themeReader = new WebBlenderThemeReader();
	        }
	        themeReader.setTheme(theme);
	    }

	    VisualCanvas c;
	    if (theme != null) {
	        c = themeReader.getPageCanvas((VisualMember)null,(String)null,"");
	        if (c == null) {
	            throw new IllegalArgumentException(Messages.getString("themeCreationError"));
	        }
	        c.setName(SelectableObject.defaultName);
	    } else {
	        c = new VisualCanvas(Color.white, prefs.getInt("WebBlender.defaultWidth", 800), prefs
	        .getInt("WebBlender.defaultHeight", 600), true);
	    }
	    return c;
	}

	public void addCanvas(boolean undoable, boolean selectAfterAdd) {
	    addCanvas(getDefaultCanvas(), undoable, selectAfterAdd);
	}

	public void addCanvas(VisualCanvas canvas, boolean undoable, boolean selectAfterAdd) {
		addCanvas(new VisualCanvas[] { canvas }, undoable, selectAfterAdd);
	}

	/**
	 * Pages still carrying the default name are renamed by position: with 3 existing pages, adding
	 * 2 tries the localized page name with 4 and then 5, moving on if a name is taken. The new
	 * pages go right after the page shown in the preview, and canvasAdded runs as a hook of the
	 * add. Errors, including LockedException, are only printed.
	 */
	public void addCanvas(VisualCanvas[] canvas, boolean undoable, boolean selectAfterAdd) {
		if (group == null) {
			group = new VisualCanvasGroup(false);
		}
		int glength = group.getCanvasCount();
		for (int i = 0; i < canvas.length; i++) {
			if (canvas[i].getName().equals(SelectableObject.defaultName)) {
				canvas[i].setName(newCanvasName(glength + i + 1));
			}
		}

		int index = -1;
		if (preview != null) {
			index = group.getIndexOfCanvas(preview.getCanvas());
		}
		try {
			// The new pages become the selection only when nothing is selected yet.
			if (selectionModel.getLeadingSelection() == null) {
				selectionModel.setSelection(canvas);
			}

			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			AddAction addAction = new AddAction(docEditor, group, canvas, index + 1, false, AddAction.TYPE_NORMAL);
			addAction.addActionHook(canvasAdded);

			// The undoable path runs through the editor's action manager so the add can be undone;
			// the other path runs the action directly.
			if (undoable) {
				docEditor.getActionManager().perform(addAction);
			} else {
				addAction.doAction();
				if (selectAfterAdd) {
					selectionModel.setSelection(canvas);
				}
			}
		} catch (LockedException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Runnable getCanvasAddedRunnable() {
		return canvasAdded;
	}

	/**
	 * Turns the add-new-page command back on for the toolbar and Page menu. Both are null-checked
	 * because pages are added in init before the toolbars and menus exist.
	 */
	Runnable canvasAdded = new Runnable() {
		public void run() {
			if (horizontalToolbar != null) {
				horizontalToolbar.setEnabled(actions.addPageNew, true);
			}
			if (pageMenu != null) {
				MiscAWT.setEnabled(pageMenu, actions.addPageNew, true);
			}
		}
	};

	/**
	 * Treats 0 as 1 and counts upward until no page has the name. With pages named with 1 and 3, a
	 * call with 3 skips to 4. The loop ends because the group has finitely many pages.
	 */
	public String newCanvasName(int i) {
    if (i == 0)
        i++;

    String ret = null;
    while (ret == null) {
        String test = Messages.getString("defaultPageName") + " " + i;
        if (uniquePageName(test)) {
            ret = test;
        }
        i++;
    }
    return ret;
	}

	/**
	 * A null name counts as unique; otherwise every page of the group is compared, so the group
	 * must exist.
	 */
	private boolean uniquePageName(String name) {
	    if (name == null) {
	        return true;
	    }
	    VisualCanvasGroup vcg = getGroup();
	    boolean ret = true;
	    for (int i = 0; i < vcg.getCanvasCount(); i++) {
	        if (name.equals(vcg.getCanvas(i).getName())) {
	            ret = false;
	        }
	    }
	    return ret;
	}

	/**
	 * Delegates to the preview, so it is usable only after init has built the preview.
	 */
	public Repaintable getRepaintable() {
		return preview.getRepaintable();
	}

	/**
	 * Text boxes are centered and wrapped in scroll panes, with the vertical bar hidden when the
	 * pane cannot scroll. Every member is then fitted to the current page and centered on it.
	 */
	public void layoutPastedObjects(VisualMember[] m) {
		VisualCanvas c = getCanvas();
		for (int i = 0; i < m.length; i++) {
			if (m[i] instanceof VisualTextBox) {
				((VisualTextBox) m[i]).setAlignment(VisualTextBox.CENTER);
				m[i] = VisualScrollPane.create(m[i], false, true, null);

				if (!((VisualScrollPane) m[i]).isVerticalScrollBarCapable())
					((VisualScrollPane) m[i]).setVerticalScrollBarVisible(false);

			}
			fitMemberOnCanvas(c, m[i]);
			c.center(m[i]);
		}

	}

	/**
	 * Sorts pasted objects into pages and members, converting any other object into members in
	 * place in obj. A whole group is refused, as is a mix of pages and members. Members go through
	 * add with type 1; pages go through addCanvas as an undoable add.
	 */
	public void pasteObjects(Object[] obj) {

		// A single URL pasted on the event thread is handled again on a new thread, since loading
		// it can take a while.
		if (SwingUtilities.isEventDispatchThread() && obj != null && obj.length == 1 && obj[0] instanceof URL) {
			// Loading from a URL can take a while, so do it off the event thread.
			Thread thread = new Thread() {
				public void run() {
					pasteObjects(obj);
				}
			};
			thread.start();
			return;
		}

		int canvasCtr = 0;
		int memberCtr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
				if (obj[i] != null)
					System.out.println("Pasting Object " + obj[i].getClass());
			}
			if (obj[i] != null) {
				if (obj[i] instanceof VisualCanvasGroup) {
					MessageDialog.showErrorDialog(WebBlenderFrame.this, getApplicationName()
							+ Messages.getString("pasteErrorMessage"));
					return;
				} else if (obj[i] instanceof VisualCanvas) {
					canvasCtr++;
				} else if (obj[i] instanceof VisualMember) {
					memberCtr++;
				} else if (obj[i] instanceof VisualMember[]) {
					memberCtr += ((VisualMember[]) obj[i]).length;
				} else {
					Object oldObject = obj[i];
					// The slot is cleared first; if conversion fails it stays null, which triggers
					// the error dialog and return below.
					obj[i] = null;
					ProgressMonitor pm = null;
					if (oldObject instanceof URL) {
						pm = showProgressMonitor(0f, com.t4l.doc.swing.resources.Messages
								.getString("ApplicationFrame.LoadingFileProgressMessage"), pasteButton.getText());
						pm.setIndeterminate(true);
					}
					try {
						VisualMember[] m = VisualMember.createVisualMember(oldObject, pm);
						if (pm != null) {
							// A cancelled URL load ends the paste with nothing added.
							if (pm.isCancelled())
								return;
							pm.finish();
							pm = null;
						}
						obj[i] = m;
						layoutPastedObjects(m);

						memberCtr += m.length;
					} catch (Exception e) {
						ErrorManager.println(e);
					} finally {
						if (pm != null)
							pm.finish();
					}
					if (obj[i] == null) {
						System.err.println("Unsupported object class: " + oldObject.getClass().getName());
						MessageDialog.showErrorDialog(WebBlenderFrame.this, getApplicationName()
								+ Messages.getString("clipboardReadErrorMessage"));
						return;
					}
				}
			}
		}

		if (memberCtr == 0 && canvasCtr == 0) //    both object types empty
			return;

		if (memberCtr == 0 || canvasCtr == 0) { //    only one object type present
			if (memberCtr > 0) {
				// The second pass flattens single members and member arrays into one array sized
				// by memberCtr; one member plus an array of 3 gives 4 slots.
				VisualMember[] m = new VisualMember[memberCtr];
				memberCtr = 0;
				for (int i = 0; i < obj.length; i++) {

					if (obj[i] instanceof VisualMember) {

						if (obj[i] instanceof VisualAnimation) {
							// Animations get this frame's repaintable so they redraw in the
							// preview.
							System.out.println("Found a VA....");
							((VisualAnimation) obj[i]).setRepaintable(getRepaintable());
						}

						m[memberCtr++] = (VisualMember) obj[i];
					} else if (obj[i] instanceof VisualMember[]) {
						VisualMember[] array = (VisualMember[]) obj[i];
						for (int j = 0; j < array.length; j++) {
							if (array[j] instanceof VisualAnimation) {
								System.out.println("Found a VA....");
								((VisualAnimation) array[j]).setRepaintable(getRepaintable());
							}
							m[memberCtr++] = array[j];
						}
					}
				}
				// Type 1 with no centering or resizing, since pasted objects were already laid out
				// when converted.
				add(m, null, 1, false, false);

			}
			if (canvasCtr > 0) {
				VisualCanvas[] c = new VisualCanvas[canvasCtr];
				canvasCtr = 0;
				for (int i = 0; i < obj.length; i++) {
					// Only page slots are copied; null entries from the clipboard are skipped.
					if (obj[i] instanceof VisualCanvas)
						c[canvasCtr++] = (VisualCanvas) obj[i];
				}
				addCanvas(c, true, true);
			}

		} else { //  mixed content detected
			System.err
					.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\n"
							+ "memberCtr = " + memberCtr + " canvasCtr = " + canvasCtr);
			MessageDialog.showErrorDialog(WebBlenderFrame.this, getApplicationName()
					+ Messages.getString("clipboardPasteErrorMessage"));
		}

	}

	public WBScrollingPreviewStrip getPreviewStrip() {
		return strip;
	}

	/**
	 * Dismissing the dialog throws UserCancelledException; a chosen file goes to open(File).
	 */
	protected void open() {
		File file = MiscIO.openFileDialog(null, this, Tech4Learning.WB_FILEFILTER, "WebBlender Files");
		if (file == null) {
			throw new UserCancelledException();
		}
		open(file);
	}


	/**
	 * Clipboard flavours this frame accepts, in the order given.
	 */
	public String[] getPreferredClipboardTypes() {
		return new String[] { "java object", "animation", "styled text", "image", "plain text", "files" };
	}

	/**
	 * Only files whose suffix matches the project extension, ignoring case, go into the recent
	 * documents menu.
	 */
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		String suffix = MiscIO.getSuffix(file);
		if (suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_FILE)) {
			return true;
		} else {
		    return false;
		}
	}

	/**
	 * Static count of frames created so far; thisIsFirstFrame is true only for the first frame
	 * built in the process.
	 */
	static int frameCtr = 0;
	int myFrameCtr = frameCtr++;
	boolean thisIsFirstFrame = (myFrameCtr == 0);
	boolean neverOpenedFile = true;

	RecentDocumentMenu recentDocMenu;

	/**
	 * Outside a revert, a .list file is read as a launch list of images instead of a project;
	 * everything else goes to the superclass loader.
	 */
	public void load(File f, boolean isReverting) {

		if (!isReverting) {
			if (f.getName().toLowerCase().endsWith(".list")) {
				launchArguments(new String[] { f.getAbsolutePath() });
				return;
			}
		}

		super.load(f, isReverting);
	}

	/**
	 * Loads a page or group either into this frame or into a new one. It stays here when
	 * reverting, or when this frame still holds the untouched blank project (flag set, not dirty,
	 * no performed actions) and has no existing saved file; otherwise loadNewDocument opens
	 * another frame.
	 */
	public void loadDocument(Object obj, File file, boolean resultOfRevert, String creator) {

		VisualCanvasGroup newGroup = null;
		if (obj instanceof VisualCanvas) {
			newGroup = new VisualCanvasGroup(false);
			newGroup.add((VisualCanvas) obj);
		} else if (obj instanceof VisualCanvasGroup) {
			newGroup = (VisualCanvasGroup) obj;
		}

		boolean documentUntouched = false;
		if (getGroup() != null) {
			Boolean b = (Boolean) getGroup().getTransientValue(DEFAULT_EMPTY_DOC);
			if (b != null) {
				documentUntouched = b.booleanValue();
				ActionManager docActions = getDocumentEditor().getActionManager();
				documentUntouched = documentUntouched && (!docActions.isDirty())
						&& (docActions.getPerformedActionCount() == 0);
			}
		}

		DocumentEditor docEditor = getDocumentEditor();
		boolean savedFile = false;
		if (docEditor instanceof FileDocumentEditor) {
			File file2 = ((FileDocumentEditor) docEditor).getSavedFile();
			savedFile = (file2 != null) && (file2.exists());
		}
		if (resultOfRevert || (documentUntouched && (!savedFile))) {
			// The existing group object is reused and filled from the new one, so the preview and
			// page strip keep working with the same reference.
			group.cache();
			Map oldTransients = group.getTransientValues();

			VisualCanvas[] vc = newGroup.getCanvases();
			for (int i = 0; i < vc.length; i++) {
				boolean locked = vc[i].isLocked();
				vc[i].setLocked(false);
				vc[i].setLocked(locked);
			}
			group.assign(newGroup, false);
			group.getCanvas(0).uncache();
			// The old transient values are written back over the loaded group, so flags kept on
			// the group survive the load.
			for (Iterator i = oldTransients.keySet().iterator(); i.hasNext(); /* nil */) {
				String key = (String) i.next();
				group.setTransientValue(key, oldTransients.get(key));
			}

			getVisualCanvasPanel().setCanvas(group.getCanvas(0));
			getSelectionModel().setSelection(null);
			// The action history is reset as reverted and saved, so the loaded content starts
			// clean.
			getActionManager().revertPerformed();
			getActionManager().savePerformed();
			if (file != null) {
				// a template is never kept as the saved file
				String filename = file.getName().toLowerCase();
				if (filename.endsWith(Tech4Learning.WEBBLENDER_TEMPLATE)) {
					file = null;
				}
			}
			((FileDocumentEditor) getDocumentEditor()).setSavedFile(file);
			updateFrameTitle();
			return;
		}
		loadNewDocument(newGroup, file);
	}

	/**
	 * Takes the last argument ending in .list, reads one path per line, and keeps files that exist
	 * and pass the image filter. The list file is deleted after reading; any read error just ends
	 * the collecting. A non-empty result becomes openFileList, and the theme chooser opens.
	 */
	protected void launchArguments(String[] args) {
		String tlist = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].endsWith(".list")) {
				tlist = args[i];
			}
		}

		if (tlist != null || isShareMode()) {

			Vector files = new Vector();
			try {
				BufferedReader in = new BufferedReader(new FileReader(tlist));
				String line;
				while ((line = in.readLine()) != null) {
					File f = new File(line);
					if (f.exists()) {
						if (Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER.accept(f.getParentFile(), f.getName())) {
							files.add(f);
						}
					}
				}
				in.close();
				File todelete = new File(tlist);
				todelete.delete();
			} catch (Exception e) {
			}

			if (files.size() > 0)
				openFileList = (File[]) files.toArray(new File[files.size()]);
			chooseTheme();
		}
	}

	Thread openThemeThread;

	/**
	 * Only one theme thread runs per frame; a request while it is alive is ignored.
	 */
	protected void chooseTheme() {
		if (openThemeThread == null || (!openThemeThread.isAlive())) {
			openThemeThread = new Thread(openThemeRunnable);
			openThemeThread.start();
		}
	}

	/**
	 * Opens the content in a new frame and brings it to the front, leaving this frame as it was.
	 */
	protected void loadNewDocument(VisualCanvasGroup g, File f) {
		WebBlenderFrame wbf = new WebBlenderFrame(g, f);
		wbf.updateFrameTitle();
		wbf.toFront();
	}

	/**
	 * Stores the theme under the "theme" value of the group, which getTheme reads back; the group
	 * must already exist.
	 */
	public void setTheme(URL theme) {
		getGroup().setValue("theme", theme);
	}

	/**
	 * Returns null when there is no group or no theme value.
	 */
	public URL getTheme() {
		if (getGroup() == null) {
			return null;
		}
		Object v = getGroup().getValue("theme");
		if (v != null) {
			return (URL) v;
		}
		return null;
	}

	/**
	 * Waits in 100 ms steps until the registration check has run, then shows the theme chooser. An
	 * accepted choice is built into a new group with a progress monitor and opened in a new frame
	 * marked dirty. The group is named after the first source file's folder, or that file's name
	 * when it has no parent, or the localized untitled name; files under a trip folder give
	 * "trip". If this frame held only the untouched blank project, it is then closed.
	 */
	protected Runnable openThemeRunnable = new Runnable() {
		public void run() {

			while (!WebBlender.REGISTRATION_CHECKED) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.yield();
				}
			}

			toFront();

			ThemeChooser tc = new ThemeChooser(openFileList);

			int res = tc.showDialog(WebBlenderFrame.this);
			if (res > 0) {
				URL theme = tc.getURL();
				if (theme == null) {
					throw new IllegalArgumentException(Messages.getString("themeLoaderError"));
				}
				File[] sourceList = tc.getSourceList();

				boolean includeTitlePage = tc.getIncludeTitlePage();
				// The error-dialog lock is raised for the whole theme load and lowered only after
				// the progress monitor is finished, also when loading throws.
				ErrorManager.lockedErrorDialog++;
				ProgressMonitor progressMonitor = null;
				try {
				WebBlenderThemeReader treader = new WebBlenderThemeReader(theme, sourceList);
				treader.setIncludeTitlePage(includeTitlePage);
				progressMonitor = showProgressMonitor(Messages
						.getString("themeLoaderMessage"), Messages.getString("themeLoaderTitle"));
				VisualCanvasGroup group = treader.getGroup(progressMonitor);
				if (group != null) {
					String fileName = Messages.getString("untitled");
					if (sourceList.length > 0) {
						fileName = MiscIO.getFileNameWithoutSuffix(sourceList[0].getName());
						File parent = sourceList[0].getParentFile();
						if (parent != null) {
							fileName = parent.getName();
						}
					}
					group.setName(fileName);
					progressMonitor.finish();

					WebBlenderFrame wbf = new WebBlenderFrame(group, null);
					wbf.fileDocumentEditor.setName(fileName);
					wbf.updateFrameTitle();
					wbf.setTheme(theme);
					wbf.toFront();
					ActionManager wbfActions = wbf.getActionManager();
					// Forced dirty, so the new project counts as unsaved although no action was
					// performed in it.
					wbfActions.setForcedDirty(true);
					boolean documentUntouched = false;
					if (getGroup() != null) {
						Boolean b = (Boolean) getGroup().getTransientValue(DEFAULT_EMPTY_DOC);
						if (b != null) {
							documentUntouched = b.booleanValue();
							if (getDocumentEditor() != null) {
								ActionManager ac = getDocumentEditor().getActionManager();
								if (ac != null) {
									documentUntouched = (documentUntouched) && (!ac.isDirty())
											&& (ac.getPerformedActionCount() == 0);
								}
							}
						}

						if (documentUntouched) {
							// Closed on the event thread: disposing from this thread would wait for
							// it, while ErrorManager holds it until the lock below is lowered.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									WindowManager.tryToClose(WebBlenderFrame.this, true);
								}
							});
						}
					}
				} else {
					// No group from the reader means no new frame; the monitor is simply finished.
					progressMonitor.finish();
				}
				} finally {
					if (progressMonitor != null)
						progressMonitor.finish();
					ErrorManager.lockedErrorDialog--;
				}
			}
		}
	};

	public String getApplicationName() {
		return "WebBlender";
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return preview;
	}

	/**
	 * Does nothing; the preview follows the selection through guaranteeLeadingVisible instead.
	 */
	public void setSelectedCanvas(VisualCanvas canvas) {
	}

	/**
	 * Refreshes menu and toolbar states outside playback mode: next and previous page need more
	 * than one page, undo and redo follow the action counts, and revert needs unsaved changes and
	 * a saved file. Any exception is swallowed so a frame still being built does not fail here,
	 * and updateViewItems always runs at the end.
	 */
	public void updateMenus() {
	    try {
    		if (group != null && getPreview().getMode() != VisualCanvasPanel.PLAYBACK_MODE) {
    			boolean moreThanOneCanvas = group.getCanvasCount() > 1;

    			if (pageMenu != null) {
    				MiscAWT.setEnabled(pageMenu, actions.nextPage, moreThanOneCanvas);
    				MiscAWT.setEnabled(pageMenu, actions.prevPage, moreThanOneCanvas);

    				if (getSelectionModel() != null)
    					updateEditMenu();

    				Object obj = getSelectionModel().getLeadingSelection();
    				boolean canvasIsSelected = (obj instanceof VisualCanvas);

    				// A selected page may only be deleted or cut while another page remains, so
    				// the project never loses its last page this way.
    				if (canvasIsSelected) {
    					MiscAWT.setEnabled(editMenu, actions.delete, moreThanOneCanvas);
    					MiscAWT.setEnabled(editMenu, actions.cut, moreThanOneCanvas);
    					horizontalToolbar.setEnabled(actions.cut, moreThanOneCanvas);
    				} else {
    					MiscAWT.setEnabled(editMenu, actions.delete, true);
    					MiscAWT.setEnabled(editMenu, actions.cut, true);
    					horizontalToolbar.setEnabled(actions.cut, true);
    				}

    				if (getActionManager() != null) {
    					horizontalToolbar.setEnabled(actions.undo, getActionManager().getPerformedActionCount() > 0);
    					MiscAWT.setEnabled(editMenu, actions.undo, getActionManager().getPerformedActionCount() > 0);
    					MiscAWT.setEnabled(editMenu, actions.redo, getActionManager().getUndoneActionCount() > 0);
    				}

    				FileDocumentEditor editor = (FileDocumentEditor) getDocumentManager().getSelectedDocumentEditor();
    				boolean canRevert = false;
    				boolean dirty = editor.isDirty();
    				if (dirty) {
    					canRevert = editor.getSavedFile() != null;
    				}
    				MiscAWT.setEnabled(fileMenu, actions.revertProject, canRevert);
    			}
    		}
	    } catch (Exception e) {

	    }
		updateViewItems(true);
	}

	/**
	 * Above zero while updateViewItems sets the check boxes from the guides; itemListener passes
	 * adjustingControls == 0 so its own refresh does not set them again mid-update.
	 */
	int adjustingControls = 0;

	/**
	 *
	 * @param changeStatesToo -if we're in the middle of determining the state of the guides, we don't want to
	 *            simultaneously change them.
	 */
	public void updateViewItems(boolean changeStatesToo) {
		// Returns at once with no View menu, which share mode never builds, and in playback mode.
		if (viewMenu == null) {
			return;
		}
		if(getPreview().getMode() == VisualCanvasPanel.PLAYBACK_MODE){
			return;
		}

		VisualCanvas vc = getCanvas();
		if (vc == null) {
			viewMenu.setEnabled(false);
		} else {
			Guides guides = vc.getGuides();
			viewMenu.setEnabled(true);

			boolean guidesActive = guidesItem.isSelected();
			boolean guidesLocked = guidesLockItem.isSelected();
			boolean guidesExist = guides.getGuidesCount() > 0;

			// Clear needs visible, unlocked, existing guides; lock and snap need visible, existing
			// ones; the show item needs at least one guide.
			guidesClearItem.setEnabled(guidesActive && !guidesLocked && guidesExist); //  active, unlocked and there are guides
			guidesLockItem.setEnabled(guidesActive && guidesExist);
			guidesSnapItem.setEnabled(guidesActive && guidesExist);
			guidesItem.setEnabled(guidesExist);
			rulersItem.setSelected(areRulersVisible());

			if (changeStatesToo) {

				adjustingControls++;

				guidesItem.setSelected(guides.areVisible());
				guidesLockItem.setSelected(guides.areLocked());
				guidesSnapItem.setSelected(guides.isGuideSnapOn());
				adjustingControls--;
			}
		}
	}

	/**
	 * A locked page or member as leading selection disables delete, cut and duplicate; any other
	 * object counts as unlocked.
	 */
	public void updateEditMenu() {
		Object sel = getSelectionModel().getLeadingSelection();
		boolean isLocked = false;

		if (sel instanceof VisualCanvas)
			isLocked = ((VisualCanvas) sel).isLocked();
		if (sel instanceof VisualMember)
			isLocked = ((VisualMember) sel).isLocked();

		MiscAWT.setEnabled(editMenu, actions.delete, !isLocked);
		MiscAWT.setEnabled(editMenu, actions.cut, !isLocked);
		MiscAWT.setEnabled(editMenu, actions.duplicate, !isLocked);
	}

	public boolean usesMagnificationSlider() {
		return false;
	}

	/**
	 * The preview gets first chance, for example while it is editing text; if it declines, every
	 * child of the current page is selected.
	 */
	public void selectAll() {
		VisualCanvasPanel vcp = preview;
		if (vcp != null) {
			vcp.getContentPanel().requestFocus();
			if (vcp.selectAll())
				return;
		}
		VisualCanvas vc = getCanvas();
		if (vc != null) {
			Object[] children = vc.getChildArray();
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			docEditor.getSelectionModel().setSelection(children);
		}
	}

	/**
	 * True when the selected pages number as many as the group's pages: with 2 pages both selected
	 * the answer is true, with 1 of 2 selected it is false.
	 */
	public boolean deletedSelectionWouldEmptyGroup() {
		int gcount = group.getCanvasCount();
		int count = 0;
		Object[] sel = selectionModel.getSelection();
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] instanceof VisualCanvas)
				count++;
		}
		if (count == gcount)
			return true;

		return false;
	}

	/**
	 * When deleting would remove every page, the removal and a fresh default page at index 0 run
	 * as one combined action, so the project is never left with no pages. An empty selection, or
	 * the Delete key on the lone current page, does nothing. A LockedException is ignored.
	 */
	protected void deleteSelection(boolean fromKey) {
		if (deletedSelectionWouldEmptyGroup()) {
			DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();

			Object[] s = docEditor.getSelectionModel().getSelection();
			if (s.length == 0 || (s.length == 1 && s[0] == getCanvas() && fromKey)) {
				//  don't delete when deletion requested from key and the only canvas is selected.
				return;
			}
			try {
				RemoveAction r = new RemoveAction(docEditor, docEditor.getSelectionModel().getSelection());

				AddAction a = new AddAction(docEditor, group, getDefaultCanvas(), 0, false, AddAction.TYPE_NORMAL);
				a.addActionHook(canvasAdded);
				docEditor.getActionManager().perform(new CombinedAction(r, a));
			} catch (LockedException e) {

			}
		} else {
			super.deleteSelection(fromKey);
		}
	}

	/**
	 * The preview gets first chance; otherwise the selection is duplicated through the selected
	 * editor.
	 */
	public void duplicateSelection() {
		VisualCanvasPanel vcp = preview;
		if (vcp != null) {
			if (vcp.duplicateSelection())
				return;
		}
		DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			vcp.duplicateSelection(docEditor, false);
		}
	}

	/**
	 * Each publish target runs on its own thread class given this frame.
	 */
	public void publishFile() {
		new PublishHtmlThread(this).start();
	}

	public void publishFTP() {
		new PublishFtpThread(this).start();
	}

	public void publishZIP() {
		new PublishZipThread(this).start();
	}

	/*
	 * Exports the current page to an image
	 */
	public void exportPage() {
	    // On a new thread, asks for a PNG file named after the current page and writes the page
	    // painted at full size; errors are only logged.
	    Thread t = new Thread() {
	        public void run() {
	            VisualCanvas canvas = getCanvas();
	            if (canvas == null)
	                return;
	            String title = String.valueOf(actions.exportPage.getValue(AbstractAction.NAME));
	            File imageFile = MiscIO.saveFileDialog(null, WebBlenderFrame.this, title, canvas.getName(), "png");
	            if (imageFile == null)
	                return;
	            try {
	                BufferedImage im = MiscAWT.paint(new Object[] { canvas }, null, false, false, true);
	                ImageIO.write(im, "png", imageFile);
	            } catch (Exception e1) {
	                ErrorManager.println(e1);
	            }
	        }
	    };
	    t.start();
	}

	/*
	 * Exports all pages to images
	 */
	public void exportPages() {
	    // Writes each page as its own PNG beside the chosen file: choosing site.png gives
	    // site-1.png, site-2.png and so on, numbered from 1. The first error is logged and stops
	    // the remaining pages.
	    Thread t = new Thread() {
	        public void run() {
	            VisualCanvasGroup vcg = getGroup();
	            if (vcg == null)
	                return;
	            String title = String.valueOf(actions.exportPages.getValue(AbstractAction.NAME));
	            File baseFile = MiscIO.saveFileDialog(null, WebBlenderFrame.this, title, vcg.getName(), "png");
	            if (baseFile == null)
	                return;
	            String prefix = MiscIO.getFileNameWithoutSuffix(baseFile.getName());
	            VisualCanvas[] canvases = vcg.getCanvases();
	            try {
	                for (int i = 0; i < canvases.length; i++) {
	                    BufferedImage im = MiscAWT.paint(new Object[] { canvases[i] }, null, false, false, true);
	                    ImageIO.write(im, "png", new File(baseFile.getParentFile(), prefix + "-" + (i + 1) + ".png"));
	                }
	            } catch (Exception e) {
	                ErrorManager.println(e);
	            }
	        }
	    };
	    t.start();
	}

	boolean addPicsImageAsPage = false;
	JFrame frame;

	/**
	 * The browser dialog is built once, with actionListener so its events reach the dispatcher,
	 * centered on screen, and reused on later calls.
	 */
	public void showP4LBrowser() {
		if (pics4learningBrowser == null) {
			pics4learningBrowser = P4LBrowser.prepare(this, actionListener);
			pics4learningBrowser.pack();
			pics4learningBrowser.setLocationRelativeTo(null);
		}
		pics4learningBrowser.show();
		pics4learningBrowser.toFront();
	}

	public VisualCanvasGroup getGroup() {
		return group;
	}

	public VisualCanvasPanel getPreview() {
		return preview;
	}

	/**
	 * Unless WindowManager.usingMac is set, the shared frame icon is replaced and applied to this
	 * frame.
	 */
	protected void setIconImage() {
		if (!WindowManager.usingMac) {
			Image appIcon = Tech4Learning.getImage("wb/resources/wb_frame.png");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	/**
	 * Matches the 1.2 written into the creator string when saving.
	 */
	public float getApplicationVersion() {
		return 1.2f;
	}

	public WebBlenderFrame(VisualCanvasGroup g) {
	    this(g,null);
	}

	public WebBlenderFrame(VisualCanvasGroup g, File f) {
		super("WebBlender");
		// Static, so every canvas panel created after this point skips the marquee listener.
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
		init(g, f);
	}

	/**
	 * The order of steps matters: the editor must exist before the preview that reads it, a
	 * default group before the preview shows its first page, and actions before the toolbars and
	 * menus that read owner.actions.
	 */
	public void init(VisualCanvasGroup g, File f) {
		// The window cannot be shrunk below 730x600.
		lockInMinSize(730, 600);

		// Static cap shared by every VisualImage in the process.
		VisualImage.MAX_DIMENSION = new Dimension(1024, 768);

		setIconImage();
		group = g;

		if (g != null) {
			VisualCanvas[] vc = g.getCanvases();
			for (int i = 0; i < vc.length; i++) {
				boolean locked = vc[i].isLocked();
				vc[i].setLocked(false);
				vc[i].setLocked(locked);
			}
			if (vc.length > 0 && vc[0] != null) {
				setSelectedCanvas(vc[0]);
			}
		}

		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				guaranteeLeadingVisible();
			}
		});
		frame = this;

	    if (f != null) {
			String filename = f.getName().toLowerCase();
			// A template is never kept as the saved file, so saving a project opened from one asks
			// for a new name.
			if (filename.endsWith(Tech4Learning.WEBBLENDER_TEMPLATE)) {
				f = null;
			}
		}
		fileDocumentEditor = new WebBlenderFileDocumentEditor(this, actionManager, f, null);
		documentManager.addDocumentEditor(fileDocumentEditor);
		documentManager.setSelectedDocumentEditor(fileDocumentEditor);

		// Closing the window does nothing by itself; the close command goes through
		// WindowManager.tryToClose.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		if (group == null) {
			addDefaultGroup(f);
			// Marks the group as the untouched blank project for loadDocument and the theme
			// loader.
			group.setTransientValue(DEFAULT_EMPTY_DOC, new Boolean(true));
		}

		preview = getWebBlenderPreview();
		fileDocumentEditor.setVisualCanvasPanel(preview);

		actions = new WebBlenderActions(true, actionListener);

		if (group != null && group.getCanvasCount() > 0) {
			preview.setCanvas(group.getCanvas(0));
		}

		preview.setTreatingCanvasAsObject(false);
		// Mode changes drive the controls: playback deselects the edit and shape buttons, shows
		// the first options tab and disables editing, page-adding and the second tab; edit and
		// shape modes select their own button and turn those controls back on.
		preview.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName() == "mode") {
					int mode = preview.getMode();
					if (mode == previewMode) {
						return;
					}
					previewMode = mode;

					boolean status = true;
					if (previewMode == VisualCanvasPanel.PLAYBACK_MODE) {
						modeEditButton.setSelected(false);
						addRectangleButton.setSelected(false);
						modePlaybackButton.setSelected(true);
						MiscAWT.setEnabled(pageMenu, actions.modeEdit, true);
						MiscAWT.setEnabled(pageMenu, actions.modePlayback, false);
						optionsTabs.setSelectedIndex(0);
						status = false;
					} else {
						if (previewMode == VisualCanvasPanel.SHAPE_MODE) {
							addRectangleButton.setSelected(true);
							modeEditButton.setSelected(false);
						} else {
							addRectangleButton.setSelected(false);
							modeEditButton.setSelected(true);
						}

						modePlaybackButton.setSelected(false);
						MiscAWT.setEnabled(pageMenu, actions.modeEdit, false);
						MiscAWT.setEnabled(pageMenu, actions.modePlayback, true);
					}
					strip.setDeletable(status);
					optionsTabs.setEnabledAt(1, status);
					horizontalToolbar.setEditingButtonsEnabled(status);
					verticalToolbar.setEditingButtonsEnabled(status);
					MiscAWT.setEnabled(editMenu, actions.undo, status);
					MiscAWT.setEnabled(editMenu, actions.redo, status);
					MiscAWT.setEnabled(editMenu, actions.cut, status);
					MiscAWT.setEnabled(editMenu, actions.copy, status);
					MiscAWT.setEnabled(editMenu, actions.paste, status);
					MiscAWT.setEnabled(editMenu, actions.delete, status);
					MiscAWT.setEnabled(editMenu, actions.duplicate, status);
					MiscAWT.setEnabled(editMenu, actions.selectAll, status);
					MiscAWT.setEnabled(editMenu, actions.unselect, status);
					MiscAWT.setEnabled(pageMenu, actions.addText, status);
					MiscAWT.setEnabled(pageMenu, actions.addImageFile, status);

					if (!isShareMode())
						MiscAWT.setEnabled(pageMenu, actions.addP4LImage, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageNew, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageFile, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageFolder, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageProjectFile, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageShareProjectFile, status);

					// Menus are refreshed only when leaving playback, because updateMenus skips
					// playback mode anyway.
					if (status)
						updateMenus();
				}
			}
		});

		preview.getContentPanel().addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A double click outside playback brings the first options tab forward.
				if (e.getClickCount() == 2 && preview.getMode() != VisualCanvasPanel.PLAYBACK_MODE) {
					optionsTabs.setSelectedIndex(0);
				}
			}

			public void mousePressed(MouseEvent e) {}

			public void mouseReleased(MouseEvent e) {}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}
		});


		fileDocumentEditor.setRepaintable(preview.getRepaintable());

		if (group != null) {
			// The first page starts as the selection, which through the selection listener also
			// puts it in the preview.
			fileDocumentEditor.getSelectionModel().setSelection(new Object[] { group.getCanvas(0) });
		}


		// The strip shares the same group object, which loadDocument fills in place rather than
		// replacing.
		strip = new WBScrollingPreviewStrip(this, group);


		editingPanel = new WebBlenderEditingPanel(this);

		libraryPanel = getLibraryPanel();

		horizontalToolbar = new HorizontalToolbar(this);

		verticalToolbar = new VerticalToolbar(this);

		optionsTabs = new JTabbedPane();
		OtionsTabbedPaneUI ui = new OtionsTabbedPaneUI(optionsTabs);
		optionsTabs.setUI(ui);
		if (editingPanel != null) {
		    optionsTabs.add(editingPanel, Messages.getString("optionsTabTitle"));
		}
		if (libraryPanel != null) {
		    optionsTabs.add(libraryPanel, Messages.getString("libraryTabTitle"));
		}

		// The options pane keeps a fixed width of 250 and may grow in height from 300 to 900.
		Dimension d = new Dimension(250, 300);
		optionsTabs.setPreferredSize(d);
		optionsTabs.setMinimumSize(d);
		d = new Dimension(250, 900);
		optionsTabs.setMaximumSize(d);

		Container contents = getContentPane();
		// Grid: row 0 holds the toolbar across three columns; column 0 holds the vertical toolbar
		// over rows 1 and 2; column 1 row 1 holds the preview, which takes all spare space; column
		// 2 row 1 holds the options; row 2 holds the strip under columns 1 and 2.
		contents.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		if (horizontalToolbar != null)
			contents.add(horizontalToolbar, gbc);

		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.gridheight = 2;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		if (WindowManager.usingMac) {
			gbc.insets = new Insets(0, 0, 0, 0);
		} else {
			gbc.insets = new Insets(0, 2, 0, 2);
		}

		if (!isShareMode() && verticalToolbar != null) {
				// The vertical toolbar sits at the top of its own panel, and the background job
				// idler is pinned to the bottom left with a 5-pixel bottom inset.
				JPanel p = new JPanel(new GridBagLayout()); //  isolate in a panel that fills vertically
				GridBagConstraints gbc2 = new GridBagConstraints();

				gbc2.gridx = 0;
				gbc2.gridy = 0;
				gbc2.weightx = 1;
				gbc2.weighty = 1;
				gbc2.anchor = GridBagConstraints.NORTH;
				p.setBorder(new EmptyBorder(0, 2, 0, 2));
				p.add(verticalToolbar, gbc2);
				gbc2.anchor = GridBagConstraints.SOUTHWEST;
				gbc2.weighty = 0;
				JPanel p2 = new JPanel();
				p2.setPreferredSize(new Dimension(24, 24));
				p2.setBackground(Color.green);
				gbc2.insets.bottom = 5;
				p.add(BackgroundJobManager.createIdler(), gbc2);

				contents.add(p, gbc);

		}

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 5, 0);
		contents.add(preview, gbc);


		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 5, 5, 5);
		contents.add(optionsTabs, gbc);


		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets = new Insets(0, 0, 0, 5);
		contents.add(strip, gbc);

		initializeMenuBar();
		// Reads the saved button-size preference, defaulting to large, now that the toolbars
		// exist.
		setLargeButtons(PreferenceManager.roaming.getBoolean("WebBlender.largeButtons", true));

		pack();

		WindowManager.handleNewFrame(this, true, false, false);

		actionManager.setDocumentEditor(fileDocumentEditor);
		// After each action, thumbnails are cleared for every page holding a changed component; a
		// removal clears every thumbnail in the group instead.
		actionManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action src = (Action) e.getSource();
				if (src == null)
					return;

				if (!(src instanceof RemoveAction)) {
					Object[] obj = src.getChangedObjects();
					for (int i = 0; i < obj.length; i++) {
						if (obj[i] instanceof VisualComponent) {
							VisualCanvas vc = ((VisualComponent) obj[i]).getCanvas();
							if (vc != null)
								vc.clearThumbnails();
						}
					}
					return;
				} else {
					group.clearThumbnails();
				}
			}
		});

		// Shape controls start inactive; getVisualShapeControls reads them from the selected
		// editor.
		getVisualShapeControls().setActive(false);

		optionsTabs.repaint();

		updateMenus();

		guaranteeLeadingVisible();
	}

	public PreferenceManager getPreferenceManager() {
		return PreferenceManager.roaming;
	}

	JMenuBar menuBar = new JMenuBar();
	JMenu editMenu;
	JMenu viewMenu;
	JCheckBoxMenuItem rulersItem;
	JCheckBoxMenuItem guidesItem;
	JCheckBoxMenuItem guidesLockItem;
	JCheckBoxMenuItem guidesSnapItem;

	/**
	 * Maps each View check box to the rulers or to the current page's guides, then refreshes the
	 * View items and repaints; with no page or panel it does nothing.
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			if (vc == null || vcp == null) {
				return;
			}

			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			} else if (e.getSource() == guidesItem) {
				vc.getGuides().setVisible(guidesItem.isSelected());
			} else if (e.getSource() == guidesLockItem) {
				vc.getGuides().setLocked(guidesLockItem.isSelected());
			} else if (e.getSource() == guidesSnapItem) {
				vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
			}

			updateViewItems(adjustingControls == 0);
			vcp.repaint();
		}
	};

	JMenuItem guidesClearItem;
	JMenu pageMenu;
	JMenu fileMenu;

	JButton unregister;
	JMenu objectMenu;

	/**
	 * Builds the menu bar; share mode leaves out the theme project, template, page export, picture
	 * browser and the whole View menu. It reads actions, so it must run after they are built.
	 */
	protected void initializeMenuBar() {
	    recentDocMenu = new RecentDocumentMenu(this, 10);

		pageMenu = new JMenu(Messages.getString("menuPage"));
		fileMenu = new JMenu(Messages.getString("menuFile"));
		menuBar.add(fileMenu);
		// The close item is built early so its icon can be reused for the recent documents menu.
		JMenuItem closeItem = actions.makeMenuItem(actions.closeProject, false);
		fileMenu.add(actions.makeMenuItem(actions.newProject, false));
		if (!isShareMode())
			fileMenu.add(actions.makeMenuItem(actions.newThemeProject, false));
		fileMenu.add(actions.makeMenuItem(actions.openProject, true));
		fileMenu.add(recentDocMenu);
		fileMenu.add(actions.makeMenuItem(actions.revertProject, false));
		recentDocMenu.setIcon(closeItem.getIcon());
		fileMenu.add(closeItem);

		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.saveProject, false));
		fileMenu.add(actions.makeMenuItem(actions.saveProjectAs, true));
		if (!isShareMode())
			fileMenu.add(actions.makeMenuItem(actions.saveProjectAsTemplate, true));
		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.print, true));
		fileMenu.addSeparator();

		JMenu menu1 = new JMenu(actions.exportProject);
		menu1.add(actions.makeMenuItem(actions.exportProjectToFile, true));
		menu1.add(actions.makeMenuItem(actions.exportProjectToFTP, true));
		menu1.add(actions.makeMenuItem(actions.exportProjectToZIP, true));

		fileMenu.add(menu1);

		if (!isShareMode())
			fileMenu.add(actions.makeMenuItem(actions.exportPage, true));

		if (!isShareMode())
			fileMenu.add(actions.makeMenuItem(actions.exportPages, true));

		fileMenu.add(actions.makeMenuItem(actions.batchConverterItem, true));

		javax.swing.Action a = ExitManager.addExitHandler();

		if (a != null) {
			fileMenu.addSeparator();
			fileMenu.add(new JMenuItem(a));
		}

		editMenu = actions.makeEditMenu(this);
		editMenu.add(actions.makeMenuItem(actions.proxyPreferences, true));
		menuBar.add(editMenu);

		if (!isShareMode()) {
			viewMenu = new JMenu(Messages.getString("menuView"));

			rulersItem = new BetterCheckBoxMenuItem(Messages.getString("menuShowRulers"));
			guidesItem = new BetterCheckBoxMenuItem(Messages.getString("menuShowGuides"));
			guidesLockItem = new BetterCheckBoxMenuItem(Messages.getString("menuLockGuides"));
			guidesSnapItem = new BetterCheckBoxMenuItem(Messages.getString("menuSnapToGuides"));
			guidesClearItem = new JMenuItem(Messages.getString("menuClearGuides"));

			rulersItem.addItemListener(itemListener);
			guidesItem.addItemListener(itemListener);
			guidesSnapItem.addItemListener(itemListener);
			guidesLockItem.addItemListener(itemListener);

			viewMenu.add(rulersItem);
			viewMenu.addSeparator();
			viewMenu.add(guidesItem);
			viewMenu.add(guidesSnapItem);
			viewMenu.add(guidesLockItem);
			viewMenu.add(guidesClearItem);

			// Every View item, including the library panel's controls, first gets the command
			// dispatcher; the four check boxes then lose it again because itemListener handles
			// them.
			MiscAWT.addActionListener(viewMenu, actionListener);
			if (libraryPanel != null)
				libraryPanel.addViewControls(viewMenu, true);
			rulersItem.removeActionListener(actionListener);
			guidesItem.removeActionListener(actionListener);
			guidesSnapItem.removeActionListener(actionListener);
			guidesLockItem.removeActionListener(actionListener);
			viewMenu.addSeparator();
			viewMenu.add(actions.makeMenuItem(actions.arrowTool, false));
			viewMenu.add(actions.makeMenuItem(actions.handTool, false));
			viewMenu.add(actions.makeMenuItem(actions.magnifyTool, false));
			viewMenu.add(actions.makeMenuItem(actions.canvasTool, false));
			menuBar.add(viewMenu);
		}

		pageMenu.add(actions.makeMenuItem(actions.modeEdit, false));
		pageMenu.add(actions.makeMenuItem(actions.modePlayback, false));

		pageMenu.addSeparator();

		pageMenu.add(actions.makeMenuItem(actions.addText, false));

		pageMenu.add(actions.makeMenuItem(actions.addImageFile, false));
		if (!isShareMode()) {
			pageMenu.add(actions.makeMenuItem(actions.addP4LImage, false));
		}

		pageMenu.addSeparator();
		pageMenu.add(actions.makeMenuItem(actions.addPageNew, false));
		pageMenu.add(actions.makeMenuItem(actions.addPageFile, true));
		pageMenu.add(actions.makeMenuItem(actions.addPageFolder, true));
		if (!isShareMode()) {
			pageMenu.add(actions.makeMenuItem(actions.addPageProjectFile, true));
		} else {
			pageMenu.add(actions.makeMenuItem(actions.addPageShareProjectFile, true));
		}

		pageMenu.addSeparator();
		pageMenu.add(actions.makeMenuItem(actions.nextPage, false));
		pageMenu.add(actions.makeMenuItem(actions.prevPage, false));
		menuBar.add(pageMenu);

		objectMenu = getObjectMenu();
		menuBar.add(objectMenu);
		menuBar.add(WindowMenu.createJMenu(this));

		// Hidden unless the debugger's unregister mask is on; it is also handed to the About
		// dialog.
		unregister = new JButton("Unregister");
		unregister.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (WebBlenderRegistrar.global.isRegistered()) {
					// Registration is cleared by registering empty values, and the button disables
					// itself afterwards.
					WebBlenderRegistrar.global.register("", "", true);
					MessageDialog.showMessageDialog(WebBlenderFrame.this,
							"Your registration information has been removed.");
					((JButton) e.getSource()).setEnabled(false);
				} else {
					MessageDialog.showMessageDialog(WebBlenderFrame.this,
							"There was no registration information to remove.");
				}
			}
		});
		unregister.setVisible(false);

		Debugger.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				unregister.setVisible(Debugger.getMask(Debugger.UNREGISTER_MASK));
			}
		});

		JMenu helpMenu = new JMenu(Messages.getString("menuHelp"));
		String defaultHelp = Messages.getString("helpDirectory")
        + File.separator + Messages.getString("helpIndexHtml");
		String failSafeHelp = "Help"+File.separator+"helpset.htm";
		ResourceMenuItem r = new ResourceMenuItem(getApplicationName() + " " + Messages.getString("menuHelp"),
				defaultHelp, failSafeHelp, null, false);
		// If the backup help location cannot be built, the error is logged and the item keeps its
		// local help paths.
		try {
			r.setBackupURL(new URL("http://help.vendorsupport.example/" + getApplicationName().toLowerCase()
			        + Messages.getString("helpOnlineIndexHtml")));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		helpMenu.add(r);

		if (!isShareMode()) {
			r = new ResourceMenuItem(getApplicationName() + Messages.getString("menuUpdatesAndNews"),
					"http://www.vendor.example/" + getApplicationName().toLowerCase() + "/", null, false);
			helpMenu.add(r);
		}
		helpMenu.addSeparator();

		JMenuItem aboutItem = getAboutMenuItem();
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}

		r = new ResourceMenuItem("Recipes4Success", "http://www.vendorportal.example",
				null, false);

		helpMenu.add(r);

		menuBar.add(helpMenu);

		Debugger.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				Tech4Learning.setDebugging(Debugger.getMask(Debugger.DEBUG_MASK));
			}
		});
		new DebugMenu(menuBar);

		updateViewItems(true);
		setJMenuBar(menuBar);

		// The frame starts in edit mode, so the edit-mode item starts disabled.
		MiscAWT.setEnabled(pageMenu, actions.modeEdit, false);

		MiscAWT.setEnabled(pageMenu, actions.nextPage, group != null && group.getCanvasCount() > 1);
		MiscAWT.setEnabled(pageMenu, actions.prevPage, group != null && group.getCanvasCount() > 1);
	}

	protected JMenuItem getAboutMenuItem() {
		String aboutText = Messages.getString("infoVersion")
				+ WebBlender.versionString
				+ "."
				+ BuildInfo.buildNumber
				+ "\n"
				+ Messages.getString("infoCopyright1")
				+ "\n"
				+ Messages.getString("infoCopyright2")
				+ " "
				+ WebBlenderRegistrar.global.getCode();
		return AboutDialogManager.createAboutMenuItem(this, Tech4Learning
				.getImage("wb/resources/wbabout.png"),
				unregister, Messages.getString("menuAbout") + " "
						+ getApplicationName() + "...", Messages
						.getString("menuAbout")
						+ " " + getApplicationName(), aboutText);
	}

	/**
	 * The frame itself never reports changes; unsaved state is read from the document editor, as
	 * updateMenus does.
	 */
	public boolean isDirty() {
		return false;
	}

	WebBlenderPrefs myPrefs = null;
	ToolbarButton modeEditButton;
	ToolbarButton modePlaybackButton;
	ToolbarButton modeFullscreenButton;
	ToolbarButton addRectangleButton;
	ToolbarButton addShapeButton;
	ToolbarButton addTextButton;
	ToolbarButton addImageButton;
	ToolbarButton cutButton;
	ToolbarButton copyButton;

	ToolbarButton pasteButton;

	ToolbarButton undoButton;
	ToolbarButton addPageButton;

	/**
	 * The dialog is built once and reloads its values on each show; the library panel is refreshed
	 * afterwards.
	 */
	public void showPreferences() {
		if (myPrefs == null) {
			myPrefs = new WebBlenderPrefs(this);
		}
		myPrefs.load();
		myPrefs.showDialog(WebBlenderFrame.this, Messages.getString("dialogPreferencesTitle"));
		if (libraryPanel != null)
			libraryPanel.update();
	}


	/**
	 * Does nothing, and stores nothing, until both toolbars exist; otherwise it switches icon size
	 * and labels together and saves the choice.
	 */
	public void setLargeButtons(boolean b) {
		if (horizontalToolbar == null || verticalToolbar == null) {
			return;
		}

		if (!b) {
			actions.setUsingMenuIcons(false);
			horizontalToolbar.setLargeIcon(false);
			horizontalToolbar.setTextVisible(false);
		} else {
			actions.setUsingMenuIcons(true);
			horizontalToolbar.setLargeIcon(true);
			horizontalToolbar.setTextVisible(true);

		}

		PreferenceManager.roaming.setBoolean("WebBlender.largeButtons", b);
	}

	public SimpleDocumentManager getSimpleDocumentManager(){
		if(documentManager==null){
			documentManager=new SimpleDocumentManager(this);
		}
		return documentManager;
	}

	/**
	 * Reads the controls stored under "visual shape controls" in the selected editor; null when
	 * there is no editor or no stored value.
	 */
	public VisualShapeControls getVisualShapeControls() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor != null) {
			VisualShapeControls vsc = (VisualShapeControls) docEditor.get("visual shape controls",null);
			return vsc;
		}
		return null;
	}


	/**
	 * Builds the top toolbar and stores its buttons in the owner's fields, which updateMenus and
	 * the mode listener use later. Share mode offers the share project file instead of the project
	 * file, and shows no export popup.
	 */
	static class HorizontalToolbar extends Toolbar {
		final WebBlenderFrame owner;

		public HorizontalToolbar(WebBlenderFrame frame) {
			owner = frame;
			init();
			setEnabled(owner.actions.exportProjectToMac,false);
		}

		public void init() {
			owner.cutButton = owner.actions.makeToolbarButton(owner.actions.cut, false, false);
			owner.copyButton = owner.actions.makeToolbarButton(owner.actions.copy, false, false);
			owner.pasteButton = owner.actions.makeToolbarButton(owner.actions.paste, false, false);
			owner.undoButton = owner.actions.makeToolbarButton(owner.actions.undo, false, false);

			if (!owner.isShareMode()) {
				owner.addPageButton = owner.actions
						.makeToolbarPopup(owner.actions.addPage, new AbstractAction[] {
								owner.actions.addPageNew, owner.actions.addPageFile, owner.actions.addPageFolder,
								owner.actions.addPageProjectFile }, new boolean[] { false, true, true, true }, false);
			} else {
				owner.addPageButton = owner.actions
						.makeToolbarPopup(owner.actions.addPage, new AbstractAction[] {
								owner.actions.addPageNew, owner.actions.addPageFile, owner.actions.addPageFolder,
								owner.actions.addPageShareProjectFile }, new boolean[] { false, true, true, true }, false);
			}

			add(owner.actions.makeToolbarButton(owner.actions.newProject, false, false));
			add(owner.actions.makeToolbarButton(owner.actions.openProject, false, false));
			add(owner.actions.makeToolbarButton(owner.actions.saveProject, false, false));
			if (!owner.isShareMode())
				add(owner.actions.makeToolbarPopup(owner.actions.exportProject,
				new AbstractAction[] { owner.actions.exportProjectToFile, owner.actions.exportProjectToFTP,
						owner.actions.exportProjectToZIP }, new boolean[] { true, true, true }, false));
			add(owner.actions.makeToolbarButton(owner.actions.print, false, false));

			addSeparator();
			add(owner.cutButton);
			add(owner.copyButton);
			add(owner.pasteButton);
			add(owner.undoButton);

			addSeparator();

			add(owner.addPageButton);
		}

		/**
		 * Switches cut, copy, paste, undo and add page together.
		 */
		public void setEditingButtonsEnabled(boolean b) {
			owner.cutButton.setEnabled(b);
			owner.copyButton.setEnabled(b);
			owner.pasteButton.setEnabled(b);
			owner.undoButton.setEnabled(b);
			owner.addPageButton.setEnabled(b);
		}

	}

	/**
	 * Builds the mode buttons and the add tools in a vertical strip, starting with edit mode
	 * selected.
	 */
	static class VerticalToolbar extends Toolbar {
		final WebBlenderFrame owner;

		public VerticalToolbar(WebBlenderFrame frame) {
			owner = frame;
			setOrientation(SwingConstants.VERTICAL);
			init();
		}

		public void init() {
			owner.modeEditButton = owner.actions.makeToolbarButton(owner.actions.modeEdit, false, true);

			owner.modePlaybackButton = owner.actions.makeToolbarButton(owner.actions.modePlayback, false, true);
			owner.modeFullscreenButton = owner.actions.makeToolbarButton(owner.actions.modeFullscreen, false, true);


			owner.addRectangleButton = owner.actions.makeToolbarButton(owner.actions.addRectangle, false, true);
			owner.addTextButton = owner.actions.makeToolbarButton(owner.actions.addText, false, false);

			owner.addImageButton = owner.actions.makeToolbarPopup(owner.actions.addImage,
					new AbstractAction[] { owner.actions.addImageFile, owner.actions.addP4LImage },
					new boolean[] { true, true }, false);
			add(owner.modeEditButton);

			add(owner.modePlaybackButton);
			add(owner.modeFullscreenButton);
			addSeparator();
			add(owner.addRectangleButton);

			add(owner.addTextButton);
			add(owner.addImageButton);


			setActionButton(owner.actions.modeEdit);

		}

		/**
		 * Selects exactly the mode button whose action equals the given one and deselects the
		 * other two.
		 */
		public void setActionButton(AbstractAction action) {
			owner.modeEditButton.setSelected(action.equals(owner.actions.modeEdit));
			owner.modePlaybackButton.setSelected(action.equals(owner.actions.modePlayback));
			owner.modeFullscreenButton.setSelected(action.equals(owner.actions.modeFullscreen));

		}

		public void setEditingButtonsEnabled(boolean b) {
			owner.addRectangleButton.setEnabled(b);
			owner.addTextButton.setEnabled(b);
			owner.addImageButton.setEnabled(b);
		}

	}

	/**
	 * Builds the popup of extra shapes behind the add-shape button and keeps its thumbnails in
	 * step with the shared shape list. Picking a shape puts the preview into shape mode with it;
	 * picking nothing returns to NO_MODE, and the popup then closes. Five bundled shapes are added
	 * to the shared list before sizing.
	 */
	protected void initializeShapes() {
		extraShapesPopup = new JPopupMenu();

		CoolShapes.global
				.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						extraShapesThumbs.setVisualMembers(CoolShapes.global
								.getVisualMembers());
					}
				});

		extraShapesPopup.setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();

		c2.gridx = 0;
		c2.gridy = 0;
		c2.weightx = 1;
		c2.weighty = 1;
		c2.fill = GridBagConstraints.BOTH;

		JScrollPane scrollPane = new JScrollPane(extraShapesThumbs,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		extraShapesPopup.add(scrollPane, c2);

		// A block scroll moves three 35-pixel rows; a unit scroll moves 25 pixels.
		scrollPane.getVerticalScrollBar().setBlockIncrement(3 * 35);
		scrollPane.getVerticalScrollBar().setUnitIncrement(25);

		addShapeButton.setPopupMenu(extraShapesPopup);

		extraShapesThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				VisualMember member = extraShapesThumbs.getSelectedMember();
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp == null || vcp.getCanvas() == null) {
					return;
				}
				if (member != null) {
					vcp.setShapeMode(member);

				} else {
					vcp.setMode(VisualCanvasPanel.NO_MODE);
				}
				extraShapesPopup.setVisible(false);
			}
		});

		URL square = WebBlenderFrame.class.getResource("resources/square.snippet");
		URL star = WebBlenderFrame.class.getResource("resources/star.snippet");
		URL cross = WebBlenderFrame.class.getResource("resources/cross.snippet");
		URL diamond = WebBlenderFrame.class.getResource("resources/diamond.snippet");
		URL rect = WebBlenderFrame.class.getResource("resources/roundedRect.snippet");

		URL[] newshapes=new URL[]{square, star, cross, diamond, rect};
		CoolShapes global=CoolShapes.global;
		global.add(newshapes);

		int count = CoolShapes.global.getVisualMembers().length;


		Dimension d=null;
		// Under 7 shapes the pane is one row of 35 pixels each plus 30, so 5 shapes give 205x45;
		// from 7 to 13 it is 80 high and 10 shapes give 135x80; from 14 up it is fixed at 275x115.
		if (count < 7)
					d = new Dimension(35 * count + 30, 45);
				else if (count < 14)
					d = new Dimension(35 * (count - 7) + 30, 80);
				else
					d = new Dimension(35 * 7 + 30, 35 * 3 + 10);

						scrollPane.setPreferredSize(d);
						scrollPane.setMaximumSize(d);

	}

	/**
	 * Make sure the correct canvas is visible for any selection.
	 */
	private void guaranteeLeadingVisible() {
		// Shows the page that holds the leading selection. A component with no page has its parent
		// chain printed to standard error and leaves the preview unchanged.
		Object obj = selectionModel.getLeadingSelection();
		if (obj == null) {
			return;
		}
		if (obj instanceof VisualComponent) {
			VisualCanvas vc = ((VisualComponent) obj).getCanvas();
			if (vc == null) {
				for (TreeNode n = (VisualComponent) obj; n != null; n = n.getParent()) {
					if (n instanceof VectorSelectableNode) {
						System.err.println(n + " (" + n.getClass().getName() + ") "
								+ ((VectorSelectableNode) n).getUniqueID());
					} else {
						System.err.println(n + " (" + n.getClass().getName() + ")");
					}
				}
				System.err.println(Messages.getString("canvasObjectError1") + obj.getClass().getName() + Messages.getString("canvasObjectError2"));
			}
			// we do NOT want to set the group selection
			if (vc != null && preview != null)
				preview.setCanvas(vc);

		}
	}

	/**
	 * @return the actions
	 */
	public WebBlenderActions getActions() {
		return actions;
	}


	/**
	 * Returns the rulers item and the guide items in two groups; in share mode these are null
	 * because the View menu is never built.
	 */
	public JMenuItem[][] getRulerContextualMenuItems(){
		JMenuItem[][] array=new JMenuItem[][]{{rulersItem},{guidesItem,guidesSnapItem,guidesLockItem,guidesClearItem}};
		return array;
	}

}
