package com.t4l.xml;

import java.util.Hashtable;

/**
 * A table of values read from a <code>&lt;dict&gt;</code> tag (a Hashtable value of a document
 * object); it is written back as a <code>&lt;dict&gt;</code>.
 */
public class XMLShell {
	private final Hashtable table;

	public XMLShell(Hashtable table) {
		this.table = table;
	}

	public Hashtable getTable() {
		return table;
	}
}
