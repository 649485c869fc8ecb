/*
 * Collects zip entries as names mapped to writers and priorities, then writes them in flush. Names
 * are made unique ignoring case through entryNames. When comparison is on, a resource whose
 * rendered bytes match an earlier one reuses that earlier name instead of adding an entry.
 * writerTable, priorityTable and entryNames are shared by the add methods and flush, while the
 * size, head and dump tables back the content comparison. Resources are added before flush, which
 * empties the writer tables and the comparison tables.
 */
package com.t4l.xml;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.ProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class OldZipResourceManager implements ResourceManager {

	ProgressMonitor progressMonitor;

	OldZipResourceManager() {
	}

	OldZipResourceManager(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/**
	 * When false, resourceCompare returns null at once, so every resource gets its own entry.
	 */
	boolean compareResources = true;;

	OldZipResourceManager(ProgressMonitor progressMonitor, boolean compareResources) {
		this.progressMonitor = progressMonitor;
		this.compareResources = compareResources;
	}

	/**
	 * Stored in writerTable for names reserved without a writer; flush drops such names without
	 * writing an entry.
	 */
	private static Object placeHolder = new Object();
	Vector entryNames = new Vector();
	Hashtable writerTable = new Hashtable();
	Hashtable priorityTable = new Hashtable();
	private static long idCtr = 0L;
	public final long id = idCtr++;

	public long getID() {
		return id;
	}

	public void flush(ZipOutputStream out) throws IOException {

		// Repeats the passes from priority 4 down to 0 until writerTable is empty.
		while (writerTable.size() != 0) {
			// higher priorities are written first
			for (int priority = 4; priority >= 0; priority--) {
				Integer priorityObj = new Integer(priority);
				Enumeration keys = writerTable.keys();
				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					if (priorityTable.get(key).equals(priorityObj)) {
						String name = (String) key;
						Object value = writerTable.get(key);
						if (value != placeHolder) {
							ResourceWriter writer = (ResourceWriter) value;
							out.putNextEntry(new ZipEntry(name));
							if (progressMonitor != null) {
								progressMonitor.setNote("Writing resource: " + name);
							}
							writer.outputResource(out);
							try {
								out.closeEntry();
							} catch (IOException ioe) {
								System.err.println("Error occurred while trying to close zip entry " + '\"' + name
										+ '\"' + " with a " + writer.getClass().getName());
								throw ioe;
							}
						}
						writerTable.remove(name);
						priorityTable.remove(name);
					}
				}
			}
		}
		// Clears the comparison data so resources added after a flush are not matched against
		// entries already written.
		sizeTable.clear();
		bytesTable.clear();
		byteDumpTable.clear();
	}

	public String addUniqueResource(String name) {
		if (entryNames.contains(name.toUpperCase())) {
			String root;
			String suffix;
			int i = name.lastIndexOf(".");
			// The dot must fall in the last four characters: "image.png" (length 9, dot at 5)
			// splits into "image" and ".png", while "photo.jpeg" (length 10, dot at 5, 5 <= 5)
			// keeps the whole name as root.
			if (i == -1 || i <= name.length() - 5) {
				root = name;
				suffix = "";
			} else {
				root = name.substring(0, i);
				suffix = name.substring(i);
			}
			root = root + ' ';
			int ctr = 2;
			// Counting starts at 2, so a second "image.png" becomes "image 2.png", then "image
			// 3.png".
			String newName = root + Integer.toString(ctr) + suffix;
			while (entryNames.contains(newName.toUpperCase())) {
				ctr++;
				newName = root + Integer.toString(ctr) + suffix;
			}
			name = newName;
		}
		entryNames.add(name.toUpperCase());
		return name;
	}

	public String addUniqueResource(String proposedName, ResourceWriter writer) {
		return addUniqueResource(proposedName, writer, 2);
	}

	public String addUniqueResource(String proposedName, ResourceWriter writer, int order) {
		// A non-null result names an existing resource with identical content; that name is
		// returned and nothing new is registered.
		String resourcename = resourceCompare(proposedName, writer);
		if (resourcename != null)
			return resourcename;
		String key = addUniqueResource(proposedName);
		if (writer == null)
			writerTable.put(key, placeHolder);
		else
			writerTable.put(key, writer);
		priorityTable.put(key, new Integer(order));
		// resourceCompare filed the size and head under the proposed name, so they are moved to
		// the final unique name that writerTable uses.
		updateResourceCompareTables(proposedName, key);
		return key;
	}

	public String addResource(String name, ResourceWriter writer) {
		// Unlike addUniqueResource, the name is used as given; an already present name keeps its
		// first writer, and new names always get priority 2.
		if (!writerTable.containsKey(name)) {
			entryNames.add(name.toUpperCase());
			if (writer == null) {
				writerTable.put(name, placeHolder);
			} else {
				writerTable.put(name, writer);
			}
			priorityTable.put(name, new Integer(2));
		}
		return name;
	}

	//BEGIN DUPLICATE RESOURCE DETECTION CODE
	//================================================
	//================================================
	//================================================

	Hashtable sizeTable = new Hashtable();
	Hashtable bytesTable = new Hashtable();
	Hashtable byteDumpTable = new Hashtable();

	/**
	 * Returns the name of an already added resource with the same content as
	 * the given writer, or null if there is none.
	 **/
	public String resourceCompare(String newName, ResourceWriter writer) {
		if (!compareResources)
			return null;
		if (writer == null || !writer.isComparable())
			return null;
		try {
			if (progressMonitor != null) {
				progressMonitor.setNote("Comparing resource: " + newName);
			}
			// The whole resource is rendered in memory to learn its length and its first 100
			// bytes, fewer if it is shorter.
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			writer.outputResource(out);
			out.close();
			byte[] big = out.toByteArray();
			int bsize = 100;
			if (big.length < bsize)
				bsize = big.length;
			byte[] head = new byte[bsize];
			System.arraycopy(big, 0, head, 0, bsize);
			Integer bigI = new Integer(big.length);
			if (sizeTable.containsValue(bigI)) {
				Enumeration keys = sizeTable.keys();
				Properties properties;
				properties = new Properties();
				//fast dumb compare:
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					Integer value = (Integer) sizeTable.get(key);
					if (value.intValue() == big.length && compareBytes((byte[]) bytesTable.get(key), head)) {
						// A same-named match ignoring case is accepted on size and head alone,
						// without the full comparison.
						if (key.equalsIgnoreCase(newName))
							return key;
						if (compareFullByteArray(key, big)) {
							return key;
						}
					}
				}
			}
			// No match: this resource becomes a comparison candidate for later additions.
			sizeTable.put(newName, bigI);
			bytesTable.put(newName, head);
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean compareFullByteArray(String key, byte[] bytes) {
		try {
			File cachedByteFile = null;
			// The existing resource is rendered once and dumped to a file through MiscIO; later
			// comparisons against the same name reuse that file.
			if (byteDumpTable.get(key) == null) {
				ResourceWriter writer = (ResourceWriter) writerTable.get(key);
				ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
				writer.outputResource(out);
				out.close();
				cachedByteFile = MiscIO.dumpBytes(out.toByteArray());
				byteDumpTable.put(key, cachedByteFile);
			} else {
				cachedByteFile = (File) byteDumpTable.get(key);
			}
			return MiscIO.areStreamsEqual(new FileInputStream(cachedByteFile), new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			return false;
		}

	}

	private boolean compareBytes(byte[] a, byte[] b) {
		if (a == null || b == null)
			return false;
		return Arrays.equals(a, b);
	}

	private void updateResourceCompareTables(String prop, String key) {
		// Nothing to move when the proposed name was already unique.
		if (prop.equals(key))
			return;
		if (sizeTable.get(prop) != null) {
			sizeTable.put(key, sizeTable.get(prop));
			sizeTable.remove(prop);
		}
		if (bytesTable.get(prop) != null) {
			bytesTable.put(key, bytesTable.get(prop));
			bytesTable.remove(prop);
		}
	}
}
