package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A document reader that interprets a zip file containing an xml document
 * and its non-xml resources as separate entries.
 **/

public class XMLZipReader {
	/**
	 * Gets the type explicitly set in the xml/document/type tag as the
	 * extension of this file.
	 **/
	public static String getFileType(File file) {
		// Any runtime failure on the way down, such as a missing xml, document or type tag, yields
		// null, as does an I/O error.
		try {
			// With "*" as the only ignorable entry no resource is unpacked, so only the xml tag
			// tree is built; file references are also resolved.
			XMLZipReader reader = new XMLZipReader(file, null, new String[] { "*" }, true,
					null);
			reader.read();
			// If the zip held no .xml entry, mainTag is null and the next line throws, so the
			// method returns null.
			XMLTag tag = reader.mainTag;
			XMLTag xml = tag.getTag("xml");
			XMLTag document = xml.getTag("document");
			XMLTag type = document.getTag("type");
			return type.getValue();
		} catch (RuntimeException re) {
			return null;
		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Null until read() parses an xml entry.
	 */
	private XMLTag mainTag;

	private final long estimatedSize;
	private final InputStream in;
	private final ProgressMonitor monitor;
	private Cancellable cancellable;
	/**
	 * Maps each bare entry name to the URL of its temporary copy.
	 */
	public final Hashtable resourceMap = new Hashtable();

	public XMLTag getMainTag() {
		return mainTag;
	}

	/**
	 * The resources in the given list of entry names will not be added to the
	 * resource map. The string "*" means that all resources will be excluded
	 * (useful if you only want to get the document information tag and no
	 * resources).
	 **/
	private final String[] ignorableEntries;
	/**
	 * Set only by the file constructors, after this(...) returns.
	 */
	private File resolveAgainst;

	public XMLZipReader(InputStream inputStream, long estimatedSize, ProgressMonitor monitor,
			String[] ignorableEntries, Cancellable cancellable) throws IOException {
		this.estimatedSize = estimatedSize;
		this.in = inputStream;
		this.monitor = monitor;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		resolveAgainst = null;
	}

	public void read() throws IOException {
		try {
			MeasuredInputStream measured = new MeasuredInputStream(in);
			if (monitor != null) {
				if (monitor.isDone()) {
					throw new UserCancelledException("The user appears to have cancelled this "
							+ "operation before it began.");
				}
				// A negative size means the length is unknown. A size of zero leaves the maximum
				// and progress untouched.
				monitor.setIndeterminate(estimatedSize < 0);
				if (estimatedSize > 0) {
					// The cast truncates sizes above Integer.MAX_VALUE, so progress for inputs
					// over about 2 GB is not meaningful.
					monitor.setMaximum((int) estimatedSize);
					monitor.setProgress(0);
				}
			}
			// The wrapper stops closes from the zip stream or the parser reaching the measured
			// source.
			ZipInputStream zipIn = new ZipInputStream(new XMLZipInputStream(measured));
			boolean foundXMLFileYet = false;
				ZipEntry entry = zipIn.getNextEntry();
				for (; entry != null; entry = zipIn.getNextEntry()) {
					if (monitor != null) {
						if (monitor.isDone())
							throw new UserCancelledException();
						// Progress is measured in compressed bytes read from the underlying
						// stream, which matches the file length used as the maximum.
						monitor.setProgress((int) measured.getBytesRead());
					}
					if (cancellable != null && cancellable.isCancelled())
						throw new UserCancelledException();
					String name = entry.getName();
					// Only the first entry ending in ".xml" (any case) is parsed as the document.
					// Later xml entries fall through and are treated as resources.
					if (name.toLowerCase().endsWith(".xml") && !foundXMLFileYet) {
						// The base xml file...
						XMLParser parser = new XMLParser(zipIn);
						mainTag = parser.getTags();
						// Resource tags naming ignorable entries are removed from the tree
						// together with their preceding key.
						cleanTag(mainTag, ignorableEntries);
						foundXMLFileYet = true;
					} else if (name.endsWith(".DS_Store") || name.startsWith("__MACOSX/")) {
						// Mac OS metadata entries are skipped.
					} else {
						boolean shouldUnzip = true;
						if (ignorableEntries != null) {
							for (int i = 0; i < ignorableEntries.length; i++)
								if (ignorableEntries[i] != null) {
									// Only the first slot is checked for "*", so "*" acts as the
									// wildcard only when it is the first element.
									if (name.equals(ignorableEntries[i]) || ignorableEntries[0].equals("*")) {
										shouldUnzip = false;
									}
								}
						}

						if (shouldUnzip) {
							String suffix = "";
							if (name.indexOf("/") != -1)
								name = name.substring(name.lastIndexOf("/") + 1);
							String rootName = name;
							// A suffix is split off only when the last dot is within the final
							// four characters and the name is longer than five. For "photo.jpeg"
							// that gives "photo" and ".jpeg"; "a.b" keeps no suffix.
							if (name.length() > 5 && name.lastIndexOf(".") > name.length() - 5) {
								suffix = name.substring(name.lastIndexOf("."));
								rootName = name.substring(0, name.length() - suffix.length());
							}

							// The split suffix is kept on the temporary file and passed on to the
							// copy.
							File tempFile = FileManager.createTempFile(null, rootName, suffix, true);
							try {
								MiscIO.readFileFromInputStream(tempFile, zipIn, -1, suffix);
								// Resources are keyed by their bare file name, so two entries with
								// the same name in different folders overwrite each other here.
								resourceMap.put(name, tempFile.toURL());

							} catch (IOException ioe) {
								System.err.println(entry);
								// This is only logged; with an unknown size of -1 the ratio is
								// negative.
								double ratio = measured.getBytesRead() / (double) estimatedSize;
								System.err.println(ratio);
								throw ioe;
							}
						}
					}
					// Skips any unread rest of the entry, including ignored resources, before the
					// next one.
					zipIn.closeEntry();
				}
			if (monitor != null) {
				monitor.setProgress(monitor.getMaximum());
			}
			measured.close();
			// The source is closed here because closes through the zip stop at XMLZipInputStream.
			in.close();
		} finally {
			// References are resolved even when reading fails part way, using whatever tag tree
			// was parsed by then.
			if (resolveAgainst != null)
				resolveFiles(resolveAgainst);
		}
	}

	/**
	 * Returns its argument so the check can run inside this(...), which must come first.
	 */
	private static File checkFile(File file) {
		if (file.isDirectory())
			throw new IllegalArgumentException("The file " + '\"' + file.getName() + '\"'
					+ " is actually a directory, and so it cannot be loaded as a saved document.");
		return file;
	}

	/**
	 * Please call read() immediately after constructing this using the file
	 * constructor.
	 **/
	public XMLZipReader(File file, ProgressMonitor progressIndicator, String[] ignorableEntries,
			boolean resolveFileReferences, Cancellable cancellable) throws IOException {
		// checkFile runs before the stream is opened, so a directory raises
		// IllegalArgumentException rather than an I/O error.
		this(new FileInputStream(checkFile(file)), file.length(), progressIndicator, ignorableEntries, cancellable);
		if (resolveFileReferences)
			resolveAgainst = file;
	}

	/**
	 * Please call read() immediately after constructing this using the file
	 * constructor.
	 **/
	public XMLZipReader(File file, ProgressMonitor progressIndicator, boolean unknownProgressAmount,
			String[] ignorableEntries, boolean resolveFileReferences, Cancellable cancellable) throws IOException {
		// An unknown amount passes -1, which makes progress indeterminate.
		this(new FileInputStream(checkFile(file)), unknownProgressAmount ? -1 : file.length(), progressIndicator, ignorableEntries,
				cancellable);
		if (resolveFileReferences)
			resolveAgainst = file;
	}

	protected void resolveFiles(File openedFile) {
		if (mainTag == null)
			return;
		String[] unresolved = mainTag.resolveFiles(openedFile);
		if (unresolved.length > 0) {
			System.err.println("Warning: the following files could not be resolved:");
			for (int i = 0; i < unresolved.length; i++)
				System.err.println("\t" + '\"' + unresolved[i] + '\"');
		}
	}

	public XMLZipReader(URL inputURL, long estimatedSize, ProgressMonitor monitor, String[] ignorableEntries,
			Cancellable cancellable) throws IOException {
		// The estimated size comes from the caller, since a URL stream gives no length.
		this(inputURL.openStream(), estimatedSize, monitor, ignorableEntries, cancellable);
	}

	/**
	 * A null list leaves the tree unchanged. Only non-resource children are recursed into.
	 */
	public static void cleanTag(XMLTag tag, String[] ignorableResources) {
		if (ignorableResources == null)
			return;
		// The count is read on each pass because removals shrink it.
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag child = tag.getTag(i);
			if (child.getName().equals("resource")) {
				boolean hit = false;
				for (int j = 0; j < ignorableResources.length; j++) {
					if (ignorableResources[j] != null && child.getValue().equals(ignorableResources[j]))
						hit = true;
				}
				if (hit) {
					// After a removal the loop index is stepped back, so the child that moved into
					// the freed slot is examined.
					tag.removeTag(i);
					// A preceding "key" tag is removed too, which drops the key/value pair. A
					// resource at index 0 has no preceding tag to check.
					if (i > 0) {
						child = tag.getTag(i - 1);
						if (child.getName().equals("key")) {
							tag.removeTag(i - 1);
							i--;
						}
					}
					i--;
				}
			} else {
				cleanTag(child, ignorableResources);
			}
		}
	}

}
