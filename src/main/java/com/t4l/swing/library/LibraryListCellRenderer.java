/*
 * Renders each LibraryFileLabel in the library list through one of two reusable painting
 * components chosen by the panel's view mode. Icon mode draws a thumbnail tile with the name
 * centred below it. List mode draws a row with a small icon, the name and, when the row is
 * selected, a child count. The renderer also sets the label's own selection state, which the
 * label's mouse handling relies on. Each component ends by calling LibraryFileLabel.paintHotspot,
 * so the button rectangle matches what was drawn, and long names are shortened with "..." until
 * they fit.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.swing.resources.Messages;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class LibraryListCellRenderer extends DefaultListCellRenderer
{
  int inset = 5;
  boolean showText = true;
  LibraryPanel panel;
  Border emptyBdr;
  ThumbnailComponent renderer;
  ListViewThumbnailComponent listRenderer;

  protected Color selectedColor = (Color)SystemColor.textHighlight;
  protected Color lightSelectedColor = new Color(211,243,255);

  public LibraryListCellRenderer(LibraryPanel panel)
  {
    // On Windows the list-mode selection background is a fixed light blue instead of the system
    // highlight colour.
    if (OSTricks.usingWindows)
      selectedColor = new Color(152,184,254);
    this.panel = panel;
    emptyBdr = BorderFactory.createEmptyBorder(inset,inset,inset,inset);
    renderer = new ThumbnailComponent(this);
    listRenderer = new ListViewThumbnailComponent(this);
  }

  /**
   * A null value yields null, and a disabled list never shows selection. The same two components
   * are returned for every cell, so their state only has to last for one paint. A mode other than
   * list or icon returns the label itself.
   */
  public Component getListCellRendererComponent(JList list, Object value,  
                                                int index, boolean isSelected, 
                                                boolean hasFocus)
  {
    if (value==null) return null;
 
    if (!list.isEnabled()) isSelected = false;

    if (!(value instanceof LibraryFileLabel))
    {
      throw new IllegalArgumentException("Only LibraryFileLabel can be used in the LibraryPanel. Cannon construct with: " + value.getClass());
    }

    LibraryFileLabel n = (LibraryFileLabel)value;
    int mode = panel.getViewMode();

    n.setBorder(emptyBdr);
    // Turns the label's hotspot and hotspot tooltips on or off.
    n.setSelected(isSelected);

    if (mode==LibraryPanel.LIST_MODE)
    {
      // The colours go on the label before setObject, because the list component copies the
      // label's background and opacity.
      n.setOpaque(true);
      n.setBackground(isSelected  ? selectedColor : SystemColor.text);
      n.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);

      listRenderer.setObject(n);
      listRenderer.setSelected(isSelected);
      listRenderer.setFocused(hasFocus);
      return listRenderer;
    }
    else if (mode==LibraryPanel.ICON_MODE)
    {
      n.setOpaque(false);

      renderer.setObject(n);
      renderer.setSelected(isSelected);
      renderer.setFocused(hasFocus);
      return renderer;
    }

    return n;
  }

  static class ThumbnailComponent extends JComponent
  {
    Insets pad = new Insets(5,5,10,10);
    int lastTextOffset = -1;

    LibraryFileLabel n;
    boolean selected = false;
    boolean focused = false;
    Dimension d = new Dimension();
    Color selectedColor;
    SimpleTextBox stb;
    Rectangle drawBounds;
    final LibraryListCellRenderer owner;

    public ThumbnailComponent(LibraryListCellRenderer owner)
    {
      this.owner = owner;
      selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
      stb = new SimpleTextBox("Default", 11f, "Text", Color.black, true);
      drawBounds = new Rectangle(0,0,0,0);
      setBackground(UIManager.getColor("Panel.background"));
      setOpaque(true);
    }

    public void setObject(LibraryFileLabel n)
    {
      this.n = n;
      setPreferredSize(n.getPreferredSize());
    }
    public void setSelected(boolean b)
    {
      selected = b;
    }
    public void setFocused(boolean b)
    {
      focused = b;
    }

    /**
     * The pad translation puts the thumbnail at (pad.left, pad.top). d.width is the width left
     * after padding, and d.height is the image height scaled to that width plus one. Both guard
     * the drawing, and d.width also caps the name width. For a component 84 wide and a 64 by 48
     * image, d.width is 69 and d.height is 52.
     */
    protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      if (n==null) return;

      Graphics2D g2 = (Graphics2D)g;
      g2.translate(pad.left, pad.top);
      BufferedImage bi = (BufferedImage)((ImageIcon)n.getIcon()).getImage();
      int objWidth = bi.getWidth(null);
      int objHeight = bi.getHeight(null);

      d.width = getWidth() - pad.left - pad.right;
      float widthProportion = (float)( (float)d.width / (float)objWidth );
      d.height = (int)(widthProportion*objHeight + 1.0f);

      if (d.width>0 && d.height>0)
      {
        // Unselected tiles get two faint shadow outlines; a selected tile gets the focus ring
        // instead.
        if (!selected)
        {
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2.setColor(new Color(0,0,0,20));
          g2.setStroke(new BasicStroke(2));
          g2.draw(new RoundRectangle2D.Float(-2, -1, bi.getWidth()+3, bi.getHeight()+2, 3f, 3f));
          g2.setColor(new Color(0,0,0,30));
          g2.setStroke(new BasicStroke(1));
          g2.draw(new RoundRectangle2D.Float(-1, 0, bi.getWidth()+1, bi.getHeight()+0, 3f, 3f));
        }
        else
        {
          MiscAWT.paintFocus(g2, new RoundRectangle2D.Float(-1, 0, bi.getWidth()+1, bi.getHeight()+0, 3f, 3f));
        }

        g2.drawImage(bi, 0, 0, null);

        // Moving back by pad.left leaves only the top offset, so the text box x values below are
        // relative to the component's left edge.
        g2.translate(-pad.left, 0);
        String s = n.getText();
        // An empty name becomes a space so the text box still has a line to measure.
        if (s.length()==0) s = " ";
        stb.setText(s);

        float height = stb.getHeight(g2, getWidth());
        float width = stb.getWidth(g2);
        // Each pass drops the last word and adds "...". For a name with no spaces and more than
        // five characters, it cuts four characters, the earlier "..." included, and adds "..."
        // again, a net loss of one character. Otherwise it settles on "...", which ends the loop
        // even if that is still too wide. For example, "Summer holiday" becomes "Summer...", then
        // "Summe...", "Summ..." and so on down to "...".
        while (width >= d.width && !s.equals("..."))
        {
          if (s.indexOf(' ')!=-1)
          {
            s = s.substring(0, s.lastIndexOf(' '));
            s = s + "...";
          }
          else if (s.length() > 5)
          {
            s = s.substring(0, s.length() - 4);
            s = s + "...";
          }
          else
          {
            s = "...";
          }
          stb.setText(s); 
          width = stb.getWidth(g2);
        }
       
        lastTextOffset = bi.getHeight() + 3 + pad.top;
        // The box spans the padded width plus five pixels on each side and starts three pixels
        // under the image. It centres the text horizontally and aligns it to the top. The height
        // was measured on the untruncated name.
        stb.bounds = new Rectangle2D.Float(pad.left - 5, 
                                           bi.getHeight() + 3,
                                           d.width + 10, 
                                           height);
        stb.setHorizontalAlignment(0.5f);
        stb.setVerticalAlignment(0.0f);
        stb.draw(g2,false,false);
        if (!isOpaque())
        {
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                              RenderingHints.VALUE_ANTIALIAS_ON);
          Shape textBackground = new RoundRectangle2D.Float(
                                      (float)stb.bounds.getX()-3, 
                                      (float)stb.bounds.getY()-3, 
                                      (float)stb.bounds.getWidth()+6, 
                                      (float)stb.bounds.getHeight()+6,
                                      8f,8f);
          // DstOver paints the rounded highlight behind the text already drawn; SrcOver is
          // restored afterwards.
          g2.setComposite(AlphaComposite.DstOver);
          g2.setColor(new Color(0, 0, 0, 50));
          g2.draw(textBackground);
          g2.setColor(SystemColor.textHighlight);
          g2.fill(textBackground);
          g2.setComposite(AlphaComposite.SrcOver);
        }

        // Undoing the top offset returns to component coordinates. The hotspot bounds start at
        // (pad.left, pad.top) and add the pads again to the size. With a 64 by 48 image and pads
        // of 5, the corner is (74,58) and an unpressed 16-pixel button sits at (57,41).
        g2.translate(0, -pad.top);

        drawBounds.setRect(pad.left,
                           pad.top,
                           pad.left + bi.getWidth(),
                           pad.top + bi.getHeight());
        LibraryFileLabel.paintHotspot(g2,n,selected,drawBounds);
      }
      else
      {
        // Undoes the pad translation when the computed area is empty.
        g2.translate(-pad.left, -pad.top);
      }
    }
  }
  static class ListViewThumbnailComponent extends JComponent
  {
    Insets pad = new Insets(2, 2, 10, 10);
    int lastTextOffset = -1;

    LibraryFileLabel n;
    boolean selected = false;
    boolean focused = false;
    Dimension d = new Dimension();
    Color selectedColor;
    StyledTextBox stb;
    Rectangle drawBounds;
    final LibraryListCellRenderer owner;

    public ListViewThumbnailComponent(LibraryListCellRenderer owner)
    {
      this.owner = owner;
      selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
      stb = new StyledTextBox();
      drawBounds = new Rectangle(0,0,0,0);
      setBackground(UIManager.getColor("Panel.background"));
      setOpaque(true);
    }

    /**
     * Copies the background and opacity that getListCellRendererComponent has just set on the
     * label for selection.
     */
    public void setObject(LibraryFileLabel n)
    {
      this.n = n;
      setPreferredSize(n.getPreferredSize());
      this.setBackground(n.getBackground());
      this.setOpaque(n.isOpaque());
    }
    public void setSelected(boolean b)
    {
      selected = b;
    }
    public void setFocused(boolean b)
    {
      focused = b;
    }

    protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      if (n==null) return;

      Graphics2D g2 = (Graphics2D)g;

      g2.setColor(n.getBackground());
      g2.fillRect(0,0,getWidth(),getHeight());

      BufferedImage bi = (BufferedImage)((ImageIcon)n.getIcon()).getImage();
      int objWidth = bi.getWidth(null);
      int objHeight = bi.getHeight(null);
      int hotspotWidth = LibraryFileLabel.addButton.getWidth();

      // Recomputed on every paint to centre the icon vertically: a 40-pixel row and a 32-pixel
      // icon give 4.
      pad.top = (int)(((double)this.getHeight() - (double)objHeight) * .5);
      g2.translate(pad.left, pad.top);

      d.width = getWidth() - pad.left - pad.right;
      float widthProportion = (float)( (float)d.width / (float)objWidth );
      d.height = (int)(widthProportion*objHeight + 1.0f);

      if (d.width>0 && d.height>0)
      {
        g2.drawImage(bi, 0, 0, null);
        g2.translate(-pad.left, 0);
        String s = n.getText();
        if (s.length()==0) s = " ";
        stb.setText(s);

        float height = stb.getHeight(g2, getWidth());
        float width = stb.getWidth(g2);
        int stbLeft = pad.left + bi.getWidth() + 3;
        // The name must fit between its left edge, three pixels past the icon, and the button
        // width reserved at the right. The shortening steps are the same as in the tile view.
        while (width >= getWidth() - stbLeft - hotspotWidth && !s.equals("..."))
        {
          if (s.indexOf(' ')!=-1)
          {
            s = s.substring(0, s.lastIndexOf(' '));
            s = s + "...";
          }
          else if (s.length() > 5)
          {
            s = s.substring(0, s.length() - 4);
            s = s + "...";
          }
          else
          {
            s = "...";
          }
          stb.setText(s); 
          width = stb.getWidth(g2);
        }
       
        lastTextOffset = bi.getHeight() + 3 + pad.top;
        
        stb.bounds = new Rectangle2D.Float(stbLeft, 
                                           0, 
                                           getWidth()-pad.left-pad.right, 
                                           height);
        stb.setHorizontalAlignment(0f);
        stb.setVerticalAlignment(0.5f);
        stb.setAttributes(0, s.length(), 
                             null, 
                             n.getForeground(), 
                             "Default", 
                             11f, 
                             Boolean.FALSE, 
                             Boolean.FALSE, 
                             Boolean.FALSE, 
                             Boolean.FALSE, 
                             Boolean.FALSE, 
                             Boolean.FALSE, 
                             null, null);
        // A selected row whose count is zero or more gets a second line with the count at 10
        // points. For "Photos", the line break goes in at index 6, and the count styling starts at
        // index 7 and spans the count text.
        if (n.isSelected())
        {
          int c = n.getLibraryObject().getChildCount();
          if (c>=0)
          {
            String m = ""+c+" ";
            if (c==1)
              m+=Messages.getString("Library.DirectoryItem"); 
            else
              m+=Messages.getString("Library.DirectoryItems");  
            stb.insert(s.length(), "\n"+m);
            stb.setAttributes(s.length()+1, s.length()+1+m.length(), 
                                 null, 
                                 n.getForeground(), 
                                 "Default", 
                                 10f, 
                                 Boolean.FALSE, 
                                 Boolean.TRUE, 
                                 Boolean.FALSE, 
                                 Boolean.FALSE, 
                                 Boolean.FALSE, 
                                 Boolean.FALSE, 
                                 null, null);
          }
        }
        // The full text height, including any count line, centres the block vertically. The
        // translation, including the x shift of twice pad.left, applies only while drawing and is
        // undone afterwards.
        float sh = stb.getHeight(g2);
        g2.translate(-pad.left, -pad.top);
        g2.translate(pad.left+pad.left, (getHeight()-sh)*0.5f);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        stb.draw(g2, false, false);
        g2.translate(-pad.left-pad.left, -(getHeight()-sh)*0.5f);
        
        // Uses the same bounds as the label's own UI delegate, keeping the button vertically
        // centred and five pixels in from the right edge.
        double hb = (double)LibraryFileLabel.addButton.getHeight()*.5;
        double hh = (double)this.getHeight()*.5;
        drawBounds.setRect(0,0,
                           getWidth() - 5,
                           hh + hb);
        LibraryFileLabel.paintHotspot(g2,n,selected,drawBounds);
      }
      else
      {
        g2.translate(-pad.left, -pad.top);
      }
    }
  }
}
