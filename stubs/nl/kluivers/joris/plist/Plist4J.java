/*
 * Stand-in for nl.kluivers.joris.plist.Plist4J (the plist4j library, not served by any
 * package registry): reads an XML property list with the JDK's XML parser.
 */
package nl.kluivers.joris.plist;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads XML property lists: a <code>dict</code> becomes a <code>Hashtable</code>, an
 * <code>array</code> an <code>ArrayList</code>, and every other value (<code>string</code>,
 * <code>integer</code>, <code>real</code>, <code>date</code>, <code>data</code>,
 * <code>true</code>, <code>false</code>) the <code>String</code> of its text.
 */
public class Plist4J {
	/**
	 * Parses the text of an XML property list.
	 *
	 * @return the root value, or null if the text is not a property list
	 */
	public static Object plistFromData(String data) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			f.setNamespaceAware(false);
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(null);
			Document doc = b.parse(new InputSource(new StringReader(data)));
			Element root = doc.getDocumentElement();
			if (root == null)
				return null;
			if (root.getNodeName().equals("plist")) {
				Element first = firstElement(root.getChildNodes(), 0);
				return first == null ? null : readValue(first);
			}
			return readValue(root);
		} catch (Exception e) {
			return null;
		}
	}

	private static Element firstElement(NodeList list, int from) {
		for (int a = from; a < list.getLength(); a++) {
			if (list.item(a) instanceof Element)
				return (Element) list.item(a);
		}
		return null;
	}

	private static Object readValue(Element e) {
		String name = e.getNodeName();
		if (name.equals("dict")) {
			Hashtable t = new Hashtable();
			NodeList list = e.getChildNodes();
			String key = null;
			for (int a = 0; a < list.getLength(); a++) {
				Node n = list.item(a);
				if (!(n instanceof Element))
					continue;
				Element c = (Element) n;
				if (c.getNodeName().equals("key")) {
					key = c.getTextContent();
				} else {
					if (key == null)
						throw new IllegalArgumentException("A value in a dict has no key.");
					t.put(key, readValue(c));
					key = null;
				}
			}
			return t;
		}
		if (name.equals("array")) {
			ArrayList l = new ArrayList();
			NodeList list = e.getChildNodes();
			for (int a = 0; a < list.getLength(); a++) {
				if (list.item(a) instanceof Element)
					l.add(readValue((Element) list.item(a)));
			}
			return l;
		}
		if (name.equals("true") || name.equals("false"))
			return name;
		if (name.equals("data"))
			return e.getTextContent().replaceAll("\\s", "");
		if (name.equals("string") || name.equals("integer") || name.equals("real") || name.equals("date")
			|| name.equals("key"))
			return e.getTextContent();
		throw new IllegalArgumentException("Unknown property list element: " + name);
	}
}
