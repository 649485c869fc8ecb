/*
 * Registers the one DocumentOpener allowed per runtime: a class is wrapped in a
 * ClassDocumentOpener, and on Mac the opener goes to one of two Mac document handlers.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;
import com.t4l.window.WindowManager;

import java.util.Vector;

public class OpenDocumentManager {
	public static boolean debugging = false;
	private static Vector pendingFiles;

	public static void addDocumentOpener(Class objectType) {
		addDocumentOpener(null, objectType);
	}

	public static void addDocumentOpener(Registrar registrar, Class c) {
		try {
			ClassDocumentOpener t = new ClassDocumentOpener(registrar, c);
			addDocumentOpener(t);
		} catch (NoSuchMethodException e) {
			ErrorManager.println(e);
			throw new RuntimeException("To use this method, the class you provide must have a constructor that takes an array of files.");
		}
	}

	private static String stackTraceOfFirstOpener = null;
	
	public static void addDocumentOpener(DocumentOpener d) {
		// The stack trace is stored before the Mac check, so a second call on any platform prints
		// it and throws.
		if (stackTraceOfFirstOpener != null) {
			System.err.println("Here is a stack trace of when the first DocumentOpener was added:\n" + stackTraceOfFirstOpener);
			throw new IllegalStateException("Only one DocumentOpener can be added per runtime; a DocumentOpener was already added.");
		}
		stackTraceOfFirstOpener = ErrorManager.getStackTrace();
		if (WindowManager.usingMac) {
			// Try the newer Mac handler first, then fall back on the older one.
			try {
				new Mac141DocumentHandler(d);
				return;
			} catch (Throwable e) {}
			try {
			new Mac131DocumentHandler(d);
			return;
			} catch (Throwable e) {}
		}
		
		return;
	}
}
