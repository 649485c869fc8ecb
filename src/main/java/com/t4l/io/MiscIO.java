package com.t4l.io;

import com.t4l.Tech4Learning;
import com.t4l.io.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ProgressMonitor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Static helpers for files: names and suffixes, reading and writing, searching the disk,
 * the program's media folders, and the open and save dialogs.
 */
public class MiscIO {
	/** The path of the user's documents folder. */
	public static String mydocuments = findDocumentsFolder();

	/** The path of the user's pictures folder. */
	public static String mypictures = findPicturesFolder();

	/** The title of a save dialog that is given no title. */
	public static String saveDialogTitle = Messages.getString("MiscIO.SaveAs");

	/** The title of an open dialog that is given no title. */
	private static String openDialogTitle = Messages.getString("MiscIO.Open");

	/** The found media folders, by name; a folder searched for and not found maps to NOT_FOUND. */
	private static final Hashtable mediaDirectories = new Hashtable();

	/**
	 * A marker that no File equals, so a folder looked for and not found is not searched for
	 * again.
	 */
	private static final Object NOT_FOUND = new Object();

	/** Found files, by name, so the disk is searched once per name. */
	private static final Hashtable foundFiles = new Hashtable();

	private static final String DIRECTORY_KEY = "MiscIO.directory.";

	private static final int BUFFER_SIZE = 8192;

	private static String findDocumentsFolder() {
		String home = System.getProperty("user.home");
		String[] names = { "Documents", "My Documents" };
		for (int a = 0; a < names.length; a++) {
			File f = new File(home, names[a]);
			if (f.isDirectory())
				return f.getAbsolutePath();
		}
		// Falls back to the home folder when neither documents folder exists.
		return home;
	}

	private static String findPicturesFolder() {
		String home = System.getProperty("user.home");
		File f = new File(home, "Pictures");
		if (f.isDirectory())
			return f.getAbsolutePath();
		File docs = new File(findDocumentsFolder());
		File mine = new File(docs, "My Pictures");
		if (mine.isDirectory())
			return mine.getAbsolutePath();
		// When neither folder exists, the path of the missing Pictures folder under home is
		// returned anyway.
		return f.getAbsolutePath();
	}

	/**
	 * Starts looking for the program's media folders in the background, so the library
	 * finds them at once later.
	 */
	public static void initialize() {
		// The thread is a daemon at the lowest priority, so the search neither keeps the program
		// alive nor slows the interface.
		Thread t = new Thread("MiscIO media folders") {
			public void run() {
				String[] names = { "Photos", "Clip Art", "Buttons", "Animations", "Themes" };
				for (int a = 0; a < names.length; a++)
					getMediaDirectory(names[a]);
			}
		};
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	// ---------------------------------------------------------------- names

	/**
	 * Returns the suffix of a file name, without its dot ("photo.JPG" gives "JPG"), or an
	 * empty string if the name has none.
	 */
	public static String getSuffix(String name) {
		if (name == null)
			return "";
		// A dot before the last slash belongs to a folder, so "my.dir/file" has no suffix. A
		// trailing dot gives none either, but ".cfg" gives "cfg".
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		if (dot <= slash || dot == name.length() - 1)
			return "";
		return name.substring(dot + 1);
	}

	/** Returns the suffix of the file's name, without its dot, or an empty string. */
	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	/** Returns a name without its suffix and dot: "photo.jpg" gives "photo". */
	public static String getFileNameWithoutSuffix(String name) {
		if (name == null)
			return null;
		String suffix = getSuffix(name);
		if (suffix.length() == 0)
			return name;
		// Only the last suffix and its dot come off: "a.b.png" gives "a.b".
		return name.substring(0, name.length() - suffix.length() - 1);
	}

	/** Returns the file's name without its suffix and dot. */
	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}

	/**
	 * Returns the type of a file as a lower-case suffix ("png", "jpg", ...).
	 *
	 * @param checkContents whether to recognize the type from the first bytes of the file,
	 *            when it can be read, rather than from its name
	 */
	public static String getFileType(File file, boolean checkContents) {
		if (file == null)
			return "";
		if (checkContents && file.isFile()) {
			String type = getTypeFromContents(file);
			if (type != null)
				return type;
		}
		String s = getSuffix(file).toLowerCase();
		if (s.equals("jpeg"))
			return "jpg";
		if (s.equals("tiff"))
			return "tif";
		return s;
	}

	private static String getTypeFromContents(File file) {
		byte[] b = new byte[12];
		int n = 0;
		try {
			InputStream in = new FileInputStream(file);
			try {
				int k;
				// read may return fewer bytes than asked for, so the loop goes on until 12 bytes
				// are read or the file ends.
				while (n < b.length && (k = in.read(b, n, b.length - n)) > 0)
					n += k;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		// Each test first checks n, so a short file is never matched on bytes it does not hold.
		if (n >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return "png";
		if (n >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff)
			return "jpg";
		if (n >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8')
			return "gif";
		if (n >= 2 && b[0] == 'B' && b[1] == 'M')
			return "bmp";
		if (n >= 4 && ((b[0] == 'I' && b[1] == 'I' && b[2] == 42 && b[3] == 0)
			|| (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 42)))
			return "tif";
		// A WAVE file is a RIFF file with "WAVE" at offset 8. Other RIFF files fall through.
		if (n >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W'
			&& b[9] == 'A' && b[10] == 'V' && b[11] == 'E')
			return "wav";
		if (n >= 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			return "mp3";
		return null;
	}

	/**
	 * Returns a name made of plain characters, fit for a file on any system: accents are
	 * dropped ("café" gives "cafe"), and any character other than a letter, a digit, a
	 * space, '.', '-' or '_' becomes '_'.
	 */
	public static String normalize(String name) {
		if (name == null)
			return null;
		// NFD splits an accented letter into its base letter and a combining mark, and the loop
		// drops the mark: "é" gives "e".
		String s = Normalizer.normalize(name, Normalizer.Form.NFD);
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);
			if (Character.getType(c) == Character.NON_SPACING_MARK)
				continue;
			// Only ASCII letters and digits are kept. Letters of other scripts, with no base
			// letter in ASCII, each become '_'.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' '
				|| c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append('_');
		}
		return sb.toString();
	}

	/** Replaces every occurrence of <code>find</code> in <code>text</code>. */
	public static String replaceText(String text, String find, String replace) {
		return replaceText(text, find, replace, false);
	}

	/**
	 * Replaces every occurrence of <code>find</code> in <code>text</code>.
	 *
	 * @param ignoreCase whether to match <code>find</code> whatever the case of its letters
	 */
	public static String replaceText(String text, String find, String replace, boolean ignoreCase) {
		if (text == null || find == null || find.length() == 0)
			return text;
		if (replace == null)
			replace = "";
		// Lower-casing can change the length of a few characters, which would make the indexes
		// found point to the wrong places in text. In that case the search matches case instead.
		String searched = ignoreCase ? text.toLowerCase() : text;
		String sought = ignoreCase ? find.toLowerCase() : find;
		if (searched.length() != text.length()) {
			searched = text;
			sought = find;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = searched.indexOf(sought, start)) != -1) {
			sb.append(text, start, i).append(replace);
			// The search resumes after the match, so replaced text is never searched again:
			// replacing "a" with "aa" ends.
			start = i + find.length();
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	/**
	 * Reads "key=value" pairs from a line of text. Pairs are separated by white space,
	 * and a key may hold spaces: "name=Soft hue=0.5" gives {name=Soft, hue=0.5}, and
	 * "Registration Code=AB-12" gives {Registration Code=AB-12}. A value runs up to the
	 * last white space before the next '='.
	 */
	public static Hashtable readTable(String text) {
		Hashtable table = new Hashtable();
		if (text == null)
			return table;
		int eq = text.indexOf('=');
		int keyStart = 0;
		while (eq != -1) {
			String key = text.substring(keyStart, eq).trim();
			int next = text.indexOf('=', eq + 1);
			int valueEnd;
			if (next == -1) {
				valueEnd = text.length();
			} else {
				valueEnd = eq + 1;
				// Scans back from the next '=' to the nearest white space, which ends this value
				// and starts the next key. In "name=Soft hue=0.5" the space at index 9 ends
				// "Soft". With no white space the value is empty and the text joins the next key:
				// "a=b=c" gives {a=, b=c}.
				for (int a = next - 1; a > eq; a--) {
					if (Character.isWhitespace(text.charAt(a))) {
						valueEnd = a;
						break;
					}
				}
			}
			String value = text.substring(eq + 1, valueEnd).trim();
			// A pair with no key, such as "=x", is dropped. A later pair with the same key
			// replaces the earlier one.
			if (key.length() > 0)
				table.put(key, value);
			keyStart = valueEnd;
			eq = next;
		}
		return table;
	}

	/** Returns the localized name of a folder ("Documents", "Clip Art", ...), or null. */
	public static String getLocalizedName(String name) {
		if (name == null)
			return null;
		return Messages.getString("MiscIO.LocalName." + name.replace(' ', '_'), true);
	}

	// ---------------------------------------------------------------- streams and files

	/**
	 * Copies bytes from a stream to another.
	 *
	 * @param monitor shows the progress, and stops the copy when cancelled; may be null
	 * @param length the number of bytes to copy, or -1 to copy to the end of the stream
	 * @return the number of bytes copied
	 */
	public static long readInputStream(OutputStream out, InputStream in, ProgressMonitor monitor, long length)
		throws IOException {
		byte[] b = new byte[BUFFER_SIZE];
		long total = 0;
		if (monitor != null && length > 0)
			monitor.setMaximum((int) Math.min(Integer.MAX_VALUE, length));
		// A length of 0 copies nothing. A negative length copies until the stream ends.
		while (length < 0 || total < length) {
			int max = b.length;
			// Never reads past length, so the stream is left just after the copied bytes.
			if (length >= 0 && length - total < max)
				max = (int) (length - total);
			int k = in.read(b, 0, max);
			if (k == -1)
				break;
			out.write(b, 0, k);
			total += k;
			if (monitor != null) {
				// Cancelling throws, and the bytes already written stay in out.
				if (monitor.isCancelled())
					throw new com.t4l.UserCancelledException();
				if (length > 0)
					monitor.setProgress((int) Math.min(Integer.MAX_VALUE, total));
			}
		}
		return total;
	}

	/**
	 * Writes the bytes of a stream to a file (the stream is not closed).
	 *
	 * @param length the number of bytes to copy, or -1 to copy to the end of the stream
	 * @param suffix the kind of data, for messages only; may be null
	 */
	public static void readFileFromInputStream(File file, InputStream in, long length, String suffix)
		throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			long n = readInputStream(out, in, null, length);
			// The file keeps the bytes that were written before the stream ended.
			if (length >= 0 && n < length)
				throw new IOException("The stream ended after " + n + " of " + length + " bytes"
					+ (suffix == null ? "" : " (" + suffix + ")") + ".");
		} finally {
			out.close();
		}
	}

	/** Writes the bytes of a file to a stream (the stream is not closed). */
	public static void writeFileToOutputStream(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			readInputStream(out, in, null, -1);
		} finally {
			in.close();
		}
	}

	/** Writes a text to a file in UTF-8, replacing the file. */
	public static void writeFile(File file, String text) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write(text);
		} finally {
			w.close();
		}
	}

	/**
	 * Copies a file.
	 *
	 * @param monitor shows the progress and may cancel the copy; may be null
	 * @param note the note shown in the monitor; may be null
	 */
	public static void copyFile(File source, File destination, ProgressMonitor monitor, String note)
		throws IOException {
		if (monitor != null && note != null)
			monitor.setNote(note);
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				// The length of the source lets the monitor show progress.
				readInputStream(out, in, monitor, source.length());
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// The copy keeps the modification time of the source.
		destination.setLastModified(source.lastModified());
	}

	/** Writes bytes to a new temporary file and returns it. */
	public static File dumpBytes(byte[] bytes) throws IOException {
		File f = FileManager.createTempFile(null, "bytes", "dat", true);
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		return f;
	}

	/** Tells whether two streams hold the same bytes; both are read and closed. */
	public static boolean areStreamsEqual(InputStream in1, InputStream in2) throws IOException {
		try {
			// Buffered because the bytes are compared one at a time.
			InputStream a = new BufferedInputStream(in1);
			InputStream b = new BufferedInputStream(in2);
			while (true) {
				int x = a.read();
				int y = b.read();
				if (x != y)
					return false;
				// Equal only when both streams end at the same byte, so a stream that is a prefix
				// of the other is not equal.
				if (x == -1)
					return true;
			}
		} finally {
			// The streams passed in are closed, which the buffers wrapping them need no other
			// closing for.
			in1.close();
			in2.close();
		}
	}

	/**
	 * Returns a file that does not exist yet, beside the given one: "log.txt" gives
	 * "log 2.txt", or "log 3.txt" if that exists, and so on. A file that does not exist is
	 * returned as it is.
	 */
	public static File getUniqueFile(File file) {
		if (!file.exists())
			return file;
		File parent = file.getAbsoluteFile().getParentFile();
		String name = file.getName();
		String suffix = getSuffix(name);
		String root = getFileNameWithoutSuffix(name);
		int i = 2;
		while (true) {
			// A name with no suffix gets only the number: "README" gives "README 2".
			String n = root + " " + i + (suffix.length() > 0 ? "." + suffix : "");
			File f = new File(parent, n);
			if (!f.exists())
				return f;
			i++;
		}
	}

	/**
	 * Downloads the data at an address into a file.
	 *
	 * @param destination the file to write, or null for a new temporary file
	 * @param monitor shows the progress and may cancel the download; may be null
	 * @return the file written
	 */
	public static File downloadURL(URL url, File destination, ProgressMonitor monitor) throws IOException {
		if (destination == null) {
			String path = url.getPath();
			// The last part of the path names the file. A path ending in '/' gives an empty name,
			// so "download" is used.
			String name = path.substring(path.lastIndexOf('/') + 1);
			String root = getFileNameWithoutSuffix(name);
			if (root == null || root.length() == 0)
				root = "download";
			destination = FileManager.createTempFile(null, root, getSuffix(name), true);
		}
		URLConnection c = url.openConnection();
		// Returns -1 when the server sends no length, which makes readInputStream copy until the
		// stream ends.
		long length = c.getContentLengthLong();
		InputStream in = c.getInputStream();
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				readInputStream(out, in, monitor, length);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return destination;
	}

	// ---------------------------------------------------------------- searching

	/** Looks for a file or folder by name in the likely places (see the 3-argument form). */
	public static File findFile(String name, PrintStream log) {
		return findFile(name, log, false);
	}

	/**
	 * Looks for a file or folder by name: in the program's folder and the folders above
	 * it, the folders of the class path, the user's folders and the usual program folders,
	 * a few levels deep. A name found before is returned at once.
	 *
	 * @param log receives a line for each place searched; may be null
	 * @param wholeDisk whether to search the roots of the file systems too
	 * @return the file, or null
	 */
	public static File findFile(String name, PrintStream log, boolean wholeDisk) {
		if (name == null)
			return null;
		synchronized (foundFiles) {
			File f = (File) foundFiles.get(name);
			// A remembered file that has since gone is searched for again.
			if (f != null && f.exists())
				return f;
		}
		Vector places = new Vector();
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// The working folder and up to two folders above it.
		for (int a = 0; a < 3 && dir != null; a++) {
			places.add(dir);
			dir = dir.getParentFile();
		}
		String cp = System.getProperty("java.class.path", "");
		String[] entries = cp.split(File.pathSeparator);
		for (int a = 0; a < entries.length; a++) {
			if (entries[a].length() == 0)
				continue;
			File e = new File(entries[a]).getAbsoluteFile();
			// A jar entry adds the folder it is in. A folder entry is added as it is.
			File p = e.isDirectory() ? e : e.getParentFile();
			if (p != null)
				places.add(p);
		}
		String home = System.getProperty("user.home");
		places.add(new File(home));
		places.add(new File(mydocuments));
		if (com.t4l.OSTricks.usingMac) {
			places.add(new File("/Applications"));
			places.add(new File("/Library/Application Support"));
		} else if (com.t4l.OSTricks.usingWindows) {
			places.add(new File("C:\\Program Files"));
			places.add(new File("C:\\Program Files (x86)"));
		} else {
			places.add(new File("/usr/share"));
			places.add(new File("/usr/local/share"));
			places.add(new File("/opt"));
		}
		if (wholeDisk) {
			File[] roots = File.listRoots();
			for (int a = 0; roots != null && a < roots.length; a++)
				places.add(roots[a]);
		}
		Vector searched = new Vector();
		for (int a = 0; a < places.size(); a++) {
			File place = (File) places.get(a);
			// Places can repeat (a class path folder may be the working folder), and each is
			// searched once.
			if (searched.contains(place))
				continue;
			searched.add(place);
			if (log != null)
				log.println("Looking for \"" + name + "\" in " + place.getAbsolutePath());
			// The roots are added last and are searched one level deeper (4) than the other places
			// (3).
			File f = search(place, name, wholeDisk && a >= places.size() - File.listRoots().length ? 4 : 3);
			if (f != null) {
				if (log != null)
					log.println("Found \"" + f.getAbsolutePath() + "\"");
				synchronized (foundFiles) {
					foundFiles.put(name, f);
				}
				return f;
			}
		}
		if (log != null)
			log.println("\"" + name + "\" was not found.");
		return null;
	}

	/** Breadth-first search of a folder, down to the given depth. */
	private static File search(File folder, String name, int depth) {
		Vector level = new Vector();
		level.add(folder);
		// With a depth of 3, the name is looked for in the folder and in three levels of
		// subfolders below it.
		for (int d = 0; d <= depth && level.size() > 0; d++) {
			Vector next = new Vector();
			for (int a = 0; a < level.size(); a++) {
				File dir = (File) level.get(a);
				File f = new File(dir, name);
				if (f.exists())
					return f;
				if (d < depth) {
					// listFiles gives null for a folder that cannot be read, which is then
					// skipped.
					File[] list = dir.listFiles();
					for (int b = 0; list != null && b < list.length; b++) {
						// Hidden folders, whose names start with '.', are not entered.
						if (list[b].isDirectory() && !list[b].getName().startsWith("."))
							next.add(list[b]);
					}
				}
			}
			level = next;
		}
		return null;
	}

	/**
	 * Returns one of the program's shared media folders ("Photos", "Clip Art", "Themes",
	 * ...), or null if it is not installed.
	 */
	public static File getMediaDirectory(String name) {
		Object o;
		synchronized (mediaDirectories) {
			o = mediaDirectories.get(name);
		}
		// A remembered folder that no longer exists is looked for again. NOT_FOUND is kept for the
		// rest of the session.
		if (o instanceof File && ((File) o).exists())
			return (File) o;
		if (o == NOT_FOUND)
			return null;
		File f = Tech4Learning.findSharedDirectory(name);
		if (f != null && !f.isDirectory())
			f = null;
		// The lock is not held during the slow search, so the background thread from initialize
		// and a caller may both search for one name. Either result is stored.
		synchronized (mediaDirectories) {
			mediaDirectories.put(name, f == null ? NOT_FOUND : f);
		}
		return f;
	}

	/**
	 * Tells the user which of the named media folders are not installed, if any.
	 *
	 * @param appName the name of the program
	 * @param names the names of the media folders
	 * @return the names of the missing folders
	 */
	public static String[] showMissingFilesDialog(final Frame owner, String appName, String[] names) {
		Vector missing = new Vector();
		for (int a = 0; a < names.length; a++) {
			if (getMediaDirectory(names[a]) == null)
				missing.add(names[a]);
		}
		String[] r = (String[]) missing.toArray(new String[missing.size()]);
		// With nothing missing, or no display, no dialog is shown, but the names are still
		// returned.
		if (r.length == 0 || GraphicsEnvironment.isHeadless())
			return r;
		StringBuffer sb = new StringBuffer(Messages.getString("MiscIO.MissingFiles1"));
		sb.append(' ').append(appName).append(' ').append(Messages.getString("MiscIO.MissingFiles2"));
		sb.append("\n");
		for (int a = 0; a < r.length; a++)
			sb.append("\n").append(r[a]);
		final String text = sb.toString();
		final String title = appName;
		final String key = "MiscIO.missingFiles." + appName;
		Runnable show = new Runnable() {
			public void run() {
				MessageDialog.showDialog(owner, title, MessageDialog.WARNING_ICON, text, null,
					new String[] { Messages.getString("ResourceMenuItem.OK") }, null, null, key, true);
			}
		};
		// invokeAndWait cannot be called on the event thread, so there the dialog is shown
		// directly.
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else {
			try {
				SwingUtilities.invokeAndWait(show);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	// ---------------------------------------------------------------- dialogs

	/** Returns the folder the dialog with this title last showed, or null. */
	public static File getDefaultDirectory(String title) {
		// Each dialog title keeps its own last folder in the roaming preferences. A saved folder
		// that no longer exists gives null.
		String s = PreferenceManager.roaming.getString(DIRECTORY_KEY + title, null);
		if (s == null)
			return null;
		File f = new File(s);
		return f.isDirectory() ? f : null;
	}

	/** Sets the folder the dialog with this title shows first. */
	public static void setDefaultDirectory(String title, File directory) {
		if (directory == null)
			PreferenceManager.roaming.remove(DIRECTORY_KEY + title);
		else
			PreferenceManager.roaming.setString(DIRECTORY_KEY + title, directory.getAbsolutePath());
	}

	private static JFileChooser makeChooser(File start, String title) {
		JFileChooser fc = new JFileChooser();
		if (title != null)
			fc.setDialogTitle(title);
		File dir = null;
		if (start != null)
			dir = start.isDirectory() ? start : start.getAbsoluteFile().getParentFile();
		// The first folder is the start's folder, then the one last used with this title, then the
		// documents folder.
		if (dir == null && title != null)
			dir = getDefaultDirectory(title);
		if (dir == null)
			dir = new File(mydocuments);
		if (dir.isDirectory())
			fc.setCurrentDirectory(dir);
		if (start != null && !start.isDirectory())
			fc.setSelectedFile(start);
		return fc;
	}

	private static void remember(String title, File chosen) {
		if (title == null || chosen == null)
			return;
		File dir = chosen.isDirectory() ? chosen : chosen.getAbsoluteFile().getParentFile();
		if (dir != null)
			setDefaultDirectory(title, dir);
	}

	/**
	 * Asks the user for a file to open.
	 *
	 * @param start the file or folder to show first; may be null
	 * @param filter the files to offer; null offers all files
	 * @param description the title of the dialog and the name of the files offered
	 * @return the file, or null if the user cancelled
	 */
	public static File openFileDialog(File start, Component owner, final FilenameFilter filter, final String description) {
		JFileChooser fc = makeChooser(start, description == null ? openDialogTitle : description);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (filter != null) {
			// The all-files choice stays beside the filter, and the filter is selected first.
			fc.setAcceptAllFileFilterUsed(true);
			javax.swing.filechooser.FileFilter ff = new javax.swing.filechooser.FileFilter() {
				public boolean accept(File f) {
					// Folders always pass, so the user can browse into them.
					return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
				}

				public String getDescription() {
					// With no description, the filter names itself through its toString.
					return description == null ? filter.toString() : description;
				}
			};
			fc.addChoosableFileFilter(ff);
			fc.setFileFilter(ff);
		}
		if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		remember(description == null ? openDialogTitle : description, f);
		return f;
	}

	/**
	 * Asks the user for a folder to open.
	 *
	 * @return the folder, or null if the user cancelled
	 */
	public static File openFolderDialog(File start, Component owner, String title) {
		String t = title == null ? openDialogTitle : title;
		JFileChooser fc = makeChooser(start, t);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		remember(t, f);
		return f;
	}

	/** Asks the user where to save a file, in a dialog with the default title. */
	public static File saveFileDialog(File start, Component owner, String defaultName, String suffix) {
		return saveFileDialog(start, owner, saveDialogTitle, defaultName, suffix);
	}

	/**
	 * Asks the user where to save a file. The suffix is added to a chosen name that does
	 * not end with it, and the user is asked before a file is replaced.
	 *
	 * @param defaultName the name offered first, without suffix; may be null
	 * @param suffix the suffix of the file, without dot; may be null
	 * @return the file, or null if the user cancelled
	 */
	public static File saveFileDialog(File start, Component owner, String title, String defaultName,
		String suffix) {
		String t = title == null ? saveDialogTitle : title;
		JFileChooser fc = makeChooser(start, t);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With a start file, makeChooser has already selected it, so the default name is offered
		// only otherwise.
		if (start == null || start.isDirectory()) {
			String name = defaultName == null ? "" : defaultName;
			if (suffix != null && suffix.length() > 0 && name.length() > 0
				&& !name.toLowerCase().endsWith("." + suffix.toLowerCase()))
				name = name + "." + suffix;
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), name));
		}
		while (true) {
			if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
				return null;
			File f = fc.getSelectedFile();
			if (f == null)
				return null;
			// The suffix is compared ignoring case: "Photo.PNG" is kept, and "Photo" becomes
			// "Photo.png".
			if (suffix != null && suffix.length() > 0
				&& !f.getName().toLowerCase().endsWith("." + suffix.toLowerCase()))
				f = new File(f.getAbsoluteFile().getParentFile(), f.getName() + "." + suffix);
			// The replace check runs after the suffix is added, so it tests the file that will
			// actually be written.
			if (f.exists()) {
				Frame frame = owner instanceof Frame ? (Frame) owner
					: (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner);
				boolean replace = MessageDialog.showWarningDialog(frame, Messages.getString("MiscIO.Replace1")
					+ " \"" + f.getName() + "\" " + Messages.getString("MiscIO.Replace2"), true);
				if (!replace)
					continue;
			}
			remember(t, f);
			return f;
		}
	}

	/**
	 * Asks the user for a new folder to save into.
	 *
	 * @param defaultName the name of the folder offered first
	 * @return the folder (not made yet if it does not exist), or null if the user cancelled
	 */
	public static File saveFolderDialog(File start, Component owner, String title, String defaultName) {
		String t = title == null ? saveDialogTitle : title;
		JFileChooser fc = makeChooser(start, t);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (defaultName != null) {
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultName));
			// a folder not made yet is not shown as the selection, so its name is typed in
			if (fc.getUI() instanceof BasicFileChooserUI)
				((BasicFileChooserUI) fc.getUI()).setFileName(defaultName);
		}
		if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		remember(t, f);
		return f;
	}

	/**
	 * Asks the user to find a file that the program could not find.
	 *
	 * @return the file, or null if the user cancelled
	 */
	public static File letUserLocateFile(Frame owner, final String fileName) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Only a file of exactly that name, in any case, is offered.
				return name.equalsIgnoreCase(fileName);
			}

			public String toString() {
				return fileName;
			}
		};
		File f = openFileDialog(null, owner, filter, Messages.getString("MiscIO.Locate") + " \"" + fileName + "\"");
		if (f != null) {
			synchronized (foundFiles) {
				// Remembered, so findFile returns it at once later.
				foundFiles.put(fileName, f);
			}
		}
		return f;
	}
}
