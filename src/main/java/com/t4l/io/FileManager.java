package com.t4l.io;

import com.t4l.prefs.FilePreferenceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Makes the program's temporary files, each in a folder of its own. The files made to be
 * deleted when the program ends are listed in a log file of the user too, so those left
 * behind by a session that did not end normally are deleted by the next
 * <code>initialize()</code>.
 */
public class FileManager {
	private static File logFile;

	private static final Vector tempFiles = new Vector();

	private static boolean hookAdded = false;

	/**
	 * Deletes the temporary files a former session left behind, and starts a new log.
	 *
	 * @param logName the name of the log file, in the user's folder of local preferences
	 */
	public static synchronized void initialize(String logName) {
		logFile = new File(FilePreferenceHandler.getNonRoamingPrefFolder(), logName);
		if (logFile.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(logFile));
				try {
					String s;
					while ((s = in.readLine()) != null) {
						s = s.trim();
						if (s.length() > 0) {
							File f = new File(s);
							// A listed file that this session still uses is skipped. Deleting the
							// file first leaves its folder, which was made only for it, empty, so
							// the folder can then be removed.
							if (f.exists() && !tempFiles.contains(f) && f.delete())
								f.getParentFile().delete();
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("FileManager: the log \"" + logFile + "\" could not be read: " + e);
			}
		}
		// The log is rewritten with this session's files only, dropping the entries of the former
		// session.
		writeLog();
		// The hook is added once, however often initialize runs.
		if (!hookAdded) {
			hookAdded = true;
			Runtime.getRuntime().addShutdownHook(new Thread("Delete temporary files") {
				public void run() {
					deleteTempFiles();
				}
			});
		}
	}

	/** Makes a temporary file that is deleted when the program ends. */
	public static File createTempFile() throws IOException {
		return createTempFile(null, "temp", null, true);
	}

	/**
	 * Makes a new empty temporary file, named prefix + suffix, in a new folder of its own.
	 *
	 * @param directory where the file's folder is made, or null for the temporary folder
	 * @param prefix the file name without its suffix
	 * @param suffix the suffix of the file name, with or without dot; may be null
	 * @param deleteOnExit whether the file is deleted when the program ends
	 */
	public static File createTempFile(File directory, String prefix, String suffix, boolean deleteOnExit)
		throws IOException {
		if (prefix == null || prefix.length() == 0)
			prefix = "temp";
		if (suffix != null && suffix.length() > 0 && !suffix.startsWith("."))
			suffix = "." + suffix;
		if (suffix != null && suffix.length() == 0)
			suffix = null;
		if (directory != null && !directory.exists())
			directory.mkdirs();
		// Each file gets a fresh folder, so the same name can be used any number of times without
		// clashing.
		File folder = (directory == null ? Files.createTempDirectory("tmp")
				: Files.createTempDirectory(directory.toPath(), "tmp")).toFile();
		// Files marked for deletion on exit are deleted in the reverse order they were marked, so
		// the file, marked after its folder, goes first and leaves the folder empty.
		folder.deleteOnExit();
		File f = new File(folder, suffix == null ? prefix : prefix + suffix);
		f.createNewFile();
		if (deleteOnExit) {
			f.deleteOnExit();
			synchronized (FileManager.class) {
				tempFiles.add(f);
				// Before initialize, files are kept only in memory and are not logged.
				if (logFile != null)
					appendLog(f);
			}
		}
		return f;
	}

	private static void appendLog(File f) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(logFile, true));
			out.println(f.getAbsolutePath());
			out.close();
		} catch (IOException e) {
			System.err.println("FileManager: the log \"" + logFile + "\" could not be written: " + e);
		}
	}

	private static void writeLog() {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(logFile, false));
			for (int a = 0; a < tempFiles.size(); a++)
				out.println(((File) tempFiles.get(a)).getAbsolutePath());
			out.close();
		} catch (IOException e) {
			System.err.println("FileManager: the log \"" + logFile + "\" could not be written: " + e);
		}
	}

	/** Deletes the temporary files of this session with their folders, and the log. */
	static synchronized void deleteTempFiles() {
		// A file that is gone, or is deleted now, leaves the list. A file that cannot be deleted
		// stays, so the log keeps it for the next session to delete.
		for (int a = tempFiles.size() - 1; a >= 0; a--) {
			File f = (File) tempFiles.get(a);
			if (!f.exists() || f.delete()) {
				f.getParentFile().delete();
				tempFiles.remove(a);
			}
		}
		if (logFile != null) {
			// The log is deleted only when nothing is left for a later session to clean up.
			if (tempFiles.size() == 0)
				logFile.delete();
			else
				writeLog();
		}
	}
}
