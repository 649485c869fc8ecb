package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * An object that writes itself as XML: a <code>&lt;type&gt;</code> tag and its contents, each line
 * starting with the given indent. Data that is not text goes to the resource manager, and the XML
 * names the resource.
 */
public interface XMLSerializable {
	void outputXML(PrintStream out, String indent, ResourceManager rm);

	/** The type written in the <code>&lt;type&gt;</code> tag, which readers use to rebuild the object. */
	String getXMLObjectType();
}
