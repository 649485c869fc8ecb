package com.t4l.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes a preferences file, and knows the folders the preference files live in.
 * <p>
 * All preference folders are under one base folder: <code>~/.tech4learning</code>, or the
 * folder named by the system property <code>com.t4l.prefs.dir</code> when it is set.
 * Roaming preferences (that may follow the user from machine to machine) live in its
 * <code>Roaming</code> folder, the preferences of this machine in its <code>Local</code>
 * folder, and the preferences shared by all the programs in the base folder itself.
 */
public class FilePreferenceHandler {
	/** The system property that overrides the base folder of the preference files. */
	public static final String PREFS_DIR_PROPERTY = "com.t4l.prefs.dir";

	/** The file this handler reads and writes. */
	protected final File file;

	public FilePreferenceHandler(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/** Returns the base folder of all the preference files. */
	public static File getPrefFolder() {
		String s = System.getProperty(PREFS_DIR_PROPERTY);
		File f;
		// An empty property counts as unset.
		if (s != null && s.length() > 0)
			f = new File(s);
		else
			f = new File(System.getProperty("user.home"), ".tech4learning");
		return f;
	}

	/** Returns the folder of the roaming preference files, making it if needed. */
	public static File getRoamingPrefFolder() {
		return makeFolder(new File(getPrefFolder(), "Roaming"));
	}

	/** Returns the folder of the preference files of this machine, making it if needed. */
	public static File getNonRoamingPrefFolder() {
		return makeFolder(new File(getPrefFolder(), "Local"));
	}

	/** Returns the folder of the preferences shared by all the programs, making it if needed. */
	public static File getSharedPrefFolder() {
		return makeFolder(getPrefFolder());
	}

	/**
	 * Returns the folder whether or not it could be made; callers find out only when they read or
	 * write in it.
	 */
	private static File makeFolder(File f) {
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	/** Tells whether the file can be written (or made, if it does not exist yet). */
	public boolean canWrite() {
		if (file.exists())
			return file.canWrite();
		// Makes the missing parent folders as a side effect, so a later save has somewhere to
		// write.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		return parent != null && parent.canWrite();
	}

	/**
	 * Reads the file into the given properties. A file that does not exist leaves them
	 * unchanged.
	 */
	public void load(Properties p) throws IOException {
		if (!file.exists())
			return;
		InputStream in = new FileInputStream(file);
		try {
			// Keys read from the file are added to p; keys p already holds that the file lacks are
			// kept.
			p.load(in);
		} finally {
			in.close();
		}
	}

	/** Writes the given properties to the file, through a temporary file beside it. */
	public void save(Properties p) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		// Writing to a temporary file first leaves the old file untouched if store() fails.
		File tmp = new File(parent, file.getName() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
		// The old file is deleted before renaming because File.renameTo may fail when the target
		// exists; if the delete fails, the temporary file is removed so it is not left behind.
		if (file.exists() && !file.delete()) {
			tmp.delete();
			throw new IOException("The file \"" + file.getAbsolutePath() + "\" could not be replaced.");
		}
		if (!tmp.renameTo(file))
			throw new IOException("The file \"" + file.getAbsolutePath() + "\" could not be written.");
	}
}
