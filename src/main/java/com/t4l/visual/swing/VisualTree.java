/*
 * Mirrors a document SelectionModel in a BasicTree in both directions and routes deletes and
 * renames through the DocumentEditor's action manager. Model changes run
 * updateSelectionModelRunnable on the event dispatch thread, which turns selected TreeNodes into
 * TreePaths. Tree selection changes go through treeSelectionListener, which pushes each path's
 * last component back into the model. The adjustingSelection counter is raised around each side's
 * update so that the echo event from the other side returns early. Delete-type keys perform a
 * RemoveAction, and completed SetNameActions trigger a repaint of the renamed objects.
 */
package com.t4l.visual.swing;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.swing.BasicTree;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree that keeps its selection in sync with a document
 * SelectionModel, and removes and renames objects through the
 * DocumentEditor's action manager.
 */
public abstract class VisualTree extends BasicTree {

    /**
     * This model-wrapper thing is supposed to be generic.  Only the
     * VisualApplication/DocumentEditor/and the view nodes know the type.
     */
    SelectionModel selectionModel;

    VisualCanvasGroup root;

    DocumentEditor docEditor;

    /**
     * Every constructor hands its tree data to BasicTree and then runs the same initialization, so
     * listener wiring is identical regardless of how the tree was built.
     */
    public VisualTree(Hashtable value, DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }

    public VisualTree(Object[] value, DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }

    public VisualTree(TreeModel value, DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }

    public VisualTree(TreeNode root, boolean asksAllowsChildren,
                      DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super(root, asksAllowsChildren);

        initializeVisualTree(docEditor, selectionModel);
    }

    public VisualTree(TreeNode root, DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super(root);

        initializeVisualTree(docEditor, selectionModel);
    }

    public VisualTree(Vector value, DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }

    public VisualTree(DocumentEditor docEditor, SelectionModel selectionModel)
    {
        super();
        initializeVisualTree(docEditor, selectionModel);
    }

    /**
     * Deletes the selection when Delete, Backspace or Clear is pressed.
     */
    KeyListener keyListener = new KeyAdapter()
    {
        public void keyPressed(KeyEvent e)
        {
            int code = e.getKeyCode();
            if (code == KeyEvent.VK_DELETE ||
                    code == KeyEvent.VK_BACK_SPACE ||
                    code == KeyEvent.VK_CLEAR)
            {
                if (deleteSelection())
                {
                }
                // The key is consumed whether or not the removal was performed, so Delete or
                // Backspace never reaches other handlers.
                e.consume();
            }
        }
    };

    private void initializeVisualTree(DocumentEditor docEditor, SelectionModel selectionModel)
    {
        this.docEditor = docEditor;

        this.selectionModel = selectionModel;

        selectionModel.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e)
            {
                // Model changes may arrive off the event dispatch thread; in that case the tree
                // update is queued with invokeLater instead of touching Swing state directly.
                if (SwingUtilities.isEventDispatchThread())
                {
                    updateSelectionModelRunnable.run();
                }else{
                    javax.swing.SwingUtilities.invokeLater(updateSelectionModelRunnable);
                }
            }
        });

        docEditor.getActionManager().addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                Object source = e.getSource();

               // Only rename actions are handled here; repainting the changed objects makes their
               // new names appear, and other actions are ignored.
               if (source instanceof SetNameAction) {
                    SetNameAction sna = ((SetNameAction)source);
                    Object[] changed = sna.getChangedObjects();
                    repaint(changed);
                }
            }
        });

        getSelectionModel().addTreeSelectionListener(treeSelectionListener);

        addKeyListener(keyListener);
    }

    /**
     * Keeps track of actions happening on the tree so
     * we don't receive double-events.
     */
    private int adjustingSelection = 0;

    /**
     * An event happened on the model side; we adjust the
     * tree side to match.
     */
    private Runnable updateSelectionModelRunnable = new Runnable()
    {
        /**
         * Yes, we could double buffer this for thread-safety, but
         * this is only called right now in the single event dispatch thread.
         */
        Vector pathList = new Vector();

        public void run()
        {
            if (adjustingSelection > 0) return;

            Object[] selection = selectionModel.getSelection();
            // An empty or null model selection clears the tree selection outright.
            if (selection == null || selection.length == 0)
            {
                setSelectionPath((TreePath)null);
                return;
            }
            TreePath leadPath = null;
            Object lead = selectionModel.getLeadingSelection();

            for (int i=0;i<selection.length;i++)
            {
                Object obj = selection[i];
                if (obj instanceof TreeNode)
                {
                    // Objects that are not TreeNodes, or whose path to the root cannot be found,
                    // are skipped and simply stay unselected in the tree.
                    TreePath t = TreePosition.getPath((TreeNode)obj, getRoot());
                    if (t == null) continue;
                    if (obj == lead) leadPath = t;
                    pathList.add(t);
                }
            }
            // Raising the counter makes treeSelectionListener ignore the events fired by
            // setSelectionPaths, so the model is not rewritten with its own selection.
            adjustingSelection++;
            try
            {
                setSelectionPaths((TreePath[])pathList.toArray(new TreePath[pathList.size()]));
                if (leadPath != null)
                    setLeadSelectionPath(leadPath);
            }finally{
                adjustingSelection--;
            }
            // pathList is a reused field, so it must be emptied before the next run or stale paths
            // would be selected again.
            pathList.clear();
            if (leadPath != null)
                scrollPathToVisible(leadPath);
        }
    };

    /**
     * Listens to a selection from the tree and selects it in the model.
     */
    private TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
    {
        public void valueChanged(TreeSelectionEvent e)
        {
            if (adjustingSelection > 0) return; // prevent listener loop

            adjustingSelection++;
            try
            {
            TreePath[] p = getSelectionPaths();
            // getSelectionPaths returns null when nothing is selected; an empty array makes the
            // model selection empty as well.
            if (p == null) p = new TreePath[0];
            Object[] selected = new Object[p.length];
            TreePath leadPath = getLeadSelectionPath();

            boolean sameLead = false;
            for (int i=0;i<p.length;i++)
            {
                // sameLead records whether the tree's lead path is among the selected paths.
                if (p[i].equals(leadPath))
                    sameLead = true;
                selected[i] = p[i].getLastPathComponent();
            }

            selectionModel.setSelection(selected);
            if (!sameLead)
            {
                // When the tree's lead is not part of the selection, the tree lead is instead set
                // to the path of the model's leading selection after setSelection. This assumes
                // both that object and the root are VectorSelectableNodes.
                setLeadSelectionPath(TreePosition.getPath((VectorSelectableNode)selectionModel.getLeadingSelection(), (VectorSelectableNode)getModel().getRoot()));
            }else{
                selectionModel.setLeadingSelection(leadPath.getLastPathComponent());
            }
            }finally{
            // This counter is restored in a finally block, so an exception above cannot leave it
            // raised and block later syncing in either direction.
            adjustingSelection--;
            }
        }
    };

    public boolean deleteSelection() {
        try
        {
            // The removal covers the model's current selection, not just the tree's, and goes
            // through the action manager. A LockedException is printed and reported as false.
            RemoveAction ra = new RemoveAction(docEditor,
                    selectionModel.getSelection());
            docEditor.getActionManager().perform(ra);
        }catch (LockedException le)
        {
            le.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isEditingNameSupported()
    {
        // Always true, so this tree always permits in-place name editing.
        return true;
    }

    public void setName(Object n, String name) {
        try
        {
            // The single object is wrapped in an array for SetNameAction. The action manager's
            // listener added during initialization then repaints it, and a LockedException is only
            // printed, with nothing returned to the caller.
            SetNameAction action = new SetNameAction(docEditor, new Object[] {n}, name, null);
            docEditor.getActionManager().perform(action);
        }catch (LockedException le)
        {
            le.printStackTrace();
        }
    }
}
