package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.util.Nameable;

/**
  * Sets the name of Nameable objects.
  * eventKey may be set to any object that identifies the type of
  * event this is, so that actions with equal keys are coalesced.
 */
 public class SetNameAction extends Action {

    Object eventKey;
    String newValue;
    String[] oldValues;

    /**
     *  Constructor for the SetNameAction object
     */
    public SetNameAction(DocumentEditor docEditor, 
                         String newValue) throws LockedException {
        this(docEditor, newValue, null);
    }

    /**
     *  Constructor for the SetNameAction object
     */
    public SetNameAction(DocumentEditor docEditor,
                         Object[] obj, 
                         String newValue) throws LockedException {
        this(docEditor, obj, newValue, null);
    }

    /**
     *  Constructor for the SetNameAction object
     */
    public SetNameAction(DocumentEditor docEditor, 
                         String newValue, 
                         Object eventKey)
             throws LockedException {
        this(docEditor, docEditor.getSelectionModel().getSelection(), newValue, eventKey);
    }

    /**
     * Set the name of the given Nameable objects to the given name.
     * Only the Nameables in the array of objects are changed.
     */
    public SetNameAction(DocumentEditor docEditor, 
                             Object[] obj, 
                             String newValue, 
                             Object eventKey) 
                             throws LockedException {
        super(docEditor, isolateNameables(obj));
        this.newValue = newValue;
        this.eventKey = eventKey;
        // A selection with no Nameable objects is rejected at once.
        if (getChangedObjects().length == 0) throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
    }

   /**
    * Returns the Nameable objects found in the given array.
    */
    public static Nameable[] isolateNameables(Object[] array) {
        int ctr = 0;
        for (int a=0; a<array.length; a++) {
            if (array[a] instanceof Nameable) ctr++;
        }
        Nameable[] nameables = new Nameable[ctr];
        ctr = 0;
        for (int a=0; a<array.length; a++) {
            if (array[a] instanceof Nameable) nameables[ctr++] = (Nameable)array[a];
        }
        return nameables;
    }
    
    protected void doWork() throws Exception {
        Object[] obj = getChangedObjects();
        // Captured only on the first run, so a redo keeps the original names.
        if (oldValues == null) {
            oldValues = new String[obj.length];
            for (int a=0; a<obj.length; a++) {
                oldValues[a] = ((Nameable)obj[a]).getName();
            }
        }
        for (int a=0; a<obj.length; a++) {
            ((Nameable)obj[a]).setName(newValue);
        }
    }

    protected void undoWork() throws Exception {
        Object[] obj = getChangedObjects();
        for (int a=0; a<obj.length; a++) {
            ((Nameable)obj[a]).setName(oldValues[a]);
        }
    }

    /**
     * Coalesces with an earlier action that has an equal event key.
     */
    protected boolean concatenateAfter(Action earlierAction) {
       SetNameAction earlier = (SetNameAction)earlierAction;
       if (earlier.eventKey == null || eventKey == null) return false;
       if (!earlier.eventKey.equals(eventKey)) return false;
       // The old value is set to the older event value.
       oldValues = earlier.oldValues;
       return true;
    }
}
