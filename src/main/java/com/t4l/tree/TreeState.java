package com.t4l.tree;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
*
* This class helps the developer to remember the state of a tree, and then reconstruct that state at a later
* time.  TreeState is specifically designed to work hand-in-hand with the class <code>VectorSelectableNode</code>,
* which has object ID's.  The order of the children, the selection and the expansion states are recorded by ID, so
* the state can be restored even if objects were reordered in the meantime.
* It should be used as follows:
<pre>
// Identification:

TreeState state = new TreeState( node, tree );

// Restoration:

state.restore( node, tree );
</pre>
* If no JTree is available, pass in null as the tree: then only the order of the nodes is captured and restored,
* not the selection or expansion states.  For complete control, use <code>restore(VectorSelectableNode, JTree,
* boolean, boolean, boolean)</code>.
*@see JTree
*/
public class TreeState
{
     IDNode root;

     /**
     * Construct a new tree state object, taking the current state of the tree <code>tree</code>
     * @param root VectorSelectableNode The node whose state is captured.
     * @param tree JTree The <code>JTree</code> to capture the state of, or null
     */
     public TreeState( VectorSelectableNode root, JTree tree )
     {
          VectorSelectableNode treeRoot = root;

          // When a tree is given, paths are built from the model's root rather than from the
          // captured node, so a subtree can be captured while paths stay valid in the full tree.
          if( tree!=null ) treeRoot = ((VectorSelectableNode) ((DefaultTreeModel) tree.getModel()).getRoot());

          // The whole subtree is copied at once into a tree of IDNode objects, so later changes to
          // the real nodes cannot alter what was captured.
          this.root = new IDNode( this, root, tree, treeRoot );
     }

     /**
     * Store one TreeNode object's ID and its selection and expansion states.
     */
     static class IDNode extends DefaultMutableTreeNode
     {
          public static final long serialVersionUID = -123511113;
          long id;
          boolean selected, expanded;
          final TreeState treeState;

          public IDNode( TreeState state, VectorSelectableNode node, JTree tree, VectorSelectableNode root )
          {
               super();
               treeState = state;
               selected = false;
               expanded = false;

               id = node.getID();

               // Children are recorded in their current order; restoring the order depends on this
               // sequence.
               for( int index = 0; index < node.getRealChildCount(); index++ )
                    add( new IDNode( state, ((VectorSelectableNode) node.getChildAt( index ) ), tree, root ) );

               if( tree!=null )
               {
                    // The path must reach from the model root, because JTree only reports
                    // selection and expansion for paths rooted there.
                    TreePath p = TreePosition.getPath( node, root );
                    selected = tree.isPathSelected( p );
                    expanded = tree.isExpanded( p );
               }
          }

          public String toString()
          {
               return new StringBuffer( "IDNode[id=" ).append( id ).append( " selected=" ).
               append( selected ).append( " expanded=" ).append( expanded ).append( "]" ).toString();
          }
     }

     /**
     * Restore only the previous order of the nodes.
     */
     public void restore( VectorSelectableNode root )
     {
          restore( root, null, true, false, false );
     }

     /**
     * Restore the previous order, selection and expansion states.
     */
     public void restore( VectorSelectableNode root, JTree tree )
     {
          restore( root, tree, true, true, true );
     }

     /**
     * Restore the previous state.
     * @param root VectorSelectableNode the node the state was captured from
     * @param tree JTree the tree to restore the selection and expansion states in, or null
     * @param restoreOrder boolean whether to restore the ordering of the children.
     * @param restoreSelectedState boolean whether to restore the selection of the <code>JTree</code>.
     * @param restoreExpandedState boolean whether to restore the expanded paths of the <code>JTree</code>.
     */
     public void restore( VectorSelectableNode root, JTree tree, boolean restoreOrder, boolean restoreSelectedState, boolean restoreExpandedState )
     {
          // These lists are filled while the snapshot is walked and are only used afterwards, once
          // the node order is final.
          Vector selectedList = new Vector();
          Vector expandedList = new Vector();

          if( restoreOrder )
          {
               Hashtable t = new Hashtable();

               loadTable( root, t );

               VectorSelectableNode n = root;
               IDNode i = this.root;

               // match() throws IllegalArgumentException if the root's ID differs from the
               // captured one, so the state must be restored on the same node it was taken from.
               match( n, i, t, selectedList, expandedList );
          }
          else
          {
               IDNode i = this.root;

               // When the order is left alone, nodes are looked up by ID from the root, and the
               // structure is not changed.
               identify( root, i, selectedList, expandedList );
          }

          if( tree!=null )
          {
               VectorSelectableNode treeRoot = ((VectorSelectableNode) tree.getModel().getRoot());

               if( restoreOrder )
                    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged( root );

               if( restoreExpandedState )
               {
                    // Collapse all previously-expanded nodes if they mismatch:
                    Enumeration e = tree.getExpandedDescendants( TreePosition.getPath( treeRoot, treeRoot ) );

                    while( e!=null && e.hasMoreElements() )
                    {
                         TreePath path =(TreePath) e.nextElement();

                         // The list holds real nodes, so the comparison is by node identity and
                         // not by path; any expanded node that was not captured as expanded gets
                         // collapsed.
                         if( !expandedList.contains( path.getLastPathComponent() ) ) tree.collapsePath( path );
                    }
                                         
                    // Expansion goes in pre-order, parents before children, following the walk
                    // that filled the list.
                    for( int index = 0; index<expandedList.size(); index++ )
                    {
                         TreePath path = TreePosition.getPath( (VectorSelectableNode) expandedList.get( index ), treeRoot );
                         tree.expandPath( path );
                    }
               }

               if( restoreSelectedState )
               {
                    // setSelectionPaths replaces the whole selection; an empty list clears it.
                    TreePath[] selectionPaths = new TreePath[ selectedList.size() ];

                    for( int index = 0; index<selectedList.size(); index++ )
                         selectionPaths[ index ]= TreePosition.getPath( (VectorSelectableNode) selectedList.get( index ), treeRoot );

                    tree.getSelectionModel().setSelectionPaths( selectionPaths );
               }
          }
     }

     /**
     * Load a hashtable with key=id (as a Long) and value=<code>VectorSelectableNode</code>, recursively.
     */
     private void loadTable( VectorSelectableNode n, Hashtable t )
     {
          // The ID is boxed as a Long, and match() must use the same key type to find it; a
          // duplicate ID keeps only the last node.
          t.put( new Long( n.getID() ), n );

          for( int index = 0; index<n.getRealChildCount(); index++ )
          {
               VectorSelectableNode c = (VectorSelectableNode) n.getChildAt( index );
               loadTable( c, t );
          }
     }

     /** 
      *	Scan for selected/expanded rows but do no other work.  This is used when restoreOrder was false.
      */
     private void identify( VectorSelectableNode root, IDNode i, Vector selectedList, Vector expandedList )
     {
          VectorSelectableNode n = null;

          if( i.expanded )
          {
               // The lookup is done at most once per node, even if it is both expanded and
               // selected.
               if( n==null ) n = root.getObjectID( i.id );

               expandedList.add( n );
          }
          if( i.selected )
          {
               if( n==null ) n = root.getObjectID( i.id );

               selectedList.add( n );
          }

          for( int index = 0; index<i.getChildCount(); index++ ) 
               identify( root, (IDNode) i.getChildAt( index ), selectedList, expandedList );
     }

     /**
     * Set the ordering of the real nodes to be the same as the ordering of the <code>IDNode</code> objects.  This
     * principle is applied recursively.
     *@param n VectorSelectableNode the actual working TreeNode object.
     *@param i IDNode the IDNode, representing the model prior to changes.
     *@param t Hashtable is keyed with id number and valued with the matching VectorSelectableNode.
     */
     private void  match( VectorSelectableNode n, IDNode i, Hashtable t, Vector selectedList, Vector expandedList )
     {
          if( i.id!=n.getID() ) throw new IllegalArgumentException( new StringBuffer( "The id's don't match.  n.getID()=" ).
          append( n.getID() ).append( " i.id=" ).append( i.id ).toString() );

          Vector v = new Vector();

          for( int index = 0; index<i.getChildCount(); index++ )
          {
               IDNode c = (IDNode) i.getChildAt( index );

               // A captured ID that is no longer in the tree is left out of the new child
               // list.
               Object o = t.get( new Long( c.id ) );
               if( o!=null ) v.add( o );
          }

          // A childless leaf whose snapshot also has no children is skipped, since its children
          // vector may be null.
          if( n.children==null&&v.size()==0 ) return;

          // The children are replaced in the captured order; nodes added since the capture are
          // dropped from this parent.
          n.children.replaceAll( v );

          for( int index = 0; index<i.getChildCount(); index++ )
          {
               IDNode c1 = (IDNode) i.getChildAt( index );
               VectorSelectableNode c2 =(VectorSelectableNode) t.get( new Long( c1.id ) );

               // Recursion goes by ID: each captured child is paired with the real node of the
               // same ID, and one no longer in the tree is skipped.
               if( c2!=null ) match( c2, c1, t, selectedList, expandedList );
          }
     }
}
