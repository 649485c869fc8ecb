/*
 * Dispatches the frame's action events to operations on the owning WebBlenderFrame. Each event
 * source is first normalized so that a menu item and a toolbar button sharing an Action reach the
 * same branch. An if/else chain then compares the source by identity against owner.actions and a
 * few other controls. Branches that open modal dialogs bracket them with lockButtons/unlockButtons
 * in try/finally, and a UserCancelledException that escapes a branch ends handling silently.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ProxySettings;
import com.t4l.print.PrintPageDialog;
import com.t4l.swing.ImageButton;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.resources.Messages;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Action;

final class ActionHandler implements ActionListener
{
	/**
	 * Time in milliseconds when addText last ran; starting at 0 lets the first request pass the
	 * 500 ms check.
	 */
	long lastAddedText;
	final WebBlenderFrame owner;
	ActionHandler(final WebBlenderFrame frame)
	{
		owner = frame;
		lastAddedText = 0;
	}


	/**
	 * At most one branch runs per event, and a source matching none of them does nothing. Because
	 * comparison uses ==, only the exact instances held by owner.actions (or
	 * owner.guidesClearItem) match.
	 */
	public void actionPerformed(ActionEvent e)
	{

		Object source = e.getSource();
		// ImageButtons stay as the source because their branch reads the "src" client property
		// from the button. Any other button with an attached Action is replaced by that Action.
		if(!(source instanceof ImageButton))
		{
			if(source instanceof AbstractButton)
			{
				Action action = ((AbstractButton)source).getAction();
				if(action != null)
					source = action;
			}
		}

		try
		{

			if(source instanceof ImageButton)
			{
				// Downloads the picture named by the button's "src" property to a temporary file.
				// It then adds the picture as a new page or as an image on the current canvas,
				// chosen by owner.addPicsImageAsPage, which the addPagePics and addP4LImage
				// branches set before showing the browser. Any failure, including a malformed
				// address, is printed and the click is dropped.
				try
				{
					String address = (String)((ImageButton)e.getSource()).getClientProperty("src");
					File temp = MiscIO.downloadURL(new URL(address), null, null);
					if(owner.addPicsImageAsPage)
					{
						owner.addCanvas(temp);
						return; 
					}
					else
						owner.add(new VisualImage(temp, null), null, 0);
					return;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					return;
				}
			}
			else if(source == owner.actions.modePlayback)
			{
				// Switches the preview to playback and marks this action's button as active on the
				// vertical toolbar.
				owner.preview.setMode(WebBlenderPreview.PLAYBACK_MODE);
				owner.verticalToolbar.setActionButton(owner.actions.modePlayback);
				return;
			}
			else if(source == owner.actions.modeEdit)
			{
				owner.preview.setMode(WebBlenderPreview.NO_MODE);
				owner.verticalToolbar.setActionButton(owner.actions.modeEdit);
				return;
			}
			else if(source == owner.actions.modeFullscreen)
			{
				owner.verticalToolbar.setActionButton(owner.actions.modeFullscreen);
				owner.preview.setMode(WebBlenderPreview.PLAYBACK_MODE);
				owner.preview.setFullScreen(true);
				return;
			}
			else if(source == owner.actions.canvasTool)
			{
				owner.selectionModel.setSelection(new Object[] {owner.getCanvas()});
				return;
			}
			else if(source == owner.actions.unselect)
			{
				owner.selectionModel.setSelection(null);
				return;
			}
			else if(source == owner.actions.prevPage)
			{
				// Moves the selection to the group's neighbouring canvas relative to the current
				// one; the next-page branch mirrors this.
				owner.getSelectionModel().setSelection(
				    new Object[] {owner.group.getPreviousCanvas(owner.getCanvas())}
				);
				return;
			}
			else if(source == owner.actions.nextPage)
			{
				owner.getSelectionModel().setSelection(
				    new Object[] {owner.group.getNextCanvas(owner.getCanvas())}
				);
				return;
			}
			else if(source == owner.actions.undo)
			{
				owner.actionManager.undo();
				return;
			}
			else if(source == owner.actions.redo)
			{
				owner.actionManager.redo();
				return;
			}
			else if(source == owner.actions.paste)
			{
				owner.paste();
				return;
			}
			else if(source == owner.actions.selectAll)
			{
				owner.selectAll();
				return;
			}
			else if(source == owner.actions.duplicate)
			{
				owner.duplicateSelection();
				return;
			}
			else if(source == owner.actions.unselect)
			{
				owner.unselect();
				return;
			}
			else if(source == owner.actions.delete)
			{
				owner.delete(false);
				return;
			}
			else if(source == owner.actions.copy)
			{
				owner.copy();
				return;
			}
			else if(source == owner.actions.cut)
			{
				owner.cut();
				return;
			}
			else if(source == owner.guidesClearItem)
			{
				// Guides are cleared only when a canvas panel exists and its guides are not
				// locked.
				VisualCanvasPanel vcp = owner.getVisualCanvasPanel();
				if(vcp != null && !vcp.getGuides().areLocked())
					vcp.clearGuides();
				return;
			}
			else if(source == owner.actions.arrowTool)
			{
				owner.preview.setMode(WebBlenderPreview.NO_MODE);
				return;
			}
			else if(source == owner.actions.handTool)
			{
				owner.preview.setMode(WebBlenderPreview.MOVE_MODE);
				return;
			}
			else if(source == owner.actions.proxyPreferences)
			{
				// Buttons stay locked while the modal proxy dialog is up; finally unlocks them
				// even if the dialog throws.
				owner.lockButtons();
				try
				{
					ProxySettings.getSaveablePanel().showDialog(
					    owner,
					    Messages.getString("proxySettingDialog"),
						true,
						true
					);
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.saveProject)
			{
				// Saving runs on its own thread so the event thread stays free; SaveThread and
				// SaveAsThread each lock and unlock the buttons themselves.
				Thread t = new SaveThread(this);
				t.start();
				return;
			}
			else if(source == owner.actions.saveProjectAs)
			{
				Thread t = new SaveAsThread(this);
				t.start();
				return;
			}
			else if(source == owner.actions.saveProjectAsTemplate)
			{
				owner.saveProjectAsTemplate();
				return;
			}
			else if(source == owner.actions.openProject)
			{
				owner.lockButtons();
				try
				{
					owner.open();
				}
				catch(Exception e2)
				{
					ErrorManager.println(e2);
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.closeProject)
			{
				WindowManager.tryToClose(owner, true);
				return;
			}
			else if(source == owner.actions.revertProject)
			{
				// Assumes the selected editor is a FileDocumentEditor; a failed cast or revert
				// error goes to ErrorManager, and the buttons are unlocked either way.
				owner.lockButtons();
				try
				{
					((FileDocumentEditor)owner.documentManager.getSelectedDocumentEditor()).revertFile();
				}
				catch(Exception e2)
				{
					ErrorManager.println(e2);
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.newThemeProject)
			{
				owner.openFileList = null;
				owner.chooseTheme();
				return;
			}
			else if(source == owner.actions.exportProjectToFile)
			{
				owner.publishFile();
				return;
			}
			else if(source == owner.actions.exportProjectToFTP)
			{
				owner.publishFTP();
				return;
			}
			else if(source == owner.actions.exportProjectToZIP)
			{
				owner.publishZIP();
				return;
			}
			else if(source == owner.actions.magnifyTool)
			{
				owner.preview.setMode(WebBlenderPreview.ZOOM_IN_MODE);
				return;
			}
			else if(source == owner.actions.addPageNew)
			{
				// A new page is added only if more than owner.addCanvasDelay milliseconds have
				// passed since the last one. For example, with a delay of 1000 and a last add at
				// 5000, a click at 5600 is ignored because 600 is not greater than 1000, while a
				// click at 6100 is accepted and restarts the timer.
				if(System.currentTimeMillis() - owner.addCanvasTimer > owner.addCanvasDelay)
				{
					owner.addCanvasTimer = System.currentTimeMillis();
					// The button is disabled in both the horizontal toolbar and the page menu;
					// this branch does not enable it again.
					owner.horizontalToolbar.setEnabled(owner.actions.addPageNew, false);
					MiscAWT.setEnabled(owner.pageMenu, owner.actions.addPageNew, false);
					owner.addCanvas(true, true);
				}
				return;
			}
			else if(source == owner.actions.addPageFile)
			{
				owner.lockButtons();
				try
				{
					// A cancelled dialog returns null and becomes a UserCancelledException, which
					// this local catch prints like any other error. A chosen file goes to
					// owner.addCanvas(File), as in the folder and project-file branches below.
					File file = MiscIO.openFileDialog(
						null, owner, Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
					    Messages.getString("fileFilterSupportedImages")
					);
					if(file == null)
						throw new UserCancelledException();
					else
						owner.addCanvas(file);
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.addPageFolder)
			{
				owner.lockButtons();
				try
				{
					File file = MiscIO.openFolderDialog(
						null, owner, null
					);
					if(file == null)
						throw new UserCancelledException();
					else
						owner.addCanvas(file);
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.addPageProjectFile)
			{
				owner.lockButtons();
				try
				{
					// Offers only files matching WB_FILEFILTER, described as the application name
					// followed by the localized files label.
					File file = MiscIO.openFileDialog(
						null,
						owner,
						Tech4Learning.WB_FILEFILTER,
						owner.getApplicationName() + Messages.getString("fileFiltersFiles")
					);
					if(file == null)
						throw new UserCancelledException();
					else
						owner.addCanvas(file);
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.addPageShareProjectFile)
			{
				owner.lockButtons();
				try
				{
					File file = MiscIO.openFileDialog(
						null,
						owner,
						Tech4Learning.WBSHARE_FILEFILTER,
						owner.getApplicationName() + Messages.getString("fileFiltersFiles")
					);
					if(file == null)
						throw new UserCancelledException();
					else
						owner.addCanvas(file);
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}

			else if(source == owner.actions.addPagePics)
			{
				// Setting the flag before opening the browser makes a later ImageButton click add
				// its picture as a new page.
				owner.addPicsImageAsPage = true;
				owner.showP4LBrowser();
				return;
			}
			else if(source == owner.actions.addRectangle)
			{
				// Builds a 200 by 200 box template at the origin with its stroke off, then puts
				// the preview into shape mode with that template.
				VisualBox s = new VisualBox(new Rectangle2D.Float(0, 0, 200, 200), true);
				s.setStrokeActive(false);
				owner.preview.setAction(owner.actions.addRectangle);
				owner.preview.setShapeMode(s);
				return;
			}
			else if(source == owner.actions.addText)
			{
				// ignore repeated requests within half a second
				long  currentTime = System.currentTimeMillis();
				// For example, with lastAddedText at 10000, a request at 10400 is ignored and one
				// at 10500 is accepted. The stamp is taken after addText returns, so the half
				// second counts from when adding finished.
				if(currentTime - lastAddedText >= 500)
				{
					owner.addText();
					lastAddedText = System.currentTimeMillis();
				}
				return;
			}
			else if(source == owner.actions.addP4LImage)
			{
				// With the flag cleared, pictures picked in the browser go onto the current
				// canvas.
				owner.addPicsImageAsPage = false;
				owner.showP4LBrowser();
				owner.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
				return;
			}
			else if(source == owner.actions.addImage)
				return;
			else if(source == owner.actions.addImageFile)
			{
				owner.addClipart(null);
				owner.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
				return;
			}
			else if(source == owner.actions.newProject)
			{
				owner.newProject();
				return;
			}
			else if(source == owner.actions.print)
			{
				owner.lockButtons();
				try
				{
					Paintable[] r = owner.group.getAllCanvases();
					PrintPageDialog ppd = new PrintPageDialog(
						owner, r, false
					);
					ppd.setVisible(true);
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}
				finally
				{
					owner.unlockButtons();
				}
				return;
			}
			else if(source == owner.actions.selectAll)
			{
			      VisualCanvas canvas = owner.getCanvas();
			      int ctr = 0;
			      Object[] list;
			      
			      if(owner.preview.isTreatingCanvasAsObject())
			      {
			      	list = new Object[1 + canvas.getRealChildCount()];
			      	list[ctr++] = canvas;
			      }
			      else
			      	list = new Object[canvas.getRealChildCount()];
			      
			      for(int i = 0; i < canvas.getRealChildCount(); i++)
				list[ctr++] = canvas.getChildAt(i);
			      owner.selectionModel.setSelection(list);
			      return;
			}
			else if(source == owner.actions.batchConverterItem)
			{
				// The batch converter dialog is created once and kept on owner; later requests
				// show the cached dialog again.
				if(owner.batchConverterDialog == null)
				  owner.batchConverterDialog = SimpleBatchConverter.makeDialog(
					owner,
					Messages.getString("batchConverterTitle"),
					Messages.getString("batchConverterMessage")
				);
				else
					owner.batchConverterDialog.setVisible(true);
				return;
			    }
			    else if(source == owner.actions.preferences)
			    {
				owner.showPreferences();
				return;
			    }
			    else if(source == owner.actions.exportPage)
				owner.exportPage();
			    else if(source == owner.actions.exportPages)
				owner.exportPages();
			} catch (UserCancelledException e1) {
			// A cancellation not caught inside a branch ends up here and is ignored.
			return;
		}
	}
}
