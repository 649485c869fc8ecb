/*
 * Keeps an ordered set of selected objects plus one leading selection, and notifies change
 * listeners after each effective change. setSelection, addObjects and removeObjects update the
 * Vector, call setSelected on any Selectable that enters or leaves, adjust the leading selection,
 * and then call fireChangeListeners. That method runs the listeners at once, or queues them on the
 * Swing event thread. Most methods lock on the selection Vector, which also guards the listener
 * list.
 */
package com.t4l.doc;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A SelectionModel backed by a Vector.  The leading selection defaults to the
 * most recently added object.
 *
 */
public class SimpleSelectionModel implements SelectionModel{

	Vector changeListeners;
	Vector selection=new Vector();

	public SimpleSelectionModel(){}

	public void addChangeListener(ChangeListener listener){
		synchronized(selection){
			if (changeListeners==null) changeListeners=new Vector();
			if (!changeListeners.contains(listener))
				changeListeners.add(listener);
		}
	}

	public int getSelectionSize(){ return selection.size();}

	public boolean contains(Object[] obj){
		synchronized(selection){
			for(int i=0; i<obj.length; i++)
				if (!selection.contains(obj[i])) return false;
			return true;
		}
	}

	public void removeChangeListener(ChangeListener listener){
		synchronized(selection){
			if (changeListeners==null) return;
			changeListeners.remove(listener);
		}
	}

	/**
	 * One shared instance serves every notification. When queued through invokeLater it runs
	 * outside the lock, and each listener gets a fresh ChangeEvent. A listener that throws is
	 * printed and skipped, so the rest still run.
	 */
	Runnable fireListenersRunnable = new Runnable(){
		public void run(){
			for(int i=0; i<changeListeners.size(); i++){
				try{
					((ChangeListener)changeListeners.get(i)).stateChanged(new ChangeEvent(SimpleSelectionModel.this));
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	};
	protected boolean invokeInEventThread=true;
	/**
	 * Notifies the change listeners; if invokeInEventThread is set, this
	 * happens on the event dispatch thread.
	 */
	protected void fireChangeListeners(){
		synchronized(selection){
			if (changeListeners==null) return;
			if (invokeInEventThread){
				if (SwingUtilities.isEventDispatchThread())
						fireListenersRunnable.run();
				else
					SwingUtilities.invokeLater(fireListenersRunnable);
			}else fireListenersRunnable.run();
		}
	}

	transient Object leadingSelection=null;
	public Object getLeadingSelection(){
		synchronized(selection){
			return leadingSelection;
		}
	}

	public static boolean debug=false;
	public boolean setLeadingSelection(Object obj){
		synchronized (selection){
			// An object that is not yet selected replaces the whole selection. As the only item it
			// becomes the lead, and the method returns true.
			if (!selection.contains(obj)){
				if (debug) System.err.println("Asked to setLeadingSelection, but the object wasn't part of the selection, so I deferred to setSelection().  obj="+obj);
				this.setSelection(new Object[]{obj});
				return true;
			}
			if (debug) System.err.println("setLeadingSelection( "+obj+" )");
			// The lead is compared by identity, so an equal but distinct object still counts as a
			// change.
			boolean change = leadingSelection != obj;
			leadingSelection=obj;
			if (change) this.fireChangeListeners();
			return change;
		}
	}

	public boolean setSelection(Object[] obj){
		if (debug) System.err.println("setSelection( "+toString(obj)+" )" );
		// A null array clears the selection, the same as an empty one.
		if (obj==null) obj= new Object[0];
		synchronized(selection){
			// getSelection returns a fresh array, so nulling matched slots below leaves the Vector
			// untouched.
			Object[] oldSelection = this.getSelection();

			//count the old items that stay selected, and clear them out of oldSelection
			boolean changed=false;
			int ctr=0;
			for(int i=0; i<oldSelection.length; i++){
				Object item = oldSelection[i];
				boolean hit=false;
				for(int j=0; j<obj.length; j++){
					if (obj[j]==item){ hit=true; break; }
				}
				if (hit){ ctr++; oldSelection[i]=null; }
			}

			//did we change?
			if (ctr != obj.length || oldSelection.length != obj.length){
				changed = true;
				//if the old selection included Selectables which no longer are selected, deselect them!
				for(int i=0; i<oldSelection.length; i++){
					if (oldSelection[i] instanceof Selectable) ((Selectable)oldSelection[i]).setSelected(false);
				}
			}

			//if we did change, fire our listeners; make sure we push out a leadingSelection
			if (changed){
				selection.clear();
				boolean foundLead=false;
				for(int i=0; i<obj.length; i++){
					if (obj[i]==leadingSelection) foundLead=true;
					selection.add(obj[i]);
					if ((obj[i] instanceof Selectable)) ((Selectable)obj[i]).setSelected(true);
				}
				// The old lead is kept if it is still in the new array; otherwise the last new
				// item becomes the lead.
				if (!foundLead){
					if (obj.length>0)
						leadingSelection=obj[obj.length-1]; //set to last item
					else
						leadingSelection=null;
				}
				this.fireChangeListeners();
			}

			return changed;
		}
	}
	public Object[] getSelection(){
		synchronized(selection){
			return selection.toArray();
		}
	}

	public void addObjects(Object[] obj){
		if (debug) System.err.println("addObjects( "+toString(obj)+" )");
		synchronized(selection){
			boolean fireLater=false;
			Object newLeading=null;
			for(int i=0; i<obj.length; i++){
				// Membership here uses equals(), while setSelection matches by identity.
				if (!selection.contains(obj[i])){
					selection.add(obj[i]);
					if ((obj[i] instanceof Selectable)) ((Selectable)obj[i]).setSelected(true);
					newLeading = obj[i];
					fireLater=true;
				}
			}
			// The lead becomes the last object actually added. Adding [a,b] when a is already
			// selected makes b the lead, and adding nothing new keeps the lead.
			if (newLeading!=null) leadingSelection=newLeading;
			if (fireLater) this.fireChangeListeners();
		}
	}

	/**
	 * If the leadingSelection was removed, the leadingSelection becomes the
	 * last item in selection.
	 */
	public void removeObjects(Object[] obj){
		if (debug) System.err.println("removeObjects( "+toString(obj)+" )");
		synchronized(selection){
			boolean fireListeners=false;
			boolean removedLeading=false;
			for(int i=0; i<obj.length; i++){
				// remove() is evaluated first, so every object is removed even after the flag is
				// already true.
				fireListeners = selection.remove(obj[i]) || fireListeners;
				if (leadingSelection!=null && obj[i]==leadingSelection) removedLeading = true;
				// This runs for each Selectable passed in, even one that was never selected.
				if ((obj[i] instanceof Selectable)) ((Selectable)obj[i]).setSelected(false);
			}
			if (removedLeading){
				int size=selection.size();
				// For example, removing lead c from [a,b,c] makes b the lead.
				if (size>0)
					leadingSelection = selection.get(size-1);
				else
					leadingSelection=null;
				fireListeners=true;
			}
			if (fireListeners) this.fireChangeListeners();
		}
	}
	/**
	 * Builds the debug text, such as "[ a, b ]".
	 */
	private static String toString(Object[] obj){
		if (obj==null) return "null";
		if (obj.length==0) return "[ ]";
		if (obj.length==1) return "[ "+obj[0]+" ]";

		String s = "[ "+obj[0];
		for(int i=1; i<obj.length; i++){
			s+=", "+obj[i];
		}
		s+=" ]";
		return s;
	}
}
