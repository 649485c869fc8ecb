/*
 * Stand-in for com.speechkit.JChantTTS of the SpeechKit "Chant" Windows speech SDK (commercial,
 * Windows-only JNI/COM library, not served): a speech host. Only the members the project calls.
 * The text is handed to the espeak-ng program where it is installed, which speaks it aloud.
 * Properties: 5 voice (an espeak-ng language), 36 volume 0..100, 21 pitch 0..65356,
 * 31 rate -10..10; 10 and 19 (licence id and key) are only kept. Resource type 18 counts the
 * engines (voices).
 */
package com.speechkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class JChantTTS {
	private static final String PROGRAM = "espeak-ng";
	/** The API number the stand-in's engines report. */
	static final int API = 5;

	private final Hashtable strings = new Hashtable();
	private final Hashtable numbers = new Hashtable();
	private List voices;
	private Process process;

	public JChantTTS(boolean events) {
		numbers.put(Integer.valueOf(36), Integer.valueOf(100));
		numbers.put(Integer.valueOf(21), Integer.valueOf(65356 / 2));
		numbers.put(Integer.valueOf(31), Integer.valueOf(0));
	}

	public void setStringProperty(int property, String value) {
		strings.put(Integer.valueOf(property), value);
	}

	public String getStringProperty(int property) {
		String s = (String) strings.get(Integer.valueOf(property));
		if (s == null && property == 5 && getResourceCount(18, 0) > 0)
			s = (String) voices.get(0);
		return s;
	}

	public void setNumberProperty(int property, int value) {
		numbers.put(Integer.valueOf(property), Integer.valueOf(value));
	}

	public int getNumberProperty(int property) {
		Integer i = (Integer) numbers.get(Integer.valueOf(property));
		return i == null ? 0 : i.intValue();
	}

	public synchronized void startPlayback(String text) {
		stopPlayback();
		if (text == null || text.length() == 0)
			return;
		List cmd = new ArrayList();
		cmd.add(PROGRAM);
		String voice = (String) strings.get(Integer.valueOf(5));
		if (voice != null) {
			cmd.add("-v");
			cmd.add(voice);
		}
		cmd.add("-a");
		cmd.add(String.valueOf(Math.max(0, Math.min(200, getNumberProperty(36)))));
		cmd.add("-p");
		cmd.add(String.valueOf(Math.max(0, Math.min(99, getNumberProperty(21) * 99 / 65356))));
		cmd.add("-s");
		cmd.add(String.valueOf(Math.max(80, Math.min(450, 175 + 15 * getNumberProperty(31)))));
		cmd.add("--");
		cmd.add(text);
		try {
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			process.getOutputStream().close();
		} catch (Exception e) {
			System.err.println("JChantTTS: espeak-ng could not be run (" + e.getMessage() + ").");
		}
	}

	public synchronized void stopPlayback() {
		if (process != null)
			process.destroy();
		process = null;
	}

	/** espeak-ng cannot pause: speech stops, and the next start begins again. */
	public void pausePlayback() {
		stopPlayback();
	}

	/** The number of resources of a type; 18 is the speech engines. */
	public int getResourceCount(int type, int flags) {
		if (type != 18)
			return 0;
		if (voices == null) {
			voices = new ArrayList();
			try {
				Process p = new ProcessBuilder(new String[] { PROGRAM, "--voices" }).start();
				BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
				String line = r.readLine();
				while ((line = r.readLine()) != null) {
					String[] cols = line.trim().split("\\s+");
					if (cols.length > 1)
						voices.add(cols[1]);
				}
				p.waitFor();
			} catch (Exception e) {
				System.err.println("JChantTTS: espeak-ng could not be run (" + e.getMessage() + ").");
			}
		}
		return voices.size();
	}

	public JChantTTSEngine getChantTTSEngine(int index) {
		if (getResourceCount(18, 0) == 0)
			return new JChantTTSEngine(API, null);
		return new JChantTTSEngine(API, (String) voices.get(index));
	}

	/** Releases the engine: stops speaking. Called directly by the project, so it throws nothing. */
	public void finalize() {
		stopPlayback();
	}
}
