/*
 * Adapts the generic rotation editor with a compact panel and two object-menu items. The rotation
 * target is looked up through the frame's selection model. The panel shows that target's current
 * angle, and its buttons, the menu items and the angle dial all route to the editor's rotate
 * methods. A counter named adjusting suppresses the panel's own listener while updatePanel writes
 * the angle back, and dial changes become a relative rotation measured from the last angle
 * written.
 */
package com.t4l.wb.editor;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.vb.VideoBlender;
import com.t4l.visual.VisualMember;
import com.t4l.wb.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class WBRotatableEditor extends RotatableEditor
{
    /*
     * The rotation target is the leading selection if it is a visual member,
     * otherwise the first selected visual member.
     */
    public AffineTransform getTransform()
    {
        // With no member to rotate, an identity transform is returned instead, so callers need no
        // null check.
        VisualMember member = getVisualMember();
        if (member == null)
            return new AffineTransform();
        return member.getTransform();
    }

    public VisualMember getVisualMember()
    {
        SelectionModel s = frame.getSelectionModel();
        Object obj = s.getLeadingSelection();
        if (obj instanceof VisualMember)
            return (VisualMember) obj;
        Object[] array = s.getSelection();
        // Scans in selection order and returns the first visual member; an empty selection, or one
        // with no visual member, gives null.
        for (int i = 0; i< array.length; i++)
            if (array[i] instanceof VisualMember)
                return (VisualMember) array[i];
        return null;
    }

    /**
     * Built in a field initializer, before the constructor body stores frame.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    JMenuItem clockwiseItem = new JMenuItem(Messages.getString("rotatableEditorRotateClockwise"));
    JMenuItem counterClockwiseItem = new JMenuItem(Messages.getString("rotatableEditorRotateCounterClockwise"));
    /**
     * Kept here because getVisualMember reads the selection model from it.
     */
    ApplicationFrame frame;
    /**
     * Shared by both menu items; the event source decides the direction.
     */
    ActionListener menuListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == clockwiseItem)
                rotateClockwise();
            else if (source == counterClockwiseItem)
                rotateCounterClockwise();
        }
    };

    public WBRotatableEditor(ApplicationFrame frame)
    {
        super(frame);
        this.frame = frame;
        clockwiseItem.addActionListener(menuListener);
        counterClockwiseItem.addActionListener(menuListener);
    }

    static class SimplePanel extends JPanel
    {
        JButton clockwise, counterClockwise;
        JLabel label;
        /**
         * A depth counter rather than a flag, so nested updatePanel calls only re-enable the
         * listener once the outermost call finishes.
         */
        int adjusting;
        AnglePanel anglePanel;
        /**
         * The angle last written by updatePanel, in the same units as the dial and
         * getRotationAngle.
         */
        float lastSetAngle;
        Object eventKey;
        ActionListener actionListener;
        final WBRotatableEditor editor;

        public SimplePanel(final WBRotatableEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;
            adjusting = 0;
            anglePanel = new AnglePanel();
            eventKey = null;

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (adjusting > 0)
                        return;
                    Object source = e.getSource();
                    if (source == clockwise)
                    {
                        editor.rotateClockwise();
                    }
                    else if (source == counterClockwise)
                    {
                        editor.rotateCounterClockwise();
                    }
                    else if (source == anglePanel)
                    {
                        float newAngle = anglePanel.getAngle();
                        // Dial values go through Math.toDegrees, so they are radians: moving from
                        // 0 to about 1.5708 gives a delta of 1.5708 and a rotate call of 90
                        // degrees. The delta counts from lastSetAngle, which only updatePanel
                        // changes.
                        float deltaAngle = newAngle - lastSetAngle;
                        // Passes true and eventKey, which stays null in this class, through to
                        // rotate unchanged.
                        editor.rotate((float) Math.toDegrees(deltaAngle),
                                           true,
                                           eventKey);
                    }
                }
            };
            label = new JLabel(Messages.getString("rotatableEditorRotateLabel"));
            ImageIcon clockwiseImage = ImageUtilities.getIcon(VideoBlender.class.getResource("resources/rotate_cw.png"));
            ImageIcon counterClockwiseImage = ImageUtilities.getIcon(VideoBlender.class.getResource("resources/rotate_ccw.png"));

            clockwise = new JButton(clockwiseImage);
            counterClockwise = new JButton(counterClockwiseImage);
            clockwise.setOpaque(false);
            counterClockwise.setOpaque(false);

            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            // The counter-clockwise button is added first, so it sits to the left of the clockwise
            // one.
            weeToolbar.add(counterClockwise);
            weeToolbar.add(clockwise);
            GridBagConstraints gridBag = new GridBagConstraints();
            gridBag.gridx = 0;
            gridBag.gridy = 0;
            gridBag.insets = normalInsets;
            gridBag.weightx = 0;
            gridBag.weighty = 1;
            gridBag.anchor = GridBagConstraints.WEST;
            add(label, gridBag);
            gridBag.gridx++;
            add(weeToolbar, gridBag);
            gridBag.gridx++;

            add(anglePanel, gridBag);
            gridBag.gridx++;
            // The empty panel in the last column takes all extra width because the others have
            // weightx 0, which keeps the label, buttons and dial packed to the west.
            gridBag.weightx = 1;
            add(new JPanel(), gridBag);

            // The dial is sized like a rotation button so the row keeps an even height.
            anglePanel.setPreferredSize(counterClockwise.getPreferredSize());
            anglePanel.addActionListener(actionListener);
            clockwise.addActionListener(actionListener);
            counterClockwise.addActionListener(actionListener);
            clockwise.setBorderPainted(false);
            counterClockwise.setBorderPainted(false);
        }

        public void updatePanel()
        {
            // Raised before setAngle, so any action event the dial raises while being set is
            // ignored by the listener above.
            adjusting++;
            AffineTransform transform = editor.getTransform();
            float angle = (float) AffineTransformUtils.getRotationAngle(transform);
            anglePanel.setAngle(angle);
            lastSetAngle = angle;
            adjusting--;
        }
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    public boolean shouldShow()
    {
        return super.shouldShow();
    }

    public void updatePanel()
    {
        simplePanel.updatePanel();
    }

    public void updateObjectMenu(JMenu menu)
    {
        // A separator goes in only when the menu already has items; the same two items are reused
        // on each call.
        if (menu.getItemCount() > 0)
            menu.addSeparator();
        menu.add(clockwiseItem);
        menu.add(counterClockwiseItem);
    }

}
