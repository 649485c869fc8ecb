/*
 * Saves a small site to a zipped XML file and checks that the frame loads it back whole. It also
 * checks that pasting serialized objects of a foreign class does not reach the document. Frame
 * fills in only what ApplicationFrame needs for these tests. It records what loadDocument is
 * given, and on which thread, and then releases a latch, because loading finishes asynchronously.
 */
package com.t4l.doc.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Frame extends ApplicationFrame {
		private static final long serialVersionUID = 1L;
		/**
		 * Counted down once by loadDocument. The test waits on it because load returns before the
		 * document arrives.
		 */
		final CountDownLatch loaded = new CountDownLatch(1);
		Object document;
		String creator;
		boolean onEventThread;

		Frame() {
			super("test");
		}

		public String getApplicationName() {
			return "Tester";
		}

		public EditingPanel getEditingPanel() {
			return null;
		}

		public void loadDocument(Object obj, File file, boolean resultOfRevert, String creator) {
			document = obj;
			this.creator = creator;
			// Recorded so the test can check that loading hands the document over on the Swing
			// event thread.
			onEventThread = SwingUtilities.isEventDispatchThread();
			loaded.countDown();
		}
	}

	/**
	 * Builds a group of two 64x48 canvases, a white "Home" and a locked blue "About". It writes
	 * them with the creator string "Tester 1.2" to site.wbs in the test's temporary folder.
	 */
	private File saveSite() throws Exception {
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas home = new VisualCanvas(Color.white, 64, 48);
		home.setName("Home");
		VisualCanvas about = new VisualCanvas(Color.blue, 64, 48);
		about.setName("About");
		about.setLocked(true);
		group.insert(home, 0);
		group.insert(about, 1);
		File file = new File(tmp.getRoot(), "site.wbs");
		new XMLZipWriter(file, new XMLDocumentWrapper(group, file.getName(), file.getPath(), "Tester 1.2")).run();
		return file;
	}

	@Test
	public void aSavedSiteLoadsBackIntoTheFrame() throws Exception {
		File file = saveSite();
		Frame frame = new Frame();
		try {
			frame.load(file, false);
			// await returns false if 60 seconds pass without loadDocument being called, and that
			// fails the test.
			assertTrue(frame.loaded.await(60, TimeUnit.SECONDS));
			assertTrue(frame.onEventThread);
			assertEquals("Tester 1.2", frame.creator);
			VisualCanvasGroup group = (VisualCanvasGroup) frame.document;
			assertEquals(2, group.getCanvasCount());
			assertEquals("Home", group.getCanvas(0).getName());
			assertEquals("About", group.getCanvas(1).getName());
			assertTrue(group.getCanvas(1).isLocked());
			// The creator string "Tester 1.2" comes back as the number 1.2 on the loaded group.
			assertEquals(1.2f, group.getCreator(), 0.0001f);
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void pastedDocumentObjectsOfOtherClassesAreRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The clipboard bytes are a serialized Object[] that holds a class no document uses.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new Object[] { new AtomicInteger(5) });
		out.close();
		final byte[] data = bytes.toByteArray();
		// A flavor with byte[] as its representation class, named "Document objects".
		final DataFlavor objects = new DataFlavor(byte[].class, "Document objects");
		// The StringSelection is overridden so that this one flavor is all it offers, and the
		// serialized bytes are all it returns.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("") {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { objects };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return objects.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return data;
			}
		}, null);
		final Object[][] pasted = new Object[1][];
		Frame frame = new Frame() {
			// Records what paste delivers instead of inserting it, so the test can inspect it.
			public void pasteObjects(Object[] obj) {
				pasted[0] = obj;
			}
		};
		try {
			frame.paste();
			// Either nothing was pasted, or what was pasted is not the foreign object.
			assertTrue(pasted[0] == null || !(pasted[0][0] instanceof AtomicInteger));
		} finally {
			frame.dispose();
		}
	}
}
