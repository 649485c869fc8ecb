/*
 * A selectable tree node named at construction that always allows children, with Java
 * serialization handed to the inherited writeObjectData and readObjectData.
 */
package com.t4l.action;

import com.t4l.tree.VectorSelectableNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A plain document node for the tests. */
class TestNode extends VectorSelectableNode implements Serializable {
	private static final long serialVersionUID = 1L;

	TestNode(String name) {
		setName(name);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
