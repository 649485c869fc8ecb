package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.resources.Messages;
import com.t4l.swing.ProgressMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints an array of Paintables, optionally placing several of them on one
 * page in rows and columns. Page settings are read from the roaming
 * preferences.
 */
public class Print implements Printable {

    /*
     * INSTANCE VARIABLES
     */

    Paintable[] paintable;

    /*
     * STATIC CONSTANTS
     */

    public static float FIT_TO_PAGE = 1.0f;

    public static float HALF_PAGE = 0.5f;

    public static String SCALE = "print.pageformat.scale";
    public static String SCALING = "print.pageformat.scaling";
    public static String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
    public static String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";

    public static String ORIENTATION = "print.pageformat.orientation";

    public static String MARGIN_TOP = "print.pageformat.margin.top";
    public static String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
    public static String MARGIN_LEFT = "print.pageformat.margin.left";
    public static String MARGIN_RIGHT = "print.pageformat.margin.right";

    public static String COLUMNS = "print.pageformat.columns";

    public static String ROWS = "print.pageformat.rows";

    public static String COLLAPSESPACE = "print.pageformat.collapsespace";

    /*
     * STATIC UTILITY METHODS
     */

    /**
     * Stores the given print settings in the preferences and prints the
     * object.
     * 
     * @param paintableOb
     *            The object to print.
     * @param scaleValue
     *            Use 0-1.0 to shrink, use 1.0 and > to magnify. Use -1 to shrink
     *            the page as necessary so the item fits on a page.
     * @param orientation
     *            0 landscape, 1 portrait, 2 reverse landscape.
     * @param blocking
     *            If true, printing runs on the calling thread and this method
     *            returns when it is done. If false, printing runs on a new
     *            thread and we return immediately.
     */
    public static void printPaintable(Paintable paintableOb, float scaleValue, int orientation,
            int columns, int rows, boolean blocking) throws Exception {
        PreferenceManager.roaming.setFloat(Print.SCALE, scaleValue);
        PreferenceManager.roaming.setInt(Print.ORIENTATION, orientation);
        // Zero or a negative count leaves the stored column or row count unchanged.
        if (columns > 0)
            PreferenceManager.roaming.setInt(Print.COLUMNS, columns);
        if (rows > 0)
            PreferenceManager.roaming.setInt(Print.ROWS, rows);
        printPaintable(paintableOb, blocking);
    }

    /**
     * Quick method for simple objects implementing Paintable. You can't really
     * switch between scaled settings with this method.
     */
    public static void printPaintable(Paintable paintableOb, boolean blocking) throws Exception {
        printPaintable(new Paintable[] { paintableOb }, blocking);
    }

    /**
     * Prints the given objects without an owner frame, so no progress dialog
     * is shown.
     */
    public static void printPaintable(final Paintable[] paintable, final boolean blocking)
            throws Exception {
        printPaintable(null, paintable, blocking);
    }

    public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintables,
            final boolean blocking) throws Exception {

        // The array is copied because the pre-Tiger Mac path replaces entries with image
        // paintables, and the caller's array must not change.
        final Paintable[] paintable = new Paintable[paintables.length];
        for (int i = 0; i < paintables.length; i++) {
            paintable[i] = paintables[i];
        }

        Runnable runnable = new Runnable() {

            public void run() {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                boolean doPrint = printerJob.printDialog();

                if (doPrint) {
                    ProgressMonitor progressMonitor = null;
                    // A progress dialog is only shown for non-blocking prints that have an owner
                    // frame.
                    if (!blocking && owner != null) {
                        progressMonitor = owner.showProgressMonitor(Messages.getString("Print.DialogTitle"), Messages.getString("Print.DialogTitle")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    if (progressMonitor != null) {
                        try {
                            // The short pause gives the progress dialog time to appear before the
                            // work starts.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Thread.yield();
                        }
                        progressMonitor.setMaximum(paintable.length);
                    }

                    // do pre-printing stuff, etc.
                    if (paintable.length > 0 && OSTricks.usingMac && !OSTricks.usingTigerOrLater) {
                        for (int i = 0; i < paintable.length; i++) {

                            if (progressMonitor != null) {
                                if (progressMonitor.isCancelled()) {
                                    throw new UserCancelledException();
                                }
                                progressMonitor
                                        .setNote(Messages.getString("Print.DialogMessagePrepping1") + (i + 1) + Messages.getString("Print.DialogMessagePrepping2") + paintable.length); //$NON-NLS-1$ //$NON-NLS-2$
                                progressMonitor.setProgress(i);
                            }

                            // Before Tiger on the Mac, canvases are printed from an image taken
                            // from the checked-out pool. The finally block below returns those
                            // images to the pool.
                            if (paintable[i] instanceof VisualCanvas) {
                                // on Mac before Tiger, render the canvas into
                                // a BufferedImage and print that instead
                                VisualCanvas vc = (VisualCanvas) paintable[i];
                                // Painting can change the cache state, so it is saved here and the
                                // cache is rebuilt afterwards.
                                boolean isCached = vc.isCached();
                                BufferedImage b = ImageUtilities.checkoutImage(vc.getWidth(), vc
                                        .getHeight(), BufferedImage.TYPE_INT_ARGB, true);
                                Graphics2D g = b.createGraphics();
                                vc.paint(g, true);
                                g.dispose();
                                BufferedImagePaintable bip = new BufferedImagePaintable(b);
                                paintable[i] = bip;
                                if (isCached)
                                    vc.cache();
                            }
                        }
                    }

                    if (progressMonitor != null) {
                        if (paintable.length == 1) {
                            progressMonitor.setNote(Messages
                                    .getString("Print.DialogMessagePrintingPage")); //$NON-NLS-1$
                        } else {
                            progressMonitor.setNote(Messages
                                    .getString("Print.DialogMessagePrintingPages")); //$NON-NLS-1$
                        }
                    }

                    PageFormat pageFormat = printerJob.defaultPage();
                    Print printable = new Print(paintable);

                    // pull up the default margins defined in the pageformat
                    // margins
                    Paper paper = pageFormat.getPaper();

                    float mleft = PreferenceManager.roaming.getFloat(MARGIN_LEFT, (float) paper
                            .getImageableX());
                    float mtop = PreferenceManager.roaming.getFloat(MARGIN_TOP, (float) paper
                            .getImageableY());
                    float mright = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, (float) (paper
                            .getWidth()
                            - paper.getImageableWidth() - paper.getImageableX()));
                    float mbottom = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, (float) (paper
                            .getHeight()
                            - paper.getImageableHeight() - paper.getImageableY()));
                    // Margins stored in the preferences override the printer defaults. The
                    // imageable size is whatever remains of the paper after the margins are taken
                    // off.
                    int imageableWidth = (int) (paper.getWidth() - mright - mleft);
                    int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);

                    // we don't know yet what the real orientation will be, so
                    // set the area this way - will be offset later
                    paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
                    pageFormat.setPaper(paper);

                    int orientation = PreferenceManager.roaming.getInt(ORIENTATION, 0);
                    pageFormat.setOrientation(orientation);
                    printable.setOrientation(orientation);

                    // the shrinking/expanding printSize 1.0=100%
                    // If no scale parameter has been set, then auto-scale the
                    // view onto the page
                    float scale = PreferenceManager.roaming.getFloat(SCALE, -1f);

                    // A stored scale of zero or less means fit to page. The first item is fitted
                    // into the imageable area of the oriented page. For example, a 540x720 area
                    // and an 1080x720 item give min(0.5, 1.0) = 0.5. Only the first item is used
                    // for this, so larger later items can overflow.
                    if (scale <= 0) {
                        double pwidth = pageFormat.getImageableWidth();
                        double pheight = pageFormat.getImageableHeight();
                        double ratiox = pwidth / paintable[0].getWidth();
                        double ratioy = pheight / paintable[0].getHeight();
                        scale = (float) Math.min(ratiox, ratioy);
                        if (paintable[0] instanceof VisualCanvas) {
                            // the scaled print converts canvas pixels to 72 dpi later
                            scale = (float) (scale * (((VisualCanvas) paintable[0]).getResolution() / 72f));
                        }
                    }

                    printable.setScale(scale);
                    printable
                            .setScaling(PreferenceManager.roaming.getBoolean(Print.SCALING, true));
                    printable.setColumns(PreferenceManager.roaming.getInt(Print.COLUMNS, 1));

                    printable.setRows(PreferenceManager.roaming.getInt(Print.ROWS, 1));
                    printable.setCollapseSpace(PreferenceManager.roaming.getBoolean(
                            Print.COLLAPSESPACE, true));

                    try {
                        pageFormat.setOrientation(orientation);
                    } catch (IllegalArgumentException e) {
                        System.err
                                .println("Unknown Page Orientation " + orientation + " passed to Print."); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // The Print object is wrapped before it is handed to the printer job. The
                    // progress monitor is set afterwards, and that call also makes the dialog
                    // visible.
                    printerJob.setPrintable(new MacProxyPrintable(printable), pageFormat);
                    printable.setProgressMonitor(progressMonitor);

                    try {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Thread.yield();
                        }
                        printerJob.print();
                    } catch (PrinterException exception) {
                        exception.printStackTrace();
                    } finally {
                        System.out.println("Closing progress dialog");
                        // cleanup, etc.
                        for (int i = 0; i < paintable.length; i++) {
                            // Only the pooled images made in the pre-Tiger Mac step are returned
                            // here. This runs even when printing fails.
                            if (paintable[i] instanceof BufferedImagePaintable)
                                ImageUtilities
                                        .checkinImage(((BufferedImagePaintable) paintable[i])
                                                .getBufferedImage());
                        }
                        if (progressMonitor != null) {
                            progressMonitor.finish();
                            progressMonitor.setVisible(false);
                        }
                    }

                } else {
                    System.out.println("PrintDialog was cancelled");
                }

            }

        };

        // When not blocking, the dialog and the printing run on a new thread, and exceptions such
        // as a user cancel end that thread only.
        if (!blocking) {
            Thread t = new Thread(runnable);
            t.start();
        } else {
            runnable.run();
        }
    }

    /*
     * INSTANCE VARIABLES
     */

    /**
     * Monitor that shows the printing progress, may be null.
     */
    ProgressMonitor progressMonitor;

    /*
     * PUBLIC PROPERTIES
     */

    /**
     * Whether items are printed at the fixed scale factor (true) or fitted
     * into their cells (false).
     */
    boolean scaling = true;

    protected void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
        if (progressMonitor != null) {
            if (progressMonitor.isCancelled()) {
                throw new UserCancelledException();
            }
            progressMonitor.setMaximum(paintable.length);
            if (!progressMonitor.isVisible())
                progressMonitor.setVisible(true);
            progressMonitor.setIndeterminate(false);
        }
    }

    /**
     * Constructs the object.
     */
    public Print(Paintable[] paintable) {
        setPaintable(paintable);
    }

    /*
     * PROPERTIES
     */

    /**
     * Orientation for this printer print.
     */
    int orientation = PageFormat.LANDSCAPE;

    /**
     * Set the orientation of the printable area.
     * 
     * @param orientation
     *            0 landscape, 1 portrait, 2 reverse landscape
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Get the orientation of the printable area.
     * 
     * @return int 0 landscape, 1 portrait, 2 reverse landscape
     */
    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Scale for larger or smaller prints.
     */
    float scale = 1.0f;

    /**
     * Set the scale value.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Get the scale value.
     */
    public float getScale() {
        return this.scale;
    }

    /**
     * Number of columns to print.
     */
    int columns = 1;

    /**
     * Set the number of columns to print.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Get the number of columns to print.
     */
    public int getColumns() {
        return this.columns;
    }

    /**
     * Number of rows to print.
     */
    int rows = 1;

    /**
     * Set the number of rows to print.
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Get the number of rows to print.
     */
    public int getRows() {
        return this.rows;
    }

    /**
     * Whether all items share one cell size.
     */
    boolean collapseSpace = true;

    /**
     * Automatically shrink the individual print blocks so that every other
     * block remains equally proportioned. This does not apply if scale-mode is
     * employed.
     */
    public void setCollapseSpace(boolean collapseSpace) {
        this.collapseSpace = collapseSpace;
    }

    /**
     * Return whether individual print blocks should remain same size, or whether
     * they should be resized according to scale.
     */
    public boolean isCollapseSpace() {
        return this.collapseSpace;
    }

    /**
     * Whether scaling is true or not.
     */
    public boolean isScaling() {
        return this.scaling;
    }

    /**
     * Sets whether to print objects at the fixed scale factor or to fit each
     * of them into its cell. Rows and Columns apply in both modes. Default is
     * yes.
     * 
     * @param scaling
     *            true means to use the fixed scale factor
     */
    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    /*
     * PAINTABLE
     */

    /**
     * Sets the Paintable object that will be printed.
     */
    public void setPaintable(Paintable[] paintable) {
        this.paintable = paintable;
    }

    /**
     * Gets the Paintable object that will be printed.
     */
    public Paintable[] getPaintable() {
        return paintable;
    }

    /*
     * PRINTABLE
     */

    /**
     * Gives the print method to the object. Printable interface method.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        } else {
            if (scaling) {
                return print_scaling(graphics, pageFormat, pageIndex);
            } else {
                double cellpadding = 5f;
                int ppp = rows * columns; // prints per page

                double cellwidth = pageFormat.getImageableWidth() / columns;
                double cellheight = pageFormat.getImageableHeight() / rows;

                int currow = 0;
                int curcol = 0;

                // give every item the same cell size, proportioned to the
                // largest item
                if (isCollapseSpace()) {
                    int maxwidth = 0;
                    int maxheight = 0;
                    for (int i = 0; i < paintable.length; i++) {
                        if (paintable[i].getWidth() > maxwidth)
                            maxwidth = paintable[i].getWidth();
                        if (paintable[i].getHeight() > maxheight)
                            maxheight = paintable[i].getHeight();
                    }
                    // Every cell keeps the aspect ratio of the largest width and largest height.
                    // For example, a 300x200 cell and a largest item of 600x200 give ratio
                    // min(0.5, 1.0) = 0.5, so every cell becomes 300x100. A zero width or height
                    // here gives an infinite ratio.
                    double cellratio = Math.min(cellwidth / maxwidth, cellheight / maxheight);
                    cellwidth = maxwidth * cellratio;
                    cellheight = maxheight * cellratio;
                }

                double ix = pageFormat.getImageableX();
                double iy = pageFormat.getImageableY();

                Paper paper = pageFormat.getPaper();

                // In landscape the page is rotated, so the bottom paper margin becomes the left
                // offset of the imageable area. This matches the margins that were set on the
                // portrait paper before the orientation was known.
                if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
                    double mbottom = paper.getHeight() - paper.getImageableHeight()
                            - paper.getImageableY();
                    ix = mbottom;
                }

                Graphics2D g = (Graphics2D) graphics;

                g.setRenderingHint(VisualComponent.KEY_RESOLUTION,
                        VisualComponent.VALUE_RESOLUTION_QUALITY);

                // A page exists only while its first item index falls inside the array. With 3
                // rows by 2 columns (6 per page) and 13 items, pages 0 to 2 print and page 3
                // returns NO_SUCH_PAGE, which ends the job.
                if (pageIndex * ppp < paintable.length) {
                    int intialpaintable = pageIndex * ppp;
                    for (int i = intialpaintable; i < intialpaintable + ppp
                            && i < paintable.length; i++) {

                        if (progressMonitor != null) {
                            if (progressMonitor.isCancelled()) {
                                throw new UserCancelledException();
                            }
                            // The print system may call print more than once for the same page, so
                            // the progress is only moved forward and never set back to a lower
                            // index.
                            if (i >= progressMonitor.getProgress()) {
                                progressMonitor.setProgress(i);
                            }
                        }
                        double cx = ix + curcol * cellwidth;
                        double cy = iy + currow * cellheight;

                        Paintable p = paintable[i];
                        boolean isCached = false;
                        if (p instanceof VisualComponent) {
                            // Drop the component's cache while it prints so it renders afresh at
                            // print quality. The cache is restored afterwards only if it was
                            // cached before.
                            isCached = ((VisualComponent) p).isCached();
                            ((VisualComponent) p).uncache();
                        }
                        Rectangle2D bounds;
                        boolean useUpperLeft;
                        if (p instanceof HasBounds) {
                            bounds = ((HasBounds) p).getBounds();
                            useUpperLeft = false;
                        } else {
                            useUpperLeft = true;
                            bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
                        }

                        AffineTransform oldTransform = g.getTransform();

                        Rectangle2D cellRect = new Rectangle2D.Double(cx + cellpadding, cy
                                + cellpadding, cellwidth - cellpadding, cellheight - cellpadding);
                        double centerX = cellRect.getCenterX();
                        double centerY = cellRect.getCenterY();

                        // Fit the item's bounds into the padded cell and keep its aspect ratio.
                        // For example, a 100x100 cell and 200x50 bounds give scale 0.5, drawn as
                        // 100x25 and centered.
                        double scale = Math.min(cellRect.getWidth() / bounds.getWidth(), cellRect
                                .getHeight()
                                / bounds.getHeight());

                        double pwidth = scale * bounds.getWidth();
                        double pheight = scale * bounds.getHeight();

                        Rectangle2D newRect = new Rectangle2D.Double(centerX - pwidth / 2, centerY
                                - pheight / 2, pwidth, pheight);
                        // now offset all of this so that the content gets
                        // drawn at this location
                        // and scaled correctly

                        AffineTransform newTransform = new AffineTransform(oldTransform);

                        // Maps the item's own bounds onto the centered rectangle, so HasBounds
                        // items drawn at their own origin land in the cell.
                        newTransform.concatenate(AffineTransformUtils.createTransform(bounds,
                                newRect));

                        // apply the transform to the graphics context
                        g.setTransform(newTransform);

                        // clip out to the bounds
                        Shape oldClip = g.getClip();
                        // The clip is set after the transform, so the bounds are given in the
                        // item's own coordinates.
                        g.clip(bounds);

                        p.paint(g, useUpperLeft);

                        // restore things to their previous states
                        g.setClip(oldClip);

                        g.setTransform(oldTransform);
                        // Undo the earlier uncache, but only for components that were cached
                        // before printing.
                        if (isCached)
                            ((VisualComponent) p).cache();

                        // Moves to the next cell in row order and wraps to the top of the page
                        // after the last row. The counters start again at zero on each print call.
                        if (rows > 1 || columns > 1) {
                            curcol++;
                            if (curcol >= columns) {
                                curcol = 0;
                                currow++;
                            }
                            if (currow >= rows)
                                currow = 0;
                        }
                    }
                    return PAGE_EXISTS;
                } else {
                    return NO_SUCH_PAGE;
                }
            }
        }
    }

    /**
     * Prints the page with every item drawn at the fixed scale factor.
     */

    public int print_scaling(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        }

        double cellpadding = 5f;
        int ppp = rows * columns; // prints per page

        // Cell width after padding. With 2 columns, a 540pt wide area and 5pt padding: (540 - 10 -
        // 5) / 2 = 262.5pt per cell.
        double cellwidth = (pageFormat.getImageableWidth() - (columns - 1) * cellpadding * 2f - cellpadding)
                / columns;
        double cellheight = (pageFormat.getImageableHeight() - (rows - 1) * cellpadding * 2f - cellpadding)
                / rows;
        double printscale = scale; // .4 for 40%, .5 for 50%, 2.0 for 200%, etc.

        double celloffsetx = 0f;
        double celloffsety = 0f;

        int currow = 0;
        int curcol = 0;

        Graphics2D g = (Graphics2D) graphics;

        g.setRenderingHint(VisualComponent.KEY_RESOLUTION,
                VisualComponent.VALUE_RESOLUTION_QUALITY);

        // Same page rule as the fitted mode. Items are taken in blocks of rows * columns, starting
        // at pageIndex * rows * columns.
        if (pageIndex * ppp < paintable.length) {

            int intialpaintable = pageIndex * ppp;
            for (int i = intialpaintable; i < intialpaintable + ppp && i < paintable.length; i++) {
                if (progressMonitor != null) {
                    if (progressMonitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    // Only move the progress forward, because the same page can be rendered more
                    // than once.
                    if (i >= progressMonitor.getProgress()) {
                        progressMonitor.setProgress(i);
                    }
                }
                boolean isCached = false;
                if (paintable[i] instanceof VisualComponent)
                    isCached = ((VisualComponent) paintable[i]).isCached();

                AffineTransform oldt = g.getTransform();
                AffineTransform at;
                Paper paper = pageFormat.getPaper();

                // In landscape the bottom margin of the unrotated paper is used as the x offset,
                // for the same reason as in the fitted mode. rightMargin is computed here but not
                // used.
                if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
                    float rightMargin = (float) (paper.getWidth() - paper.getImageableWidth() - paper
                            .getImageableX());
                    float mbottom = (float) (paper.getHeight() - paper.getImageableHeight() - paper
                            .getImageableY());
                    at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
                } else {
                    at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(),
                            pageFormat.getImageableY());
                }

                // offset into the current cell
                double offx = 0f;
                double offy = 0f;
                // The cell position is advanced before it is used. So after the last column the
                // counter wraps to the next row, and after the last row it wraps back to row 0.
                if (rows > 1 || columns > 1) {
                    if (currow >= rows)
                        currow = 0;
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }

                    offx = cellwidth * curcol + celloffsetx;
                    offy = cellheight * currow + celloffsety;
                    at.concatenate(AffineTransform.getTranslateInstance(offx, offy));

                    curcol++;
                }

                double itemscale = printscale;
                // A scale of zero or less leaves the item unscaled.
                if (itemscale > 0f) {
                    if (paintable[i] instanceof VisualCanvas) {
                        // convert from the canvas resolution to 72 dpi
                        VisualCanvas vc = (VisualCanvas) paintable[i];
                        double res = vc.getResolution();
                        // Canvas sizes are in canvas pixels, but print space is 72 units per inch.
                        // For example, a 144 dpi canvas at scale 1.0 is drawn at 0.5.
                        itemscale = itemscale * (72f / res);
                    }
                    at.concatenate(AffineTransform.getScaleInstance(itemscale, itemscale));
                }

                // copy the transform so the old one can be restored
                AffineTransform newt = new AffineTransform(oldt);
                newt.concatenate(at);

                // clip to the object
                Shape oldClip = g.getClip();
                if (paintable[i] instanceof HasBounds) {
                    HasBounds h = (HasBounds) paintable[i];
                    Rectangle2D r = h.getBounds();
                    g.setTransform(newt);
                    // Clip to the item's size starting at the cell origin, in the already scaled
                    // space.
                    g.clip(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
                } else {
                    g.setTransform(newt);
                }
                paintable[i].paint(g, false);

                g.setTransform(oldt);
                g.setClip(oldClip);

                if (isCached)
                    ((VisualComponent) paintable[i]).cache();
            }
            return PAGE_EXISTS;
        } else {
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Print out properties surrounding current page instance, mostly for
     * Printing out error messages.
     */
    private void outPageFormatProperties(PageFormat pageFormat) {

        System.out.println("**********Page Properties**********");
        System.out.println("pageFormat.getImageableWidth()=" + pageFormat.getImageableWidth());
        System.out.println("pageFormat.getImageableHeight()=" + pageFormat.getImageableHeight());
        System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
        System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());

    }

}
