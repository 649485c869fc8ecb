/*
 * Builds a two-page site in memory and publishes it to a folder, to a ZIP, or after a save and
 * reload. Every published file is then read back as text into a map keyed by relative path.
 * checkSite works on any such map, so folder, ZIP and FTP publishing share one set of checks.
 * approveChooser and findChooser answer the file chooser from a background thread for writers that
 * ask for a destination.
 */
package com.t4l.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.junit.Test;

/**
 * Publishing a two-page site (an image linking to page 2, a "next page" text link, an e-mail
 * link; page 2 links back with "previous") to a folder and to a ZIP.
 */
public class PublishTest {
	/** The site, as the program's publish threads hand it to a writer: one exporter per page. */
	static HTMLExporter[] makeSite() throws Exception {
		// Both pages share one group; the exporters are taken from its children at the end.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas home = new VisualCanvas(Color.white, 400, 300);
		home.setName("Home");
		VisualCanvas second = new VisualCanvas(Color.yellow, 400, 300);
		second.setName("Second");
		group.insert(home);
		group.insert(second);

		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		VisualImage image = new VisualImage(bi);
		image.setBounds(new Rectangle2D.Double(10, 10, 40, 30));
		image.setValue(HTMLUtils.KEY_ALTTAG, "A red box");
		home.insert(image);
		image.setLink(second);

		VisualTextBox next = new VisualTextBox("Next page", false);
		next.setBounds(new Rectangle2D.Double(10, 100, 200, 40));
		home.insert(next);
		// LINK_NEXT and LINK_PREVIOUS must come out as page2.html and index.html, as checkSite
		// expects.
		next.setLink(Links.LINK_NEXT);

		VisualTextBox mail = new VisualTextBox("Write to us", false);
		mail.setBounds(new Rectangle2D.Double(10, 200, 200, 40));
		home.insert(mail);
		mail.setLink("someone@example.com");

		VisualTextBox back = new VisualTextBox("Back", false);
		back.setBounds(new Rectangle2D.Double(10, 10, 200, 40));
		second.insert(back);
		back.setLink(Links.LINK_PREVIOUS);

		// page 2 plays a sound when it opens
		File wav = new File(Files.createTempDirectory("sound").toFile(), "hello.wav");
		// The format is 8000 Hz, 8-bit, mono, signed and little-endian; 4000 zero bytes make 4000
		// frames, half a second of silence.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4000]), format, 4000),
				AudioFileFormat.Type.WAVE, wav);
		second.setValue(AudioUtilities.KEY_AUDIO, new AudioEntry(wav));

		// getRealChildCount sizes the array, and each child is cast to HTMLExporter, the type the
		// writers take.
		HTMLExporter[] pages = new HTMLExporter[group.getRealChildCount()];
		for (int i = 0; i < pages.length; i++)
			pages[i] = (HTMLExporter) group.getChildAt(i);
		return pages;
	}

	/**
	 * Captures the value of each double-quoted href or src attribute; single-quoted or unquoted
	 * values are not matched.
	 */
	static final Pattern REF = Pattern.compile("(href|src)=\"([^\"]*)\"");

	/** The href and src values of a page. */
	static Vector refs(String html) {
		Vector v = new Vector();
		Matcher m = REF.matcher(html);
		while (m.find())
			v.add(m.group(2));
		return v;
	}

	/** Checks the two pages: their links and media resolve among the files published. */
	static void checkSite(Map files) {
		assertTrue(files.keySet().toString(), files.containsKey("index.html"));
		assertTrue(files.containsKey("page2.html"));
		String home = (String) files.get("index.html");
		String second = (String) files.get("page2.html");
		for (int p = 0; p < 2; p++) {
			String html = p == 0 ? home : second;
			Vector refs = refs(html);
			for (int i = 0; i < refs.size(); i++) {
				String r = (String) refs.get(i);
				// Mail and script links point outside the site; every other reference must name a
				// published file by its relative path.
				if (r.startsWith("mailto:") || r.startsWith("javascript:"))
					continue;
				assertTrue("unresolved link " + r, files.containsKey(r));
			}
		}
		Vector homeRefs = refs(home);
		assertTrue(homeRefs.toString(), homeRefs.contains("page2.html")); // image link and "next"
		assertTrue(homeRefs.contains("mailto:someone@example.com"));
		assertTrue(home.indexOf("alt=\"A red box\"") > 0);
		assertTrue(home.indexOf("Next page") > 0);
		boolean image = false;
		for (int i = 0; i < homeRefs.size(); i++)
			image |= ((String) homeRefs.get(i)).startsWith("media/") && ((String) homeRefs.get(i)).endsWith(".png");
		assertTrue(homeRefs.toString(), image);
		assertTrue(refs(second).contains("index.html")); // "previous" from page 2
		// The sound keeps its file name, hello.wav, in the media folder.
		assertTrue(second.indexOf("<audio src=\"media/hello.wav\"") > 0);
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
		in.close();
		// ISO-8859-1 maps each byte to one character, so binary media decode without error and
		// keep their length.
		return out.toString("ISO-8859-1");
	}

	/** All files under dir, by path relative to it, with their text. */
	static Map readTree(File dir, String prefix, Map map) throws Exception {
		// Recurses with the prefix extended by the folder name and a slash, so
		// dir/media/styles.css is keyed media/styles.css, the same form the links use.
		File[] f = dir.listFiles();
		for (int i = 0; i < f.length; i++) {
			if (f[i].isDirectory())
				readTree(f[i], prefix + f[i].getName() + "/", map);
			else
				map.put(prefix + f[i].getName(), read(new FileInputStream(f[i])));
		}
		return map;
	}

	@Test
	public void publishToFolder() throws Exception {
		File dir = Files.createTempDirectory("site").toFile();
		FileHTMLWriter writer = new FileHTMLWriter(null, dir);
		assertTrue(writer.isWriting());
		writer.write(makeSite(), null);
		Map files = readTree(dir, "", new HashMap());
		checkSite(files);
		// the map of this publish lists the pages and media, so the next one can clean up
		String map = (String) files.get("media/site_files.map");
		assertNotNull(map);
		assertTrue(map.indexOf("index.html") >= 0 && map.indexOf("page2.html") >= 0);
		// The writer recorded no problems along the way.
		assertEquals(0, writer.nonFatalErrors.size());
		// the text boxes have the default font, SansSerif, which browsers know as sans-serif
		assertTrue(files.get("media/styles.css").toString().indexOf("font-family:sans-serif;") > 0);
	}

	@Test
	public void folderDialogRefusesAFile() throws Exception {
		File notes = File.createTempFile("notes", ".txt");
		// The helper must be running before the constructor, which shows the folder dialog; once
		// the chooser refuses the file, the helper cancels and the constructor throws
		// UserCancelledException.
		approveChooser(notes);
		try {
			new FileHTMLWriter(null);
			fail("a file was taken as the folder to publish to");
		} catch (UserCancelledException e) {
		}
		// The refused file is left in place.
		assertTrue(notes.exists());
	}

	@Test
	public void publishAfterReopeningKeepsTheMediaNames() throws Exception {
		File doc = new File(Files.createTempDirectory("doc").toFile(), "site.wbs");
		VisualCanvasGroup group = (VisualCanvasGroup) ((VisualCanvas) makeSite()[0]).getParent();
		new XMLZipWriter(doc, new XMLDocumentWrapper(group, doc.getName(), doc.getPath(), "WebBlender 1.2")).run();
		XMLZipReader reader = new XMLZipReader(doc, null, null, true, null);
		reader.read();
		// The group is rebuilt from the document tag under xml in the reader's main tag, with
		// media from the reader's resource map.
		group = (VisualCanvasGroup) VisualMember.readDocument(reader.getMainTag().getTag("xml").getTag("document"),
				reader.resourceMap, false, null);
		File dir = Files.createTempDirectory("site").toFile();
		new FileHTMLWriter(null, dir).write(new HTMLExporter[] { group.getCanvas(0), group.getCanvas(1) }, null);
		checkSite(readTree(dir, "", new HashMap()));
	}

	@Test
	public void republishToFolderDeletesStaleFiles() throws Exception {
		File dir = Files.createTempDirectory("site").toFile();
		new FileHTMLWriter(null, dir).write(makeSite(), null);
		// The second publish writes only the home page into the folder that already holds both
		// pages.
		HTMLExporter[] site = makeSite();
		new FileHTMLWriter(null, dir).write(new HTMLExporter[] { site[0] }, null);
		assertTrue(new File(dir, "index.html").exists());
		assertFalse(new File(dir, "page2.html").exists());
	}

	/**
	 * Types the file's path in the file chooser of the save dialog, once it shows, and approves it;
	 * cancels if the chooser refuses it.
	 */
	static Thread approveChooser(final File file) {
		Thread t = new Thread() {
			public void run() {
				// Polls every 100 ms for up to 20 seconds; an interrupt ends the thread quietly.
				for (int tries = 0; tries < 200; tries++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length; i++) {
						final JFileChooser fc = findChooser(w[i]);
						if (fc != null && w[i].isShowing()) {
							try {
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										// The cast assumes a look and feel built on
										// BasicFileChooserUI; typing the path and firing approve
										// act like a user pressing the button.
										BasicFileChooserUI ui = (BasicFileChooserUI) fc.getUI();
										ui.setFileName(file.getPath());
										ui.getApproveSelectionAction().actionPerformed(null);
										// A chooser still showing after approve has refused the
										// path, so cancelling it lets the waiting dialog return.
										if (fc.isShowing())
											fc.cancelSelection();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Returns after the first chooser it finds, so it answers one dialog
							// only.
							return;
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	static JFileChooser findChooser(Component c) {
		// Searches the component tree depth-first and returns null when no chooser is found.
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++) {
				JFileChooser f = findChooser(k[i]);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	@Test
	public void publishToZip() throws Exception {
		File zip = new File(Files.createTempDirectory("zip").toFile(), "site.zip");
		// Started before the writer so that the ZIP's save dialog gets answered.
		approveChooser(zip);
		ZIPHTMLWriter writer = new ZIPHTMLWriter(null);
		assertTrue(writer.isWriting());
		writer.write(makeSite(), null);
		ZipFile z = new ZipFile(zip);
		Map files = new HashMap();
		// Entries go into the same path-to-text map that readTree builds, so checkSite applies
		// unchanged.
		for (Enumeration e = z.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			files.put(entry.getName(), read(z.getInputStream(entry)));
		}
		z.close();
		checkSite(files);
	}
}
