package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.tree.SelectableObject;

import java.io.PrintStream;

/**
 * Wraps the object of a document for saving: writes it inside
 * <code>&lt;xml&gt;&lt;document&gt;...&lt;/document&gt;&lt;/xml&gt;</code>, with the keys
 * <code>creator</code> (the program and version), <code>save_name</code> and
 * <code>save_path</code> (the file it is saved as) added to the object's own values.
 */
public class XMLDocumentWrapper implements XMLSerializable {
	private final XMLSerializable obj;
	private final String name;
	private final String path;
	private final String creator;

	public XMLDocumentWrapper(XMLSerializable obj, String name, String path, String creator) {
		this.obj = obj;
		this.name = name;
		this.path = path;
		this.creator = creator;
	}

	public void outputXML(PrintStream out, String indent, ResourceManager rm) {
		out.println(indent + "<xml>");
		out.println(indent + "\t<document>");
		String inner = indent + "\t\t";
		// A document read back holds these keys among its own values: they are left out of its
		// own output, so that each is written once, with the values of this save.
		String[] keys = { "creator", "save_name", "save_path" };
		Object[] held = new Object[keys.length];
		SelectableObject s = obj instanceof SelectableObject ? (SelectableObject) obj : null;
		for (int i = 0; s != null && i < keys.length; i++) {
			held[i] = s.getValue(keys[i]);
			s.setValue(keys[i], null, true);
		}
		obj.outputXML(out, inner, rm);
		for (int i = 0; s != null && i < keys.length; i++)
			s.setValue(keys[i], held[i], true);
		key(out, inner, "creator", creator);
		key(out, inner, "save_name", name);
		key(out, inner, "save_path", path);
		out.println(indent + "\t</document>");
		out.println(indent + "</xml>");
	}

	private static void key(PrintStream out, String indent, String key, String value) {
		if (value == null)
			return;
		out.println(indent + "<key>" + key + "</key>");
		out.println(indent + "<string>" + XMLUtils.escape(value) + "</string>");
	}

	public String getXMLObjectType() {
		return obj.getXMLObjectType();
	}
}
