/*
 * Keeps a static registry from effect name to the renderer that supports it, filled with
 * BasicTextEffects and TextEffects when the class loads. Callers ask for names, options and
 * painting by effect name, and each request goes to the registered renderer. Failures are written
 * to the error log.
 */
package com.t4l.text.effects;

import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.TreeSet;

public class TextEffectManager {
	static Hashtable map = new Hashtable();
	private static boolean added;

	static {
		initialize();
		added = false;
	}

	public static String[] getNames() {
		// Copying the keys into a TreeSet returns the names sorted.
		TreeSet set = new TreeSet(map.keySet());
		return (String[])set.toArray(new String[set.size()]);
	}

	public static void initialize() {
		if (!added) {
			// The flag is set before registering so that repeated calls add nothing.
			added = true;
			addTextEffectRenderer(new BasicTextEffects());
			addTextEffectRenderer(new TextEffects());
		}
	}

	public static void addTextEffectRenderer(TextEffectRenderer r) {
		//add the supported names with the renderer to a map
		String[] names = new String[0];
		// A renderer whose getNames fails is logged and registers no names.
		try {
			names = r.getNames();
		} catch (Throwable t) {
			System.err.println("An error occurred while getting the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int index = 0; index < names.length; index++) {
			// The first renderer to claim a name keeps it; later renderers with the same name are
			// ignored for it.
			if (!map.containsKey(names[index])) {
				map.put(names[index], r);
			}
		}
	}

	public static String[] getOptions(String type) {
		TextEffectRenderer r = (TextEffectRenderer)map.get(type);
		String[] options = new String[0];
		// An unknown type gives a null renderer; the resulting exception is logged like any other,
		// and an empty array is returned.
		try {
			options = r.getOptions(type);
		} catch (Throwable t) {
			System.err.println(new StringBuffer("An error occurred while getting the options for the text effect \"").append(type).append("\"").toString());
			ErrorManager.println(t);
		}
		return options;
	}

	public static void paintTextEffect(Graphics2D g, VisualTextBox textBox, String type, String options, float progress) {
		TextEffectRenderer r = (TextEffectRenderer)map.get(type);
		// Empty text paints nothing and returns before the renderer is used.
		if (textBox.getTextLength() == 0) {
			return;
		}

		//check for errors in rendering the text and handle them appropriately
		Throwable error = null;
		try {
			r.paintTextEffect(g, textBox, type, options, progress);
		} catch (Throwable t) {
			error = t;
		}
		if (error != null) {
			// Unchecked exceptions and errors are rethrown unchanged; only checked exceptions are
			// logged and then wrapped in a RuntimeException.
			if (error instanceof RuntimeException) {
				throw (RuntimeException)error;
			} else if (error instanceof Error) {
				throw (Error)error;
			} else {
				//add the error information to the error log
				System.err.println("The following error occurred while trying to paint the text effect \"" + type + " " + options + "\":");
				ErrorManager.println(error);

				//handle the error elsewhere
				throw new RuntimeException(new StringBuffer("An error occurred whiel trying to paint the text effect \"").append(type).append(" ").append(options).append("\".  See the error log for details.").toString());
			}

		}
	}
}
