/*
 * Paints a timeline as three stacked bands (a draggable thumb row on top, one row per track, and a
 * row of ticks and time labels at the bottom) and turns mouse input into timeline edits: moving
 * the selected time, setting a time selection, resizing an entry by its edge and dragging selected
 * entries across time and tracks. All time-to-pixel conversion goes through a LinearFunction kept
 * in the timeline's "time to x function" client property. That function is created lazily, rebuilt
 * on zoom, resize and selected-time changes, and adjusted so the thumb stays clear of the edges
 * and the view never shows time before 0 or after the duration. Track rows and the tick row are
 * cached as images, each stamped with the bounds and function it was drawn with; the dirty methods
 * clear those stamps to force a redraw. installUI and uninstallUI add and remove the same listener
 * instances.
 */
package com.t4l.swing.timeline;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.doc.SelectionModel;
import com.t4l.mac.MacGraphics2D;
import com.t4l.math.LinearFunction;
import com.t4l.swing.JTimeline;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.util.Nameable;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.TreeNode;

/**
 * The UI of the timeline.
 *
 */
public class BasicTimelineUI extends ComponentUI {

    /**
     * The selection model that this timeline ui's selected objects come
     * from.
     */
    SelectionModel selectionModel;

    /**
     * The timeline.
     */
    JTimeline timeline;

    /**
     * Holds the offset from the initial pick to the entry. Used when
     * dragging.
     */
    int draggedYOffset = 0;

    /**
     * The number of seconds the dragged group is being offset by.
     */
    double draggedTimeDisplacement = 0;

    /**
     * The objects that are being dragged. We need to keep these around in
     * case the selection model changes in the middle of the drag.
     */
    Vector draggedObjects = new Vector();

    /**
     * The track that we are dragging over (on the pick at least). -1 if none.
     */
    int dragOverTrack = -1;

    /**
     * The track that we picked for dragging. -1 if none.
     */
    int clickedTrack = -1;

    /**
     * The entry we picked for dragging. -1 if none.
     */
    int clickedEntry = -1;

    /**
     * Create a <code>BasicTimelineUI</code>.
     *
     * @param timeline the timeline that is using this ui delegate.
     * @param selectionModel the selectionModel on the timeline, if any.
     * If null is passed, no selection will be supported.
     */
    public BasicTimelineUI(JTimeline timeline, SelectionModel selectionModel) {
        // Every method reads from the timeline, so a null one is rejected here instead of failing
        // later during painting.
        if (timeline == null) {
            throw new NullPointerException("Timeline must not be null.");
        }
        this.timeline = timeline;

        // Field initializers, including smListener and the insets, run before this body, so the
        // listener already exists when it is registered here.
        setSelectionModel(selectionModel);
    }

    /**
     * The selection model listener.
     */
    private ChangeListener smListener = new ChangeListener() {
        // The previous selection, kept so that objects that just left the selection are repainted
        // too; it starts empty.
        Object[] oldSelection = new Object[0];

        // Repaints the region of every object in the new selection and then every object in the
        // old one, so both newly selected and newly deselected entries are redrawn; an object in
        // both lists is repainted twice.
        public void stateChanged(ChangeEvent e) {
            Object[] selection = selectionModel.getSelection();
            for (int a = 0; a < selection.length; a++) {
                repaint(selection[a]);
            }
            for (int a = 0; a < oldSelection.length; a++) {
                repaint(oldSelection[a]);
            }
            oldSelection = selection;
        }

        // Works out the rectangle that an object occupies on screen. Objects that are not
        // TreeNodes are ignored. The track is the node itself when it is a TimelineTrack, but a
        // TimelineTrack parent takes precedence.
        private void repaint(Object obj) {
            if (!(obj instanceof TreeNode)) {
                return;
            }
            TreeNode node = (TreeNode) obj;
            TimelineTrack track = null;
            if (node instanceof TimelineTrack) {
                track = (TimelineTrack) node;
            }
            TreeNode parent = node.getParent();
            if (parent instanceof TimelineTrack) {
                track = (TimelineTrack) parent;
            }

            // In case the track has now been deleted or this track has
            // just
            // been added.
            int index = timeline.getIndexOf(track);

            // A track the timeline no longer lists cannot be placed on screen, so nothing is
            // painted for it here.
            if (track != null && index == -1) {
                // repaint the ancestor in case it is not deleted.
                if (track != obj) {
                    repaint(track);
                }
                return;
            }

            // y starts just below the thumb row and adds the heights of the tracks drawn above
            // this one. When inverted, higher indices are drawn first. Example with three 20-pixel
            // tracks and index 0: normal gives 14 + 5 = 19, inverted gives 19 + 20 + 20 = 59.
            int y = getThumbHeight() + i.top;
            if (timeline.isInverted()) {
                for (int a = timeline.getTrackCount() - 1; a > index; a--) {
                    y += getTrackHeight(timeline.getTimelineTrack(a));
                }
            } else {
                for (int a = 0; a < index; a++) {
                    y += getTrackHeight(timeline.getTimelineTrack(a));
                }
            }
            if (node == track) {
                // Object that was selected or deselected was a track.
                int height = getTrackHeight(track);
                // Clearing the cached function forces renderTrack to redraw this track, so the new
                // selection colors replace the cached image.
                makeTrackDirty(track);
                timeline.repaint(0, y, timeline.getWidth(), height);
                return;
            } else if (parent != null && parent == track) {
                // Object that was selected or deselected was a child of a
                // track.
                int height = getTrackHeight(track);
                int childIndex = track.getIndex(node);
                double startTime = track.getStartTimeOfChild(childIndex);
                // Adding 0.5 before the cast rounds the non-negative pixel position to the nearest
                // whole pixel; the end x is rounded the same way.
                int startX = (int) (getXForTime(startTime) + 0.5f);

                int endX = (int) (getXForTime(startTime
                        + track.getDurationOfChild(childIndex)) + 0.5f);
                makeTrackDirty(track);
                // Only the horizontal span of the child, across the full track height, is
                // repainted.
                timeline.repaint(new Rectangle(startX, y, endX - startX, height));
                return;
            }
        }
    };

    /**
     * Sets the selection model that this TimelineUI should add its listener
     * to.
     *
     * @param sm the SelectionModel to listen to/synch with
     */
    protected void setSelectionModel(SelectionModel sm) {
        // The listener is removed from the old model first so that two models never both drive
        // repaints through it.
        if (selectionModel != null) {
            selectionModel.removeChangeListener(smListener);
        }
        selectionModel = sm;
        if (sm != null) {
            sm.addChangeListener(smListener);
        }
    }

    /**
     * Returns getPreferredSize() with twice its width.
     *
     * @param c the component we are being installed on.
     */
    public Dimension getMaximumSize(JComponent c) {
        // Same height as the preferred size, but twice as wide.
        Dimension d = getPreferredSize(c);
        d.width *= 2;
        return d;
    }

    /**
     * The minimum size is 100 pixels wide by getPreferredSize().height
     * tall.
     *
     * @param c the component we are being installed on.
     */
    public Dimension getMinimumSize(JComponent c) {
        // The height still follows the tracks; only the width is fixed at 100.
        Dimension d = getPreferredSize(c);
        d.width = 100;
        return d;
    }

    /**
     * Margins around the painted area. Layout, painting and hit testing all offset by these. Loop
     * variables named i in getTrackForY and in the edge lookup hide this field inside those loops.
     */
    Insets i = new Insets(5, 5, 5, 5);

    /**
     * Get the height of the ticks and labels.
     */
    public int getTicksAndLabelsHeight() {
        return 18;
    }

    /**
     * We first get the height of all the tracks and the thumb. Add in the
     * insets and ticks and labels height.
     *
     * <p>We get the width via timeline.getDuration() * timeline.getFPS()
     * * timeline.getTickLength(). Add in the Insets.
     *
     * @param c the component we are being installed on.
     */
    public Dimension getPreferredSize(JComponent c) {

        // Height is the thumb row, plus every track, plus both vertical insets, plus the tick row.
        // Example with three 20-pixel tracks: 14 + 60 + 10 + 18 = 102.
        int height = getThumbHeight();
        for (int a = 0; a < timeline.getTrackCount(); a++) {
            height += getTrackHeight(timeline.getTimelineTrack(a));
        }
        height += i.top + i.bottom + getTicksAndLabelsHeight();

        // Width gives each frame tickLength pixels. Example with 10 s, 30 fps and tick length 2:
        // 10 * 30 * 2 + 10 = 610.
        int width = (int) (timeline.getDuration() * timeline.getFPS()
                * timeline.getTickLength() + i.left + i.right);

        return new Dimension(width, height);
    }

    /**
     * Return the height of the requested track. Returns 20 by default.
     */
    public int getTrackHeight(TimelineTrack t) {
        return 20;
    }

    /**
     * Gets the heights of the tracks.
     */
    public int getTrackHeights() {
        // Sums the height of every track; paintThumb uses this to run its line down through all
        // rows.
        int sum = 0;
        for (int a = 0; a < timeline.getTrackCount(); a++) {
            TimelineTrack t = timeline.getTimelineTrack(a);
            sum += getTrackHeight(t);
        }
        return sum;
    }

    /**
     * The thumb height. Defaults to 14.
     */
    public int getThumbHeight() {
        return 14;
    }

    /**
     * When we paint, the top part is the thumb, the middle is the tracks,
     * and the bottom is the ticks and labels.
     */
    public void paint(Graphics g, JComponent c) {

        // One rectangle r is reused for every band. Its y advances down the component while x and
        // width stay between the left and right insets.
        Rectangle r = new Rectangle();
        Graphics2D g2 = (Graphics2D) g;
        g2 = MacGraphics2D.filter(g2);
        g2.setRenderingHints(VisualComponent.qualityHints);

        //
        // paint the focus
        //
        r.x = i.left;
        r.width = timeline.getWidth() - i.right - i.left;

        int thumbHeight = getThumbHeight();
        // Track heights are read once and reused for the focus ring, the track layout and the tick
        // row position.
        int[] heights = new int[timeline.getTrackCount()];
        int totalTrackHeight = 0;
        for (int a = 0; a < timeline.getTrackCount(); a++) {
            heights[a] = getTrackHeight(timeline.getTimelineTrack(a));
            totalTrackHeight += heights[a];
        }

        r.y = i.top + thumbHeight;

        // The focus ring surrounds only the track area, not the thumb or tick rows.
        if (timeline.hasFocus()) {
            r.height = totalTrackHeight;
            MiscAWT.paintFocus(g2, r);
        }

        //
        // paint the tracks
        //
        int ys[] = new int[timeline.getTrackCount()];
        // When inverted, the last track is drawn at the top. ys records each track's top edge,
        // indexed by track number, for placing the drag ghost below.
        if (timeline.isInverted()) {
            for (int a = timeline.getTrackCount() - 1; a >= 0; a--) {
                r.height = heights[a];
                renderTrack(g2, a, r);
                ys[a] = r.y;
                r.y += r.height;
            }
        } else {
            for (int a = 0; a < timeline.getTrackCount(); a++) {
                r.height = heights[a];
                renderTrack(g2, a, r);
                ys[a] = r.y;
                r.y += r.height;
            }
        }

        // bottom is just under the last drawn track, which is where the tick row begins.
        int bottom = r.y;

        //
        // paint the thumb
        //
        r.y = i.top;
        r.height = thumbHeight;

        // The thumb is painted after the tracks because its vertical line runs down through the
        // track rows and must stay on top of them.
        paintThumb(g2, r);

        //
        // paint the ticks and labels
        //
        r.y = bottom;
        r.height = getTicksAndLabelsHeight();

        // Drawn from a cached image that is rebuilt only when the row bounds or the mapping
        // change.
        renderTicksAndLabels(g2, r);

        //
        // paint the dragged ghost
        //
        if (draggedTimeDisplacement != 0) {
            for (int a = 0; a < timeline.getTrackCount(); a++) {
                TimelineTrack track = timeline.getTimelineTrack(a);
                for (int b = 0; b < track.getChildCount(); b++) {
                    Object obj = track.getChildAt(b);
                    if (draggedObjects.contains(obj)) {
                        double startTime = track.getStartTimeOfChild(b)
                                + draggedTimeDisplacement;
                        double endTime = startTime
                                + track.getDurationOfChild(b);
                        int x = (int) (getXForTime(startTime) + .5f);
                        int x2 = (int) (getXForTime(endTime) + .5f);
                        if (x < i.left) {
                            x = i.left;
                        }
                        if (x2 > timeline.getWidth() - i.right) {
                            x2 = timeline.getWidth() - i.right;
                        }
                        // Clamping can make w zero or negative when the shifted entry lies
                        // entirely outside the visible width.
                        int w = x2 - x;
                        int h = getTrackHeight(track);
                        int y = ys[a];
                        Rectangle r2 = new Rectangle(x, y + draggedYOffset, w, h);
                        paintEntry((Graphics2D) g, track, b, obj, r2, true);
                    }
                }
            }
        }
    }

    /**
     * We cache images we draw so that redrawing doesn't get all slow and
     * stuff. Needs to be reset when slope is redone.
     */
    class CachedImage {
        /**
         * Pixels for one row, drawn in component coordinates shifted to the image origin.
         */
        BufferedImage img;

        Rectangle rowBounds;

        LinearFunction f;

        /**
         * The cache is valid only when it has been drawn at least once, was drawn for equal
         * bounds, and its stored function equals the current client property. Setting rowBounds or
         * f to null is how the dirty methods force a redraw.
         */
        public boolean isValid(Rectangle rBounds) {
            // return false if we haven't even been cached once.
            if (rowBounds == null || f == null) {
                return false;
            }

            // return false if we have changed bounds.
            if (!rowBounds.equals(rBounds)) {
                return false;
            }

            LinearFunction function = (LinearFunction) timeline.getClientProperty("time to x function");
            if (!f.equals(function)) {
                return false;
            }
            return true;
        }
    }


    /**
     * The real selected time.
     */
    float selectedTime = 0;

    /**
     * A cached version of the image of the ticks and labels.
     */
    transient private CachedImage ticksAndLabelsImage;

    /**
     * The cached image of the thumb.
     */
    private transient BufferedImage thumbImg;

    /**
     * The cached image of the pressed thumb.
     */
    private transient BufferedImage pressedThumbImg;

    /**
     * Render the cached ticks and labels image.
     */
    private void renderTicksAndLabels(Graphics2D g, Rectangle rowBounds) {

        // lazily creates
        if (ticksAndLabelsImage == null
                || !ticksAndLabelsImage.isValid(rowBounds)) {
            // The holder is created on first use; its image is checked out below.
            if (ticksAndLabelsImage == null) {
                ticksAndLabelsImage = new CachedImage();
            }

            // Redraw.
            Graphics2D g2;
            // When the bounds are unchanged the existing image is reused. It is cleared to full
            // transparency with the Clear composite, then SrcOver is restored so the redraw blends
            // normally.
            if (this.ticksAndLabelsImage.rowBounds != null
                    && this.ticksAndLabelsImage.rowBounds.equals(rowBounds)) {
                // if we need to redraw and the size is correct, just clear
                // out
                // the old image.
                g2 = ticksAndLabelsImage.img.createGraphics();
                g2.setComposite(AlphaComposite.Clear);
                g2.fillRect(0, 0, ticksAndLabelsImage.img.getWidth(),
                        ticksAndLabelsImage.img.getHeight());
                g2.setComposite(AlphaComposite.SrcOver);
            } else {
                // if size is different, create a new image.
                if (this.ticksAndLabelsImage.img != null) {
                    // When the size changes, the old image is checked back in before an image of
                    // the new size is checked out.
                    com.t4l.image.ImageUtilities.checkinImage(this.ticksAndLabelsImage.img);
                }
                ticksAndLabelsImage.img = com.t4l.image.ImageUtilities.checkoutImage(
                        rowBounds.width, rowBounds.height,
                        BufferedImage.TYPE_INT_ARGB, true);
                g2 = ticksAndLabelsImage.img.createGraphics();
                // A clone is stored, so later changes to the caller's rectangle cannot alter the
                // cache key.
                ticksAndLabelsImage.rowBounds = (Rectangle) rowBounds.clone();
            }

            // copy the function.
            ticksAndLabelsImage.f = (LinearFunction) timeline.getClientProperty("time to x function");

            // Translating by the row origin lets paintTicksAndLabels work in component coordinates
            // while drawing at the image origin.
            g2.translate(-rowBounds.x, -rowBounds.y);
            paintTicksAndLabels(g2, rowBounds);
            g2.dispose();
        }
        g.drawImage(ticksAndLabelsImage.img, rowBounds.x, rowBounds.y, null);
    }

    /**
     * Clearing rowBounds both invalidates the cache and sends the next render down the new-image
     * branch, so a fresh image is checked out.
     */
    protected void makeTicksAndLabelsDirty() {
        if (ticksAndLabelsImage != null) {
            this.ticksAndLabelsImage.rowBounds = null;
        }
    }

    /**
     * Only tracks that are SelectableTreeNodes carry a cached image. Clearing its function makes
     * isValid fail on the next paint while keeping the image for renderTrack to check in.
     */
    protected void makeTracksDirty() {
        for (int a = 0; a < timeline.getTrackCount(); a++) {
            TimelineTrack t = timeline.getTimelineTrack(a);
            if (t instanceof SelectableTreeNode) {
                SelectableTreeNode s = (SelectableTreeNode) t;
                CachedImage c = (CachedImage) s.getTransientValue(CACHED_IMAGE_KEY);
                if (c != null) {
                    c.f = null;
                }
            }
        }
    }

    /**
     * Single-track version of makeTracksDirty, used when only one row's contents or selection
     * changed.
     */
    protected void makeTrackDirty(TimelineTrack t) {
        if (t instanceof SelectableTreeNode) {
            SelectableTreeNode s = (SelectableTreeNode) t;
            CachedImage c = (CachedImage) s.getTransientValue(CACHED_IMAGE_KEY);
            if (c != null) {
                c.f = null;
            }
        }
    }

    /**
     * Paint the ticks and labels.
     */
    public void paintTicksAndLabels(Graphics2D g, Rectangle rowBounds) {

        // Walking from the finest spacing upwards, the first spacing at least 4 pixels wide
        // becomes the minor tick, and the next larger one the major tick. Example at 50 px/s and
        // 30 fps: one frame is about 1.7 px, one second is 50 px, so minor = 1 s and major = 5 s.
        // If nothing qualifies, the defaults are 12 hours and 1 day.
        double[] d = getTickPlacement();
        double minorTickSpacing = d[1];
        double majorTickSpacing = d[0];

        for (int a = d.length - 1; a >= 0; a--) {
            float x1 = getXForTime(d[a]);
            float x2 = getXForTime(2 * d[a]);
            if (x2 - x1 >= 4) {
                minorTickSpacing = d[a];
                majorTickSpacing = d[a - 1];
                a = -1;
            }
        }

        // The mapping is read here only for the left-edge time below; if none exists, the default
        // is built and stored.
        LinearFunction f = (LinearFunction) timeline.getClientProperty("time to x function");
        if (f == null) {
            f = createDefaultFunction();
        }

        // Ticks stop at the right edge of the row, which the row bounds set to the right inset.
        int finalX = rowBounds.x + rowBounds.width;

        // Starts at the multiple of the major spacing nearest to the time at the left inset.
        // Example: 7.3 s with 5 s spacing gives (long)(1.46 + 0.5) = 1, which is 5 s. The first
        // major tick can therefore lie left of the visible row.
        double time = ((long) (f.evaluateInverse(i.left) / majorTickSpacing + 0.5)) * majorTickSpacing;

        int x = (int) (getXForTime(time) + 0.5f);

        g.setColor(Color.gray);
        Rectangle2D r = new Rectangle2D.Float();

        // our text box factory.
        if (smallFontTextBoxFactory == null) {
            // Created once and shared with the thumb label and the entry names.
            smallFontTextBoxFactory = new SimpleTextBoxFactory("Default",
                    11, Color.black, true, true);
        }

        // Each pass advances one major spacing. It draws the minor ticks between the previous and
        // the new major position, then the major tick and its label.
        while (x < finalX) {

            double minorTime = time;
            time += majorTickSpacing;

            int x2 = x;
            int majorX = (int) (getXForTime(time) + 0.5f);

            // paint minor ticks
            while (x2 < majorX) {
                // The last minor step lands on or past the major position, so one short tick can
                // overlap the 5-pixel major tick drawn right after.
                minorTime += minorTickSpacing;
                x2 = (int) (getXForTime(minorTime) + 0.5f);
                // Ticks outside the row are skipped because the loop can start left of the row.
                if (x2 >= rowBounds.x && x2 <= rowBounds.x + rowBounds.width) {
                    g.drawLine(x2, rowBounds.y + 1, x2, rowBounds.y + 2);
                }
            }

            // paint major tick
            if (majorX >= rowBounds.x
                    && majorX <= rowBounds.x + rowBounds.width) {
                g.drawLine(majorX, rowBounds.y + 1, majorX, rowBounds.y + 5);
            }

            x = majorX;

            // paint the text
            SimpleTextBox stb = smallFontTextBoxFactory.get(formatTime(time));
            // Labels get 5 pixels of padding and are centered on the major tick. A label that
            // would not fit completely inside the row is dropped rather than clipped.
            float width = stb.getWidth(g) + 5;
            r.setFrame(majorX - width / 2f, rowBounds.y + 6, width, rowBounds.height - 6);
            if (rowBounds.contains(r)) {
                stb.bounds = r;
                stb.draw(g, false, false);
            }
        }
    }


    /**
     * Formats seconds as [h:]mm:ss:ff, where ff is a zero-padded frame count. Minutes and hours
     * appear only when non-zero, and seconds are padded only after them. Example at 30 fps: 75.5
     * gives 01:15:15; 3.2 gives 3:06; 3725 gives 1:02:05:00.
     */
    public String formatTime(double time) {
        // ms is the fractional second. Subtracting it leaves a whole number of seconds, and the
        // +0.5 absorbs floating-point error before truncation.
        double ms = time % 1;
        int s = ((int) (time - ms + .5)) % 60;
        int min = ((int) (time - s - ms + .5)) / 60;
        int hr = 0;
        if (min >= 60) {
            hr = min / 60;
            min -= hr * 60;
        }
        StringBuffer sb = new StringBuffer();
        if (hr > 0) {
            sb.append(Integer.toString(hr));
            sb.append(':');
        }
        if (min > 0 || hr > 0) {
            if (min < 10) {
                sb.append('0');
                sb.append(Integer.toString(min));
            } else {
                sb.append(Integer.toString(min));
            }
            sb.append(':');
        }

        // seconds.
        if (s < 10 && sb.length() > 0) {
            sb.append('0');
            sb.append(Integer.toString(s));
        } else {
            sb.append(Integer.toString(s));
        }
        sb.append(':');

        // now append frames
        int msi = (int) (ms * timeline.getFPS());
        if (msi < 10) {
            sb.append('0');
            sb.append(Integer.toString(msi));
        } else {
            sb.append(Integer.toString(msi));
        }

        return sb.toString();
    }

    /**
     * Get the time in seconds for a particular x.
     */
    public double getTimeForX(int x) {
        // Calling this can build and store the default mapping as a side effect when none exists
        // yet.
        LinearFunction f = (LinearFunction) timeline.getClientProperty("time to x function");
        if (f == null) {
            f = createDefaultFunction();
        }
        // The result passes through float, so it carries only float precision even though the
        // return type is double.
        return (float) f.evaluateInverse(x);
    }

    /**
     * Get the x for a particular time in seconds.
     */
    public float getXForTime(double time) {
        // Like getTimeForX, the first call can store the default mapping, which fires a
        // client-property change.
        LinearFunction f = (LinearFunction) timeline.getClientProperty("time to x function");
        if (f == null) {
            f = createDefaultFunction();
        }
        return (float) f.evaluate(time);
    }

    /**
     * Get the track that this y (in component coordinates) falls on, or
     * -1 if none.
     */
    public int getTrackForY(int y) {
        // y is made relative to the top of the track area, then the track heights are subtracted
        // in drawn order. Example: y = 45 gives 26; the first drawn 20-pixel track leaves 6, which
        // falls in the second drawn track. Points above the tracks or below the last one give -1.
        y -= getThumbHeight() + i.top;
        if (y < 0) {
            return -1;
        } else if (timeline.isInverted()) {
            for (int i = timeline.getTrackCount() - 1; i >= 0; i--) {
                int h = getTrackHeight(timeline.getTimelineTrack(i));
                if (y < h) {
                    return i;
                } else {
                    y -= h;
                }
            }
            return -1;
        } else {
            for (int i = 0; i < timeline.getTrackCount(); i++) {
                int h = getTrackHeight(timeline.getTimelineTrack(i));
                if (y < h) {
                    return i;
                } else {
                    y -= h;
                }
            }
            return -1;
        }
    }

    /**
     * -1 never matches a real height, so the first call always resets and builds the thumb images.
     */
    transient private int cachedThumbHeight = -1;

    private transient SimpleTextBoxFactory smallFontTextBoxFactory;

    /**
     * Get the thumb image for the thumb.
     *
     * @param height the height of the thumb image.
     * @param isPressed whether the thumb is pressed or not.
     */
    protected BufferedImage getThumbImage(int height, boolean isPressed) {

        // A new height invalidates both the normal and the pressed image. Both are checked back in
        // and rebuilt lazily at the new height.
        if (cachedThumbHeight != height) {
            // return the old images to the pool.
            if (thumbImg != null) {
                com.t4l.image.ImageUtilities.checkinImage(thumbImg);
            }
            if (pressedThumbImg != null) {
                com.t4l.image.ImageUtilities.checkinImage(pressedThumbImg);
            }
            pressedThumbImg = null;
            thumbImg = null;
            cachedThumbHeight = height;
        }

        Graphics2D g;
        BufferedImage bi;

        // The thumb is 2 * min(left, right) + 1 pixels wide, which is 11 with the default insets,
        // so it fits within the margin on either side of its center.
        int minI = Math.min(i.left, i.right);

        // Each of the two variants is built once per height and then returned from the cache.
        if (isPressed) {
            if (pressedThumbImg != null) {
                return pressedThumbImg;
            }
        } else {
            if (thumbImg != null) {
                return thumbImg;
            }
        }

        if (isPressed) {
            pressedThumbImg = com.t4l.image.ImageUtilities.checkoutImage(
                    minI * 2 + 1, height, BufferedImage.TYPE_INT_ARGB, true);
            g = pressedThumbImg.createGraphics();
            bi = pressedThumbImg;
        } else {
            thumbImg = com.t4l.image.ImageUtilities.checkoutImage(minI * 2 + 1,
                    height, BufferedImage.TYPE_INT_ARGB, true);

            g = thumbImg.createGraphics();
            bi = thumbImg;
        }

        GeneralPath p = new GeneralPath();
        // A pentagon that points down: a box from y = 1 to height - minI, then a tip at (minI,
        // height). With height 14 and minI 5 the corners are (0,9), (0,1), (10,1), (10,9) and
        // (5,14).
        p.moveTo(0, height - minI);
        p.lineTo(0, 1);
        p.lineTo(2 * minI, 1);
        p.lineTo(2 * minI, height - minI);
        p.lineTo(minI, height);
        p.lineTo(0, height - minI);

        g.setRenderingHints(VisualComponent.qualityHints);

        // The pressed thumb swaps fill and outline colors, so it reads darker.
        if (isPressed) {
            g.setColor(Color.darkGray);
            g.fill(p);
            g.setColor(Color.gray);
            g.draw(p);
        } else {
            g.setColor(Color.gray);
            g.fill(p);
            g.setColor(Color.darkGray);
            g.draw(p);
        }

        g.dispose();

        return bi;
    }

    /**
     * Get the thumb image center (when the image is drawn at x = 0).
     */
    public float getThumbImageCenter(int height, boolean isPressed) {
        // For an 11-pixel image this is 11 / 2 - 1 = 4.5, the horizontal offset of the tip used to
        // line the thumb up with its time.
        return getThumbImage(height, isPressed).getWidth() / 2f - 1;
    }

    /**
     * Paint the thumb.
     *
     * @param g the graphics
     * @param rowBounds the bounds
     */
    public void paintThumb(Graphics2D g, Rectangle rowBounds) {
        // The pressed image is shown while the mouse is holding the thumb.
        BufferedImage img = getThumbImage(rowBounds.height, thumbIsSelected);

        // dx moves the image so its tip sits over the selected time. Example: time at x = 100
        // gives dx = 95.5.
        float dx = getXForTime(selectedTime)
                - getThumbImageCenter(rowBounds.height, thumbIsSelected);

        g.translate(dx, 0);
        g.drawImage(img, 0, rowBounds.y, null);
        g.translate(-dx, 0);

        // The line starts at the thumb's tip and runs down through every track. It is clamped to
        // the last column of the row so it stays visible at the right edge.
        int x = (int) (getXForTime(selectedTime) + .5f);

        if (x > rowBounds.x + rowBounds.width - 1) {
            x = rowBounds.x + rowBounds.width - 1;
        }

        g.drawLine(x, rowBounds.y + rowBounds.height, x, rowBounds.y
                + rowBounds.height + getTrackHeights());

        if (timeline.isPaintingThumbTime()) {
            // draw the number to the right of the thumb.
            if (smallFontTextBoxFactory == null) {
                smallFontTextBoxFactory = new SimpleTextBoxFactory("Default",
                        11, Color.black, true, true);
            }

            SimpleTextBox stb = smallFontTextBoxFactory.get(formatTime(selectedTime));

            // If the factory gives back no box, a fallback box sized from the tick row height is
            // used.
            if (stb == null) {
                stb = new SimpleTextBox("Default", getTicksAndLabelsHeight() - 3, "0",
                        Color.black, true);
            }

            float width = stb.getWidth(g);
            int minI = Math.min(i.left, i.right);
            // The label goes to the right of the thumb first. It moves to the left when either
            // end, checked at the row's vertical middle, falls outside the row; the empty branch
            // keeps the right-hand placement.
            stb.bounds = new Rectangle2D.Float(x + minI + 3, rowBounds.y - 1,
                    width + 3, rowBounds.height);

            if (rowBounds.contains(stb.bounds.getX(), rowBounds.y
                    + rowBounds.height / 2)
                    && rowBounds.contains(stb.bounds.getX()
                    + stb.bounds.getWidth(), rowBounds.y
                    + rowBounds.height / 2)) {
            } else {
                // draw it to the left of the thumb instead.
                float rectWidth = width + 3;
                stb.bounds = new Rectangle2D.Float(x - minI - 3 - rectWidth,
                        rowBounds.y - 1, rectWidth, rowBounds.height);

            }
            stb.draw(g, false, false);
        }
    }

    /**
     * The listener that we create.
     */
    PropertyChangeListener propertyListener = new PropertyChangeListener() {
        // Events from other threads are reposted to the event dispatch thread, where this same
        // method handles them again, so every change below touches Swing state there.
        public void propertyChange(final PropertyChangeEvent e) {

            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        propertyChange(e);
                    }
                });
                return;
            }

            String name = e.getPropertyName();
            // The thumb label shows or hides, and only the thumb's strip needs repainting.
            if (name.equals("paint thumb time")) {
                repaintThumb(selectedTime);
            } else if (name.equals("timeline zoom")) {
                // A zoom change rebuilds the mapping around the current thumb position.
                notifyTimeChanged();
            } else if (name.equals("fps property")) {
                timeline.repaint();
            } else if (name.equals("track count property")) {
                // Preferred height depends on the number of tracks, so the layout is redone.
                timeline.revalidate();
            } else if (name.equals("selected time")) {
                // proofFunction stores its adjusted mapping in the client property, which is how
                // the view follows a thumb that nears an edge. Both the old and new thumb strips
                // are then repainted.
                selectedTime = (float) timeline.getSelectedTime();
                LinearFunction f = (LinearFunction) timeline.getClientProperty("time to x function");
                if (f != null) {
                    f = proofFunction(f);
                }
                repaintThumb(((Number) e.getOldValue()).floatValue());
                repaintThumb(((Number) e.getNewValue()).floatValue());
            } else if (name.equals("time to x function")) {
                // notifyTimeChanged and proofFunction write this property themselves. The counter
                // stops those writes from starting another rebuild while one is already running.
                if (inNotification > 0) {
                    return;
                }
                LinearFunction oldF = (LinearFunction) e.getOldValue();
                LinearFunction newF = (LinearFunction) e.getNewValue();
                // A rebuild happens only when the mapping really changed; null on either side
                // counts as a change.
                if (oldF == null || newF == null || !oldF.equals(newF)) {
                    notifyTimeChanged();
                }
            }
        }
    };

    /**
     * Depth of nested notifyTimeChanged calls; above zero, mapping-change events are ignored.
     */
    private int inNotification = 0;

    /**
     * Notify that the view was just zoomed in on the timeline.
     */
    public void notifyTimeChanged() {
        // The finally block keeps the counter balanced even if a step throws, so later mapping
        // changes are still handled.
        inNotification++;
        try {
            // Every cached row is tied to the old mapping, so all are invalidated before the new
            // one is stored.
            makeTracksDirty();
            makeTicksAndLabelsDirty();
            float newZoom = timeline.getZoom();

            double duration = timeline.getDuration();
            LinearFunction f = (LinearFunction) timeline.getClientProperty("time to x function");
            int oldX;
            // The selected time keeps its current pixel position so zooming pivots around the
            // thumb. With no mapping yet, it is placed at the middle of the component.
            if (f == null) {
                oldX = timeline.getWidth() / 2;
            } else {
                oldX = (int) (f.evaluate(selectedTime) + .5);
            }

            // Content width blends from filling the view at zoom 0 to tickLength pixels per frame
            // at zoom 1, and is never narrower than the view. Example: 600-pixel view, 10 s at 30
            // fps with tick length 4 gives 1200; zoom 0.5 gives 900, so the slope is 90 px/s.
            float minWidth = timeline.getWidth() - i.left - i.right; // at least
            // fill
            // the view
            float maxWidth = (float) (duration * timeline.getFPS() * timeline.getTickLength());
            float realWidth = (1 - newZoom) * minWidth + newZoom * maxWidth;
            if (realWidth < minWidth) {
                realWidth = minWidth;
            }
            float slope = (float) (realWidth / duration);

            // store the information for later... make up some default.
            f = new LinearFunction(selectedTime, oldX, selectedTime + 5,
                    oldX + slope * 5);
            // proofFunction adjusts the mapping and stores it; the store is repeated on the next
            // line.
            f = proofFunction(f);
            timeline.putClientProperty("time to x function", f);
            timeline.repaint();
        } finally {
            inNotification--;
        }
    }

    /**
     * Repaint a region containing the thumb that was previously at a
     * particular time.
     */
    public void repaintThumb(float time) {
        // Repaints a 70-pixel strip centered on the thumb's x. It runs from one pixel above the
        // top inset down through the thumb row and the tracks, and leaves out the tick row.
        int h = timeline.getHeight() - i.top - i.bottom - getTicksAndLabelsHeight();
        int w = 70;
        int x = (int) (getXForTime(time) + 0.5f);
        x -= w / 2;
        Rectangle r = new Rectangle(x, i.top - 1, w, h + 1);
        timeline.repaint(r);
    }

    /**
     * Builds the mapping used when none is stored, with the selected time at the middle of the
     * component and the zoom-derived slope. A zero duration is treated as 1 second so the slope
     * division stays finite.
     */
    private LinearFunction createDefaultFunction() {
        float duration = (float) timeline.getDuration();
        if (duration == 0) {
            duration = 1;
        }
        float zoom = timeline.getZoom();
        float minWidth = timeline.getWidth() - i.left - i.right; // at least
        // fill
        // the view
        float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
        float realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
        if (realWidth < minWidth) {
            realWidth = minWidth;
        }
        float slope = realWidth / duration;

        // store the information for later... make up some default.
        LinearFunction f = new LinearFunction(selectedTime, timeline.getWidth() / 2,
                selectedTime + 5, timeline.getWidth() / 2 + slope * 5);
        f = proofFunction(f);
        // Storing the result means later calls reuse it instead of rebuilding; the store fires the
        // client-property change.
        timeline.putClientProperty("time to x function", f);
        return f;
    }

    /**
     * Rebuilds the mapping with the zoom-derived slope whenever the selected time's x falls within
     * 50 pixels of either inset, anchoring it at exactly 50 pixels inside. Then, if the left edge
     * would show negative time, time 0 is pinned to the left inset. Otherwise, if the right edge
     * would show past the duration, the duration is pinned to the right inset.
     */
    private LinearFunction proofFunction(LinearFunction f) {
        int right = timeline.getWidth() - i.right;
        float duration = (float) timeline.getDuration();
        if (duration == 0) {
            duration = 1;
        }

        int x = (int) (f.evaluate(selectedTime) + 0.5);
        float zoom, slope, minWidth, maxWidth, realWidth;

        // Example: 610-pixel component, right = 605, 90 px/s. A thumb at x = 700 is re-anchored at
        // 555.
        if (x < i.left + 50) {
            zoom = timeline.getZoom();
            minWidth = timeline.getWidth() - i.left - i.right; // at
            // least
            // fill
            // the
            // view
            maxWidth = duration * timeline.getFPS()
                    * timeline.getTickLength();
            realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
            if (realWidth < minWidth) {
                realWidth = minWidth;
            }
            slope = realWidth / duration;

            f = new LinearFunction(selectedTime, i.left + 50, selectedTime + 2,
                    i.left + 50 + slope * 2);
        } else if (x > right - 50) {
            zoom = timeline.getZoom();
            minWidth = timeline.getWidth() - i.left - i.right; // at least
            // fill
            // the view
            maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
            realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
            if (realWidth < minWidth) {
                realWidth = minWidth;
            }
            slope = realWidth / duration;

            f = new LinearFunction(selectedTime, right - 50,
                    selectedTime + 2, right - 50 + slope * 2);
        }

        // The range checks come after the margin checks and win over them. Example: duration 10
        // with the thumb at 9.9 anchored at 555 would show 10.46 s at x = 605, so 10 is pinned to
        // 605 and the thumb ends up at 596, inside the margin.
        if (f.evaluateInverse(i.left) < 0) {
            zoom = timeline.getZoom();
            minWidth = timeline.getWidth() - i.left - i.right; // at
            // least
            // fill
            // the
            // view
            maxWidth = duration * timeline.getFPS()
                    * timeline.getTickLength();
            realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
            if (realWidth < minWidth) {
                realWidth = minWidth;
            }
            slope = realWidth / duration;
            f = new LinearFunction(0, i.left, 5, i.left + 5 * slope);
        } else if (f.evaluateInverse(right) > duration) {
            zoom = timeline.getZoom();
            minWidth = timeline.getWidth() - i.left - i.right; // at least
            // fill
            // the view
            maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
            realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
            if (realWidth < minWidth) {
                realWidth = minWidth;
            }
            slope = realWidth / duration;
            f = new LinearFunction(duration, right, duration + 5, right + 5
                    * slope);
        }
        // The stored property is the single source that every conversion reads next.
        timeline.putClientProperty("time to x function", f);
        return f;
    }


    /**
     * True if the thumb is selected.
     */
    boolean thumbIsSelected = false;

    /**
     * Our mouse listener. Used to select tracks and drag the thumb.
     */
    MouseInputAdapter mouseListener = new MouseInputAdapter() {
        // Mode flags for one press, drag and release. A gesture that started on the thumb keeps
        // moving the thumb even outside the thumb row, and an entry gesture never switches to the
        // thumb. Both are cleared on release.
        boolean draggingThumb = false;
        boolean draggingOther = false;

        // Time under the pointer when an entry drag was picked; drag displacement is measured from
        // it.
        double clickedTime = -1;
        int lastEdge = -1;

        // Codes stored in the first slot of the arrays returned by getDraggableEdge.
        int NO_EDGE = 0;
        int LEFT_EDGE = 1;
        int RIGHT_EDGE = 2;

        Cursor RIGHT_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        Cursor LEFT_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        Cursor NORMAL_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        /**
         * True if the press started inside the current time selection.
         */
        private boolean draggingInsideSelection = false;

        // Drags reuse mousePressed, which separates the two cases by event ID.
        public void mouseDragged(MouseEvent e) {
            mousePressed(e);
        }

        // Resetting lastEdge makes the next mouseMoved set a cursor again.
        public void mouseExited(MouseEvent e) {
            lastEdge = NO_EDGE;
            timeline.setCursor(NORMAL_CURSOR);
        }

        /**
         * Get the draggable edge.
         */
        private int[] getDraggableEdge(MouseEvent e) {
            // Returns {edge kind, track, child}. An edge counts when a child's start or end time
            // lies strictly inside the times at x - 4 and x + 4. Only mutable tracks are checked;
            // children are checked in order, and a start edge is tested before the end edge of the
            // same child.
            int i = getTrackForY(e.getPoint().y);
            if (i == -1 || !timeline.isTrackMutable(i)) {
                return new int[]{NO_EDGE, -1, -1};
            } else {
                TimelineTrack track = timeline.getTimelineTrack(i);
                int x = e.getPoint().x;
                double minT = getTimeForX(x - 4);
                double maxT = getTimeForX(x + 4);

                for (int a = 0; a < track.getChildCount(); a++) {
                    double t = track.getStartTimeOfChild(a);
                    if (minT < t && t < maxT) {
                        return new int[]{LEFT_EDGE, i, a};
                    }
                    t += track.getDurationOfChild(a);
                    if (minT < t && t < maxT) {
                        return new int[]{RIGHT_EDGE, i, a};
                    }
                }
                return new int[]{NO_EDGE, -1, -1};
            }
        }

        public void mouseMoved(MouseEvent e) {
            // The cursor is changed only when the edge kind differs from the last one seen.
            int edge = getDraggableEdge(e)[0];
            if (edge != lastEdge) {
                if (edge == LEFT_EDGE) {
                    timeline.setCursor(LEFT_CURSOR);
                } else if (edge == RIGHT_EDGE) {
                    timeline.setCursor(RIGHT_CURSOR);
                } else {
                    timeline.setCursor(NORMAL_CURSOR);
                }
                lastEdge = edge;
            }
        }

        // Releasing commits an entry drag by moving the dragged objects in time and across tracks
        // together, then resets every piece of drag state. A Vector copy is passed because
        // draggedObjects is cleared right after.
        public void mouseReleased(MouseEvent e) {
            thumbIsSelected = false;

            if (draggedTimeDisplacement != 0
                    && draggedObjects.size() > 0) {
                Vector list = new Vector();
                list.addAll(draggedObjects);

                // Track displacement is counted in track indices. Example: picked on track 1 and
                // released over track 3 gives 2.
                int trackDisplacement = dragOverTrack - clickedTrack;
                makeTracksDirty();
                timeline.translateEntries(list, draggedTimeDisplacement,
                        trackDisplacement);
                timeline.repaint();
            }
            draggingThumb = false;
            draggingOther = false;
            clickedEntry = -1;
            clickedTrack = -1;
            dragOverTrack = -1;
            draggedTimeDisplacement = 0;
            draggedObjects.clear();
            // thumbIsSelected is now false, so the thumb strip is repainted with the unpressed
            // image.
            repaintThumb(selectedTime);
        }

        /**
         * The initial location of a mouse click (mouse pressed).
         */
        Point clickLoc;

        /**
         * The edge that is being dragged. NO_EDGE = none,
         * LEFT_EDGE=LEFT,RIGHT_EDGE=RIGHT
         */
        int[] draggingEdge = new int[]{NO_EDGE, -1, -1};

        // Handles presses and drags. Resizing an edge comes first, then the press-time selection
        // logic, then thumb movement, then continuing an entry drag, and last picking and
        // selecting entries under the pointer.
        public void mousePressed(MouseEvent e) {
            // Focus makes the timeline paint its focus ring.
            timeline.requestFocus();

            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                clickLoc = e.getPoint();
            } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                // Vertical pixel offset from the press, used to draw the drag ghost.
                draggedYOffset = e.getPoint().y - clickLoc.y;
            }

            // get the edge.
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // A press on an edge only records the edge; the drags that follow do the resizing.
                draggingEdge = getDraggableEdge(e);
                if (draggingEdge[0] != NO_EDGE) {
                    return;
                }
            } else if (draggingEdge[0] != NO_EDGE
                    && e.getID() == MouseEvent.MOUSE_DRAGGED) {
                // The edge came from a track that passed isTrackMutable, and this code casts it to
                // MutableTimelineTrack.
                MutableTimelineTrack t = (MutableTimelineTrack) timeline.getTimelineTrack(draggingEdge[1]);

                makeTrackDirty(t);
                double startTime = t.getStartTimeOfChild(draggingEdge[2]);
                double endTime = startTime
                        + t.getDurationOfChild(draggingEdge[2]);

                // The left edge keeps the end fixed while the right edge keeps the start fixed.
                // Example: an entry from 2 to 5 with the left edge dragged to 3 becomes start 3,
                // length 2; with the right edge dragged to 6 it becomes start 2, length 4.
                double time = getTimeForX(e.getPoint().x);

                if (draggingEdge[0] == LEFT_EDGE) {
                    timeline.resizeEntry(t, draggingEdge[2], time, endTime
                            - time);
                } else {
                    timeline.resizeEntry(t, draggingEdge[2], startTime, time
                            - startTime);
                }

                timeline.repaint();
                return;
            }

            int x = e.getPoint().x;
            int y = e.getPoint().y;
            // y is now measured from the top inset, so values below the thumb height are in the
            // thumb row.
            y -= i.top;

            int thumbHeight = getThumbHeight();

            double time = getTimeForX(x);
            // Times left of zero clamp to 0; the upper clamp to the duration happens only when
            // moving the thumb.
            if (time < 0) {
                time = 0;
            }

            // Used for time selection.
            if (e.getID() == MouseEvent.MOUSE_PRESSED
                    && timeline.isTimeSelectionEnabled()) {
                // On press, a non-empty selection (over 0.00001 s) that contains the pointer time
                // is marked for dragging inside. Otherwise the selection collapses to the press
                // time.
                double min = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
                double max = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());

                if (max - min > 0.00001) {
                    if (min < time && time < max) { // start dragging
                        // the selection
                        draggingInsideSelection = true;
                    } else {
                        // set a new selection.
                        timeline.setSelectionStartTime(time);
                        timeline.setSelectionEndTime(time);
                        draggingInsideSelection = false;
                    }
                } else {
                    timeline.setSelectionStartTime(time);
                    timeline.setSelectionEndTime(time);
                }
            }

            // The thumb moves when the press is in the thumb row, when a thumb drag is ongoing, or
            // when the timeline has no selection model. An entry gesture that has already started
            // is never switched over to the thumb.
            if ((y < thumbHeight || draggingThumb
                    || timeline.getSelectionModel() == null) && !draggingOther) {
                thumbIsSelected = true;

                double duration = timeline.getDuration();
                if (time > duration) {
                    time = duration;
                }

                // drag the selection.
                if (timeline.isTimeSelectionEnabled()) {
                    double min = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
                    double max = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());

                    // Dragging inside a selection only moves the thumb, clamped to the selection.
                    // Otherwise the selection end follows the pointer while the start stays at the
                    // press time. Example: press at 2 and drag to 5 gives a selection from 2 to 5
                    // with the thumb at 5.
                    if (draggingInsideSelection) {
                        time = Math.max(time, min);
                        time = Math.min(time, max);
                    } else {
                        timeline.setSelectionEndTime(time);
                    }
                }

                timeline.setSelectedTime(time);
                draggingThumb = true;
                return;
            }

            // From here the gesture concerns entries; y becomes relative to the top of the track
            // area.
            draggingOther = true;
            y -= thumbHeight;
            // Once an entry has been picked, each drag updates the time displacement and finds the
            // track under the pointer by the same top-down walk as getTrackForY. The previous
            // dragOverTrack is kept when the pointer is outside every track.
            if (clickedTrack != -1 && clickedEntry != -1) {
                // the drag has started.
                draggedTimeDisplacement = getTimeForX(x) - clickedTime;

                // now repaint
                if (timeline.isInverted()) {
                    for (int a = timeline.getTrackCount() - 1; a >= 0; a--) {
                        TimelineTrack track = timeline.getTimelineTrack(a);
                        int trackHeight = getTrackHeight(track);
                        if (y < trackHeight) {
                            dragOverTrack = a;
                            a = -1;
                        } else {
                            y -= trackHeight;
                        }
                    }
                } else {
                    for (int a = 0; a < timeline.getTrackCount(); a++) {
                        TimelineTrack track = timeline.getTimelineTrack(a);
                        int trackHeight = getTrackHeight(track);
                        if (y < trackHeight) {
                            dragOverTrack = a;
                            a = timeline.getTrackCount();
                        } else {
                            y -= trackHeight;
                        }
                    }
                }
                timeline.repaint();
                return;
            }

            // The walk starts at the track drawn at the top, from the last index when inverted,
            // and moves toward the one drawn at the bottom.
            int a = 0;
            if (timeline.isInverted()) {
                a = timeline.getTrackCount() - 1;
            }
            for (; a >= 0 && a < timeline.getTrackCount();) {
                TimelineTrack track = timeline.getTimelineTrack(a);
                int trackHeight = getTrackHeight(track);

                if (y < trackHeight) {
                    for (int b = 0; b < track.getChildCount(); b++) {
                        double start = track.getStartTimeOfChild(b);
                        double length = track.getDurationOfChild(b);
                        // Every child whose span contains the pointer time is selected. Without
                        // shift the last such child wins; with shift each one toggles.
                        if (time >= start && time <= start + length) {
                            selectTrackEntry(track, b, e.isShiftDown());
                            if (e.getID() == MouseEvent.MOUSE_PRESSED
                                    && timeline.isDraggingSupported(a, b)) {
                                Object obj = timeline.getTimelineTrack(a).getChildAt(
                                        b);
                                // The pick is recorded only on press, only where dragging is
                                // supported, and only if the entry is still selected after a shift
                                // toggle.
                                if (selectionModel.contains(new Object[]{obj})) {
                                    clickedTrack = a;
                                    clickedEntry = b;
                                }
                            }
                        }
                    }
                    // A pick resets the displacement and records the start time. Only the picked
                    // entry is placed in draggedObjects.
                    if (clickedEntry != -1 && clickedTrack != -1) {
                        draggedObjects.clear();
                        draggedTimeDisplacement = 0;
                        clickedTime = getTimeForX(x);
                        Object obj = timeline.getTimelineTrack(clickedTrack).getChildAt(
                                clickedEntry);
                        if (selectionModel.contains(new Object[]{obj})
                                && timeline.isDraggingSupported(clickedTrack,
                                clickedEntry)) {
                            draggedObjects.add(obj);
                        }
                    }
                    // Once the track under the pointer is found, the method stops whether or not
                    // an entry was hit.
                    return;
                } else {
                    y -= trackHeight;
                    if (timeline.isInverted()) {
                        a--;
                    } else {
                        a++;
                    }
                }
            }
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }
    };

    /**
     * This puppy does the selecting.
     */
    protected void selectTrackEntry(TimelineTrack track, int trackEntry,
                                    boolean isShiftDown) {
        // Without a selection model clicks select nothing. Shift toggles the entry's membership;
        // otherwise the entry replaces the whole selection.
        if (selectionModel == null) {
            return;
        }
        Object obj = track.getChildAt(trackEntry);
        if (isShiftDown) {
            if (selectionModel.contains(new Object[]{obj})) {
                selectionModel.removeObjects(new Object[]{obj});
            } else {
                selectionModel.addObjects(new Object[]{obj});
            }
        } else {
            selectionModel.setSelection(new Object[]{obj});
        }
    }

    /**
     * Registers the same listener instances that uninstallUI removes, so a reinstall does not
     * leave duplicates behind.
     */
    public void installUI(JComponent c) {
        c.addPropertyChangeListener(propertyListener);
        c.addMouseListener(mouseListener);
        c.addMouseMotionListener(mouseListener);
        c.addFocusListener(focusListener);
        c.addComponentListener(componentListener);
        super.installUI(c);
    }

    ComponentListener componentListener = new ComponentListener() {
        public void componentHidden(ComponentEvent e) {
        }

        // Width-dependent values such as the default center and the visible width feed the
        // mapping, so moving or resizing rebuilds it.
        public void componentMoved(ComponentEvent e) {
            notifyTimeChanged();
        }

        public void componentResized(ComponentEvent e) {
            notifyTimeChanged();
        }

        public void componentShown(ComponentEvent e) {
        }
    };

    FocusListener focusListener = new FocusListener() {
        // The focus ring depends on focus, so the whole timeline repaints on either change.
        public void focusGained(FocusEvent e) {
            timeline.repaint();
        }

        public void focusLost(FocusEvent e) {
            timeline.repaint();
        }
    };

    public void uninstallUI(JComponent c) {
        c.removePropertyChangeListener(propertyListener);
        c.removeMouseListener(mouseListener);
        c.removeMouseMotionListener(mouseListener);
        c.removeFocusListener(focusListener);
        c.removeComponentListener(componentListener);
        super.uninstallUI(c);
    }

    /**
     * Ordered from largest to smallest because paintTicksAndLabels pairs each chosen minor spacing
     * with the entry just before it as the major spacing. The last entry is one frame at the
     * current rate.
     */
    public double[] getTickPlacement() {

        // tick spacings in seconds, from largest to smallest
        return new double[]{24 * 60 * 60, // 1 day
                12 * 60 * 60, // 12 hours
                6 * 60 * 60, // 6 hours
                60 * 60, // 1 hour
                30 * 60, // 30 minutes
                10 * 60, // 10 minutes
                5 * 60, // 5 minutes
                60, // 1 minute
                30, // 30 seconds
                10, // 10 seconds
                5, // 5 seconds
                1, // 1 second
                1.0 / timeline.getFPS() // 1 frame
        };
    }

    /**
     * For painting a translucent image.
     */
    private AlphaComposite translucent = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.5f);


    /**
     * Key under which each track node keeps its CachedImage.
     */
    private static final String CACHED_IMAGE_KEY = "timeline ui cached image key";

    /**
     * Render a cached image of a track.
     */
    private void renderTrack(Graphics2D g, int trackNumber, Rectangle rowBounds) {
        // Only SelectableTreeNode tracks are cached; any other track is painted directly on every
        // paint.
        TimelineTrack t2 = timeline.getTimelineTrack(trackNumber);

        if (t2 instanceof SelectableTreeNode) {
            SelectableTreeNode s = (SelectableTreeNode) t2;
            CachedImage c = (CachedImage) s.getTransientValue(CACHED_IMAGE_KEY);
            if (c == null || c.img == null || !c.isValid(rowBounds)) {

                if (c == null) {
                    c = new CachedImage();
                }

                // The previous image is checked back in before a new one is checked out.
                if (c.img != null) {
                    com.t4l.image.ImageUtilities.checkinImage(c.img);
                }

                // paintTrack receives bounds one pixel narrower, and one pixel shorter for the
                // track drawn at the bottom. This keeps its Graphics2D outline, which reaches one
                // pixel past a shape's width and height, inside the image.
                c.rowBounds = (Rectangle) rowBounds.clone();
                c.rowBounds.width--;
                // && binds tighter than ||, so this picks track 0 when inverted or the last track
                // when not, which is the track drawn at the bottom in each case.
                if (trackNumber == 0 && (timeline.isInverted())
                        || trackNumber == timeline.getTrackCount() - 1
                        && !timeline.isInverted()) {
                    c.rowBounds.height--;
                }

                // The image itself covers the full row, even though the stored bounds are reduced.
                c.img = com.t4l.image.ImageUtilities.checkoutImage(rowBounds.width,
                        rowBounds.height,
                        BufferedImage.TYPE_INT_ARGB, true);

                // copy the function.
                c.f = (LinearFunction) timeline.getClientProperty("time to x function");

                Graphics2D g2 = c.img.createGraphics();
                // The translation lets paintTrack use component coordinates while drawing at the
                // image origin.
                g2.translate(-rowBounds.x, -rowBounds.y);
                paintTrack(g2, trackNumber, c.rowBounds);
                g2.dispose();
                // The cache lives on the track node, so it stays with the track if the track
                // changes position.
                s.setTransientValue(CACHED_IMAGE_KEY, c);
            }
            g.drawImage(c.img, rowBounds.x, rowBounds.y, null);
            return;
        }
        paintTrack(g, trackNumber, rowBounds);
    }

    /**
     * The track's background color.
     */
    private Color trackBackgroundColor = new Color(191, 220, 218);

    /**
     * Get the track's background color.
     *
     */
    public Color getTrackBackgroundColor(int trackNumber) {
        // Every track uses the same color regardless of the number passed.
        return trackBackgroundColor;
    }

    /**
     * Paint the track in the specified graphics object in the specified
     * bounds.
     */
    public void paintTrack(Graphics2D g, int trackNumber, Rectangle rowBounds) {
        TimelineTrack t2 = timeline.getTimelineTrack(trackNumber);

        // paint the background.
        g.setColor(getTrackBackgroundColor(trackNumber));
        g.fill(rowBounds);

        g.setColor(Color.darkGray);
        g.draw(rowBounds);

        Shape oldClip = g.getClip();
        // The clip starts one pixel inside the left border so entries and the selection shading
        // cannot cover the track's outline.
        g.clipRect(rowBounds.x + 1, rowBounds.y, rowBounds.width - 1, rowBounds.height);

        Object entry = null;
        for (int a = 0; a < t2.getChildCount(); a++) {
            double start = t2.getStartTimeOfChild(a);
            double duration = t2.getDurationOfChild(a);
            // Entries with zero duration are not drawn at all.
            if (duration != 0) {
                // With no selection model the entry object is never fetched. It stays null, so
                // entries get default colors, no names and never appear selected.
                if (selectionModel != null) {
                    entry = t2.getChildAt(a);
                }

                boolean selected;
                if (selectionModel != null
                        && selectionModel.contains(new Object[]{entry})) {
                    selected = true;
                } else {
                    selected = false;
                }

                double end = t2.getDurationOfChild(a) + start;

                int x = (int) (getXForTime(start) + .5f);
                int x2 = (int) (getXForTime(end) + .5f);
                // Entry spans are clamped to the insets. Example: an entry starting at x = 2 is
                // drawn from x = 5.
                if (x < i.left) {
                    x = i.left;
                }
                if (x2 > timeline.getWidth() - i.right) {
                    x2 = timeline.getWidth() - i.right;
                }
                int w = x2 - x;
                Rectangle r = new Rectangle(x, rowBounds.y, w, rowBounds.height);

                // Entries that lie entirely outside the visible width end up with w of zero or
                // less and are skipped.
                if (w > 0) {
                    paintEntry(g, t2, a, entry, r, selected);

                    // paint the transparent thing
                    if (entry != null && draggedObjects.contains(entry)
                            && draggedTimeDisplacement != 0) {

                        g.setColor(getTrackBackgroundColor(a));

                        Composite oldComposite = g.getComposite();
                        g.setComposite(translucent);

                        g.fillRect(r.x, r.y + 1, r.width, r.height - 1);
                        g.setComposite(oldComposite);
                    }
                }
            }
        }

        // paint selected time.
        if (timeline.isTimeSelectionEnabled()) {
            // The time selection is shaded with translucent black across the full row height. The
            // min and max swap makes the shading independent of whether the start is before or
            // after the end.
            Color c = new Color(0, 0, 0, 100);

            int x1 = (int) (getXForTime(timeline.getSelectionStartTime())
                    + .5f);
            int x2 = (int) (getXForTime(timeline.getSelectionEndTime()) + .5f);

            int t = x1;
            x1 = Math.min(x1, x2);
            x2 = Math.max(t, x2);

            Rectangle r = new Rectangle(x1, rowBounds.y, x2 - x1,
                    rowBounds.height);

            g.setColor(c);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        // The clip is restored so later drawing on this Graphics is not confined to the row.
        g.setClip(oldClip);
    }

    /**
     * The entry colors. Indices 0-4 are used for unselected entries and
     * 5-9 for selected entries; within each group the colors are: light
     * highlight, highlight, fill, shadow, dark shadow.
     */
    private Color[] audioEntryColor = new Color[]{
            new Color(191, 203, 251), new Color(171, 185, 234),
            new Color(159, 172, 217), new Color(147, 160, 202),
            new Color(141, 147, 171),
            new Color(47, 48, 60), new Color(56, 60, 76),
            new Color(68, 70, 92),new Color(74, 78, 106),
            new Color(94, 98, 130)
    };

    /**
     * Same ten-slot layout as the audio colors: five unselected shades followed by five selected
     * shades.
     */
    private Color[] defaultEntryColor = new Color[]{
            new Color(190, 255, 247), new Color(172, 240, 241),
            new Color(159, 217, 218), new Color(153, 199, 199),
            new Color(139, 182, 184),

            new Color(47, 60, 60), new Color(56, 76, 74),
            new Color(68, 92, 92), new Color(74, 106, 105),
            new Color(92, 127, 127)};

    /**
     * Colors are chosen by runtime class name. Any class whose name contains "Audio" gets the
     * audio palette, and null or any other entry gets the default.
     */
    public Color[] getEntryColors(Object entry) {
        if (entry == null) {
            return defaultEntryColor;
        } else if (entry.getClass().getName().indexOf("Audio") != -1) {
            return audioEntryColor;
        } else {
            return defaultEntryColor;
        }
    }

    /**
     * Paint the entry which goes from r.x to r.x+r.width.
     */
    protected void paintEntry(Graphics2D g, TimelineTrack track, int child,
                              Object entry, Rectangle r, boolean selected) {
        // Selected entries take slots 5 to 9 instead of 0 to 4. Slot 2 is the fill, and slots 3,
        // 4, 1 and 0 are passed to drawBezel as shadow, dark shadow, highlight and light
        // highlight.
        Color[] c = getEntryColors(entry);
        int offset = 0;

        if (selected) {
            offset = 5;
        }

        // paint the fill
        g.setColor(c[2 + offset]);
        // The fill starts one pixel below the row top so the track's top outline stays visible.
        g.fillRect(r.x, r.y + 1, r.width, r.height - 1);

        // paint the border
        BasicGraphicsUtils.drawBezel(g, r.x + 1, r.y + 1, r.width - 1, r.height - 1, false,
                false, c[3 + offset], c[4 + offset], c[1 + offset], c[0 + offset]);
        // Names are drawn only for Nameable entries wider than 10 pixels, and only when the text
        // plus 10 pixels of padding fits.
        if (r.width > 10) {
            if (entry instanceof Nameable) {
                if (smallFontTextBoxFactory == null) {
                    smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11, Color.black, true, true);
                }
                SimpleTextBox stb = smallFontTextBoxFactory.get(((Nameable) entry).getName());

                float textWidth = stb.getWidth(g);

                if (textWidth + 10 < r.width) {
                    if (selected) {

                        stb.setColor(Color.white);
                    } else {
                        stb.setColor(Color.black);
                    }

                    stb.setVerticalAlignment(0.5f);
                    stb.bounds = r;
                    stb.draw(g, false, false);


                    // Black text and top alignment are put back after drawing, so the next use of
                    // this box starts from those settings.
                    stb.setColor(Color.black);
                    stb.setVerticalAlignment(0.0f);
                }
            }
        }

    }
}
