/*
 * Writes small trees of nodes to zip documents with XMLZipWriter and reads them back with
 * XMLZipReader. The write helper does both steps, so each test can inspect the reader's main tag
 * and its resource map. In the main tag the document sits under xml/document, with a child tag for
 * each child node, and the resource map turns stored resources back into URLs. The tests check the
 * keys restored by SelectableObject.loadKeys, the zip's entries and the tag cleaning. The values
 * cover escaped text, colours, transforms, shapes, tables, gradient and texture paints, serialized
 * objects, shared resources and file links.
 */
package com.t4l.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.tree.SelectableObject;
import com.t4l.tree.VectorSelectableNode;

import com.t4l.awt.CachingTexturePaint;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A node that accepts children, so that pages can be inserted under the root.
	 */
	static class Node extends VectorSelectableNode {
		private static final long serialVersionUID = 1L;

		Node(String name) {
			setName(name);
		}

		public boolean getAllowsChildren() {
			return true;
		}
	}

	/**
	 * Writes the given bytes to a new temporary file, so a resource's stored contents can be
	 * compared with known data.
	 */
	private File resource(String name, byte[] data) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	private XMLZipReader write(Node root, File file) throws Exception {
		new XMLZipWriter(file, new XMLDocumentWrapper(root, file.getName(), file.getPath(), "Tester 1.5")).run();
		// The other reader arguments are null or false here; the only test that builds its own
		// reader passes true in the fourth place and expects a moved linked file to be found.
		XMLZipReader reader = new XMLZipReader(file, null, null, false, null);
		reader.read();
		return reader;
	}

	@Test
	public void aDocumentReadsBackWithItsTagsAndResources() throws Exception {
		// Quotes, angle brackets, an ampersand and an accented letter in the name check that the
		// text reads back unchanged through the XML.
		byte[] sound = "not really a sound <&>".getBytes("UTF-8");
		Node root = new Node("Site \"one\" <&> é");
		Node page = new Node("Page 1");
		root.insert(page);
		page.setValue("picture", resource("pic.dat", sound).toURI().toURL());
		// A colour with alpha 4 checks that the alpha is kept as well as the RGB parts.
		page.setValue("color", new Color(1, 2, 3, 4));
		page.setValue("transform", AffineTransform.getRotateInstance(0.5));
		page.setValue("bounds", new Rectangle2D.Double(1.5, 2, 3, 4));
		Hashtable table = new Hashtable();
		table.put("size", new Integer(12));
		page.setValue("mode", table);
		page.setValue("gradient", new GradientPaint(1, 2, Color.red, 3, 4, Color.blue, true));
		BufferedImage tile = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		// One half-transparent red pixel in a 2 by 2 tile; after reading, the texture comes back
		// as a CachingTexturePaint with that pixel and the same anchor.
		tile.setRGB(1, 0, 0x80ff0000);
		page.setValue("texture", new TexturePaint(tile, new Rectangle2D.Double(0, 0, 4, 4)));

		File file = new File(tmp.getRoot(), "site.wbs");
		XMLZipReader reader = write(root, file);

		XMLTag document = reader.getMainTag().getTag("xml").getTag("document");
		assertEquals("node", document.getTag("type").getValue());
		Hashtable keys = new Hashtable();
		// Besides the node's own name, the document tag carries the creator and save_path given to
		// the wrapper.
		SelectableObject.loadKeys(document, reader.resourceMap, keys);
		assertEquals("Site \"one\" <&> é", keys.get("name"));
		assertEquals("Tester 1.5", keys.get("creator"));
		assertEquals(file.getPath(), keys.get("save_path"));

		XMLTag child = document.getTag("child");
		assertNotNull(child);
		Hashtable childKeys = new Hashtable();
		SelectableObject.loadKeys(child, reader.resourceMap, childKeys);
		assertEquals("Page 1", childKeys.get("name"));
		assertEquals(new Color(1, 2, 3, 4), childKeys.get("color"));
		assertEquals(AffineTransform.getRotateInstance(0.5), childKeys.get("transform"));
		assertEquals(new Rectangle2D.Double(1.5, 2, 3, 4), childKeys.get("bounds"));
		assertEquals(new Integer(12), ((XMLShell) childKeys.get("mode")).getTable().get("size"));
		GradientPaint g = (GradientPaint) childKeys.get("gradient");
		assertEquals(Color.blue, g.getColor2());
		assertEquals(4, g.getPoint2().getY(), 0);
		assertTrue(g.isCyclic());
		CachingTexturePaint t = (CachingTexturePaint) childKeys.get("texture");
		assertEquals(new Rectangle2D.Double(0, 0, 4, 4), t.getAnchorRect());
		assertEquals(0x80ff0000, t.getImage().getRGB(1, 0));

		// The picture resource comes back as a URL whose bytes equal those of the original file.
		URL url = (URL) childKeys.get("picture");
		InputStream in = url.openStream();
		assertArrayEquals(sound, in.readAllBytes());
		in.close();
	}

	@Test
	public void serializedValuesAreReadOnlyOfThePlainJavaAndProgramClasses() throws Exception {
		Node root = new Node("Site");
		Node page = new Node("Page 1");
		root.insert(page);
		// The Date comes back equal, while the AtomicInteger value reads back as null.
		page.setValue("made", new Date(5));
		page.setValue("count", new AtomicInteger(5));
		XMLZipReader reader = write(root, new File(tmp.getRoot(), "site.wbs"));
		Hashtable keys = new Hashtable();
		SelectableObject.loadKeys(reader.getMainTag().getTag("xml").getTag("document").getTag("child"), reader.resourceMap, keys);
		assertEquals(new Date(5), keys.get("made"));
		assertNull(keys.get("count"));
	}

	@Test
	public void equalResourcesAreStoredOnce() throws Exception {
		// 5000 bytes of i times 7; a and b share the same bytes and c differs in one byte, so the
		// three resources hold two distinct contents.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Node root = new Node("root");
		root.setValue("a", resource("a.dat", data).toURI().toURL());
		root.setValue("b", resource("b.dat", data).toURI().toURL());
		byte[] other = (byte[]) data.clone();
		other[100]++;
		root.setValue("c", resource("c.dat", other).toURI().toURL());

		File file = new File(tmp.getRoot(), "dedupe.wbs");
		write(root, file);
		ZipFile zip = new ZipFile(file);
		int entries = 0;
		for (java.util.Enumeration e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			entries++;
			// Only main.xml and .dat entries are allowed, and three in all means main.xml plus one
			// entry per distinct content.
			assertTrue(entry.getName(), entry.getName().equals("main.xml") || entry.getName().endsWith(".dat"));
		}
		zip.close();
		assertEquals(3, entries);
	}

	@Test
	public void ignoredResourcesAreDroppedWithTheirKeys() throws Exception {
		// Each resource tag is followed by its key; all three resources are listed as ignored, so
		// six tags go, leaving key c and its string, two tags.
		String xml = "<d><resource>preview.png</resource><key>a</key><resource>preview.png</resource>"
				+ "<key>b</key><resource>large_preview.png</resource><key>c</key><string>x</string></d>";
		XMLTag d = new XMLParser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getTags().getTag("d");
		XMLZipReader.cleanTag(d, new String[] { "preview.png", "large_preview.png" });
		assertEquals(2, d.getTagCount());
		assertEquals("c", d.getTag(0).getValue());
	}

	@Test
	public void aMissingFileIsFoundBesideTheDocument() throws Exception {
		File moved = tmp.newFile("moved.txt");
		Node root = new Node("root");
		// The link points into an elsewhere folder that does not exist, while moved.txt itself
		// sits beside links.wbs in the temporary root.
		root.setValue("linked", new File(tmp.getRoot(), "elsewhere" + File.separator + "moved.txt"));
		File file = new File(tmp.getRoot(), "links.wbs");
		new XMLZipWriter(file, new XMLDocumentWrapper(root, file.getName(), file.getPath(), "Tester 1.5")).run();

		XMLZipReader reader = new XMLZipReader(file, null, null, true, null);
		reader.read();
		Hashtable keys = new Hashtable();
		SelectableObject.loadKeys(reader.getMainTag().getTag("xml").getTag("document"), reader.resourceMap, keys);
		// With true as the fourth reader argument, the link resolves to the existing moved.txt.
		assertEquals(moved.getAbsoluteFile(), keys.get("linked"));
		assertTrue(Files.exists(((File) keys.get("linked")).toPath()));
	}

	@Test
	public void aReopenedDocumentWritesItsKeysOnce() throws Exception {
		File file = new File(tmp.getRoot(), "again.wbs");
		XMLZipReader reader = write(new Node("root"), file);
		Node again = new Node("root");
		// Keys loaded from the first write, creator, save_name and save_path among them, are
		// written again, and each must appear only once in main.xml.
		again.loadKeys(reader.getMainTag().getTag("xml").getTag("document"), reader.resourceMap);
		write(again, file);
		ZipFile zip = new ZipFile(file);
		String xml = new String(zip.getInputStream(zip.getEntry("main.xml")).readAllBytes(), "UTF-8");
		zip.close();
		String[] keys = { "creator", "save_name", "save_path" };
		// split with limit -1 keeps trailing empty strings, so the part count minus one equals the
		// number of times the key tag occurs.
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], 1, xml.split("<key>" + keys[i] + "</key>", -1).length - 1);
	}
}
