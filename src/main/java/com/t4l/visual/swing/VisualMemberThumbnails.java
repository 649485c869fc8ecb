/*
 * Shows an array of VisualMember objects as a grid of fixed-size cells, `columns` wide, filling
 * row by row. Clicking a cell sets the index in a SingleSelectionModel. The change listener then
 * caches the index in `selectedIndex`, repaints the old and new cells and notifies the
 * ActionListeners. Mouse motion tracks the hovered cell in `mouseIndex`, and `paintComponent`
 * highlights the selected and hovered cells. `paintComponent` scales each member's own bounds to
 * fit inside its cell, and `revalidate` sizes the panel to hold every element.
 */
package com.t4l.visual.swing;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.SingleSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * This is a component that shows a number of "elements" as evenly
 * spaced, fixed-size components.
 */

public class VisualMemberThumbnails extends JPanel {

    private static final Color background = UIManager.getColor("Panel.background");

    int columns;
    int cellWidth;
    int cellHeight;

    VisualMember[] elements = new VisualMember[0];

    int mouseIndex = -1;

    Vector listeners;
    public void addActionListener(ActionListener l)
    {
        // The vector is created on first registration, and adding a listener that is already
        // present does nothing, so each listener is notified at most once per event.
        if (listeners == null) listeners = new Vector();
        if (listeners.contains(l)) return;
        listeners.add(l);
    }

    public void removeActionListener(ActionListener l)
    {
        if (listeners == null) return;
        listeners.remove(l);
    }

    protected void fireActionListeners()
    {
        if (listeners == null) return;
        // Each listener gets its own ActionEvent with id 0 and an empty command; an exception from
        // one listener is printed and does not stop the remaining ones.
        for (int i=0;i<listeners.size();i++)
        {
            try {
                ActionListener l = (ActionListener)listeners.get(i);
                l.actionPerformed(new ActionEvent(this, 0, ""));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public VisualMember getSelectedMember() {
        int i = selectionModel.getSelectedIndex();
        if (i == -1) return null;
        // The model may still hold an index from a longer array passed to an earlier
        // setVisualMembers call, so an index past the current elements yields null.
        if (i < elements.length)
            return elements[i];
        return null;
    }

    public VisualMemberThumbnails(int columns, int cellWidth, int cellHeight) {
        this.columns = columns;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        // Installing the model through the setter attaches selectionListener, which is what keeps
        // selectedIndex and the repainting in step with the model.
        setSelectionModel(new DefaultSingleSelectionModel());

        // The same listener object serves both as mouse and motion listener; the field initializer
        // has already run by the time the constructor body executes, so it is non-null here.
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
    }

    MouseInputListener mouseListener = new MouseInputListener()
    {
        public void mouseClicked(MouseEvent e)
        {
            if (isEnabled()) {
                int index = getCellForPoint(e.getPoint());
                // getCellForPoint can return -1, a negative value or an index past the last
                // element, so all of these are ignored rather than selected.
                if (index < 0 || index >= elements.length)
                    return;
                getSelectionModel().setSelectedIndex(index);
            }
        }
        public void mousePressed(MouseEvent e) {
            // Press and release reuse the hover logic so the highlighted cell is refreshed even
            // without an intervening move event.
            mouseMoved(e);
        }
        public void mouseReleased(MouseEvent e) {
            mouseMoved(e);
        }

        public void mouseMoved(MouseEvent e) {
            // While disabled, any hover highlight is dropped and only that cell is repainted.
            if (!isEnabled()) {
                if (mouseIndex != -1) {
                    int was = mouseIndex;
                    mouseIndex = -1;
                    repaint(getCellBounds(was));
                }
                return;
            }

            int j = mouseIndex;
            int i = getCellForPoint(e.getPoint());
            // Only the two cells whose highlight changed are repainted: the previously hovered one
            // and the newly hovered one.
            if (i == j) return;
            mouseIndex = i;
            if (j != -1)
                VisualMemberThumbnails.this.repaint(getCellBounds(j));
            if (i != -1)
                VisualMemberThumbnails.this.repaint(getCellBounds(i));
        }


        public void mouseEntered(MouseEvent e) {
            int i = getCellForPoint(e.getPoint());
            if (i == mouseIndex) return;
            mouseIndex = i;
            if (i != -1)
                VisualMemberThumbnails.this.repaint(getCellBounds(i));
        }

        public void mouseExited(MouseEvent e) {
            if (mouseIndex != -1)
            {
                int was = mouseIndex;
                mouseIndex = -1;
                repaint(getCellBounds(was));
            }
        }

        public void mouseDragged(MouseEvent e)
        {
        }
    };

    public int getCellForPoint(Point p) {
        // A point right of the last column yields -1. A point past the last element
        // still yields an index, and negative coordinates can give negative results, so callers
        // check against elements.length.
        int y = p.y / cellHeight;
        int x = p.x / cellWidth;
        if (x >= columns) return -1;
        // Worked example: cellWidth 50, cellHeight 40, columns 3 and point (120, 70) give x = 2
        // and y = 1, so the index is 1 * 3 + 2 = 5.
        return y * columns + x;
    }

    public void setVisualMembers(VisualMember[] elements) {
        this.elements = new VisualMember[elements.length];
        // The array is copied so later changes to the caller's array do not alter what is shown;
        // revalidate then recomputes the preferred size for the new count.
        System.arraycopy(elements, 0, this.elements, 0, elements.length);
        revalidate();
        repaint();
    }

    private static final Color borderColor = new Color(100,100,100);

    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D)graphics;
        g.setRenderingHints(VisualComponent.qualityHints);

        int width = getWidth(), x = 0, y = 0;
        AffineTransform cat = new AffineTransform();
        AffineTransform at = g.getTransform();

        Rectangle screen;

        int BORDER = 2;

        for (int i=0;i<elements.length;i++)
        {

            // the member's own bounds
            Rectangle2D bounds = elements[i].getBounds();

            // the cell on screen
            screen = getCellBounds(i);
            // draw the background
            if (i != selectedIndex && i != mouseIndex) {
                g.setColor(background);
            } else {
                g.setColor(SystemColor.textHighlight);
            }

            // draw the background box
            g.setTransform(at);
            g.fill(screen);

            // draw the border around the intended area
            if (i == selectedIndex || i == mouseIndex)
            {
                g.setColor(borderColor);
                // Shrinking by one pixel keeps the outline inside the filled cell; the shrunken
                // rectangle is also what the scale ratio below is computed from.
                screen.width -= 1;
                screen.height -= 1;
                g.draw(screen);
            }

            float ratio;
            ratio = (float) (
                    (screen.getWidth() - BORDER * 2)
                            /
                            bounds.getWidth()
            );
            float ratioY = (float) (
                    (screen.getHeight() - BORDER * 2)
                            /
                            bounds.getHeight()
            );

            // The smaller of the two ratios preserves the member's aspect ratio. Example: a 60x40
            // cell with BORDER 2 and member bounds 112 wide by 36 high gives 56/112 = 0.5 and
            // 36/36 = 1, so 0.5 is used.
            ratio = Math.min(ratio, ratioY);

            // scale it into the cell, inset by the border
            cat.setTransform(at);
            // Read bottom-up, the transform moves the member's bounds origin to (0,0), scales it,
            // then places it at the cell corner inset by BORDER.
            cat.translate(screen.getX() + BORDER, screen.getY() + BORDER);
            cat.scale(ratio, ratio);
            cat.translate(-bounds.getX(), -bounds.getY());
            g.setTransform(cat);

            elements[i].paint(graphics, false);

            x += cellWidth;
            if (x >= width) {
                x = 0;
                y += cellHeight;
            }
        }
        // The original transform is restored so later painting on this Graphics is not left in the
        // last cell's coordinate space.
        g.setTransform(at);
    }

    public Rectangle getCellBounds(int i) {
        return getCellBounds(i, null);
    }

    public SingleSelectionModel getSelectionModel()
    {
        return selectionModel;
    }

    public void setSelectionModel(SingleSelectionModel model)
    {
        if (selectionModel != null)
            selectionModel.removeChangeListener(selectionListener);

        selectionModel = model;
        if (selectionModel != null)
            selectionModel.addChangeListener(selectionListener);
    }

    SingleSelectionModel selectionModel;

    int selectedIndex = -1;

    private ChangeListener selectionListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            int i = selectionModel.getSelectedIndex();
            // Repeated events for the same index are ignored, so listeners fire only on a real
            // change.
            if (i == selectedIndex)
                return;
            int j = selectedIndex;
            selectedIndex = i;
            Rectangle r = getCellBounds(j);
            repaint(r);
            r = getCellBounds(i);
            repaint(r);
            fireActionListeners();
        }
    };

    private Rectangle getCellBounds(int index, Rectangle r) {
        if (r == null)
            r = new Rectangle();

        int y = index / columns;
        int x = index - y * columns;
        // Example: index 7 with 3 columns gives row 2 and column 1, so the cell starts at
        // (cellWidth, 2 * cellHeight).
        r.setRect(x * cellWidth, y * cellHeight, cellWidth, cellHeight);
        return r;
    }

    public void revalidate()
    {
        // The null check covers calls made before this class's field initializers have run, such
        // as from the superclass constructor.
        if (elements != null)
        {
            int count = elements.length;
            int my = count / columns;
            // The row count is rounded up: 7 elements in 3 columns gives 2 full rows plus a
            // partial one, so 3 rows; 0 elements gives a height of 0.
            if (my * columns != count)
                my++;
            Dimension d = new Dimension(columns * cellWidth, my * cellHeight);
            setPreferredSize(d);
            setMinimumSize(d);
        }
        super.revalidate();
    }
}
