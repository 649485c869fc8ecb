package com.obberex;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;

/** A JPanel for painting an image. */
public class ImagePanel extends JPanel {
    /**
     * Cached image. When imageName is set, getImage reloads it on every call and overwrites this
     * field.
     */
    Image image;
    boolean fill;
    boolean selected = false;
    String imageName;
    float lifetime;
    boolean selectable;
    int borderThickness = 0;
    public Color borderColor = Color.black;
    
    /** Creates a new instance of ImagePanel */
    public ImagePanel(String imageName, float lifetime) {
        setImage(imageName, lifetime);
    }
    
    public void setImage(String imageName, float lifetime) {
        this.imageName = imageName;
        this.lifetime = lifetime;
        Image img = getImage();
        setImage(img);
    }
    
    public Image getImage() {
        // Because of this reload, an image passed to setImage(Image) is replaced on the next
        // getImage whenever a name was set earlier.
        if(imageName!=null)
            this.image = ImageUtilities.getImage(imageName);
        return image;
    }
    
    /** Creates a new ImagePanel at the given dimensions which has no image.
     *  Call <code>setImage(String, float)</code> to show an image at some point.
     */
    public ImagePanel(Dimension d) {
        // Border thickness is still 0 here, so the given size is used unchanged. The Dimension
        // passed in is modified in place.
        setImageSize(d);
    }
    
    /** Creates a new instance of ImagePanel */
    public ImagePanel(Image image) {
        setImage(image);
        setImageSize();
    }

    /** Sets the image.  Directly sets the <code>image</code> field and calls <code>repaint()</code>. */
    public void setImage(Image image) {
        this.image = image;
        Dimension d = new Dimension(image.getWidth(null)+borderThickness*2, image.getHeight(null)+borderThickness*2);
        if(this.selectable) {
            d.width += 4;
            d.height += 4;
        }
        // The size is the image size plus the border on each side; a 100x50 image with border 3
        // gives 106x56.
        setMinimumSize(d);
        setPreferredSize(d);
        repaint();
    }
    
    /** Does something almost exactly like <code>setImageSize()</code>, except
     *  you've specified the new dimensions directly.
     */
    private void setImageSize(Dimension d) {
        d.width += borderThickness*2;
        d.height += borderThickness*2;
        setMinimumSize(d);
        setPreferredSize(d);
    }
    
    /** Sets the minimum and preferred size to the size of the current image
     *  plus the border thickness on each side.
     */
    private void setImageSize() {
        setImageSize(new Dimension(getImage().getWidth(null), getImage().getHeight(null)));
    }
    
    /** A selectable image panel is painted with a 2 pixel inset and can have its
     *  <code>selected</code> property set to true.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Runs setImage again so the panel size is recomputed after the flag changes.
        setImage(getImage());
    }
    
    public boolean getSelectable() { return selectable; }

    /** Sets a border thickness and updates the panel size. */
    public void setBorderThickness(int t) { this.borderThickness = t; if(getImage()!=null) setImageSize(); }
    
    /** Paints the image, then the components added to the panel over it.
     * If <code>selected</code> is true, also draws the image again with a translucent composite.
     * If <code>fill</code> is true, will resize the image to occupy the entire panel (ignoring proper aspect ratio).
     */
    public void paint(Graphics g) {
        Image image = getImage();
        if (image==null) { super.paint(g); return; }
        int x = borderThickness;
        int y = borderThickness;
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if(fill) {
            // Fill covers the panel less the border on each side; a panel 200 wide with border 3
            // draws the image 194 wide.
            width = this.getWidth()-2*borderThickness;
            height = this.getHeight()-2*borderThickness;
        }
        if(selectable) {
            // A selectable panel insets the image by 2; with fill the drawn size shrinks by 4 so
            // the inset holds on both sides.
            x+=2; y+=2;
            if(fill) {
                width-=4; height-=4;
            }
        }
        // A drawing error is logged and painting continues, so the border and the selection
        // overlay still draw.
        try {
            g.drawImage(image, x, y, width, height, null);
        } catch (Exception e) {
            System.err.println("The following error occurred but was ignored while painting an ImagePanel:");
            ErrorManager.println(e);
        }
        // Draws one rectangle per pixel of thickness, growing outward from the image corner. Sizes
        // come from the image itself, not the fill size: ring b spans width-1+2b.
        for(int b = 0; b < borderThickness; b++) {
            g.setColor(borderColor);
            g.drawRect(x-b, y-b, image.getWidth(null)-1+b*2, image.getHeight(null)-1+b*2);
        }
        if(selected) {
            Graphics2D g2 = (Graphics2D)g;
            Composite c = g2.getComposite();

            // DST_OUT at 0.6 erases 60% of what was just drawn wherever the image is opaque, so
            // the selected image appears faded.
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.DST_OUT, .6f);
            g2.setComposite(ac);
            g.drawImage(image, x, y, width, height, null);
            // Restores the composite so later painting on this Graphics is unaffected.
            g2.setComposite(c);
        }
        paintChildren(g);
    }
    
    /** Does nothing if the panel is not selectable.  Otherwise sets
     *  the 'selected' property and repaints.
     */
    public void setSelected(boolean b) {
        // setSelectable(false) does not reset selected; it only blocks later changes.
        if(!selectable) return;
        selected = b;
        repaint();
    }
    
    /** Sets the fill property, then repaints. */
    public void setFill(boolean b) {
        this.fill = b;
        repaint();
    }
    /** If true, paints the image at the panel's
     *  width and height, otherwise only at
     *  the image's width and height.
     */
    public boolean getFill() {
        return fill;
    }

    /** This is a bit of a misnomer.  This property refers to whether
     *  a panel has been selected, not whether or not the panel may
     *  be selected (e.g. <code>getSelectable()</code>).
     */
    public boolean isSelected() {
        return selected;
    }
}
