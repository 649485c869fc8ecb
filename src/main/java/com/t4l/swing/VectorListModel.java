/*
 * Adapts a WatchableVector to Swing's ListModel, with an option to present its elements in reverse
 * order. Listeners are recorded in a local list and also registered on the vector, so setVector
 * can move them all onto a new vector and tell each one that the contents changed. Reads lock on
 * the vector while they size and index it.
 */
package com.t4l.swing;

import com.t4l.util.WatchableVector;

import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A package-private class that implements the ListModel interface over top of a
 * WatchableVector (could just as easily provide the functionality for Vectors).
 */
class VectorListModel implements ListModel {
	WatchableVector vector;
	boolean inverted = false;

	public VectorListModel(WatchableVector newVector) {
		this(newVector, false);
	}

	/**
	 * setVector runs while vector is still null, so newVector must not be null here.
	 */
	public VectorListModel(WatchableVector newVector, boolean invert) {
		inverted = invert;
		setVector(newVector);
	}

	public void setInverted(boolean invert) {
		inverted = invert;
	}

	public void setVector(WatchableVector newVector) {
		if (newVector == vector)
			return;
		// The event range covers the larger of the old and new sizes, so every row that may have
		// changed is included: old size 3 and new size 5 give an event from 0 to 5.
		int max = newVector.size();
		if (vector != null)
			max = Math.max(newVector.size(), vector.size());
		// Listeners leave the old vector before joining the new one and hearing of the change.
		if (vector != null && listeners != null)
			for (int i = 0; i < listeners.size(); i++) {
				vector.removeListDataListener((ListDataListener) listeners
						.get(i));
			}
		vector = newVector;
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				ListDataListener tmp = (ListDataListener) listeners.get(i);
				vector.addListDataListener(tmp);
				try {
					tmp.contentsChanged(new ListDataEvent(vector,
							ListDataEvent.CONTENTS_CHANGED, 0, max));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// ///////////////////
	// implementing ListModel functionality
	// These tend to be synchronized to the vector that is watched.
	// ///////////////////

	Vector listeners;

	public void addListDataListener(ListDataListener l) {
		if (listeners == null)
			listeners = new Vector();
		listeners.add(l);
		// Needs a vector to be set already.
		vector.addListDataListener(l);
	}

	public void removeListDataListener(ListDataListener l) {
		if (listeners == null)
			return;
		listeners.remove(l);
		vector.removeListDataListener(l);
	}

	public int getSize() {
		if (vector == null)
			return 0;
		synchronized (vector) {
			return vector.size();
		}
	}

	public Object getElementAt(int index) {
		if (vector == null)
			return null;
		synchronized (vector) {
			// An inverted index i maps to size - 1 - i: with 4 elements, index 0 returns element
			// 3.
			if (inverted)
				return vector.elementAt(vector.size() - index - 1);
			else
				return vector.elementAt(index);
		}
	}

}
