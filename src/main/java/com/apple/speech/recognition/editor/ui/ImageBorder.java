/*
 * Paints a component border by slicing an image: the image's four corners are copied unscaled into
 * the component's corners, and the strips between them are stretched along each edge, with the
 * slice sizes taken from the insets. The image is loaded as soon as its source is set, either as a
 * class-path resource or from a full URL, and its pixel size is cached for the slicing. If loading
 * fails the image is null and nothing is painted. The area inside the insets is never drawn, so
 * the component paints its own centre.
 */
package com.apple.speech.recognition.editor.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.border.AbstractBorder;

public class ImageBorder extends AbstractBorder implements ImageObserver {
    private String fURL = null;
    /**
     * The insets serve both as slice sizes in the image and as the border thickness reported to
     * layout; both getters return this same object, so changing it changes the border.
     */
    private Insets fInsets = new Insets(8, 8, 8, 8);
    private Image fImage;
    private int fWidth;
    private int fHeight;

    public ImageBorder() {
    }

    public ImageBorder(String url) {
        setImageSource(url);
    }

    public String getImageSource() {
        return fURL;
    }

    /**
     * Treats the string as a class-path resource name, resolved through this class's loader.
     */
    public void setImageSource(String url) {
        fURL = url;
        init(true);
    }

    /**
     * Treats the string as a complete URL instead of a resource name.
     */
    public void setImageURL(String url) {
        fURL = url;
        init(false);
    }

    public Insets getBorderInsets(Component c) {
        return fInsets;
    }

    public Insets getBorderInsets() {
        return fInsets;
    }

    public void setBorderInsets(Insets insets) {
        fInsets = insets;
    }

    /**
     * Returning false tells the image machinery that this observer wants no further loading
     * updates.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return false;
    }

    /**
     * Loads through ImageIcon so the width and height are known before painting; any failure is
     * printed and leaves no image.
     */
    private void init(boolean relative) {
        try {
            URL url = null;
            if (relative) {
                Class c = getClass();
                ClassLoader l = c.getClassLoader();
                url = l.getResource(fURL);
            } else {
                url = new URL(fURL);
            }
            ImageIcon icon = new ImageIcon(url);
            fImage = icon.getImage();
            fWidth = icon.getIconWidth();
            fHeight = icon.getIconHeight();
        } catch (Throwable t) {
            t.printStackTrace();
            fImage = null;
        }
    }

    /**
     * Example with 8-pixel insets, a 32x32 image and a 100x50 component: the top-left corner
     * copies image pixels 0..8 to 0..8, the top edge stretches image x 8..24 across component x
     * 8..92, and the right edge stretches image y 8..24 down component y 8..42.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (fImage == null)
            return;

        // top left
        g.drawImage(fImage,
                    0, 0, // dx1, dy1
                    fInsets.left, fInsets.top, // dx2, dy2
                    0, 0, // sx1, sy1
                    fInsets.left, fInsets.top, // sx2, sy2
                    null);
        // top right
        g.drawImage(fImage,
                    width - fInsets.right, 0,           // dx1, dy1
                    width, fInsets.top,                 // dx2, dy2
                    fWidth - fInsets.right, 0,  // sx1, sy1
                    fWidth, fInsets.top,                // sx2, sy2
                    null);
        // bottom left
        g.drawImage(fImage,
                    0, height - fInsets.bottom, // dx1, dy1
                    fInsets.left, height,   // dx2, dy2
                    0, fHeight - fInsets.bottom,// sx1, sy1
                    fInsets.left, fHeight,// sx2, sy2
                    null);
        // bottom right
        g.drawImage(fImage,
                    width - fInsets.right, height - fInsets.bottom, // dx1, dy1
                    width, height,   // dx2, dy2
                    fWidth - fInsets.right, fHeight - fInsets.bottom,// sx1, sy1
                    fWidth, fHeight,// sx2, sy2
                    null);
        // top edge
        g.drawImage(fImage,
                    fInsets.left, 0,                    // dx1, dy1
                    width - fInsets.right, fInsets.top, // dx2, dy2
                    fInsets.left, 0,                    // sx1, sy1
                    fWidth - fInsets.right, fInsets.top,// sx2, sy2
                    null);
        // bottom edge
        g.drawImage(fImage,
                    fInsets.left, height - fInsets.bottom,      // dx1, dy1
                    width - fInsets.right, height,              // dx2, dy2
                    fInsets.left, fHeight - fInsets.bottom,     // sx1, sy1
                    fWidth - fInsets.right, fHeight,            // sx2, sy2
                    null);
        // left
        g.drawImage(fImage,
                    0, fInsets.top,                 // dx1, dy1
                    fInsets.left, height - fInsets.bottom,// dx2, dy2
                    0, fInsets.top,                 // sx1, sy1
                    fInsets.left, fHeight - fInsets.bottom,// sx2, sy2
                    null);
        // right
        g.drawImage(fImage,
                    width - fInsets.right, fInsets.top,          // dx1, dy1
                    width, height - fInsets.bottom,     // dx2, dy2
                    fWidth - fInsets.right, fInsets.top,         // sx1, sy1
                    fWidth, fHeight - fInsets.bottom,   // sx2, sy2
                    null);
    }
}
