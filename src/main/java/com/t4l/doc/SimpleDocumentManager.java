package com.t4l.doc;

import com.t4l.swing.MessageDialog;
import com.t4l.util.WatchableVector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A simple implementation of a DocumentManager.
 * The number of open documents can be limited via the constructor
 * or by overriding the getDocumentEditorLimit() method.
 * Whenever a document is added, using addDocumentEditor(),
 * the number of open documents is checked against the limit, if there is one.
 * If adding another document would exceed the limit, the
 * documentLimitExceeded() message is sent.
 *
 * This class maintains the list of open documents in a WatchableVector,
 * called "list", which is a public member.  This allows any list listener
 * to attach to this list directly and receive events.  <b>However, modifying this
 * list without using the addDocumentEditor/removeDocumentEditor/setDocumentEditor commands
 * may have unintended results,</b> since such modifications will directly affect the
 * selected documents, change/listener notification, and may interfere
 * with other internal operations.  As always, editing the entire list contents
 * at once is better than editing elements individually
 * (which may result in an inconsistent selection state while the changes are made).
 *
 */
public class SimpleDocumentManager implements MutableDocumentManager {

	/** The index of the selected document, or -1 if there is no selection */
	protected int selectedIndex = -1;

	/**   Returns the maximum number of open Documents permitted.  Attempting
	 * to open more than this limit triggers a documentLimitExceeded()
	 * notification.  Specify a limit of <1 for unlimited Documents.
	 * By default, there is no limit.
	 *
	 * Override this method if you need to have the docuemnt limit change
	 * dynamically during runtime, or specify a document limit in the constructor.
	 */
	public int getDocumentEditorLimit(){
		return documentLimit;
	}

	boolean documentLimitMessageShowing=false;
  /**
   * A convenience function invoked when (once) addDocumentEditor is called when
	 * the number of open document editors has reached the documentLimit.
	 * The doc is not opened.
	 *
	 * The default implementation pops up a modal error dialog, if one wasn't
	 * popped up already.
	 */
	public void documentLimitExceeded(){
		// Only one limit dialog is queued at a time; repeated refusals while it is showing are
		// dropped. The flag is set and cleared inside the runnable, on the event thread.
		if (documentLimitMessageShowing) return;
		Runnable r = new Runnable(){
		public void run(){
			documentLimitMessageShowing=true;
				MessageDialog.showErrorDialog(getRootFrame(),
					"You can have only "+documentLimit+" documents open at once.");
				documentLimitMessageShowing=false;
		}
      };
		  SwingUtilities.invokeLater(r);
	}

	/** User Interface standard pop methods require the toplevel window to
	 * parent the pop dialogs
	 */
	protected JFrame frame;

	/**
	 * Replacing an element moves the shared action forwarder from the old editor to the new one,
	 * so each editor in the list relays its actions while it is held here. The old editor is read
	 * before the replacement, since afterwards only the new one can be reached at that index.
	 */
	public final WatchableVector list=new WatchableVector(){
		public void setElementAt(Object obj, int index){
			DocumentEditor obj1 = (DocumentEditor)get(index);
			super.setElementAt(obj, index);
			if (obj1!=null) obj1.getActionManager().removeActionListener(myActionListener);
			if (obj!=null)  ((DocumentEditor)obj).getActionManager().addActionListener(myActionListener);
		}

	};

  /* The listeners to be notified when this documentManager changes
	 * (the selection may be unchanged)
	 */
	protected Vector listeners;

	/** The listeners to be notified when this documentManager's list changes
	  */
	protected Vector dataListeners;

	/** The listeners to be notified when an action is fired on *any* of the
	 * DocumentEditors in this document manager's list.  They are registered
	 * with each DocumentEditor with a single ActionListener that merely retransmits
	 * the ActionEvents onto these listeners.
	 */
	protected Vector actionListeners;

	/** The maximum number of open documents allowed */
	int documentLimit=-1;

	public void addActionListener(ActionListener l){
		if (actionListeners==null) actionListeners=new Vector();
		if (actionListeners.contains(l)) return;
		actionListeners.add(l);
	}
	public void removeActionListener(ActionListener l){
		if (actionListeners==null) return;
		actionListeners.remove(l);
	}
	/**
	 * Shared forwarder registered with every editor's ActionManager. A listener that throws is
	 * logged and does not stop delivery to the rest.
	 */
	protected ActionListener myActionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			if (actionListeners==null) return;
			for(int i=0; i<actionListeners.size(); i++)
			try{((ActionListener)actionListeners.get(i)).actionPerformed(e); }
			catch(Exception ex){ ex.printStackTrace(); }
		}
	};

	public boolean setSelectedDocumentEditor(DocumentEditor docEditor){
		return setSelectedDocumentEditor( list.indexOf(docEditor) );
	}

	public boolean containsDocumentEditor(DocumentEditor docEditor){
		for(int i=0; i<getDocumentEditorCount(); i++)
			if (getDocumentEditor(i)==docEditor) return true;
		return false;
	}

	/**
	 * Keeps the selection inside the list. An empty selection on a non-empty list becomes the
	 * first editor, and an index past the end becomes the last editor. Once the list is empty the
	 * index is reset to -1 directly, with no change event.
	 */
	private void forceSelection(){
		if (list.size()>0 && selectedIndex == -1 )
			setSelectedDocumentEditor((DocumentEditor)list.get(0));
		if (selectedIndex >= list.size() && list.size()>0 )
			setSelectedDocumentEditor((DocumentEditor)list.get(list.size()-1));
		if (selectedIndex >= list.size()) selectedIndex = -1;
	}


	protected ListDataListener myDataListener = new ListDataListener(){

		// Registers the forwarder on every editor after each change, because bulk edits bypass
		// setElementAt. Repeat registration relies on the ActionManager ignoring duplicates.
		private void addActionListener(){
			for(int i=0; i<list.size(); i++)
				((DocumentEditor)list.get(i)).getActionManager().addActionListener(myActionListener);
		}

		public void contentsChanged(ListDataEvent e){
			addActionListener();
			// With no data listeners the selection is still corrected, but the check against
			// lastSelection below is skipped.
			if (dataListeners==null){ forceSelection(); return; }
			for(int i=0; i<dataListeners.size(); i++)
			try{((ListDataListener)dataListeners.get(i)).contentsChanged(e); }
			catch(Exception ex){ ex.printStackTrace(); }
			forceSelection();
			// A change event fires only when the editor now at the selected index is no longer the
			// one last selected. An example is contents replaced while the index stays at 2.
			if (selectedIndex >= 0 && selectedIndex < list.size()){
				if ( list.get(selectedIndex) != lastSelection)
					fireChangeListeners();
			}else{
				if (lastSelection != null)
					fireChangeListeners();
			}
		}
		public void intervalAdded(ListDataEvent e){
			addActionListener();
			if (dataListeners==null){ forceSelection(); return; }
			for(int i=0; i<dataListeners.size(); i++)
			try{((ListDataListener)dataListeners.get(i)).intervalAdded(e); }
			catch(Exception ex){ ex.printStackTrace(); }
			forceSelection();
		}
		// The forwarder is not unregistered here, so removed editors keep forwarding unless they
		// were replaced through setElementAt.
		public void intervalRemoved(ListDataEvent e){
			if ((dataListeners==null)){forceSelection(); return; }
			for(int i=0; i<dataListeners.size(); i++)
			try{((ListDataListener)dataListeners.get(i)).intervalRemoved(e); }
			catch(Exception ex){ ex.printStackTrace(); }
			forceSelection();
			if (selectedIndex >= 0 && selectedIndex < list.size()){
				if ( list.get( selectedIndex )!=lastSelection)
					fireChangeListeners();
			}else{
				if (lastSelection != null)
					fireChangeListeners();
			}
		}
	};
	public void removeDocumentEditor(int index){ list.remove(index); }
	public void removeDocumentEditor(DocumentEditor e){ list.remove(e); }
	public void addListDataListener(ListDataListener l){
		if (dataListeners==null) dataListeners = new Vector();
		if (dataListeners.contains(l)) return;
		dataListeners.add(l);
	}
	public void removeListDataListener(ListDataListener l){
		if (dataListeners==null) return;
		dataListeners.remove(l);
	}

	/** Constructs a new SimpleDocumentManager, with no limit on the number of
	 * open document editors.
	 */
	public SimpleDocumentManager(JFrame frame){
		this(frame,-1);
	}
	/** Constructs a new SimpleDocumentManager, with the specifed limit on the number of
	 * open document editors.  Use a documentLimit of 1 for a single document.
	 */
	public SimpleDocumentManager(JFrame frame, int documentLimit){
		this.documentLimit=documentLimit;
		this.frame=frame;
		list.addListDataListener(myDataListener);
	}
	public int getDocumentLimit(){ return documentLimit; }
	public void setDocumentEditor(DocumentEditor docEditor, int index){ list.setElementAt(docEditor, index); }


	/** Add a DocumentEditor to this DocumentManager list container.
	  * If there is no current selection, the first editor becomes the selection.
	  *
	  * If adding this editor would exceed the document limit,
	  * {@link #documentLimitExceeded} is called and this method returns false
	  */
	public boolean addDocumentEditor(DocumentEditor docEditor){
		int l = getDocumentEditorLimit();
		if (l < 1 || list.size() < l ){
			list.add(docEditor);
			return true;
		}else{
			documentLimitExceeded();
			return false;
		}
	}
	public WatchableVector getList(){ return list; }
	public JFrame getRootFrame(){
		if (frame==null) frame = new JFrame();
		return frame;
	}

	public void addChangeListener(ChangeListener l){
		if (listeners==null) listeners = new Vector();
		if (listeners.contains(l)) return;
		listeners.add(l);
	}
	public void removeChangeListener(ChangeListener l){
		if (listeners==null) return;
		listeners.remove(l);
	}

	/** Get the number of DocumentEditors managed by this DocumentManager */
	public int getDocumentEditorCount(){ return list.size(); }

	/** Gets the DocumentEditor at the specified index, or null if the index
	 * is out of the range of 0 .. size-1. */
	public DocumentEditor getDocumentEditor(int index){
		// Out-of-range indexes, both negative and past the end, return null and never throw.
		if (index >= list.size()) return null;
		if (index<0) return null;
		return (DocumentEditor)list.get(index);
	}

	/** Returns the currently selected DocumentEditor */
	public DocumentEditor getSelectedDocumentEditor(){
		// A stale index past the end is clamped to the last editor. On an empty list this gives
		// -1, so null is returned.
		if (selectedIndex >= list.size()) setSelectedDocumentEditor(list.size()-1);
		if (selectedIndex < 0) return null;
		return (DocumentEditor)list.get(selectedIndex);
	}

	public int getSelectedDocumentEditorIndex(){ return selectedIndex; }

	/**
	 * Setting the same index is a no-op that returns false. lastSelection records the selected
	 * editor so later list edits can tell whether the selection really moved.
	 */
	public boolean setSelectedDocumentEditor(int index){
		if (selectedIndex != index){
			selectedIndex = index;
			if (selectedIndex >= 0 && selectedIndex < list.size())
				lastSelection = list.get(selectedIndex);
			else
				lastSelection = null;
			fireChangeListeners();
			return true;
		}else return false;
	}

	/** The most recently selected document editor, or null if there was none */
	private Object lastSelection;

	/**
	 * A fresh ChangeEvent is made for each listener. A listener that throws is logged and the
	 * others are still notified.
	 */
	protected void fireChangeListeners(){
		if (listeners==null) return;
		for(int i=0; i<listeners.size(); i++){
			try{((ChangeListener)listeners.get(i)).
			stateChanged( new ChangeEvent(this) ); }
			catch(Exception e){ e.printStackTrace(); }
		}
	}

	/** Convenience method delivers the get() operation to the selected document.
	 */
	public Object get(String key, Object defaultValue){
		DocumentEditor e = getSelectedDocumentEditor();
		if (e==null) return defaultValue;
		return e.get(key, defaultValue );
	}

	Vector updatedSet;
	Hashtable setValues=new Hashtable();
	/**
	 * Values set here are kept and replayed onto editors added later. On first use a list listener
	 * is installed that applies every stored key to any editor not yet in updatedSet. A null value
	 * removes the key from the stored set, but null is still passed on to the current editors.
	 */
	public void set(String key, Object newValue){
		if (updatedSet==null){
			updatedSet = new Vector();
			list.addListDataListener(new ListDataListener(){
			   	public void contentsChanged(ListDataEvent e){ intervalAdded( e ); }
			    public void intervalAdded(ListDataEvent e){
					for(int i=0; i<list.size(); i++){
						if (!updatedSet.contains( list.get(i) )){
							DocumentEditor editor = (DocumentEditor)list.get(i);
							Enumeration e2 = setValues.keys();
							while(e2.hasMoreElements()){
								Object entryKey = e2.nextElement();
								editor.set( entryKey, setValues.get(entryKey));
							}
							updatedSet.add(editor);
						}
					}
				}
				public void intervalRemoved(ListDataEvent e){}
		    });
		}
		// Clearing updatedSet before the loop means every current editor receives this key now,
		// and later additions receive all stored keys.
		updatedSet.clear();
		if (newValue==null) setValues.remove(key);
		else setValues.put(key, newValue);

		for(int i=0; i<getDocumentEditorCount(); i++){
			DocumentEditor e = getDocumentEditor(i);
			e.set(key,newValue);
			updatedSet.add(e);
		}
	}
};
