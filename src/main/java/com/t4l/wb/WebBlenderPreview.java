/*
 * Shows one canvas of the frame's canvas group for editing, dropping onto and playback. Dropped
 * canvases become thumbnail images that link to their page. Dropped folders and files become new
 * canvases, opened documents or animations, and anything else goes to the inherited drop handling.
 * Switching canvas or mode rebuilds the list of animations found in the canvas tree and picks up
 * the canvas's audio entry, then starts them in playback mode and stops them otherwise.
 * Full-screen mode moves the panel into a screen-sized window and records where it sat in the
 * frame, and a global Escape dispatcher puts it back.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.wb.resources.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public class WebBlenderPreview extends DroppableVisualCanvasPanel {
    public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";

    /**
     * Owning frame; it supplies the canvas group, the object editors, the toolbar and the targets
     * of drops.
     */
    protected WebBlenderFrame frame;

    JSlider magnificationSlider;

    /**
     * Canvases get no selection outline; every other component does.
     */
    public boolean isDrawingOutline(VisualComponent c) {
        if (c instanceof VisualCanvas) {
            return false;
        }

        return true;
    }
    /**
     * This is the constructor of the class.
     * 
     * @param frame
     *            The WebBlender frame which this preview is for.
     */

    public WebBlenderPreview(WebBlenderFrame frame, DocumentEditor d) {
        // The editor is also kept in documentEditor. The paint controls must already be registered
        // under the "visual paint controls" key, because they are fetched and deactivated at the
        // end.
        super(d);

        documentEditor = d;
        this.frame = frame;
        contents = getContentPanel();
        setTreatingCanvasAsObject(true);
        setDragAlpha(1.0f);
        setRulerUnits(6);
        setForcedZoom("ZOOM TO FIT");

        setScrollbarVisible(false);

        setBorder(BorderFactory.createLoweredBevelBorder());

        VisualShapeControls.setAddingPointsEnabled(false);

        VisualPaintControls vpc = (VisualPaintControls) d.get(
                "visual paint controls", null);
        vpc.setActive(false);
    }

    JPopupMenu contextualMenu = new JPopupMenu();
    JPanel contents;
    Editor[] editors;

    /**
     * Right-clicking empty space targets the frame's current canvas. The menu is rebuilt from
     * scratch on each call by every object editor that accepts the component. Returns false when
     * no editor added anything, so nothing is shown.
     */
    public boolean showContextualMenu(int mode, VisualComponent c,
            java.awt.Point mouseLoc) {
        if (c == null) {
            c = frame.getCanvas();
        }

        // A menu already on screen counts as handled, so a second trigger does not rebuild it
        // while it is open.
        if (isPopupVisible()) {
            return true;
        }

        // Editors are fetched lazily on first use, since the editing panel may not be ready when
        // the preview is built.
        if (editors == null) {
            editors = frame.editingPanel.getObjectEditors();
        }

        contextualMenu.removeAll();
        SelectionModel s = getSelectionModel();
        Object[] ca = new Object[] { c };

        // Right-clicking an object outside the current selection selects just that object; an
        // object already selected keeps the wider selection.
        if (!s.contains(ca)) {
            s.setSelection(ca);
        }

        for (int a = 0; a < editors.length; a++) {
            if (editors[a].acceptsObject(c)) {
                editors[a].updateContextualMenu(contextualMenu, c);
            }
        }

        if (contextualMenu.getComponentCount() > 0) {
            contextualMenu.setSize(contextualMenu.getPreferredSize());
            // Coordinates are taken relative to the content panel, so mouseLoc must be in that
            // panel's space.
            contextualMenu.show(contents, mouseLoc.x, mouseLoc.y);

            return true;
        } else {
            return false;
        }
    }

    /**
     * The component type is decided by obj[0] alone, so a mixed drop is handled as the type of its
     * first element. Returning null means the drop was fully handled here. The empty array after a
     * canvas drop means the frame already added the members itself.
     */
    public VisualMember[] drop(Object[] obj, java.awt.Point p)
            throws Exception {
        Point2D p2 = null;

        if (p != null) {
            p2 = transformToAbstract(p);
        }

        // Each dropped canvas becomes a linked thumbnail. If none could be made, control falls
        // through to super.drop.
        if (obj[0] instanceof VisualCanvas) {
            Vector v = new Vector();

            for (int i = 0; i < obj.length; i++) {
                VisualMember[] m = linkedVisualMember(obj[i]);

                if ((m != null) && (m.length > 0)) {
                    for (int a = 0; a < m.length; a++) {
                        v.add(m[a]);
                    }
                }
            }

            if (v.size() > 0) {
                frame.add((VisualMember[]) v.toArray(new VisualMember[v.size()]),
                    p2, 2);

                return new VisualMember[0];
            }
        } else if (obj[0] instanceof File) {
            // Directories are expanded one level into their direct entries. Plain files dropped
            // alongside them are kept in the same list, so a single folder among the drop turns
            // the whole drop into new canvases.
            Vector folderFiles = new Vector();
            boolean folderMessage = false;
            boolean needToReturn = false;
            for (int i = 0; i < obj.length; i++) {
                File file = (File) obj[i];

                if (file.isDirectory()) {
                    // The warning is asked once per drop, however many folders there are. Any
                    // answer other than 1 cancels the whole drop.
                    if (!folderMessage) {
                        folderMessage = true;

                        StringBuffer message = new StringBuffer();
                        message.append(Messages.getString("WebBlenderPreview.DropFolderMessage")); //$NON-NLS-1$
                        message.append("\n\n"); //$NON-NLS-1$
                        message.append(Messages.getString("WebBlenderPreview.DropFolderMessageOption")); //$NON-NLS-1$

                        int m = MessageDialog.showDialog(this.frame,
                                Messages.getString("WebBlenderPreview.DropFolderMessageTitle"),  //$NON-NLS-1$
                                MessageDialog.WARNING_ICON, message.toString(),
                                null, MessageDialog.interpretOptions(2),
                                null, null, "folder_dnd", true); //$NON-NLS-1$

                        if (m != 1) {
                            return null;
                        }
                    }

                    File[] list = file.listFiles();

                    if (list != null) {
                        for (int a = 0; a < list.length; a++) {
                            folderFiles.add(list[a]);
                        }
                    }

                    needToReturn = true;
                } else {
                    folderFiles.add(file);
                }
            }

            // If every folder was empty and nothing else was dropped, the list is empty and the
            // code goes on to the per-file checks below.
            if (needToReturn && (folderFiles.size() > 0)) {
                frame.addCanvas((File[]) folderFiles.toArray(new File[folderFiles.size()]));

                return null;
            }

            needToReturn = false;

            Vector ret = new Vector();

            // Files are checked in order, and the method returns as soon as one matches. For
            // example, dropping an animation followed by a document file returns only that
            // animation and never opens the document. Files that match nothing fall through to
            // super.drop only if no earlier file matched.
            for (int i = 0; i < obj.length; i++) {
                File file = (File) obj[i];
                String suffix = MiscIO.getSuffix(file.getName());

                // A document or template file is opened by the frame rather than placed on the
                // canvas, so it contributes nothing to the returned array.
                if (suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_FILE) ||
                        suffix.equalsIgnoreCase(
                                Tech4Learning.WEBBLENDER_TEMPLATE)) {
                    frame.open(file);
                    needToReturn = true;
                } else if (VisualAnimation.isSupportedAnimation(file)) {
                    ret.add(new VisualAnimation(frame.getRepaintable(), file, null));

                    needToReturn = true;
                } else if (file.isDirectory()) {
                }

                if (needToReturn) {
                    return (VisualMember[]) ret.toArray(new VisualMember[ret.size()]);
                }
            }
        }

        return super.drop(obj, p);
    }

    /**
     * Renders the canvas into a thumbnail that fits in 150x150 and keeps the canvas's proportions.
     * For a 600x400 canvas the ratio is 150/600 = 0.25, which gives a 150x100 image. Returns null
     * for anything that is not a canvas or when rendering or member creation fails.
     */
    private VisualMember[] linkedVisualMember(Object obj) {
        if ((obj != null) && (obj instanceof VisualCanvas)) {
            VisualCanvas vc = (VisualCanvas) obj;
            BufferedImage preview;
            int imagewidth = 150;
            int imageheight = 150;
            int z = Math.min(imagewidth, imageheight);
            Rectangle r = new Rectangle(0, 0, imagewidth, imageheight);
            preview = null;

            try {
                AffineTransform t = new AffineTransform();
                Rectangle2D r2 = vc.getBounds();
                double ratio = (float) z / Math.max(r2.getWidth(), r2.getHeight());
                t.scale(ratio, ratio);
                imagewidth = (int) (r2.getWidth() * ratio);
                imageheight = (int) (r2.getHeight() * ratio);
                preview = new BufferedImage(imagewidth, imageheight,
                        BufferedImage.TYPE_INT_ARGB);

                Graphics2D g = (Graphics2D) preview.getGraphics();
                AffineTransform oldT = g.getTransform();
                // t2 combines the graphics' own transform with the scale. The outline shape is
                // then mapped back through the inverse of the original transform so it can be
                // stroked in pixel space after the transform is restored.
                AffineTransform t2 = new AffineTransform(oldT);
                t2.concatenate(t);
                Shape shape = t2.createTransformedShape(r2);
                shape = oldT.createInverse().createTransformedShape(shape);
                g.setTransform(t2);
                // The clip is set after the scaling transform, so it is given in canvas
                // coordinates and keeps painting inside the canvas bounds.
                g.setClip(r2);
                vc.paint(g, false);
                g.setTransform(oldT);
                g.setColor(Color.black);
                g.setStroke(new BasicStroke(3.0f));
                // Stroked with width 3 around the image edge, so the thumbnail shows a border.
                g.draw(shape);
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
            }

            if (preview == null) {
                return null;
            }

            try {
                VisualMember[] m = VisualMember.createVisualMember(preview, null);

                for (int i = 0; i < m.length; i++) {
                    // Every created member links to the source canvas as another page and takes
                    // its name, so clicking it goes to that page.
                    m[i].setLinkType(Links.LINK_ANOTHERPAGE);
                    m[i].setLink(vc);
                    m[i].setName(vc.getName());
                }

                return m;
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Zoom behaviour comes from the user preference, with "ZOOM TO FIT" as the fallback that the
     * constructor also forces.
     */
    public String getDefaultBehavior() {
        return frame.getDocumentEditor()
                    .getPreferenceManager()
                    .getString("WebBlender.defaultZoom", //$NON-NLS-1$
                "ZOOM TO FIT");
    }

    /**
     * Falls back to 100 when no canvas is installed yet, so layout still gets a size.
     */
    public int getContentsHeight() {
        VisualCanvas canvas = getCanvas();

        if (canvas == null) {
            return 100;
        }

        return canvas.getHeight();
    }

    public int getContentsWidth() {
        VisualCanvas canvas = getCanvas();

        if (canvas == null) {
            return 100;
        }

        return canvas.getWidth();
    }

    /**
     * Setting the current mode again does nothing, so animations and sound are not restarted.
     * Playback starts both; any other mode stops both.
     */
    public void setMode(int mode) {
        if (getMode() == mode) {
            return;
        }

        super.setMode(mode);

        if (mode == PLAYBACK_MODE) {
            startAnimations();
            playSound();
        } else {
            stopAnimations();
            stopSound();
        }
    }

    public boolean isConstrainingGuidesToContents() {
        return true;
    }

    /**
     * A canvas from outside the frame's group is replaced by the group's first canvas. Null, or
     * the canvas already shown, leaves everything as is.
     */
    public void setCanvas(VisualCanvas canvas) {
        VectorSelectableNode root = (VectorSelectableNode) canvas.getRoot();

        if (root != frame.getGroup()) {
            canvas = frame.getGroup().getCanvas(0);
        }

        if (canvas == null) {
            return;
        }

        if (getCanvas() == canvas) {
            return;
        }

        // Old animations and sound are stopped and dropped before the switch, so nothing from the
        // previous page keeps playing.
        clearRepaintables();
        clearSound();

        // short pause before switching to the new canvas
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.yield();
        }

        // The lock is lifted while the units and the panel are set up and restored at the end, so
        // a locked canvas can still be installed.
        boolean locked = canvas.isLocked();
        canvas.setLocked(false);

        canvas.setUnits(getRulerUnits());

        Dimension d = new Dimension(canvas.getWidth(), canvas.getHeight());
        setMaximumSize(d);

        super.setCanvas(canvas);
        canvas.setConstrainingChildren(true);

        // The list and sound are cleared again after super.setCanvas, then rebuilt from the new
        // canvas's tree.
        clearRepaintables();
        clearSound();
        setRepaintables(canvas, getRepaintable());
        setSound(canvas);
        canvas.setLocked(locked);

        if (getMode() == PLAYBACK_MODE) {
            startAnimations();
            playSound();
        } else {
            stopAnimations();
            stopSound();
        }
    }

    /**
     * VisualAnimation nodes found in the current canvas tree; filled by setRepaintables and
     * emptied by clearRepaintables.
     */
    Vector animations = new Vector();

    public void clearRepaintables() {
        stopAnimations();
        animations.clear();
    }

    /**
     * Depth-first walk that points every VisualAnimation under node at the repaintable and appends
     * it to the list. It recurses into any child with children, animations included. The list is
     * not cleared here, so callers clear it first to avoid duplicates.
     */
    public void setRepaintables(TreeNode node, Repaintable repaintable) {
        int c = node.getChildCount();

        for (int i = 0; i < c; i++) {
            TreeNode child = node.getChildAt(i);

            if (child instanceof VisualAnimation) {
                ((VisualAnimation) child).setRepaintable(repaintable);
                animations.add(child);
            }

            if (child.getChildCount() > 0) {
                setRepaintables(child, repaintable);
            }
        }
    }

    /**
     * The list is rebuilt from the current canvas before starting, so animations added since the
     * last switch are started too.
     */
    public void startAnimations() {
        clearRepaintables();
        setRepaintables(getCanvas(), getRepaintable());

        for (int i = 0; i < animations.size(); i++) {
            ((VisualAnimation) animations.get(i)).start();
        }
    }

    public void stopAnimations() {
        for (int i = 0; i < animations.size(); i++) {
            ((VisualAnimation) animations.get(i)).stop();
        }
    }

    public void pauseAnimations() {
        for (int i = 0; i < animations.size(); i++) {
            ((VisualAnimation) animations.get(i)).pause();
        }
    }

    /**
     * Audio of the current canvas, or null; playSound, stopSound and clearSound all act on this
     * one entry.
     */
    AudioEntry audioEntry = null;

    /**
     * Only a canvas that carries audio replaces the held entry. A canvas without audio leaves the
     * previous entry in place, which is why setCanvas calls clearSound first.
     */
    public void setSound(VisualCanvas canvas) {
        Object obj = canvas.getValue(AudioUtilities.KEY_AUDIO);

        if (obj != null) {
            if (audioEntry != null) {
                clearSound();
            }

            audioEntry = (AudioEntry) obj;
        }
    }

    /**
     * The entry is stopped right away, and play is queued on the event thread with a start time
     * 250 ms ahead. The queued task reads the field again, so clearSound before it runs cancels
     * the play.
     */
    public void playSound() {
        setSound(getCanvas());

        if (audioEntry != null) {
            audioEntry.stop();

            Runnable r = new Runnable() {
                public void run() {
                    if (audioEntry != null) {
                        audioEntry.play(false, System.currentTimeMillis() + 250L);
                    }
                }
            };

            SwingUtilities.invokeLater(r);
        }
    }

    public void stopSound() {
        if (audioEntry != null) {
            audioEntry.stop();
        }
    }

    /**
     * Stops the entry before dropping the reference, because a dropped entry could no longer be
     * stopped.
     */
    public void clearSound() {
        stopSound();
        audioEntry = null;
    }

    // to set fullscreen mode
    boolean fullscreenMode = false;
    DocumentEditor documentEditor;
    /**
     * Last Transferable checked by isDropFillable; its result is held in cacheAccept.
     */
    Transferable cachcetf;

    /**
     * fullscreenMode is set to true even when the device does not support full-screen mode (the
     * window then only covers the screen). Escape, or setFullScreen(false), puts the page back in
     * its place in the frame, still in playback.
     */
    public void setFullScreen(boolean b) {
        // Leaving restores the panel to its recorded slot in the frame and stays in playback.
        // Entering does nothing if already in full-screen.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gs = ge.getDefaultScreenDevice();

        if (!b) {
            if (fullscreenMode) {
                Window win = SwingUtilities.getWindowAncestor(this);
                // The device's full-screen window is released only if it is this panel's window.
                if (gs.getFullScreenWindow() == win) {
                    gs.setFullScreenWindow(null);
                }
                java.awt.Container parent = (java.awt.Container) framePlace[0];
                // Adding the panel back to its old parent takes it out of the full-screen window,
                // which is then disposed.
                parent.add(this, framePlace[1], ((Integer) framePlace[2]).intValue());
                win.dispose();
                fullscreenMode = false;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(escapeKey);
                parent.validate();
                frame.verticalToolbar.setActionButton(frame.actions.modePlayback);
            }
            return;
        }
        if (fullscreenMode) {
            return;
        }
        java.awt.Container parent = getParent();
        // Records the parent, its GridBagLayout constraints for this panel and the panel's index.
        // The parent must use GridBagLayout, or the cast fails.
        framePlace = new Object[] { parent, ((java.awt.GridBagLayout) parent.getLayout()).getConstraints(this),
                new Integer(java.util.Arrays.asList(parent.getComponents()).indexOf(this)) };

        // Check if full-screen mode is supported
        // before potentially entering this mode

        if (gs.isFullScreenSupported()) {
            System.out.println("Fullscreen is supported");
        } else {
            System.out.println("Fullscreen is NOT supported");
        }

        // Create a Window in full-screen mode (owned by the frame, so it takes the keys).
        Window win = new Window(frame);
        win.setBackground(Color.black);
        win.add(this, "Center");
        win.setBounds(gs.getDefaultConfiguration().getBounds());

        // Present the Window in full-screen mode.
        gs.setFullScreenWindow(win);

        fullscreenMode = true;

        win.validate();
        // Escape is caught through a global key dispatcher, so it works wherever the focus lands
        // inside the new window.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(escapeKey);
        contents.requestFocus();
    }

    /** Escape ends full-screen mode, wherever the keyboard focus is. */
    java.awt.KeyEventDispatcher escapeKey = new java.awt.KeyEventDispatcher() {
        // Only an Escape press while in full-screen is handled. Returning true consumes it, and
        // every other event passes on unchanged.
        public boolean dispatchKeyEvent(java.awt.event.KeyEvent e) {
            if (!fullscreenMode || e.getID() != java.awt.event.KeyEvent.KEY_PRESSED
                    || e.getKeyCode() != java.awt.event.KeyEvent.VK_ESCAPE) {
                return false;
            }
            setFullScreen(false);
            return true;
        }
    };

    /** The frame's panel that holds this page, its layout constraints and index there. */
    Object[] framePlace;

    public boolean isFullscreen() {
        return fullscreenMode;
    }

    /**
     * Outside full-screen the inherited painting is used. In full-screen only the canvas is
     * painted, with a checkerboard behind it when its fill is not opaque or is turned off.
     */
    protected void paintContents(Graphics2D g, AffineTransform screenTransform,
        AffineTransform abstractTransform, Rectangle2D bounds) {
        if (isFullscreen() == false) {
            super.paintContents(g, screenTransform, abstractTransform, bounds);
        } else {
            VisualCanvas canvas = getCanvas();
            Rectangle canvasBounds = canvas.getRectangle();
            Paint fill = canvas.getFill();

            if ((fill.getTransparency() != Paint.OPAQUE) ||
                    (canvas.isFillActive() == false)) {
                // The checker texture is built once and reused. It is a 2x2 grid of
                // transparentCheckerSize squares, with white at top-left and bottom-right on light
                // gray.
                if (checkerFill == null) {
                    BufferedImage bi = ImageUtilities.createBufferedImage(transparentCheckerSize *
                            2, transparentCheckerSize * 2);
                    Graphics2D g3 = (Graphics2D) bi.createGraphics();
                    g3.setColor(Color.lightGray);
                    g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                    g3.setColor(Color.white);
                    g3.fillRect(0, 0, transparentCheckerSize,
                        transparentCheckerSize);
                    g3.fillRect(transparentCheckerSize, transparentCheckerSize,
                        transparentCheckerSize, transparentCheckerSize);
                    g3.dispose();

                    checkerFill = new TexturePaint(bi,
                            new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
                }

                // The checkerboard is filled in screen space so its squares keep their pixel size
                // at any zoom. The abstract transform is restored before the canvas paints.
                g.setTransform(screenTransform);
                g.setPaint(checkerFill);

                Rectangle2D b = transformToScreen(canvasBounds);
                g.fill(b);
                g.draw(b);

                g.setTransform(abstractTransform);
            }

            canvas.paint(g, true);
        }
    }

    /**
     * Duplicating a canvas inserts its clone directly after it in the group through an undoable
     * add action and waits for that action to finish. Other leads use the inherited duplication.
     * Returns false if the group is locked.
     */
    public boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
        SelectionModel m = docEditor.getSelectionModel();
        Object[] currentSelection = m.getSelection();
        Object currentLead = m.getLeadingSelection();

        if (!(currentLead instanceof VisualCanvas)) {
            return super.duplicateSelection(docEditor, offset);
        }

        VisualCanvas c = (VisualCanvas) currentLead;
        int index = -1;

        VisualCanvasGroup group = frame.getGroup();
        index = group.getIndexOfCanvas(c);

        VisualCanvas clone = (VisualCanvas) c.clone();

        try {
            AddAction addAction = new AddAction(docEditor, group,
                    new VisualCanvas[] { clone }, index + 1, false, AddAction.TYPE_CLONED);
            docEditor.getActionManager().perform(addAction);
            docEditor.getActionManager().waitForActionsToFinish();
        } catch (LockedException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    boolean cacheAccept = false;

    /**
     * Only an unlocked VisualImage can take a fill from a drop. With no transferable or flavors it
     * answers true, and otherwise only a dropped image file is accepted.
     */
    protected boolean isDropFillable(VisualComponent c, Transferable tf,
        DataFlavor[] df) {
        if (c.isLocked()) {
            return false;
        }

        if (!(c instanceof VisualImage)) {
            return false;
        }

        if ((tf == null) || (df == null)) {
            return true;
        }

        // only accept files that are valid images
        if ((cachcetf == null) || !cachcetf.equals(tf)) {
            cacheAccept = false;
            cachcetf = tf;

            if (cachcetf != null) {
                Object obj = ClipboardManager.decodeTransferable(cachcetf,
                        new String[0]);

                if (obj instanceof List) {
                    List lo = (List) obj;

                    if (lo.size() > 0) {
                        obj = lo.get(0);
                    }
                }

                if (obj instanceof File) {
                    cacheAccept = ImageUtilities.accepts((File) obj);
                }
            }
        }

        return cacheAccept;
    }

    /**
     * Flipping is turned off on the transform controls; all other controls are kept as the
     * superclass built them.
     */
    public VisualComponentControls[] initializeVisualComponentControls() {
        VisualComponentControls[] r = super.initializeVisualComponentControls();

        for (int i = 0; i < r.length; i++) {
            if (r[i] instanceof VisualTransformControls) {
                VisualTransformControls vtc = (VisualTransformControls) r[i];
                vtc.setFlippingSupported(false);
            }
        }

        return r;
    }
}
