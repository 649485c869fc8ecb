/*
 * Checks XMLParser on a document mixing a prolog, a comment, entities, character references,
 * CDATA, an empty tag and padded text, and checks that an unterminated tag raises an IOException.
 */
package com.t4l.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class XMLParserTest {
	private static XMLTag parse(String s) throws IOException {
		return new XMLParser(new ByteArrayInputStream(s.getBytes("UTF-8"))).getTags();
	}

	@Test
	public void markupIsReadAsTextWhereItShouldBe() throws Exception {
		XMLTag root = parse("<?xml version=\"1.0\"?>\n<!-- note <b> -->\n<a x=\"1>2\">\n"
				+ "<b>&lt;&amp;&#233;&#x41;&quot;</b><c><![CDATA[<d>&amp;]]></c><e/>  <f> kept </f></a>");
		XMLTag a = root.getTag("a");
		// There are four children: b, c, e and f. The markup inside the comment and the '>' in
		// attribute x create no tags.
		assertEquals(4, a.getTagCount());
		assertEquals("<&éA\"", a.getTag("b").getValue());
		assertEquals("<d>&amp;", a.getTag("c").getValue());
		assertEquals("", a.getTag("e").getValue());
		assertEquals(" kept ", a.getTag("f").getValue());
		assertEquals("", a.getValue());
	}

	@Test
	public void unterminatedMarkupIsAnError() throws Exception {
		try {
			parse("<a><b>text</b><c");
			fail("an unterminated tag was accepted");
		} catch (IOException e) {
		}
	}
}
