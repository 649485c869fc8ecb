/*
 * Shows the children of a VisualCanvasGroup as a list of thumbnails, each with its name centred
 * underneath. ThumbnailRender hands one shared ThumbnailComponent to every cell. That component
 * descends through nested groups to the first canvas, paints its thumbnail or a placeholder, and
 * raises the priority of background render jobs for the visible rows. Renames, deletions and drag
 * reorders are performed as actions through the frame's ActionManager. The actionListener
 * registered in the constructor maps each changed object back to its top-level child of
 * parentGroup and either requests a fresh thumbnail or repaints that cell.
 */
package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.image.DelegateImageFactory;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ListUI;

public class VCGList extends VisualList{
    ApplicationFrame frame;
    protected boolean deletable = true; //whether or not the user can delete objects from the list
    /**
     * Emptied and refilled on every showPopup call; its invoker is set to this list in the
     * constructor.
     */
    protected JPopupMenu popup = new JPopupMenu();
    /**
     * One component serves every cell, so its fields reflect whichever cell was configured or
     * painted last; getNameFieldBounds and actionListener read it.
     */
    private ThumbnailComponent rendererComponent;
    ImageFactory myImageFactory =
      new DelegateImageFactory(!OSTricks.usingTiger);
    VisualCanvasGroup parentGroup;
    /**
     * Margins around the thumbnail inside each cell; setThumbnailInsets copies values into this
     * same object, so the renderer picks them up on the next paint.
     */
    Insets pad = new Insets(10, 10, 10, 10);

    public VCGList(ApplicationFrame appFrame, VisualCanvasGroup theGroup) {
      // Field initializers run only after this super call returns, so constructed is still false
      // during it and any setVector made by the superclass skips the group check.
      super(theGroup.getChildVector(), appFrame.getSelectionModelDelegate());
      frame = appFrame; popup.setInvoker(this);
      parentGroup = theGroup;
      setCellRenderer(new ThumbnailRender());
      adjustingGroup = 0;
      constructed = true;
      setDragEnabled(true);
      appFrame.getActionManager().addActionListener(actionListener);
    }
    private static String ERROR_TEXT = "The vector of this list should be changed with the setVector() method.  Instead the entire VisualCanvasGroup needs to be changed, using the setVisualCanvasGroup() method.";
    /**
     * Non-zero while setVisualCanvasGroup swaps the vector, which tells setVector the change is
     * sanctioned.
     */
    private int adjustingGroup = 0;
    private boolean constructed;

    /**
     * An unsanctioned vector after construction takes parentGroup from the first element's parent
     * and prints a warning; an empty vector has no element to take a parent from, so it throws
     * instead.
     */
    public void setVector(WatchableVector vector){ //keeps the parent group in sync when the vector is replaced directly

    if(adjustingGroup == 0 && constructed){
      if(vector.size() > 0){
        VectorSelectableNode first = (VectorSelectableNode)vector.get(0);
        parentGroup = (VisualCanvasGroup)first.getParent();
        System.err.println("Warning: "+ERROR_TEXT);

      }else{
        throw new RuntimeException(ERROR_TEXT);
      }
    }
    super.setVector(vector);

  }
  /**
   * The counter is raised around setVector so the vector replacement passes without the warning;
   * parentGroup is assigned first so it is already current.
   */
  public void setVisualCanvasGroup(VisualCanvasGroup group){
    adjustingGroup++;
    this.parentGroup = group;
    setVector(group.getChildVector());
    adjustingGroup--;
  }


    /**
     * Every cell gets the same component back, reconfigured for the current value, selection and
     * focus.
     */
    class ThumbnailRender extends Object implements ListCellRenderer {
      Icon emptyIcon = new EmptyIcon(1,1);
      public ThumbnailRender() {
        // Building the renderer is what creates the list's shared rendererComponent.
        rendererComponent = new ThumbnailComponent(VCGList.this);
      }
      public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean hasFocus) {
        VectorSelectableNode v = (VectorSelectableNode)obj;
        rendererComponent.setObject(v);
        rendererComponent.setSelected(isSelected);
        rendererComponent.setFocused(hasFocus);
        // Replaces the 5x5 preferred size that setObject just set.
        rendererComponent.setPreferredSize(new Dimension(20, 20));
        return rendererComponent;

      }
    }

  /**
   * Values are copied rather than the argument kept, so later changes to the caller's Insets don't
   * affect the list.
   */
  public void setThumbnailInsets(Insets insets){
    pad.left = insets.left;
    pad.right = insets.right;
    pad.top = insets.top;
    pad.bottom = insets.bottom;
  }
  public Insets getThumbnailInsets(){
    // Returns a copy so callers cannot alter pad directly.
    return new Insets(pad.top, pad.left, pad.bottom, pad.right);
  }
  static class ThumbnailComponent extends JComponent{
    /**
     * Stays -1 until the first paint with a positive thumbnail size; after that it holds the name
     * text's y offset within the cell.
     */
    int lastTextOffset;
    final VCGList owner;
    /**
     * Requested size for render jobs started in setObject; starts at 50x50 and follows the
     * component's size once it is shown or resized.
     */
    Dimension maxThumbnailSize;
    VectorSelectableNode node;
    boolean selected;
    boolean focused;
    ChangeListener repaintThumbJobListener;
    Dimension thumbSize;
    Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
    SimpleTextBox textBox;

    public ThumbnailComponent(VCGList list){
      this.owner = list;
      lastTextOffset = -1;
      maxThumbnailSize = new Dimension(50, 50);
      selected = false;
      focused = false;
      // A JComponent source is repainted directly; a RenderThumbnailJob source is turned into a
      // RepaintCanvas, which invokeLater runs on the event dispatch thread.
      repaintThumbJobListener = new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          Object obj = e.getSource();
          if(obj instanceof JComponent){
            ((JComponent)obj).repaint();
          }else if(obj instanceof RenderThumbnailJob){
            RenderThumbnailJob job = (RenderThumbnailJob)obj;
            SwingUtilities.invokeLater(new RepaintCanvas((VisualCanvas)job.getCanvas()));
          }
        }
      }; //deal with necessary swing update
      thumbSize = new Dimension();
      textBox = new SimpleTextBox("Default", 11f,
                                     "Text", Color.black, true);


      // Opaque with the panel colour; paintComponent tests isOpaque to choose between the drag
      // overlay and the translucent text highlight.
      setBackground(UIManager.getColor("Panel.background"));
      setOpaque(true);
      addComponentListener(new ComponentListener(){
        public void componentHidden(ComponentEvent e){

        }
        public void componentShown(ComponentEvent e){
          maxThumbnailSize = getSize();
        }
        public void componentMoved(ComponentEvent e){}
        public void componentResized(ComponentEvent e){
          maxThumbnailSize = getSize();
        }
      });
    }

    /**
     * Nested groups are followed through their first child; if the resulting canvas has no
     * thumbnail, a job at priority 0 with no listener is guaranteed for it.
     */
    public void setObject(VectorSelectableNode t){
      node = t;
      setPreferredSize(new Dimension(5, 5));

      while(t instanceof VisualCanvasGroup){
        t = (VectorSelectableNode)t.getChildAt(0);
      }
      if(t instanceof VisualCanvas){
        VisualCanvas vc = (VisualCanvas)t;
        if(!vc.hasThumbnail()){
          RenderThumbnailJob.guaranteeJobFor(owner.frame, vc, 0,
                                             maxThumbnailSize, null, owner.myImageFactory);
        }
      }
    }
    public void setSelected(boolean bool){
      selected = bool;
    }
    public void setFocused(boolean bool){
      focused = bool;
    }

    /**
     * Scans the model, resolving each entry through its first children, and repaints only the
     * first cell whose resolved canvas is vc; if none matches, nothing is repainted.
     */
    class RepaintCanvas implements Runnable{
      VisualCanvas vc;

      public RepaintCanvas(VisualCanvas vc){
        this.vc = vc;

      }

      public void run(){
        ListModel model = owner.getModel();

        for(int i = 0; i < model.getSize(); i++){
          Object obj = model.getElementAt(i);

          while(obj instanceof VisualCanvasGroup){
            obj = ((VisualCanvasGroup)obj).getChildAt(0);
          }
          if(obj == vc){
            Rectangle r = owner.getCellBounds(i, i);
            owner.repaint(r);
            return;
          }
        }
      }
    }

    /**
     * Jobs for canvases in the visible rows get priority 100 and the repaint listener; each match
     * is nulled in the frame's job array, so whatever remains non-null is off screen and drops to
     * 0. Example: rows 3 to 5 visible and jobs for the canvases at rows 1, 4 and 9 give the row-4
     * job 100 and the other two 0.
     */
    private void reprioritizeRenderJobs(){
      int first = owner.getFirstVisibleIndex();
      int lastIndex = owner.getLastVisibleIndex();
      RenderThumbnailJob[] jobs = RenderThumbnailJob.getJobs(owner.frame);

      for(int i = first; i <= lastIndex; i++){
        Object obj = owner.getModel().getElementAt(i);

        while(obj instanceof VisualCanvasGroup){
          obj = ((VisualCanvasGroup)obj).getChildAt(0);
        }
        if(obj instanceof VisualCanvas){
          VisualCanvas vc = (VisualCanvas)obj;
          RenderThumbnailJob job = RenderThumbnailJob.getJob(owner.frame, vc);
          if(job != null){
            job.addChangeListener(repaintThumbJobListener);
            job.setPriority(100);
            for(int j = 0; j < jobs.length; j++){
              if(jobs[j] != null && jobs[j].getCanvas() == vc)
                jobs[j] = null;
            }
          }
        }
      }
      for(int i = 0; i < jobs.length; i++){
        if(jobs[i] != null){
          jobs[i].setPriority(0);
        }
      }
    }

    protected void paintComponent(Graphics g){
      super.paintComponent(g);
      if(node == null) return;
      Graphics2D g2d = (Graphics2D)g;
      int myWidth = 0;
      int myHeight = 0;
      // Shifts the origin so the thumbnail is drawn at 0,0 inside the padding.
      g2d.translate(owner.pad.left, owner.pad.top);

      // Source dimensions come from the canvas itself, from a group's first canvas, or, for a
      // group with no canvases, from parentGroup.
      if(node instanceof VisualCanvas){
        myWidth = ((VisualCanvas)node).getWidth();
        myHeight = ((VisualCanvas)node).getHeight();
      }else{
        VisualCanvasGroup group = (VisualCanvasGroup)node;
        if (group.getCanvasCount() == 0){
          myWidth = owner.parentGroup.getWidth();
          myHeight = owner.parentGroup.getHeight();
        }else{
          myWidth = ((VisualCanvasGroup)node).getCanvas(0).getWidth();
          myHeight =  ((VisualCanvasGroup)node).getCanvas(0).getHeight();
        }
      }
      // Width fills the cell minus the side pads, and height keeps the source aspect ratio plus 1.
      // Example: a 120-wide cell with 10px pads gives 100; a 640x480 canvas gives prop 0.15625 and
      // height 75 + 1 = 76.
      thumbSize.width = getWidth() - owner.pad.left - owner.pad.right;
      float prop = (float)thumbSize.width/myWidth;
      thumbSize.height = (int)(prop*myHeight + 1);

      BufferedImage image = null;
      // When either size is not positive, nothing is drawn, the translation is undone in the else
      // branch and lastTextOffset keeps its old value.
      if(thumbSize.width > 0 && thumbSize.height > 0){
        VectorSelectableNode current = node;
        while(current instanceof VisualCanvasGroup){
          current = (VectorSelectableNode)current.getChildAt(0);
        }
        if(current instanceof VisualCanvas){
          VisualCanvas vc = (VisualCanvas)current;
          // A ready thumbnail is used as is; otherwise the last thumbnail is shown meanwhile, and
          // jobs are reprioritized unless this canvas's job already has top priority.
          if(vc.hasThumbnail()){
            image = vc.getThumbnail(null, thumbSize, false, owner.myImageFactory);
          }else{
            image = vc.getLastThumbnail(null, thumbSize, false, owner.myImageFactory);
            RenderThumbnailJob job = RenderThumbnailJob.getJob(owner.frame, vc);
            if(job == null || job.getPriority() != 100){
              reprioritizeRenderJobs();
            }
          }
        }else{
          // The first-child descent ended on something other than a canvas, so a drawn placeholder
          // is used instead.
          image = owner.createEmptyGroupThumbnail(new Dimension(thumbSize.width, thumbSize.height));
        }

        // Unselected cells get two faint rounded outlines as a shadow; selected cells get a focus
        // ring along the same rectangle.
        if(!selected){
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2d.setColor(new Color(0, 0, 0, 20));
          g2d.setStroke(new BasicStroke(2f));
          g2d.draw(new java.awt.geom.RoundRectangle2D.Float(-2, -1, thumbSize.width+3, thumbSize.height+2, 3, 3));

          g2d.setColor(new Color(0, 0, 0, 30));
          g2d.setStroke(new BasicStroke(1f));
          g2d.draw(new java.awt.geom.RoundRectangle2D.Float(-1, 0, thumbSize.width+1, thumbSize.height+0, 3, 3));
        }else{
          Shape focusPath = new java.awt.geom.RoundRectangle2D.Float(-1, 0, thumbSize.width+1, thumbSize.height+0, 3, 3);
          MiscAWT.paintFocus(g2d, focusPath);
        }

        if(image != null){
          // The scale stretches the image of any pixel size to thumbSize; a 200x150 image into
          // 100x76 scales by 0.5 and about 0.507. The scale is undone after drawing and the image
          // is checked back in, so it must not be used afterwards.
          float theScaleX = (float)thumbSize.width/image.getWidth();
          float theScaleY = (float)thumbSize.height/image.getHeight();
          g2d.scale(theScaleX, theScaleY);
          g2d.setRenderingHints(VisualCanvas.qualityHints);

          g2d.drawImage(image, 0, 0, null);
          g2d.scale(1f/theScaleX, 1f/theScaleY);
          owner.myImageFactory.checkinImage(image);
          image = null;
        }
      // Undoes only the horizontal shift, because the text bounds add pad.left themselves; y stays
      // shifted by pad.top.
      g2d.translate(-owner.pad.left, 0);
      String text = node.getName();
      // An empty name becomes a space so the text box still measures a line height.
      if(text.length() == 0)
        text = " ";
      textBox.setText(text);
      float textHeight = textBox.getHeight(g2d, getWidth());
      float textWidth = textBox.getWidth(g2d);

      // Drops the last word and appends "..." until the text fits; text with no spaces loses 4
      // characters and gains 3 per pass. Example: "Slide number twelve" becomes "Slide number...",
      // then "Slide...", "Slid...", "Sli...", "Sl..." and finally "...", where the loop stops even
      // if that is still too wide.
      while(textWidth >= thumbSize.width && !text.equals("...")){
        if(text.indexOf(' ') != -1){
          text = text.substring(0, text.lastIndexOf(' '))+"...";
        }else{
          if(text.length() > 5)
            text = text.substring(0, text.length()-4)+"...";
          else text = "...";
        }
        textBox.setText(text);
        textWidth = textBox.getWidth(g2d);
      }
      // Measured from the cell's top, so getNameFieldBounds can add it to the cell bounds.
      lastTextOffset = thumbSize.height + 3 + owner.pad.top;
      // The text area reaches 5px past the thumbnail on each side and starts 3px below it.
      textBox.bounds = new java.awt.geom.Rectangle2D.Float(owner.pad.left - 5, thumbSize.height + 3, thumbSize.width + 10, textHeight);
      textBox.setHorizontalAlignment(.5f);
      textBox.setVerticalAlignment(0);
      textBox.draw(g2d, false, false);
      // DstOver puts the highlight behind the text that is already drawn; SrcOver is restored
      // afterwards so later drawing composites normally.
      if(!isOpaque()){  //paint a highlighted background behind the name text
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Shape textBackground = new java.awt.geom.RoundRectangle2D.Float((float)textBox.bounds.getX() - 3,
                                                      (float)textBox.bounds.getY() - 3,
                                                      (float)textBox.bounds.getWidth() + 6,
                                                      (float)textBox.bounds.getHeight() + 6,
                                                      8, 8);
        g2d.setComposite(AlphaComposite.DstOver);
        g2d.setColor(new Color(0, 0, 0, 50));
        g2d.draw(textBackground);

        g2d.setColor(SystemColor.textHighlight);
        g2d.fill(textBackground);

        g2d.setComposite(AlphaComposite.SrcOver);
      }
      // Removes the remaining vertical shift, so the decorations and the drag overlay work in cell
      // coordinates.
      g2d.translate(0, -owner.pad.top);
      Rectangle thumbnailBounds = new Rectangle(owner.pad.left, owner.pad.top, thumbSize.width, thumbSize.height);
      owner.paintDecorations(g2d, this, node, thumbnailBounds, textBox.bounds);
      // While a drag shows a drop position, every cell being dragged is washed with translucent
      // white.
      if(isOpaque() && owner.isDraggingNow() && owner.getIndicatedPosition() != -1){
        Object[] obj = owner.getDraggingObjects();
        for(int i = 0; i < obj.length; i++){
          if(node ==  obj[i]){
            g2d.setColor(new Color(255, 255, 255, 200));
            g2d.fillRect(0, 0, getWidth(), getHeight());
          }
        }
      }
    }else{
      g2d.translate(-owner.pad.left, -owner.pad.top);
    }
    // With the repaint debug mask on, each paint moves the shared static hue on by 0.27 and wraps
    // it to 0 once above 1 (0, .27, .54, .81, 1.08 becomes 0), tinting the cell so successive
    // repaints can be told apart.
    if(Debugger.getMask(Debugger.REPAINT_MASK)){
      hue += .27f;
      if(hue > 1) hue = 0;

      Color c = Color.getHSBColor(hue, 1f, 1f);
      c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
      g.setColor(c);
      g.fillRect(0, 0, getWidth(), getHeight());
    }

  }
  }
  static float hue = 0;
  /**
   * Empty hook called at the end of each cell paint with the thumbnail bounds in cell coordinates.
   */
  protected void paintDecorations(Graphics2D g, JComponent c, Object obj, Rectangle thumbnailBounds, Rectangle2D textBounds){

  }

  /**
   * Falls back to the superclass until some cell has been painted; after that it moves the cell
   * bounds down by the last painted text offset and fixes the height at 18.
   */
  public Rectangle getNameFieldBounds(int index){
    if(rendererComponent.lastTextOffset < 0)
      return super.getNameFieldBounds(index);
    ListUI ui = getUI();
    Rectangle r = ui.getCellBounds(this, index, index);
    r.y += rendererComponent.lastTextOffset;
    r.height = 18;
    return r;
  }
  /**
   * Same 11-point "Default" font the renderer's text box uses.
   */
  Font nameFieldFont = new Font("Default", Font.PLAIN, 11);
  public Font getNameFieldFont(int index){
    return nameFieldFont;
  }
  /**
   * The rename is performed as a SetNameAction; it silently does nothing without a document editor
   * or action manager, and a LockedException is only printed.
   */
  public void setName(String newName, int index){
    DocumentEditor docEditor = frame.getDocumentEditor();
    ActionManager man = frame.getActionManager();
    if(docEditor == null || man == null) return;
    try{

      Object obj = getModel().getElementAt(index);
      SetNameAction action = new SetNameAction(docEditor, new Object[]{obj}, newName, null);
      man.perform(action);
    }catch(LockedException e){
      e.printStackTrace();
    }
  }

    public void setDeletable(boolean b){
      deletable = b;
    } //whether or not the user can delete objects from the list
    public boolean isDeletable(){
      return deletable;
    }
    /**
     * The objects are collected by index from the current vector first, then removed together in
     * one RemoveAction.
     */
    public void delete(int[] indices){  //attempts to delete the objects at the specified indices in the list
      if(!isDeletable()) return;
      Object[] obj = new Object[indices.length];
      WatchableVector vector = getVector();
      for(int i = 0; i < indices.length; i++){
        obj[i] = vector.get(indices[i]);
      }
      DocumentEditor docEditor = frame.getDocumentEditor();
      ActionManager man = frame.getActionManager();
      if(docEditor == null || man == null) return;
      try{
        com.t4l.action.RemoveAction createName = new com.t4l.action.RemoveAction(man.getDocumentEditor(), obj);
        man.perform(createName);
      }catch(LockedException e){
        e.printStackTrace();
      }
    }
    /**
     * Reordering is done as a ChangeOrderAction on the dragged objects at the insertion index, so
     * it passes through the action manager like other edits.
     */
    public void drop(Object[] draggedObjects, int insertionIndex){
      DocumentEditor docEditor = frame.getDocumentEditor();
      ActionManager man = frame.getActionManager();
      if(docEditor == null || man == null) return;
      try{
        ChangeOrderAction createName = new ChangeOrderAction(frame, 4, draggedObjects, insertionIndex);
        man.perform(createName);
      }catch(LockedException e){
        e.printStackTrace();
      }
    }

    /**
     * The menu is rebuilt for the clicked object from every editor that accepts it; false is
     * returned when there is no event or no editor added items, so no empty menu is shown.
     */
    public boolean showPopup(MouseEvent e, int index){
      EditingPanel editingPanel = frame.getEditingPanel();
      if(e == null) return false;
      popup.removeAll();
      Editor[] editors = editingPanel.getObjectEditors();
      Object obj = getVector().get(index);
      for(int i = 0; i < editors.length; i++){
        if(editors[i].acceptsObject(obj)){
          editors[i].updateContextualMenu(popup, obj);
        }
      }
      if(popup.getComponentCount() == 0) return false;
      Point p = e.getPoint();
      popup.show(this, p.x, p.y);
      return true;
    }

    /**
     * Each changed node is walked up its parents until its parent is parentGroup; nodes outside
     * the group reach null and are ignored. A resolved canvas gets a job at priority 50 with the
     * repaint listener, and anything else just has its cell repainted.
     */
    ActionListener actionListener = new ActionListener(){
      public void actionPerformed(ActionEvent e){
        Object src = e.getSource();
        if(src instanceof com.t4l.action.Action){
          com.t4l.action.Action action = (com.t4l.action.Action)src;
          Object[] obj = action.getChangedObjects();
          for(int i = 0; i < obj.length; i++){
            if(obj[i] instanceof VectorSelectableNode){
              VectorSelectableNode node = (VectorSelectableNode)obj[i];
              while(node != null && node.getParent() != parentGroup){
                node = (VectorSelectableNode)node.getParent();
              }
              if(node != null){
                VectorSelectableNode current = node;
                while(current instanceof VisualCanvasGroup){
                  current = (VectorSelectableNode)current.getChildAt(0);
                }
                if(current instanceof VisualCanvas){  //it's going to be a VisualCanvas in our List
                  VisualCanvas vc = (VisualCanvas)current;
                  RenderThumbnailJob.guaranteeJobFor(frame, vc, 50, null,
                                                      rendererComponent.repaintThumbJobListener, myImageFactory);
                }else{  //either a VisualCanvasGroup or something else
                  VCGList.this.repaintCell(parentGroup.getIndex(node));
                }
              }
            }
          }
        }
      }};
      
  private SimpleTextBox emptyGroupText;
  
  /**
   * The text box is built once and reused; the image is filled black, with "Empty group." centred
   * in white inside a 3px margin.
   */
  protected BufferedImage createEmptyGroupThumbnail(Dimension size){
    if (emptyGroupText == null) {
      emptyGroupText = new SimpleTextBox("Default", 12f,
        "Empty group.", Color.white, true);
      emptyGroupText.setHorizontalAlignment(.5f);
      emptyGroupText.setVerticalAlignment(.5f);
    }
    BufferedImage bi = ImageUtilities.checkoutImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = bi.createGraphics();
    g.setColor(Color.black);
    g.fillRect(0, 0, size.width, size.height);
    emptyGroupText.bounds = new Rectangle(3, 3, size.width-6, size.height-6);
    emptyGroupText.draw(g, false, false);
    g.dispose();
    return bi;
  }


}
