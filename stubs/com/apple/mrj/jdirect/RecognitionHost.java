/*
 * Part of the stand-in for the Mac OS Speech Recognition Manager reached through JDirect (not
 * served): recognition systems, recognizers and language objects (models, paths, phrases) of
 * com.apple.speech.recognition. There is no microphone: an utterance is given as text
 * (Natives.simulateUtterance, or the lines of the file named by the system property
 * jdirect.recognition.input, "-" for standard input), matched against the language model of each
 * listening recognizer, and reported as the Apple events the real manager sends: speech detected
 * ('sprc'/'srbd', with the status in 'ksst') as the utterance begins, then done ('sprc'/'srsd',
 * with the status in 'ksst' and a result object in 'kspr' whose 'TEXT' property is the phrase,
 * "???" when nothing in the model matches).
 */
package com.apple.mrj.jdirect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RecognitionHost {
	// Speech Recognition Manager status codes
	static final int noErr = 0;
	static final int kSRNotASpeechObject = -5104;
	static final int kSRBadParameter = -5105;
	static final int kSRCantGetProperty = -5112;
	static final int kSRCantAdd = -5131;

	static final int kSRTEXTFormat = 0x54455854; // 'TEXT'
	static final int kAESpeechSuite = 0x73707263; // 'sprc'
	static final int kAESpeechDetected = 0x73726264; // 'srbd'
	static final int kAESpeechDone = 0x73727364; // 'srsd'
	static final int keySRSpeechStatus = 0x6b737374; // 'ksst'
	static final int keySRSpeechResult = 0x6b737072; // 'kspr'
	static final int typeShortInteger = 0x73686f72; // 'shor'
	static final int typeSRSpeechResult = 0x74737072; // 'tspr'

	static final String kUnrecognized = "???";

	static final int SYSTEM = 0, RECOGNIZER = 1, MODEL = 2, PATH = 3, PHRASE = 4, RESULT = 5;

	/** One speech object: a system, a recognizer, a language object or a result. */
	static final class SRObject {
		final int handle;
		final int kind;
		final SRObject system;
		String text = ""; // model name, phrase words, result text
		final Vector items = new Vector(); // SRObject: model alternatives, path/phrase sequence
		final Hashtable properties = new Hashtable(); // Integer property -> Integer
		SRObject model; // of a recognizer
		boolean listening;
		int feedbackChannel; // speech channel of a recognizer's feedback, once it spoke

		SRObject(int handle, int kind, SRObject system) {
			this.handle = handle;
			this.kind = kind;
			this.system = system;
		}
	}

	private static final Hashtable objects = new Hashtable(); // Integer -> SRObject
	private static final Vector recognizers = new Vector(); // in order of creation
	private static int nextHandle = 0x00400000;
	private static boolean inputStarted;

	private RecognitionHost() {
	}

	private static synchronized SRObject create(int kind, SRObject system) {
		SRObject o = new SRObject(nextHandle, kind, system);
		nextHandle += 16;
		objects.put(new Integer(o.handle), o);
		if (kind == RECOGNIZER)
			recognizers.addElement(o);
		return o;
	}

	private static SRObject get(int handle) {
		return (SRObject) objects.get(new Integer(handle));
	}

	private static SRObject get(int handle, int kind) {
		SRObject o = get(handle);
		return (o != null && o.kind == kind) ? o : null;
	}

	private static String text(byte[] b, int len) {
		if (b == null)
			return "";
		len = Math.max(0, Math.min(len, b.length));
		while (len > 0 && b[len - 1] == 0)
			len--;
		return new String(b, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/* ------------------------------ the SR calls ------------------------------ */

	static int openSystem(int[] system, int spec) {
		system[0] = create(SYSTEM, null).handle;
		return noErr;
	}

	/** Closing a system releases every object made with it. */
	static synchronized int closeSystem(int system) {
		SRObject s = get(system, SYSTEM);
		if (s == null)
			return kSRNotASpeechObject;
		Vector all = new Vector(objects.values());
		for (Enumeration e = all.elements(); e.hasMoreElements();) {
			SRObject o = (SRObject) e.nextElement();
			if (o.system == s)
				release(o);
		}
		release(s);
		return noErr;
	}

	static int setProperty(int object, int property, int[] value, int size) {
		SRObject o = get(object);
		if (o == null)
			return kSRNotASpeechObject;
		if (value == null || value.length == 0 || size <= 0)
			return kSRBadParameter;
		o.properties.put(new Integer(property), new Integer(value[0]));
		return noErr;
	}

	/**
	 * 'TEXT' of a language object or result: the text into the buffer, size[0] from its capacity
	 * to the byte count (kept below the capacity, for the terminating NUL). Any other property:
	 * the value last set, in size[0] bytes (at most 4).
	 */
	static int getProperty(int object, int property, int buffer, int[] size) {
		SRObject o = get(object);
		if (o == null)
			return kSRNotASpeechObject;
		if (size == null || size.length == 0 || size[0] <= 0)
			return kSRBadParameter;
		// Only 'TEXT' of a result is given here; the real manager also gives a result's language
		// model, which this stub answers with kSRCantGetProperty.
		if (property == kSRTEXTFormat && o.kind >= MODEL) {
			byte[] b = o.text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			int n = Math.min(b.length, size[0] - 1);
			Heap.write(buffer, b, 0, n);
			size[0] = n;
			return noErr;
		}
		Integer v = (Integer) o.properties.get(new Integer(property));
		if (v == null)
			return kSRCantGetProperty;
		int n = Math.min(4, size[0]);
		for (int i = 0; i < n; i++)
			Heap.write(buffer + i, new byte[] { (byte) (v.intValue() >> (8 * (n - 1 - i))) }, 0, 1);
		size[0] = n;
		return noErr;
	}

	static int newRecognizer(int system, int[] recognizer, int source) {
		SRObject s = get(system, SYSTEM);
		if (s == null)
			return kSRNotASpeechObject;
		recognizer[0] = create(RECOGNIZER, s).handle;
		return noErr;
	}

	static int newLanguageModel(int system, int[] model, byte[] name, int len) {
		return newLanguageObject(system, model, MODEL, text(name, len));
	}

	static int newPath(int system, int[] path) {
		return newLanguageObject(system, path, PATH, "");
	}

	static int newPhrase(int system, int[] phrase, byte[] text, int len) {
		return newLanguageObject(system, phrase, PHRASE, text(text, len));
	}

	private static int newLanguageObject(int system, int[] out, int kind, String text) {
		SRObject s = get(system, SYSTEM);
		if (s == null)
			return kSRNotASpeechObject;
		SRObject o = create(kind, s);
		o.text = text;
		out[0] = o.handle;
		return noErr;
	}

	/** A model takes the object as one more alternative, a path or phrase as what follows. */
	static int addLanguageObject(int container, int object) {
		SRObject c = get(container);
		SRObject o = get(object);
		if (c == null || o == null)
			return kSRNotASpeechObject;
		if (c.kind < MODEL || c.kind > PHRASE || o.kind < MODEL || o.kind > PHRASE)
			return kSRCantAdd;
		synchronized (c.items) {
			c.items.addElement(o);
		}
		return noErr;
	}

	/** A phrase of the given text, added to a model. */
	static int addText(int model, byte[] text, int len, int flags) {
		SRObject m = get(model, MODEL);
		if (m == null)
			return kSRNotASpeechObject;
		// The fourth argument is ignored in this stub; the real SRAddText keeps it as the refcon
		// of the new phrase.
		SRObject p = create(PHRASE, m.system);
		p.text = text(text, len);
		m.items.addElement(p);
		return noErr;
	}

	static int countItems(int container, int[] count) {
		SRObject c = get(container);
		if (c == null)
			return kSRNotASpeechObject;
		count[0] = c.items.size();
		return noErr;
	}

	static int setLanguageModel(int recognizer, int model) {
		SRObject r = get(recognizer, RECOGNIZER);
		SRObject m = get(model, MODEL);
		if (r == null || m == null)
			return kSRNotASpeechObject;
		r.model = m;
		return noErr;
	}

	static int getLanguageModel(int recognizer, int[] model) {
		SRObject r = get(recognizer, RECOGNIZER);
		if (r == null)
			return kSRNotASpeechObject;
		model[0] = r.model == null ? 0 : r.model.handle;
		return noErr;
	}

	static int startListening(int recognizer) {
		SRObject r = get(recognizer, RECOGNIZER);
		if (r == null)
			return kSRNotASpeechObject;
		r.listening = true;
		startInput();
		return noErr;
	}

	static int stopListening(int recognizer) {
		SRObject r = get(recognizer, RECOGNIZER);
		if (r == null)
			return kSRNotASpeechObject;
		r.listening = false;
		return noErr;
	}

	/** Recognition is reported whole, so continuing or cancelling only checks the recognizer. */
	static int continueOrCancel(int recognizer) {
		return get(recognizer, RECOGNIZER) == null ? kSRNotASpeechObject : noErr;
	}

	/** Unknown handles (the editor releases 0 and 1) give an error status, quietly. */
	static synchronized int releaseObject(int object) {
		SRObject o = get(object);
		if (o == null)
			return kSRNotASpeechObject;
		release(o);
		return noErr;
	}

	private static void release(SRObject o) {
		objects.remove(new Integer(o.handle));
		o.listening = false;
		recognizers.removeElement(o);
	}

	/** The recognizer's feedback speech, on a channel of the synthesis host. */
	static int speakText(int recognizer, byte[] text, int len) {
		SRObject r = get(recognizer, RECOGNIZER);
		if (r == null)
			return kSRNotASpeechObject;
		synchronized (r) {
			if (r.feedbackChannel == 0) {
				int[] chan = new int[1];
				int err = SpeechHost.newChannel(0, chan);
				if (err != noErr)
					return err;
				r.feedbackChannel = chan[0];
			}
		}
		return SpeechHost.speakText(r.feedbackChannel, text, len);
	}

	/* ------------------------------ recognition ------------------------------ */

	/**
	 * Hears text: for each listening recognizer with a model, speech detected, then the phrase of
	 * the model that the words match (the model's own spelling), else "???", sent to its done
	 * handler.
	 * @return the phrase reported last, or null if no recognizer listens
	 */
	static String hear(String utterance) {
		Vector words = words(utterance);
		Vector listeners = new Vector();
		synchronized (RecognitionHost.class) {
			for (Enumeration e = recognizers.elements(); e.hasMoreElements();) {
				SRObject r = (SRObject) e.nextElement();
				if (r.listening && r.model != null)
					listeners.addElement(r);
			}
		}
		String reported = null;
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			SRObject r = (SRObject) e.nextElement();
			AppleEvents.send(kAESpeechSuite, kAESpeechDetected,
					new int[][] { { keySRSpeechStatus, typeShortInteger, noErr, 2 } });
			String phrase = kUnrecognized;
			Vector m = match(r.model, words, 0, 0);
			for (Enumeration k = m.elements(); k.hasMoreElements();) {
				Object[] end = (Object[]) k.nextElement();
				if (((Integer) end[0]).intValue() == words.size()) {
					phrase = ((String) end[1]).trim();
					break;
				}
			}
			SRObject result = create(RESULT, r.system);
			result.text = phrase;
			AppleEvents.send(kAESpeechSuite, kAESpeechDone, new int[][] {
					{ keySRSpeechStatus, typeShortInteger, noErr, 2 },
					{ keySRSpeechResult, typeSRSpeechResult, result.handle, 4 } });
			reported = phrase;
		}
		return reported;
	}

	/** Lower-case words, without punctuation other than apostrophes. */
	static Vector words(String s) {
		Vector v = new Vector();
		String[] w = s.toLowerCase().replaceAll("[^\\p{L}\\p{N}'\\s]", " ").trim().split("\\s+");
		for (int i = 0; i < w.length; i++)
			if (w[i].length() > 0)
				v.addElement(w[i]);
		return v;
	}

	/**
	 * The ways object o matches words from index i: each as {Integer end, String text}. A model is
	 * any one of its items, a path all its items in turn, a phrase its own words then its items.
	 */
	private static Vector match(SRObject o, Vector words, int i, int depth) {
		Vector out = new Vector();
		if (depth > 32)
			return out;
		Vector items;
		synchronized (o.items) {
			items = (Vector) o.items.clone();
		}
		if (o.kind == MODEL) {
			for (Enumeration e = items.elements(); e.hasMoreElements();)
				out.addAll(match((SRObject) e.nextElement(), words, i, depth + 1));
			return out;
		}
		Vector own = new Vector();
		if (o.kind == PHRASE) {
			Vector w = words(o.text);
			if (i + w.size() > words.size() || !words.subList(i, i + w.size()).equals(w))
				return out;
			own.addElement(new Object[] { new Integer(i + w.size()), o.text + " " });
		} else {
			own.addElement(new Object[] { new Integer(i), "" });
		}
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			SRObject item = (SRObject) e.nextElement();
			Vector next = new Vector();
			for (Enumeration k = own.elements(); k.hasMoreElements();) {
				Object[] so = (Object[]) k.nextElement();
				Vector m = match(item, words, ((Integer) so[0]).intValue(), depth + 1);
				for (Enumeration j = m.elements(); j.hasMoreElements();) {
					Object[] end = (Object[]) j.nextElement();
					next.addElement(new Object[] { end[0], (String) so[1] + end[1] });
				}
			}
			own = next;
		}
		return own;
	}

	/** Starts reading utterances from jdirect.recognition.input, once, if it is set. */
	private static synchronized void startInput() {
		final String input = System.getProperty("jdirect.recognition.input");
		if (inputStarted || input == null || input.length() == 0)
			return;
		inputStarted = true;
		Thread t = new Thread("speech recognition input") {
			public void run() {
				try {
					InputStream in = input.equals("-") ? System.in : new FileInputStream(input);
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = r.readLine()) != null) {
						if (line.trim().length() > 0)
							hear(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
