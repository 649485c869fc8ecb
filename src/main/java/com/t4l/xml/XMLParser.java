package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;

/**
 * Reads an XML document (UTF-8) into a tree of XMLTags. The stream is read to its end but not
 * closed, so a zip entry can be parsed in the middle of a zip stream. Declarations, comments and
 * attributes are skipped; CDATA sections count as text.
 */
public class XMLParser {
	private final XMLTag root = new XMLTag(null, 0);

	public XMLParser(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[8192];
		int k;
		while ((k = reader.read(buf)) != -1)
			sb.append(buf, 0, k);
		parse(sb.toString());
	}

	/** The root tag: it has no name, and holds the document's top-level elements. */
	public XMLTag getTags() {
		return root;
	}

	private void parse(String s) throws IOException {
		Stack open = new Stack();
		Stack text = new Stack();
		XMLTag current = root;
		StringBuffer currentText = new StringBuffer();
		int i = 0;
		int n = s.length();
		if (n > 0 && s.charAt(0) == '\uFEFF')
			i = 1;
		while (i < n) {
			char c = s.charAt(i);
			if (c != '<') {
				int next = s.indexOf('<', i);
				if (next == -1)
					next = n;
				currentText.append(decodeEntities(s.substring(i, next)));
				i = next;
				continue;
			}
			if (s.startsWith("<!--", i)) {
				i = skipPast(s, i, "-->");
			} else if (s.startsWith("<![CDATA[", i)) {
				int end = s.indexOf("]]>", i);
				if (end == -1)
					throw new IOException("Unterminated CDATA section at " + i);
				currentText.append(s.substring(i + 9, end));
				i = end + 3;
			} else if (s.startsWith("<?", i)) {
				i = skipPast(s, i, "?>");
			} else if (s.startsWith("<!", i)) {
				i = skipPast(s, i, ">");
			} else if (s.startsWith("</", i)) {
				int end = s.indexOf('>', i);
				if (end == -1)
					throw new IOException("Unterminated end tag at " + i);
				String name = s.substring(i + 2, end).trim();
				i = end + 1;
				// close tags up to the matching one; a stray end tag is ignored
				if (open.contains(name)) {
					while (!open.isEmpty()) {
						current.setText(currentText.toString());
						String closed = (String) open.pop();
						currentText = (StringBuffer) text.pop();
						current = current.parentTag();
						if (closed.equals(name))
							break;
					}
				}
			} else {
				int end = findTagEnd(s, i);
				if (end == -1)
					throw new IOException("Unterminated tag at " + i);
				boolean empty = s.charAt(end - 1) == '/';
				String inside = s.substring(i + 1, empty ? end - 1 : end).trim();
				int space = 0;
				while (space < inside.length() && !Character.isWhitespace(inside.charAt(space)))
					space++;
				String name = inside.substring(0, space);
				XMLTag tag = new XMLTag(name, i);
				current.addTag(tag);
				if (!empty) {
					open.push(name);
					text.push(currentText);
					currentText = new StringBuffer();
					current = tag;
				}
				i = end + 1;
			}
		}
		while (!open.isEmpty()) {
			current.setText(currentText.toString());
			open.pop();
			currentText = (StringBuffer) text.pop();
			current = current.parentTag();
		}
	}

	private static int skipPast(String s, int i, String end) throws IOException {
		int k = s.indexOf(end, i);
		if (k == -1)
			throw new IOException("Unterminated markup at " + i);
		return k + end.length();
	}

	/** The index of the '>' that ends the tag starting at i, skipping quoted attribute values. */
	private static int findTagEnd(String s, int i) {
		char quote = 0;
		for (int k = i + 1; k < s.length(); k++) {
			char c = s.charAt(k);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return k;
			}
		}
		return -1;
	}

	/** Decodes the five named entities and numeric character references. */
	static String decodeEntities(String s) {
		if (s.indexOf('&') == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi == -1) {
				sb.append(c);
				i++;
				continue;
			}
			String e = s.substring(i + 1, semi);
			String r = null;
			if (e.equals("lt"))
				r = "<";
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("amp"))
				r = "&";
			else if (e.equals("quot"))
				r = "\"";
			else if (e.equals("apos"))
				r = "'";
			else if (e.startsWith("#")) {
				try {
					int code = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
					r = new String(Character.toChars(code));
				} catch (RuntimeException ex) {
					r = null;
				}
			}
			if (r == null) {
				sb.append(c);
				i++;
			} else {
				sb.append(r);
				i = semi + 1;
			}
		}
		return sb.toString();
	}
}
