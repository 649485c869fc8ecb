/*
 * Defines the Web Blender's set of Swing actions and builds its Edit menu from them. Each public
 * action field is created once per instance by the inherited makeAction, which gets a key string
 * and either an icon resource path or null. These are instance field initializers, so they run
 * only after the super(useMac, dispatcher) call has returned. makeEditMenu wraps a subset of the
 * fields in menu items while holding the inherited synchronization lock, and usingMac decides
 * where the preferences action goes. getResourceFilePath and getPopupArrowIcon override base-class
 * hooks to supply a resource path and an icon.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.prefs.FramePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ActionList;
import com.t4l.wb.resources.Messages;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * Action list for the Web Blender.
 *
 */
public class WebBlenderActions extends ActionList {

	/**
	 * Returns a fixed path with no file extension and reads no instance state, so it gives the
	 * same result whether or not the action fields below have been initialized yet.
	 */
	@Override
	public String getResourceFilePath() {
		return "com/t4l/wb/resources/actionlist";
	}

	/**
	 * Constructs the action collection.
	 * 
	 * @param dispatcher
	 *            collects the events from the menu item that this action is
	 *            assigned to
	 */
	public WebBlenderActions(boolean useMac, ActionListener dispatcher) {
		// Must stay the first statement. The field initializers below, and so every makeAction
		// call, run only after it returns, so anything the superclass constructor sets up from
		// useMac and dispatcher is already in place when the actions are made.
		super(useMac, dispatcher);
	}

	/**
	 * Every action is created with a key string equal to its field name. Icon paths are relative
	 * resource paths, and one path may back several actions: frame_file.png serves both
	 * addImageFile and addPageFile, and frame_pics4learning.png serves both addP4LImage and
	 * addPagePics.
	 */
	public final AbstractAction modePlayback = makeAction("modePlayback",
			"wb/resources/bru.png");
	public final AbstractAction modeEdit = makeAction("modeEdit",
			"wb/resources/aru.png");
	public final AbstractAction modeFullscreen = makeAction("modeFullscreen",
			"wb/resources/buttonFullScreen.png");
	public final AbstractAction addRectangle = makeAction("addRectangle",
			"wb/resources/cru.png");
	public final AbstractAction addShape = makeAction("addShape",
			"wb/resources/shape.png");
	public final AbstractAction magnifyTool = makeAction("magnifyTool",
			"wb/resources/toolMagnify.png");
	public final AbstractAction handTool = makeAction("handTool",
			"wb/resources/hand.png");
	public final AbstractAction canvasTool = makeAction("canvasTool",
			"wb/resources/canvas.png");
	public final AbstractAction arrowTool = makeAction("arrowTool",
			"wb/resources/arrow.png");
	public final AbstractAction addFrame = makeAction("addFrame",
			"wb/resources/frame.png");
	public final AbstractAction addImageFile = makeAction("addImageFile",
			"wb/resources/frame_file.png");
	public final AbstractAction addImage = makeAction("addImage",
			"wb/resources/image_popout.png");
	public final AbstractAction addP4LImage = makeAction("addP4LImage",
			"wb/resources/frame_pics4learning.png");
	public final AbstractAction addText = makeAction("addText",
			"wb/resources/text.png");
	public final AbstractAction print = makeAction("print",
			"wb/resources/print.png");
	/**
	 * This and the other actions created with a null path get no icon from this class; how they
	 * look then depends entirely on makeAction's handling of null.
	 */
	public final AbstractAction pageOptions = makeAction("pageOptions", null);
	public final AbstractAction nextPage = makeAction("nextPage", null);
	public final AbstractAction prevPage = makeAction("prevPage", null);
	public final AbstractAction closeProject = makeAction("closeProject", null);
	/**
	 * Export actions come as one general action plus one action per destination, each with its own
	 * toolbar image, while the page, pages and selection export actions below have no icon.
	 */
	public final AbstractAction exportProject = makeAction("exportProject",
			"wb/resources/toolbarPublish.png");
	public final AbstractAction exportProjectToFile = makeAction(
			"exportProjectToFile", "wb/resources/toolbarPublishLocal.png");
	public final AbstractAction exportProjectToFTP = makeAction(
			"exportProjectToFTP", "wb/resources/toolbarPublishFTP.png");
	public final AbstractAction exportProjectToZIP = makeAction(
			"exportProjectToZIP", "wb/resources/toolbarPublishBb.png");
	public final AbstractAction exportProjectToMac = makeAction(
			"exportProjectToMac", "wb/resources/toolbarDotMac.png");
	public final AbstractAction exportPage = makeAction("exportPage", null);
	public final AbstractAction exportPages = makeAction("exportPages", null);
	public final AbstractAction exportSelection = makeAction("exportSelection",
			null);
	public final AbstractAction batchConverterItem = makeAction(
			"batchConverterItem", null);
	public final AbstractAction copy = makeAction("copy",
			"wb/resources/copy.png");

	public final AbstractAction cut = makeAction("cut", "wb/resources/cut.png");
	public final AbstractAction delete = makeAction("delete", null);
	public final AbstractAction exit = makeAction("exit", null);
	public final AbstractAction duplicate = makeAction("duplicate", null);
	public final AbstractAction newProject = makeAction("newProject",
			"wb/resources/new.png");
	public final AbstractAction newThemeProject = makeAction("newThemeProject",
			null);
	public final AbstractAction openProject = makeAction("openProject",
			"wb/resources/open.png");
	public final AbstractAction paste = makeAction("paste",
			"wb/resources/paste.png");
	public final AbstractAction preferences = makeAction("preferences", null);
	public final AbstractAction proxyPreferences = makeAction(
			"proxyPreferences", null);
	public final AbstractAction redo = makeAction("redo", null);
	public final AbstractAction saveProject = makeAction("saveProject",
			"wb/resources/save.png");
	public final AbstractAction saveProjectAs = makeAction("saveProjectAs",
			null);
	public final AbstractAction saveProjectAsTemplate = makeAction(
			"saveProjectAsTemplate", null);
	public final AbstractAction revertProject = makeAction("revertProject",
			null);
	public final AbstractAction selectAll = makeAction("selectAll", null);
	public final AbstractAction undo = makeAction("undo",
			"wb/resources/undo.png");
	public final AbstractAction unselect = makeAction("unselect", null);
	public final AbstractAction addPage = makeAction("addPage",
			"wb/resources/toolbarPage.png");
	public final AbstractAction addPageNew = makeAction("addPageNew",
			"wb/resources/toolbarBlankPage.png");
	public final AbstractAction addPageFile = makeAction("addPageFile",
			"wb/resources/frame_file.png");
	public final AbstractAction addPageFolder = makeAction("addPageFolder",
			"wb/resources/toolbarFrameFolder.png");
	public final AbstractAction addPageProjectFile = makeAction(
			"addPageProjectFile", "wb/resources/WBFile.png");
	
	public final AbstractAction addPageShareProjectFile = makeAction(
			"addPageShareProjectFile", "wb/resources/WBShareFile.png");
	
	public final AbstractAction addPagePics = makeAction("addPagePics",
			"wb/resources/frame_pics4learning.png");


	/**
	 * Builds a fresh Edit menu on every call: undo and redo, a separator, then the clipboard and
	 * selection actions, all passed to makeMenuItem with false. Preferences is the only action
	 * passed true. The build holds synchronizationLock for its whole length, so it cannot
	 * interleave with other code that locks the same object. parent is used only on the Mac path,
	 * where it goes to the preference handler.
	 */
	public JMenu makeEditMenu(JFrame parent) {
		synchronized (synchronizationLock) {
			JMenu edit = new JMenu(Messages.getString("menuEdit"));
			edit.add(makeMenuItem(undo, false));
			edit.add(makeMenuItem(redo, false));
			edit.addSeparator();
			edit.add(makeMenuItem(cut, false));
			edit.add(makeMenuItem(copy, false));
			edit.add(makeMenuItem(paste, false));
			edit.add(makeMenuItem(delete, false));
			edit.add(makeMenuItem(duplicate, false));
			edit.add(makeMenuItem(selectAll, false));
			edit.add(makeMenuItem(unselect, false));
			// In this branch no preferences item is added, so the menu ends at unselect. The
			// handler is built from parent and the same preferences action and registered with
			// PreferenceManager instead.
			if (usingMac) {
				// On the Mac, preferences are reached through the application menu
				PreferenceManager.addPreferenceHandler(
					new FramePreferenceHandler(parent, preferences, true)
				);
			} else {
				// On other platforms preferences becomes the last item of the Edit menu, after
				// unselect.
				edit.add(makeMenuItem(preferences, true));
			}
			return edit;
		}
	}
	
	/**
	 * Loads the icon through Tech4Learning.getIcon on each call rather than keeping it in a field.
	 */
	@Override
	public ImageIcon getPopupArrowIcon() {
		return Tech4Learning.getIcon("wb/resources/popupArrow.png");
	}
}
