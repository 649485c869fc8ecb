package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * An undoable action that changes the order of sibling objects in a tree.  The positions of the children before
 * and after the change are recorded so the change can be undone.  The type determines what will happen:
 * <ul>
 * <li>TYPE_MOVE_UP: moves the objects one position up</li>
 * <li>TYPE_MOVE_DOWN: moves the objects one position down</li>
 * <li>TYPE_TO_FRONT: brings the objects to the front</li>
 * <li>TYPE_TO_BACK: sends the objects to the back</li>
 * <li>TYPE_TO_INDEX: moves the objects to the index <code>insertAt</code></li>
 * </ul>
 * All selected objects must share the same parent.
*/
public class ChangeOrderAction extends Action
{
     public static final int TYPE_MOVE_UP=0, TYPE_MOVE_DOWN = 1, TYPE_TO_FRONT=2, TYPE_TO_BACK=3, TYPE_TO_INDEX=4;
     int type, insertAt;
     long parentID;
     DefaultTreeModel treeModel;
     Vector before, after;

     /**
     * Creates the action for the given selection.
     */
     public ChangeOrderAction( ApplicationFrame frame, int type, Object[] selection ) throws LockedException
     {
          super( frame.getDocumentEditor(), selection );

          this.type = type;

          // Each selected object is checked to have the same parent, since all the move operations
          // act on one parent's children.
          Object[] obj = getChangedObjects();

          if( obj.length==0 ) throw new RuntimeException( "At least one object must be selected" );

          VectorSelectableNode parent = ((VectorSelectableNode) ((VectorSelectableNode) obj[0]).getParent());

          // The check compares references, so the objects need the very same parent node, not one
          // that is merely equal.
          for( int index = 0; index<obj.length; index++ )
               if( ((TreeNode) obj[ index ]).getParent()!=parent )
                    throw new RuntimeException( "All the elements of a  move up/move down command must share the same parent." );

          treeModel = frame.getTreeModel();
     }

     /**
     * Creates the action for the current selection of the document editor.
     */
     public ChangeOrderAction( ApplicationFrame frame, int type ) throws LockedException
     {this(frame,type,frame.getDocumentEditor().getSelectionModel().getSelection());}

     /**
     * Creates the action for the current selection, moving it to <code>insertAt</code>.
     */
     public ChangeOrderAction( ApplicationFrame frame, int type, int insertAt ) throws LockedException
     {
          this( frame, type );
          // insertAt is set after the delegating constructor, so it matters only when the type is
          // TYPE_TO_INDEX.
          this.insertAt = insertAt;
     }

     /**
     * Creates the action for the given selection, moving it to <code>insertAt</code>.
     */
     public ChangeOrderAction( ApplicationFrame frame, int type, Object[] selection, int insertAt ) throws LockedException
     {
          this(frame,type,selection);
          this.insertAt=insertAt;
     }

     /**
      * Reorder actions are never merged with later actions, so each one is undone on its own.
      */
     public boolean concatenateAfter(Action action){return false;}

     public void doWork()
     {
          Object[] obj = getChangedObjects();

          VectorSelectableNode parent = ((VectorSelectableNode) ((VectorSelectableNode) obj[0]).getParent());
          // The parent is stored by ID, not by reference, so undo can find it again with
          // getObjectID.
          parentID = parent.getID();
          parent.sortChildren(obj);

          // Each child is mapped to its starting index, so "before" is always 0..n-1. "after"
          // lists the old indexes in the new order: moving the child at index 2 up among 4 gives
          // after = {0,2,1,3}.
          IdentityHashMap temp = new IdentityHashMap();
          before = new Vector();

          for( int index = 0; index<parent.getRealChildCount(); index++ )
          {
               Integer i = new Integer( index );
               temp.put( parent.getChildAt( index ), i );
               before.add( i );
          }

          switch( type )
          {
               case TYPE_MOVE_UP:
                    parent.moveUp( obj, treeModel );
                    break;
               case TYPE_MOVE_DOWN:
                    parent.moveDown( obj, treeModel );
                    break;
               case TYPE_TO_FRONT:
                    parent.toFront( obj, treeModel );
                    break;
               case TYPE_TO_BACK:
                    parent.toBack( obj, treeModel );
                    break;
               case TYPE_TO_INDEX:
                    parent.toIndex( obj, insertAt, treeModel );
                    break;
          }

          after = new Vector();

          for( int index = 0; index<parent.getRealChildCount(); index++ )
          {
               // The lookup is by child identity, so this relies on the move keeping the same
               // child objects.
               Integer i =(Integer) temp.get( parent.getChildAt( index ) );
               after.add( i );
          }
         					
          setSelectionAfterAction( obj );
     }

     /**
     * Converts a Vector to a string, with each element separated by a comma.
     *@param v Vector a Vector of objects
     *@return a String representation of <code>v</code>.
     */
     public static String toString(Vector v){return toString(v.toArray());}

     /**
     * Converts an array to a string, with each element separated by a comma.
     *@param obj Object[] a list of objects
     *@return a String representation of <code>obj</code>.
     */
     public static String toString(Object[] obj)
     {
          String s = "{";

          if(obj.length==0) return "{}";
          if(obj.length==1) return new StringBuffer( "{ " ).append(obj[0]).append(" }").toString();

          s=new StringBuffer(String.valueOf(s)).append(" ").append(obj[0]).toString();

          for(int index=1;index<obj.length;index++)
               s=new StringBuffer(String.valueOf(s)).append(", ").append(obj[index]).toString();

          s=new StringBuffer(String.valueOf(s)).append(" }").toString();

          return s;
     }

     public void undoWork()
     {
          Hashtable temp = new Hashtable();
          Object[] obj = getSelectionAfterAction();
          VectorSelectableNode parent = getDocumentRoot().getObjectID( parentID );

          // temp maps each old index to the child that now holds that old position.
          for( int index = 0; index<after.size(); index++ )
          {
               Integer i =(Integer) after.get( index );
               temp.put( i, parent.getChildAt( index ) );
          }

          for( int index = 0; index<before.size(); index++ )
          {
               Integer i =(Integer) before.get( index );
               VectorSelectableNode currentChild =(VectorSelectableNode) parent.getChildAt( index );
               VectorSelectableNode intendedChild =(VectorSelectableNode) temp.get( i );

               // Children are moved one at a time from front to back, so slots already fixed are
               // never disturbed by later inserts.
               if( currentChild!=intendedChild ) 
               {
                    TreePosition.removeNodeFromParent( treeModel, intendedChild );
                    TreePosition p = TreePosition.forChildIndex( parent, index );
                    p.insertNode( intendedChild, treeModel, false );
               }
          }

          setSelectionBeforeAction( obj );
     }
}
