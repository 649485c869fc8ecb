package com.t4l.tree;

import com.t4l.doc.Selectable;
import com.t4l.io.ResourceManager;
import com.t4l.util.Nameable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An object of a document whose properties are kept as named values. The values are written as
 * XML (<code>&lt;key&gt;</code> followed by a value tag) and read back by
 * <code>loadKeys()</code>; transient values are neither saved nor copied. Each value that
 * changes goes through <code>firePropertyChanged()</code>.
 * <p>
 * This class is not Serializable itself: a subclass that is declares so, and its own
 * <code>writeObject</code> and <code>readObject</code> pass through
 * <code>writeObjectData()</code> and <code>readObjectData()</code>, which each class of the chain
 * extends with its own state.
 */
public abstract class SelectableObject implements Selectable, Nameable, XMLSerializable {

	/** The name of an object that was never named. */
	public static String defaultName = "Untitled";

	public static final String NAME_KEY = "name";
	public static final String SELECTED_PROPERTY = "selected";

	/**
	 * Saved values go to XML, serialization and assignValues(); transient values stay with this
	 * object only.
	 */
	private Hashtable values;
	private Hashtable transientValues;
	private boolean selected = false;

	protected SelectableObject() {
		values = new Hashtable();
		transientValues = new Hashtable();
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	/** Sets a saved value (null removes it). */
	public void setValue(String key, Object value) {
		setValue(key, value, false);
	}

	/**
	 * Sets a saved value (null removes it).
	 *
	 * @param quietly if true <code>firePropertyChanged()</code> is not called.
	 */
	public void setValue(String key, Object value, boolean quietly) {
		// A null value removes the key, so neither table ever holds null.
		Object old = put(values, key, value);
		// Fires only on a real change by equals, so setting an equal value is silent.
		if (!quietly && !same(old, value))
			firePropertyChanged(key, old, value);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	/** Sets a value that is neither saved nor copied (null removes it). */
	public void setTransientValue(String key, Object value) {
		setTransientValue(key, value, false);
	}

	public void setTransientValue(String key, Object value, boolean quietly) {
		Object old = put(transientValues, key, value);
		if (!quietly && !same(old, value))
			firePropertyChanged(key, old, value);
	}

	/** A copy of the transient values, by key. */
	public Map getTransientValues() {
		// The copy is shallow: it shares the value objects.
		return (Map) transientValues.clone();
	}

	/**
	 * Shared by all instances, so it is guarded by the class lock; the method's own lock only
	 * covers this instance.
	 */
	private static long uniqueCounter = 0;
	/** 0 until asked for. */
	private long uniqueID;

	/**
	 * A number that tells this object apart from every other object of this run (unlike the
	 * document ID, it is not saved).
	 */
	public synchronized long getUniqueID() {
		// Given out on first request, starting at 1, so IDs follow request order, not creation
		// order.
		if (uniqueID == 0) {
			synchronized (SelectableObject.class) {
				uniqueID = ++uniqueCounter;
			}
		}
		return uniqueID;
	}

	private static Object put(Hashtable table, String key, Object value) {
		if (value == null)
			return table.remove(key);
		return table.put(key, value);
	}

	private static boolean same(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return a.equals(b);
	}

	/** The keys of the saved values. */
	private String[] getKeys() {
		Object[] k = values.keySet().toArray();
		String[] s = new String[k.length];
		for (int i = 0; i < k.length; i++)
			s[i] = k[i].toString();
		// Sorted so the XML lists keys in the same order on every save.
		Arrays.sort(s);
		return s;
	}

	// Name

	/** The name, or <code>defaultName</code> if none was set. */
	public String getName() {
		Object n = getValue(NAME_KEY);
		if (n == null)
			return defaultName;
		return n.toString();
	}

	/** Returns whether the name changed. */
	public boolean setName(String name) {
		Object old = getValue(NAME_KEY);
		// Compared with the stored value, not getName(), so naming an unnamed object defaultName
		// still stores it.
		if (same(old, name))
			return false;
		setValue(NAME_KEY, name);
		return true;
	}

	public String toString() {
		return getName();
	}

	// Selection

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		if (selected == b)
			return;
		selected = b;
		firePropertyChanged(SELECTED_PROPERTY, Boolean.valueOf(!b), Boolean.valueOf(b));
	}

	/** Called after each change of a value or of the selection; subclasses hook in here. */
	protected void firePropertyChanged(String key, Object oldValue, Object newValue) {
	}

	// Copying

	/**
	 * Takes copies of the other object's saved values (values that can be cloned are cloned);
	 * values of this object that the other lacks are removed.
	 */
	public void assignValues(SelectableObject other) {
		if (other == this)
			return;
		// The old table is kept so the events can report the values it replaced.
		Hashtable old = (Hashtable) values.clone();
		Hashtable copy = new Hashtable();
		Enumeration e = other.values.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			copy.put(k, copyOf(other.values.get(k)));
		}
		// Swapped in before any event, so listeners already see the new values. Removals are
		// reported first, then additions and changes.
		values = copy;
		Enumeration keys = old.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			if (!copy.containsKey(k))
				firePropertyChanged(k, old.get(k), null);
		}
		keys = copy.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			// A copied value equal to the old one fires nothing.
			if (!same(old.get(k), copy.get(k)))
				firePropertyChanged(k, old.get(k), copy.get(k));
		}
	}

	private static Object copyOf(Object v) {
		if (v instanceof Cloneable) {
			try {
				// Only a public clone() is found here; when it is missing or fails, the value
				// itself is shared.
				Method m = v.getClass().getMethod("clone", new Class[0]);
				return m.invoke(v, new Object[0]);
			} catch (Exception e) {
				return v;
			}
		}
		return v;
	}

	// XML

	/** The type written in the <code>&lt;type&gt;</code> tag: by default the class name in lower case. */
	public String getXMLObjectType() {
		String n = getClass().getName();
		n = n.substring(n.lastIndexOf('.') + 1);
		// For a class named Outer$Inner this gives "inner".
		return n.substring(n.lastIndexOf('$') + 1).toLowerCase();
	}

	/**
	 * Writes the type and each saved value as a <code>&lt;key&gt;</code> tag followed by its value
	 * tag. Values that cannot be written as XML are left out with a warning.
	 */
	public void outputXML(PrintStream out, String indent, ResourceManager rm) {
		out.println(indent + "<type>" + XMLUtils.escape(getXMLObjectType()) + "</type>");
		String[] keys = getKeys();
		for (int i = 0; i < keys.length; i++) {
			Object v = getValue(keys[i]);
			if (v == null)
				continue;
			// Such values are logged and left out, so they are lost on the next load.
			if (!XMLUtils.canEncode(v)) {
				System.err.println("SelectableObject: the value of \"" + keys[i] + "\" (" + v.getClass().getName() + ") cannot be written as XML.");
				continue;
			}
			out.println(indent + "<key>" + XMLUtils.escape(keys[i]) + "</key>");
			XMLUtils.encode(out, indent, v, rm);
		}
	}

	/** Reads the values written by <code>outputXML()</code> into this object (quietly). */
	public void loadKeys(XMLTag tag, Hashtable resources) {
		loadKeys(tag, resources, values);
	}

	/**
	 * Reads each <code>&lt;key&gt;</code> tag directly under the tag, with the value tag that
	 * follows it, into the table. Resources are looked up in the resource table.
	 */
	public static void loadKeys(XMLTag tag, Hashtable resources, Hashtable table) {
		int count = tag.getTagCount();
		// Stops before the last tag, since a key needs a value tag after it.
		for (int i = 0; i < count - 1; i++) {
			XMLTag t = tag.getTag(i);
			if (!t.getName().equals("key"))
				continue;
			String key = t.getValue();
			XMLTag valueTag = tag.getTag(i + 1);
			// A key followed by another key is skipped, and that next key is read on the following
			// turn.
			if (valueTag.getName().equals("key"))
				continue;
			i++;
			try {
				Object v = XMLUtils.decode(valueTag, resources);
				// A value that fails to decode is logged and the others still load; a null result
				// leaves the key out.
				if (v != null)
					table.put(key, v);
			} catch (RuntimeException e) {
				System.err.println("SelectableObject: the value of \"" + key + "\" could not be read: " + e.getMessage());
			}
		}
	}

	/**
	 * A copy of this object (with copies of its children, for a tree node) made by writing it
	 * out and reading it back; the copy has no parent and no transient values. The class must be
	 * Serializable.
	 */
	public Object clone() {
		// Any part of the object graph that cannot be serialized fails the copy with a
		// RuntimeException.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			Object copy = in.readObject();
			in.close();
			return copy;
		} catch (IOException e) {
			throw new RuntimeException("The object could not be copied: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("The object could not be copied: " + e.getMessage(), e);
		}
	}

	// Serialization

	/** Writes the saved values that can be serialized. */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		// Values that are not Serializable are dropped with a warning.
		Vector pairs = new Vector();
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			Object v = values.get(k);
			if (v instanceof Serializable)
				pairs.add(new Object[] { k, v });
			else
				System.err.println("SelectableObject: the value of \"" + k + "\" (" + v.getClass().getName() + ") is not serializable.");
		}
		// The count comes first, then key and value pairs; readObjectData() reads them in that
		// same order.
		out.writeInt(pairs.size());
		for (int i = 0; i < pairs.size(); i++) {
			Object[] p = (Object[]) pairs.get(i);
			out.writeObject(p[0]);
			out.writeObject(p[1]);
		}
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// This class is not Serializable, so its constructor ran on reading. Transient values
		// therefore start empty, selection is off and the unique ID is unassigned.
		values = new Hashtable();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Object k = in.readObject();
			Object v = in.readObject();
			values.put(k, v);
		}
	}
}
