package com.apple.speech.recognition;

import com.apple.speech.recognition.editor.ui.LanguageModelTableModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of a language graph. It holds a key, an optional flag and an ordered list of child nodes,
 * and once committed it is backed by a native object.
 */
public abstract class LanguageData implements Serializable {
	Vector          fList                    = new Vector();
	boolean         fOptional                = false;
	String          fKey                     = null;
	int             fRow                     = -1;
	private LanguageModelTableModel fModel    = null;
	/**
	 * -1 means no native object is held, and freeFromNative always leaves it at -1.
	 */
	private int                     fNativePtr  = -1;
	
	public LanguageData(LanguageModelTableModel model, int row) {
		fKey   = "";
		fModel = model;
		fRow   = row;
	}
	
	public LanguageData(String key, LanguageModelTableModel model, int row) {
		fKey   = key;
		fModel = model;
		fRow   = row;
	}

	public void setModel(LanguageModelTableModel model) {
		fModel = model;
	}
	
	public LanguageModelTableModel getModel() {
		return fModel;
	}
	
	public void clean() {
		empty();
		fKey       = "";
		fOptional  = false;
	}
	
	public void empty() {
		// Releases the native objects of this node and of its direct children only, then drops the
		// children.
		freeFromNative();
		
		Enumeration e = fList.elements();
		
		while (e.hasMoreElements()) {
			LanguageData data = (LanguageData) e.nextElement();
			data.freeFromNative();
		}

		fList.removeAllElements();
	}
	
	public int getRow() {
		return fRow;
	}
	
	public void setRow(int r) {
		fRow = r;
	}
	
	public String getKey() {
		return fKey;
	}
	
	public void setKey(String key) {
		fKey = key;
	}
		
	// add to end of list 
	public boolean append(LanguageData data) {
		// The list changes only if the subclass accepts the node.
		return insertable(data) && fList.add(data);
	}
	
	// add to front of list
	public boolean prepend(LanguageData data) {
		if (!insertable(data)) return false;
		// An index out of range returns false instead of throwing.
		try { fList.add(0, data); return true; } catch (Throwable t) { return false; }
	}
	
	// insert into list
	public boolean insert(LanguageData data, int index) {
		if (!insertable(data)) return false;
		// An index out of range returns false instead of throwing.
		try { fList.add(index, data); return true; } catch (Throwable t) { return false; }
	}

	// remove any information that references this object from all children
	// and then remove the data object itself
	public void purge(LanguageData data) {
		// Children are cleaned depth first before the node is dropped from this list.
		Enumeration list = getEnumeration();
		
		while (list.hasMoreElements()) {
			LanguageData ld = (LanguageData) list.nextElement();
			ld.purge(data);
		}
		
		remove(data);
	} 
	
	// remove from list;
	public boolean remove(LanguageData data) {
		// Matching uses equals, which here is identity, and only the first occurrence is dropped.
		return (fList.remove(data));
	} 
	
	public boolean remove(int index) {
		// An index out of range throws ArrayIndexOutOfBoundsException, unlike prepend and insert.
		return (fList.remove(index) != null);
	}
	
	// get enumeration
	public Enumeration getEnumeration() {
		return fList.elements();
	}
		
	public void setOptional(boolean b) {
		fOptional = b;
	}
		
	public boolean isOptional() {
		return fOptional;
	}	

	public String toString() {
		return fKey;
	}
	
	public void dumpGraph(int tab) {
		for (int i = 0; i < tab; ++i) {
			System.out.print(" ");
		}
		
		System.out.print(getClass() + " : ");
		System.out.println(getKey());

		Enumeration e = fList.elements();
		
		while (e.hasMoreElements()) {
			LanguageData data = (LanguageData) e.nextElement();
			data.dumpGraph(tab + 3);
		}
	}
	
	// methods for subclasses
	// connectable?
	protected abstract boolean insertable(LanguageData data);
	
	// release the native object
	protected void finalize() {
		// Releases the native object when the node is collected.
		freeFromNative();
	}
	
	// this call does the heavy lifting
	int commitToNative(Recognizer r) {
		Enumeration e = getEnumeration();
		
		while (e.hasMoreElements()) {
			LanguageData data = (LanguageData) e.nextElement();
			// OR nodes only separate alternatives and have no native form; their commitToNative
			// throws.
			if (!(data instanceof OR)) {
				// Each child commits its own subtree first, then its handle is added to this node.
				Recognizer.SRAddLanguageObject(fNativePtr, data.commitToNative(r));
			}
		}
		
		return fNativePtr;
	}
	
	void freeFromNative() {
		if (fNativePtr != -1) {
			Recognizer.SRReleaseObject(fNativePtr);
		}
		
		fNativePtr = -1;
	}
	
	int getNativePtr() {
		return fNativePtr;
	}
	
	void setNativePtr(int ptr) {
		if (fNativePtr != -1) {
			freeFromNative();
		}
		
		fNativePtr = ptr;
	}
	
	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
		// Fields must be read in the order writeObject writes them. fModel and fNativePtr are not
		// stored, and field initializers do not run here, so fModel comes back as null and
		// fNativePtr is reset to -1, as a loaded node holds no native object.
		fNativePtr = -1;
		fList     = (Vector) stream.readObject();
		fOptional = stream.readBoolean();
		fKey      = stream.readUTF();
		fRow      = stream.readInt();
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(fList);
		stream.writeBoolean(fOptional);
		// writeUTF throws on a null key or on one longer than 65535 encoded bytes.
		stream.writeUTF(fKey);
		stream.writeInt(fRow);
	}
}
