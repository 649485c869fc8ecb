/*
 * Each test drives a Recognizer by feeding text through Natives.simulateUtterance and comparing
 * the toString of the Vector its listeners filled with the expected sequence. The listen helper
 * attaches a done listener that records the recognized phrase and an unrecognized listener that
 * records "?", and only then starts the recognizer. Each test stops the recognizer in a finally
 * block, so a failing utterance still stops it. Models come from a flat phrase list, from nested
 * Model paths with OR alternatives, or from a serialized data file.
 */
package com.apple.speech.recognition;

import static org.junit.Assert.assertEquals;

import com.apple.mrj.jdirect.Natives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * A Recognizer listening on the recognition host, which hears text in place of a microphone
 * (Natives.simulateUtterance).
 */
public class RecognizerTest {

	/** Starts a recognizer for the model that logs what it reports. */
	private static Recognizer listen(LanguageModel lm, final Vector heard) {
		Recognizer r = new Recognizer();
		r.setLanguageModel(lm);
		r.addDoneEventListener(new DoneEventListener() {
			public void handleDoneEvent(DoneEvent e) {
				// The recorded text is the phrase the recognizer reports, not the text that was
				// simulated.
				heard.add(e.getPhraseRecognized());
			}
		});
		r.addUnrecognizedEventListener(new UnrecognizedEventListener() {
			public void handleUnrecognizedEvent(UnrecognizedEvent e) {
				// A fixed marker keeps recognized and unrecognized utterances in one ordered list,
				// e.g. "[cancel that, ?]".
				heard.add("?");
			}
		});
		// Both listeners and the model are set before start, so every utterance the test simulates
		// afterwards is reported into heard.
		r.start();
		return r;
	}

	@Test
	public void reportsPhrasesOfAPhraseList() {
		LanguageModel lm = new LanguageModel("answers");
		lm.setPhrases(new String[] { "yes", "no", "cancel that" });
		Vector heard = new Vector();
		Recognizer r = listen(lm, heard);
		try {
			// The case and punctuation differ from the phrase "cancel that", yet the expected list
			// holds the model's phrase.
			Natives.simulateUtterance("Cancel that!");
			Natives.simulateUtterance("maybe");
		} finally {
			r.stop();
		}
		// This comes after stop, and the expected list has no "yes", so a stopped recognizer
		// reports nothing.
		Natives.simulateUtterance("yes");
		assertEquals("[cancel that, ?]", heard.toString());
	}

	@Test
	public void speechIsDetectedBeforeThePhraseIsDone() {
		LanguageModel lm = new LanguageModel("answers");
		lm.setPhrases(new String[] { "yes", "no" });
		final Vector heard = new Vector();
		Recognizer r = listen(lm, heard);
		// This listener is added after start, and the expected order "[detected, yes]" puts
		// detection before the done event.
		r.addDetectedEventListener(new DetectedEventListener() {
			public void handleDetectedEvent(DetectedEvent e) {
				heard.add("detected");
			}
		});
		try {
			Natives.simulateUtterance("yes");
		} finally {
			r.stop();
		}
		assertEquals("[detected, yes]", heard.toString());
	}

	@Test
	public void stoppingOneRecognizerLeavesAnotherListening() {
		LanguageModel lm = new LanguageModel("answers");
		lm.setPhrases(new String[] { "yes", "no" });
		Vector heard = new Vector();
		// The first recognizer's reports go to a throwaway Vector; only the second one's are
		// checked.
		Recognizer first = listen(lm, new Vector());
		Recognizer second = listen(lm, heard);
		first.stop();
		try {
			Natives.simulateUtterance("no");
		} finally {
			second.stop();
		}
		assertEquals("[no]", heard.toString());
	}

	@Test
	public void reportsPhrasesOfPathsAndAlternatives() {
		// TopLM: "paint it" <colour> | "clear"; colour: "red" | "dark green"
		Model colour = new Model("colour");
		colour.append(new Phrase("red"));
		// The OR between two phrases makes them alternatives, so colour accepts "red" or "dark
		// green".
		colour.append(new OR());
		colour.append(new Phrase("dark green"));
		Model top = new Model("TopLM");
		top.append(new Phrase("paint it"));
		top.append(colour);
		top.append(new OR());
		top.append(new Phrase("clear"));
		// This model has no name; its content comes only from the top model set next.
		LanguageModel lm = new LanguageModel();
		lm.setTopLanguageModel(top);

		Vector heard = new Vector();
		Recognizer r = listen(lm, heard);
		try {
			Natives.simulateUtterance("paint it dark green");
			Natives.simulateUtterance("clear");
			// "paint it" alone lacks the colour its path requires, and "blue" is not an
			// alternative, so both of these give "?".
			Natives.simulateUtterance("paint it");
			Natives.simulateUtterance("paint it blue");
		} finally {
			r.stop();
		}
		assertEquals("[paint it dark green, clear, ?, ?]", heard.toString());
	}

	@Test
	public void theModelEditorsCodeLoadsTheModelsDataFileNotItsName() throws Exception {
		File file = File.createTempFile("colours", ".jlm");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
		// The file holds a single int written through object serialization.
		oos.writeInt(0);
		oos.close();
		LanguageModelEditor e = new LanguageModelEditor();
		e.setLanguageModel(new LanguageModel("colours").setDataFile(file.getPath()));
		// The expected initialization string refers only to the data file path; the name "colours"
		// does not appear in it.
		assertEquals("new LanguageModel().setDataFile(\"" + file.getPath() + "\")", e.getJavaInitializationString());
	}
}
