package com.t4l.xml;

import java.io.File;
import java.util.Vector;

/**
 * An element of a parsed XML document: its name, text value and child tags. The
 * parser's root tag has no name and holds the document's top-level elements.
 */
public class XMLTag {
	private final String name;
	private String value;
	private final Vector tags = new Vector();
	private XMLTag parent;
	private int offset;

	XMLTag(String name, int offset) {
		this.name = name;
		this.value = "";
		this.offset = offset;
	}

	public String getName() {
		return name;
	}

	/** The text inside the tag, with entities decoded. */
	public String getValue() {
		return value;
	}

	/** Sets the text read inside the tag; a tag with child tags keeps it without surrounding space. */
	void setText(String text) {
		value = tags.size() > 0 ? text.trim() : text;
	}

	XMLTag parentTag() {
		return parent;
	}

	public int getTagCount() {
		return tags.size();
	}

	public XMLTag getTag(int index) {
		return (XMLTag) tags.get(index);
	}

	/** The first child tag with the name, or null. */
	public XMLTag getTag(String tagName) {
		for (int i = 0; i < tags.size(); i++) {
			XMLTag t = (XMLTag) tags.get(i);
			if (t.name.equals(tagName))
				return t;
		}
		return null;
	}

	void addTag(XMLTag tag) {
		tag.parent = this;
		tags.add(tag);
	}

	public XMLTag removeTag(int index) {
		XMLTag t = (XMLTag) tags.remove(index);
		t.parent = null;
		return t;
	}

	/** Where the tag starts, in characters from the start of the document. */
	public static int getOffsetFromRoot(XMLTag tag) {
		return tag.offset;
	}

	/**
	 * Checks each <code>&lt;file&gt;</code> tag below this one: a path that does not exist is looked
	 * for by its name beside the opened file, and the tag takes the path found.
	 *
	 * @return the paths that could not be found.
	 */
	public String[] resolveFiles(File openedFile) {
		Vector unresolved = new Vector();
		resolveFiles(openedFile == null ? null : openedFile.getAbsoluteFile().getParentFile(), unresolved);
		return (String[]) unresolved.toArray(new String[unresolved.size()]);
	}

	private void resolveFiles(File dir, Vector unresolved) {
		if ("file".equals(name) && value.length() > 0) {
			File f = new File(value);
			if (!f.exists()) {
				File g = dir == null ? null : new File(dir, f.getName());
				if (g != null && g.exists())
					value = g.getAbsolutePath();
				else
					unresolved.add(value);
			}
		}
		for (int i = 0; i < tags.size(); i++)
			((XMLTag) tags.get(i)).resolveFiles(dir, unresolved);
	}
}
