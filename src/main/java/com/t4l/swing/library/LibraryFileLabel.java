/*
 * A Swing label for one library object, either a container or a plain item, that draws a small
 * button in its bottom-right corner while selected. Painting, by its own UI delegate or by the
 * list renderers, calls paintHotspot, which draws the button and records its rectangle. The mouse
 * listeners test presses and clicks against that rectangle and fire the registered action
 * listeners. The selected flag, set from outside, turns the hotspot on and swaps the tooltip
 * between an action hint and a cached name-with-count text.
 */
package com.t4l.swing.library;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

public class LibraryFileLabel extends FileLabel
{
  Font nameFieldFont = new Font("Default", Font.PLAIN, 11);
  LibraryObject lo;
  LibraryFileLabelUI ui;
  String tooltip;
  /**
   * Read once at construction; a negative value means no count is added to the tooltip.
   */
  int child_count;

  public LibraryFileLabel(LibraryObject lo)
  {
    this.lo = lo;
    child_count = lo.getChildCount();
    setFont(nameFieldFont);
    
    ui = new LibraryFileLabelUI(this, this);
    setUI(ui);
    // A press inside the hotspot arms the label, and a following single click there fires an
    // action event and disarms it. Any move or drag in between disarms it, so a drag that starts
    // on the button fires nothing.
    addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount()==1 && isHotspotClick(e.getPoint()) && isPressed())
        {
          // 1001 is the value of ActionEvent.ACTION_PERFORMED; the command string is the label
          // text.
          ActionEvent a = new ActionEvent(LibraryFileLabel.this, 1001,
                                          getText());
          fireActionListeners(a);
          setPressed(false);
        }
      }
      public void mousePressed(MouseEvent e)
      {
        if (e.getClickCount()==1 && isHotspotClick(e.getPoint()))
        {
          setPressed(true);
        }
      }
      public void mouseReleased(MouseEvent e)
      {
      }
    });

    addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseDragged(MouseEvent e)
      {
        super.mouseDragged(e);
        setPressed(false);
      }
      public void mouseMoved(MouseEvent e)
      {
        super.mouseMoved(e);
        setPressed(false);
        // Over the button of a selected label the tip names the action: open for containers, add
        // for other items. Elsewhere it falls back to the cached tooltip.
        if (isSelected() && isHotspotClick(e.getPoint()))
        {
          if (getLibraryObject().isContainer())
          {
            setToolTipText(Messages.getString("LibraryFileLabel.ClickToOpenFolderTip")); 
          }
          else
          {
            setToolTipText(Messages.getString("LibraryFileLabel.ClickToAddFileTip")); 
          }
        }
        else if (!getToolTipText().equals(tooltip))
        {
          setToolTipText(tooltip);
        }
      }
    });
  }


  /**
   * Null and unchanged texts are ignored. The first accepted text is cached in tooltip with the
   * child count appended when that count is zero or more, so "Photos" with 3 children becomes
   * "Photos (3 " plus the plural item word and ")". Later calls, such as the hotspot hints, change
   * the shown tip but not the cached one.
   */
  public void setToolTipText(String text)
  {
    if (text==null) return;
    if (getToolTipText()!=null && getToolTipText().equals(text)) return;
    super.setToolTipText(text);
    if (tooltip==null)
    {
      if (child_count >= 0)
      {
        if (child_count==1)
          tooltip = text + " "+
                    "("+child_count+" "+Messages.getString("Library.DirectoryItem")+")";
        else
          tooltip = text + " "+
                    "("+child_count+" "+Messages.getString("Library.DirectoryItems")+")";
      }
      else
        tooltip = text;
    }
  }


  /**
   * Until paintHotspot has run for a selected label, the rectangle is empty and contains no point.
   */
  final boolean isHotspotClick(Point p)
  {
    if (!isSelected()) return false;
    Rectangle h = getHotspot();
    return h.contains(p);
  }


  public LibraryObject getLibraryObject()
  {
    return lo;
  }


  public File getThumbnailFile()
  {
    return super.getThumbnailFile();
  }

  public URL getThumbnailURL()
  {
    return super.getThumbnailURL();
  }


  public static final Dimension iconModeDimension = new Dimension(64, 64);
  public static final Dimension listModeDimension = new Dimension(32, 32);

  /**
   * Reads the mode from roaming preferences on every call, defaulting to icon mode. It returns a
   * clone so callers can change it without altering the shared constants.
   */
  protected Dimension getIconSize()
  {
    int mode = PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY,
                                                LibraryPanel.ICON_MODE);
    if (mode==LibraryPanel.ICON_MODE) 
      return (Dimension)iconModeDimension.clone(); 
    else 
      return (Dimension)listModeDimension.clone();
  }

  boolean isSelected = false;
  /**
   * Deselecting restores the cached tooltip in place of any hotspot hint left by mouseMoved.
   */
  public void setSelected(boolean isSelected)
  {
    this.isSelected = isSelected;
    if (!isSelected)
    {
      setToolTipText(tooltip);
    }
  }
  public boolean isSelected()
  {
    return isSelected;
  }

  boolean isPressed = false;
  public void setPressed(boolean isPressed)
  {
    this.isPressed = isPressed;
  }
  public boolean isPressed()
  {
    return isPressed;
  }

  Rectangle hotspot = new Rectangle(0, 0, 0, 0);
  /**
   * Stores the given rectangle itself, so later four-argument calls modify the caller's object.
   */
  public void setHotspot(Rectangle r)
  {
    hotspot = r;
  }

  public void setHotspot(int x, int y, int w, int h)
  {
    hotspot.setRect(x,y,w,h);
  }

  public Rectangle getHotspot()
  {
    return hotspot;
  }

  /**
   * Static, so setFillIconColor changes the fill for every label at once.
   */
  public static Color fillColor = Color.white;
  static BufferedImage  addButton;
  static BufferedImage  dirClosedButton;
  static BufferedImage  dirOpenButton;

  protected Color fillIconColor()
  {
    return fillColor;
  }
  
  protected void setFillIconColor(Color c)
  {
    LibraryFileLabel.fillColor = c;
  }

  /**
   * Anchors the button to the bottom-right corner of b, using the add button's size for all three
   * images. When not pressed, the size grows by one pixel each way, which moves the image up and
   * left, so pressing shifts it one pixel down-right. With b = (0,0,100,40) and a 16 by 16 button,
   * the unpressed button draws at (83,23) with a 17 by 17 hotspot. Unselected containers show a
   * closed folder and leave the hotspot unchanged.
   */
  public static void paintHotspot(Graphics g,LibraryFileLabel l,boolean isSelected,Rectangle b)
  {
    boolean isDir = l.getLibraryObject().isContainer();
    if (isSelected)
    {
      int bw, bh;
      int x,y,w,h;
      bw = addButton.getWidth();
      bh = addButton.getHeight();
      x = b.x;
      y = b.y;
      w = b.width;
      h = b.height;
      if (!l.isPressed) { bw++; bh++;}
      if (isDir)
      {
        g.drawImage(dirOpenButton, x+(w-bw), y+(h-bh), null);
      }
      else
      {
        g.drawImage(addButton, x+(w-bw), y+(h-bh), null);
      }
      l.setHotspot(x+(w-bw), y+(h-bh), bw, bh);
    }
    else if (isDir)
    {
      int bw, bh;
      int x,y,w,h;
      bw = addButton.getWidth();
      bh = addButton.getHeight();
      x = b.x;
      y = b.y;
      w = b.width;
      h = b.height;
      g.drawImage(dirClosedButton, x+(w-bw), y+(h-bh), null);
    }
  }

  /******************************
   * ClassCache (for resources) *
   ******************************/
  static Class classCache;

  /**
   * Loads the button images through the nested UI class, so the relative "resources/" paths
   * resolve against this package.
   */
  static
  {
    Class clazz = classCache;
    if (clazz==null)
    {
      try { clazz=Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI"); }
      catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      classCache = clazz;
    }
    addButton = ImageUtilities.getBufferedImage(clazz.getResource("resources/buttonLibraryInsert.png")); 
    clazz = classCache;
    if (clazz==null)
    {
      try { clazz=Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI"); }
      catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      classCache = clazz;
    }
    dirClosedButton = ImageUtilities.getBufferedImage(clazz.getResource("resources/buttonLibraryFolder.png")); 
    clazz = classCache;
    if (clazz==null)
    {
      try { clazz=Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI"); }
      catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      classCache = clazz;
    }
    dirOpenButton = ImageUtilities.getBufferedImage(clazz.getResource("resources/buttonLibraryOFolder.png")); 
  }
  static class LibraryFileLabelUI extends BasicLabelUI
  {
    LibraryFileLabel label;
    Rectangle drawBounds;
    final LibraryFileLabel owner;

    public LibraryFileLabelUI(LibraryFileLabel lfl, LibraryFileLabel label)
    {
      this.owner = lfl;
      drawBounds = new Rectangle(0,0,0,0);
      this.label = label;
    }

    /**
     * The bounds are the label width less 5, and half the height plus half the button height,
     * which centres the button vertically. For a height of 40 and a 16-pixel button the bounds are
     * 28 high, and the unpressed button starts at y 11.
     */
    public void paint(Graphics g,JComponent c)
    {
      super.paint(g,c);
      double hb = (double)addButton.getHeight()*.5;
      double hh = (double)c.getHeight()*.5;
      drawBounds.setRect(0,0,
                         label.getWidth() - 5,
                         hh + hb);
      LibraryFileLabel.paintHotspot(g,label,label.isSelected(),drawBounds);
    }
  }


  /*******************
   * ActionListeners *
   *******************/
  Vector listeners = new Vector();
  public void addActionListener(ActionListener actionListener)
  {
    listeners.add(actionListener);
  }
  public void removeListener(ActionListener actionListener)
  {
    listeners.remove(actionListener);
  }
  /**
   * Calls listeners synchronously, in the order they were added.
   */
  public void fireActionListeners(ActionEvent e)
  {
    for (int i=0; i<listeners.size(); i++)
    {
      ActionListener a = (ActionListener)listeners.get(i);
      a.actionPerformed(e);
    }
  }
}
