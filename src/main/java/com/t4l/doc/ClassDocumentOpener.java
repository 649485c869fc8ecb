package com.t4l.doc;

import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Opens each document by building an instance of a class through its constructor that takes an
 * array of files; nothing is opened while the registrar is locked down.
 */
class ClassDocumentOpener implements DocumentOpener {
	private final Registrar registrar;
	private final Constructor constructor;

	/** @throws NoSuchMethodException if the class has no public constructor taking a File[]. */
	ClassDocumentOpener(Registrar registrar, Class c) throws NoSuchMethodException {
		this.registrar = registrar;
		this.constructor = c.getConstructor(new Class[] { File[].class });
	}

	public void openDocument(File file) {
		if (file == null)
			return;
		// Names are compared ignoring case, so THUMBS.DB is skipped like Thumbs.db, even when
		// there is no registrar.
		for (int i = 0; i < ignorableNames.length; i++)
			if (ignorableNames[i].equalsIgnoreCase(file.getName()))
				return;
		if (registrar != null && registrar.isLockedDown())
			return;
		final File[] files = new File[] { file };
		// The instance is built later on the event thread, so this returns at once, and a failing
		// constructor only prints a stack trace.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					constructor.newInstance(new Object[] { files });
				} catch (InvocationTargetException e) {
					// Unwraps the constructor's own exception so its trace is printed, not the
					// reflection wrapper's.
					e.getTargetException().printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
