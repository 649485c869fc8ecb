/*
 * Round-trips a page through its zipped document form and checks that the sound stored under
 * AudioUtilities.KEY_AUDIO survives. saveAndLoad writes the page to a temporary file, reads it
 * back and builds a new canvas from the reader's main tag and resource map. Each test then
 * compares the loaded entry with the one it stored.
 */
package com.t4l.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.audio.tts.TTSEntry;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A page's sound (a file, or a text box read aloud) is saved with the page and loaded back. */
public class PageSoundTest {

	static VisualCanvas saveAndLoad(VisualCanvas page) throws Exception {
		File doc = File.createTempFile("page", ".wbz");
		doc.deleteOnExit();
		// Calling run() directly writes the whole file on this thread before the reader opens it.
		new XMLZipWriter(doc, page).run();
		XMLZipReader r = new XMLZipReader(doc, null, new String[0], false, null);
		r.read();
		return new VisualCanvas(r.getMainTag(), r.resourceMap, false, null);
	}

	@Test
	public void aSoundFileComesBack() throws Exception {
		File wav = AudioUtilitiesTest.writeTone(0.5f, 22050, 1);
		VisualCanvas page = new VisualCanvas(Color.white, 200, 100);
		AudioEntry sound = new AudioEntry(0, wav, "tone");
		sound.setLooping(true);
		page.setValue(AudioUtilities.KEY_AUDIO, sound);

		AudioEntry back = (AudioEntry) saveAndLoad(page).getValue(AudioUtilities.KEY_AUDIO);
		assertEquals("tone", back.getName());
		assertTrue(back.isLooping());
		assertEquals(0.5, back.getNaturalDuration(), 0.001);
		// The sound file itself travels inside the document: the loaded entry points at a file
		// with the very same bytes.
		assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(back.getFile().toPath()));
	}

	@Test
	public void aSpokenTextBoxComesBack() throws Exception {
		VisualCanvas page = new VisualCanvas(Color.white, 200, 100);
		VisualTextBox box = new VisualTextBox("Welcome to my page", false);
		page.add(box);
		TTSEntry speech = new TTSEntry();
		speech.setTextBoxRoot(page);
		// The entry names the box by ID under a root, and getTTS fetches the box's current text
		// through them.
		speech.setTextBoxID(box.getID());
		page.setValue(AudioUtilities.KEY_AUDIO, speech);
		assertEquals("Welcome to my page", speech.getTTS());

		TTSEntry back = (TTSEntry) saveAndLoad(page).getValue(AudioUtilities.KEY_AUDIO);
		// After loading, the stored ID still resolves in the new page, so the text to read aloud
		// is found again.
		assertEquals(box.getID(), back.getTextBoxID());
		assertEquals("Welcome to my page", back.getTTS());
	}
}
