/*
 * Tracks a long operation in a panel with a note label, an idle animation and a progress bar, and
 * can wrap itself in a ProgressDialog with a cancel button. Work code calls setProgress, setNote,
 * cancel or finish; setProgress throttles bar updates to about one per hundredth of the range.
 * Change listeners are registered both on the bar, which fires on value changes, and in a local
 * list fired on done, title and note changes. createDialog adds a listener that hides the
 * enclosing dialog once the monitor is done, and the cancel button and the window close both call
 * cancel.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicLabelUI;

public class ProgressMonitor extends JPanel implements Cancellable {

    /**
     * Each call adds this panel to the new dialog, which takes it out of any earlier parent, and
     * registers one more done listener.
     */
    public JDialog createDialog(JFrame owner, String name, long minimumDisplayTime) {
        JDialog d = new ProgressDialog(this, owner, name, minimumDisplayTime);
        if (d.getContentPane() instanceof JComponent) {
            JComponent jc = (JComponent) d.getContentPane();
            jc.setPreferredSize(new Dimension(300, 115));
            jc.setMinimumSize(new Dimension(300, 115));
        }


        JLabel iconLabel = new JLabel(com.t4l.swing.MessageDialog.INFORMATION_ICON);
        d.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(9, 9, 9, 9);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        d.getContentPane().add(iconLabel, c);
        c.gridx++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 1;
        d.getContentPane().add(ProgressMonitor.this, c);
        c.gridy++;
        
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 0;
        c.weighty = 0;
        // The cancel button is created once and reused by later calls.
        if (cancel == null) {
            cancel = new JButton(SaveablePanel.cancel);
        }
        final JButton cancelButton = cancel;
        d.getContentPane().add(cancelButton, c);
        // cancel the operation and hide the dialog containing the button
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Component c = (Component) e.getSource();
                // Walks up the parents until it reaches the dialog holding the button.
                while (!(c instanceof JDialog)) {
                    c = c.getParent();
                }
                // cancel marks the monitor done, which already triggers the done listener; the
                // explicit hide covers the case where that listener finds no dialog.
                cancel();        
                ((JDialog) c).setVisible(false);
            }
        });
        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ProgressMonitor.this.cancel();
            }
        });
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The source is either the monitor or its bar; the null check covers a monitor
                // that is not inside any dialog.
                if (isDone()) {
                    Component c = (Component) e.getSource();
                    while (c != null && !(c instanceof JDialog))
                        c = c.getParent();
                    if (c != null)
                        ((JDialog) c).setVisible(false);
                }
            }
        });

        d.setLocationRelativeTo(null);
        d.pack();
        
        return d;
    }

    public JButton cancel = null;
    private JIdler idler;
    private JProgressBar myBar;

    JLabel noteLabel;
    private boolean done = false;

    /**
     * v keeps the last requested value even past max; lastDisp is the last value pushed to the
     * bar; reportDelta is the smallest forward step that is shown.
     */
    private int v;
    private int min;
    private int max;
    private int lastDisp;
    private int reportDelta;
    private boolean updateLabel = true;
    private String note;
    private Vector listeners = new Vector();

    public ProgressMonitor(String note, int min, int max) {
        super(new GridBagLayout());
        this.min = min;
        idler = new JIdler();
        myBar = new JProgressBar(min, max) {
            public void paint(Graphics g) {
                try {
                    super.paint(g);
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
        };
        // This must run after the bar exists and min is set, because it reads min and writes the
        // bar's maximum.
        setMaximum(max); // Make sure reportDelta is set
        this.note = note;
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        // An empty note shows as a space so the label keeps its text height; the note field keeps
        // the value as given.
        if ((note == null) || (note.equals(""))) {
            note = " ";
        }
        noteLabel = new JLabel(note);
        add(noteLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        add(idler, c);
        c.weightx = 1;
        c.gridx = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridy++;
        add(myBar, c);
        
        // The custom UI caps the label's width so a long note cannot widen the panel.
        noteLabel.setUI(new StableLabelUI(this));
    }
    
    /**
     * Label UI whose preferred width never exceeds the room left beside the progress bar.
     */
    static class StableLabelUI extends BasicLabelUI {
    final ProgressMonitor monitor;
    
    StableLabelUI(ProgressMonitor monitor) {
        this.monitor = monitor;
    }
    
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // Before layout the bar's width is 0, so its preferred width minus 5 is used instead; with
        // a 200-pixel bar and a visible 20-pixel idler the cap is 170.
        int k = monitor.myBar.getWidth();
        if (k == 0) {
            k = monitor.myBar.getPreferredSize().width - 5;
        }
        if (monitor.idler.isVisible()) {
            k -= monitor.idler.getWidth() + 10;
        }
        if (d.width > k) {
            d.width = k;
        }
        return d;
    }
}

    public void setMaximum(int maximum) {
        max = maximum;
        // With min 0 and max 250 the step is 2; with max 50 it is 0, which is raised to 1.
        reportDelta = (max - min) / 100;
        if (reportDelta < 1) reportDelta = 1;
        myBar.setMaximum(max);
    }

    public void setCancelButtonVisible(boolean b) {
        if (cancel != null)
            cancel.setVisible(b);
    }

    public int getMaximum() {
        return max;
    }

    public void addChangeListener(ChangeListener c) {
        myBar.addChangeListener(c);
        listeners.add(c);
    }

    public void removeChangeListener(ChangeListener c) {
        myBar.removeChangeListener(c);
        listeners.remove(c);
    }

    public JProgressBar getProgressBar() {
        return myBar;
    }

    public int getProgress() {
        return myBar.getValue();
    }

    /**
     * show updates will throttle setValue to the progress bar.
     * and only update the GUI appropriate.
     */
    public void setProgress(int nv) {
        v = nv;
        // Values beyond max are clamped, so a finished count always fills the bar.
        if (nv >= max) {
            nv = max;
        }
        // With reportDelta 2 and lastDisp 10, 11 is skipped, 12 is shown, 5 is shown because it
        // moves backwards, and max is always shown.
        if ((nv >= lastDisp + reportDelta) || (nv < lastDisp) ||
            (nv == max)) {
            updateLabel = true;
            lastDisp = nv;
            if (myBar != null) {
                myBar.setValue(nv);
            }
        }
    }

    private boolean cancelled = false;
    /**
     * Cancels the operation and marks it as done.
     */
    public void cancel() {
        // Filling the bar fires the bar's listeners; setNote and setDone then notify the rest.
        myBar.setValue(myBar.getMaximum());
        updateLabel = true;
        cancelled = true;
        setNote("Operation Cancelled.");
        setDone(true);
    }

    /**
     * has this PM been cancelled yet.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Clear the status back to zero, not finished, and still marked as running
     */
    public void clearStatus() {
        // Resets the bar and flags, and setDone(false) notifies listeners of the restart.
        myBar.setValue(0);
        cancelled = false;
        myBar.setEnabled(true);
        updateLabel = true;
        setDone(false);
    }

    final void fireListeners() {
        // Each listener gets its own event; a Throwable from one is printed and the rest still
        // run.
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(new ChangeEvent(this));
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }

    String title = "";
    public void setTitle(String s) {
        if (s == null) s = "";
        // A null title counts as empty, and an unchanged title fires nothing.
        if (title.equals(s)) return;
        title = s;
        fireListeners();
    }

    public String getTitle() {
        return title;
    }

    private boolean indeterminate;
    public boolean setIndeterminate(boolean b) {
        indeterminate = b;
        // Returns true when the bar handles indeterminate mode itself; otherwise the idler
        // animation replaces the bar.
        if (!setIndeterminate(myBar, b)) {
            if (b) {
                idler.start();
                idler.setVisible(true);
                myBar.setVisible(false);
            } else {
                idler.stopAll();
                idler.setVisible(false);
                myBar.setVisible(true);
            }
            return false;
        } else
            return true;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * These static flags cache whether JProgressBar.setIndeterminate works, so the try is made
     * only until one call succeeds or throws, for every monitor.
     */
    private static transient boolean provenFailure = false;
    private static transient boolean provenSuccess = false;
    public static boolean setIndeterminate(JProgressBar bar, boolean b) {
        if (provenSuccess) {
            bar.setIndeterminate(b);
            return true;
        }
        if (provenFailure) return false;
        try {
            bar.setIndeterminate(b);
            provenSuccess = true;
            return true;
        } catch (Throwable t) {
            provenFailure = true;
            return false;
        }

    }

    private void setDone(boolean d) {
        done = d;
        fireListeners();
    }

    public boolean isDone() {
        return done;
    }

    public void finish() {
        setDone(true);
    }

    /**
     * sets the note label for this activity.
     */
    public void setNote(String note) {
        // note must be non-null; this local flag, not the field of the same name, decides whether
        // the new thread updates the label and fires listeners.
        final boolean updateLabel = !note.equals(this.note);
        this.note = note;
        Thread t = new Thread() {
            public void run() {
                if (noteLabel != null && updateLabel)
                    noteLabel.setText(note);
                if (updateLabel)
                    fireListeners();
            }
        };
        t.start();
    }

    /**
     * returns the note associated with this activity.
     */
    public String getNote() {
        return note;
    }

    /**
     * Halves both the preferred and minimum widths of the bar, keeping their heights.
     */
    public void halfSize() {
        Dimension d = myBar.getPreferredSize();
        d.width /= 2;
        myBar.setPreferredSize(d);
        d = myBar.getMinimumSize();
        d.width /= 2;
        myBar.setMinimumSize(d);
    }

}
