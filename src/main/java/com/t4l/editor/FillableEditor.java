/*
 * Keeps a record of the fill of the selected objects and applies fill edits to them as undoable
 * actions. A listener on the document manager reacts to each performed SetFillAction: it queues
 * updatePanel and records the fill of every changed object. A selection listener records the lead
 * fillable. recordFill stores each object's fill, center and active flag in the selected
 * DocumentEditor under keys built from its class name, and goes down into tree children. The set*
 * methods wrap the current fillables in a SetFillAction and perform it through the document's
 * action manager, returning false when no document is open, the action is locked, or a runtime
 * exception occurs.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.VectorSelectableNode;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

public abstract class FillableEditor extends Editor {
    private static final String FILE_KEY = "file path";
    public static final int MAX_COLORS_IN_GRADIENT = 10;
    public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";
    private static final String gradientKey = "gradient";
    private static final String otherKey = "other";
    Color lastUsedColor1 = Color.gray;
    Color lastUsedColor2 = Color.gray;
    /**
     * True when the os.name system property contains "mac", ignoring case.
     */
    public static final boolean usingMac =
        (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);
    Object eventKey; // key for SetFillAction
    /**
     * When attached to a control, a mouse release sets eventKey to "release", and later
     * setFill(Paint) calls pass that value to SetFillAction.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
            eventKey = "release";
        }
    };
    /**
     * Does the same as eventKeyMouseListener, but for key releases.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
            eventKey = "release";
        }
    };
    
    DocumentManager docManager;
    SelectionModel selectionModel;
    /**
     * A single reusable task, so that updatePanel runs on the Swing event dispatch thread when it
     * is posted with invokeLater.
     */
    Runnable updateRunnable = new Runnable() {
        public void run() {
            updatePanel();
        }
    };
    /**
     * Class names of every object passed to recordFill, in first-seen order, with no duplicates;
     * created on first use. A null recordFill uses it to clear the stored keys.
     */
    private Vector registeredTypes;
    /**
     * The last paint given to setFill; getPaint falls back to it when the lead selection is not
     * Fillable.
     */
    Paint paint;
    
    public FillableEditor(ApplicationFrame frame) {
        this(frame.getSelectionModel(), frame.getDocumentManager());
    }
    
    public FillableEditor(
        SelectionModel selectionModel, DocumentManager docManager)
    {
        super(selectionModel);
        this.selectionModel = selectionModel;
        this.docManager = docManager;       
        // Only SetFillAction sources are handled; other actions fall through with no effect.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Action action = (Action) e.getSource();
                if (action instanceof SetFillAction) {
                    SetFillAction setFillAction = (SetFillAction) action;
                    // The panel refresh is queued instead of run at once.
                    SwingUtilities.invokeLater(updateRunnable);

                    Object[] changed = setFillAction.getChangedObjects();
                    for (int i = 0; i < changed.length; i++) {
                        recordFill(changed[i]);
                    }
                    return;
                }
            }
        });
        selectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // getLeadFillable returns null when the lead is not Fillable, so recordFill(null)
                // then clears every recorded fill key.
                Object leading = getLeadFillable();
                recordFill(leading);
            }
        });
        // Only the first editor built for this document manager registers itself under
        // FILLABLE_EDITOR_KEY; later ones leave that entry alone.
        if (docManager.get(FILLABLE_EDITOR_KEY, null) == null) {
            docManager.set(FILLABLE_EDITOR_KEY, this);
        }
    }
    /**
     * Returns true for an empty selection, because the loop never runs; one rejected object hides
     * the editor.
     */
    public boolean shouldShow() {
        Object[] selection = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (!acceptsObject(selection[i])) {
                return false;
            }
        }
        return true;
    }   
    /**
     * Accepts an object that is Fillable, HasOptionalFill, or both.
     */
    public boolean acceptsObject(Object obj) {
        if (!(obj instanceof Fillable) && 
            !(obj instanceof HasOptionalFill)) 
        {
            return false;
        }
        return true;
    }
    /**
     * For an object of class p.Shape the keys are "fill.p.Shape", "fill.p.Shape.center" and
     * "fill.p.Shape.active"; the class name is registered even when no DocumentEditor is open.
     */
    public void recordFill(Object obj) {
        if (registeredTypes == null) {
            registeredTypes = new Vector();
        }
        
        String key = null;
        if (obj != null) {
            Class c = obj.getClass();
            key = c.getName();
            if (!registeredTypes.contains(key)) {
                registeredTypes.add(key);
            }
        }
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return;
        }
        // The fill and center are stored only for Fillable objects, and the center only when
        // bounds are also available.
        if (obj instanceof Fillable) {
            Fillable fillable = (Fillable) obj;
            docEditor.set("fill." + key, fillable.getFill());
            if (obj instanceof HasBounds) {
                HasBounds hasBounds = (HasBounds) obj;
                docEditor.set(
                    "fill." + key + ".center", hasBounds.getCenter());
            }
        }
        
        if (obj instanceof HasOptionalFill) {
            HasOptionalFill hasOptionalFill = (HasOptionalFill) obj;
            docEditor.set(
                "fill." + key + ".active",
                new Boolean(hasOptionalFill.isFillActive()));
        }
                
        // A null object clears all three keys for every class ever registered. Objects of the same
        // class share keys, so the last object recorded overwrites the earlier ones.
        if (obj == null) {
            for (int i = 0; i < registeredTypes.size(); i++) {
                key = (String) registeredTypes.get(i);
                
                docEditor.set("fill." + key, null);
                docEditor.set("fill." + key + ".center", null);
                docEditor.set("fill." + key + ".active", null);
            }
        }
                

        // Tree nodes are recorded child by child, recursively. A VectorSelectableNode is walked up
        // to getRealChildCount instead of getChildCount.
        if (obj instanceof TreeNode) {
            TreeNode node = (TreeNode) obj;
            int count = node.getChildCount();
            if (node instanceof VectorSelectableNode) {
                VectorSelectableNode vsa = (VectorSelectableNode) node;
                count = vsa.getRealChildCount();
            }
            for (int i = 0; i < count; i++) {
                Object child = node.getChildAt(i);
                recordFill(child);
            }
        }
    }
    public void setFill(Paint p) {
        setFill(p, eventKey);
    }
    /**
     * The paint field is updated before the action is built. If building or performing the action
     * throws, the exception is dropped and the field keeps the new paint.
     */
    public void setFill(Paint fill, Object eventKey) {
        // a null eventKey falls back to the editor's current key
        if (eventKey == null) {
            eventKey = this.eventKey;
        }
        this.paint = fill;
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            SetFillAction action =
                new SetFillAction(docEditor, getFillables(), fill, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
        }
    }
    /**
     * getLeadFillable only returns Fillable objects or null, so this gives false only for a lead
     * that is both Fillable and HasOptionalFill.
     */
    public boolean isFillRequired() {
        Object obj = getLeadFillable();
        if (obj instanceof HasOptionalFill) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * A lead with an optional fill reports its own flag. A plain Fillable lead always counts as
     * active, and no fillable lead gives false.
     */
    public boolean isFillActive() {
        Object obj = getLeadFillable();
        if (obj instanceof HasOptionalFill) {
            HasOptionalFill activable = (HasOptionalFill) obj;
            return activable.isFillActive();
        } else if (obj instanceof Fillable) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns black when no document is open. Otherwise it returns the lead's own fill, or the
     * last paint passed to setFill, which is null if setFill was never called.
     */
    public Paint getPaint() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return Color.black;
        }
        Object obj = getLeadFillable();
        if (obj instanceof Fillable) {
            Fillable fillable = (Fillable) obj;
            return fillable.getFill();
        }
        return paint;
    }
    /**
     * Like the other set* methods, this returns true only when the action was built and performed.
     * A locked action or any runtime exception gives false.
     */
    public boolean setNumberOfColors(int numberOfColors, Object eventKey) {
        try {
            DocumentEditor docEditor =
                docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action = new SetFillAction(
                    docEditor, selection, 
                    5, numberOfColors, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
            
        } catch (RuntimeException e) {
            return false;
        }
    }
    /**
     * Uses the leading selection's bounds and current fill, when it has them, as the starting
     * values for the texture chooser. A non-null result is applied through setFill with the
     * current eventKey, and the return value tells whether a paint was applied.
     */
    public boolean chooseTexturePaintFile() {
        JFrame frame = docManager.getRootFrame();
        Object object = selectionModel.getLeadingSelection();
        Rectangle2D rect = null;
        Paint paint = null;
        if (object instanceof HasBounds) {
            HasBounds hasBounds = (HasBounds) object;
            rect = hasBounds.getBounds();
        }
        if (object instanceof Fillable) {
            Fillable fillable = (Fillable) object;
            paint = fillable.getFill();
        }
        Paint result = SetFillAction.getTexturePaint(null, paint,
                                                     rect, frame);
        if (result != null) {
            setFill(result);
            return true;
        }
        return false;
    }
    public boolean setFillToTexturePaint(IsTexturePaint texturePaint,
                                         Object eventKey) {
        try {
            DocumentEditor docEditor =
                docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action = new SetFillAction(docEditor, selection,
                                           (Paint) texturePaint, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        
    }   
    public boolean setColor(int colorIndex, Color color, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            // The "fill" entry is written before the action is attempted, so it holds the new
            // color even when the action turns out to be locked.
            docEditor.set("fill", color);
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action =
                    new SetFillAction(docEditor, selection, colorIndex, 
                        color, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
            
        } catch (RuntimeException e) {
            return false;
        }
    }
    public boolean setOpacity(int index, float opacity, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action =
                    new SetFillAction(docEditor, selection, index, opacity,
                                      eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
            
        } catch (RuntimeException e) {
            return false;
        }
    }
    public boolean setFillActive(boolean active) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                // The fixed integer and the boolean go straight to SetFillAction, which interprets
                // them.
                action = new SetFillAction(docEditor, selection, 
                    4, active);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
            
        } catch (RuntimeException e) {
            return false;
        }               
    }
    public boolean setFillType(int type, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action = new SetFillAction(docEditor, selection, 
                    2, type, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
            
        } catch (RuntimeException e) {
            return false;
        }               
    }
    public boolean setFillCyclic(boolean cyclic) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action = new SetFillAction(docEditor, selection, 
                    1, cyclic);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }               
    }
    public boolean setFillCircular(boolean circular) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            Object[] selection = getFillables();
            SetFillAction action;
            try {
                action = new SetFillAction(docEditor, selection, 
                    0, circular);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }
            
        } catch (RuntimeException e) {
            return false;
        }               
    }
    /**
     * Selects the fill targets from the whole selection through SetFillAction.isolateFillables,
     * not only from the lead object.
     */
    public Fillable[] getFillables() {
        return SetFillAction.isolateFillables(selectionModel.getSelection());
    }
    public Fillable getLeadFillable() {
        if (selectionModel.getLeadingSelection() instanceof Fillable) {
            return (Fillable) selectionModel.getLeadingSelection();
        } else {
            return null;
        }
    }
}
