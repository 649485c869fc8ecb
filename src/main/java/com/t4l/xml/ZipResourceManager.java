package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.ProgressMonitor;
import com.t4l.xml.resources.Messages;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects named zip entries with their writers and priorities, gives them unique names, and
 * optionally drops exact duplicates by size and CRC.
 */
class ZipResourceManager implements ResourceManager {

	ZipResourceManager() {
	}

	ZipResourceManager(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	ZipResourceManager(ProgressMonitor progressMonitor, boolean compareResources) {
		this.progressMonitor = progressMonitor;
		this.compareResources = compareResources;
	}

	ProgressMonitor progressMonitor;
	boolean compareResources = true;

	private static Object placeHolder = new Object();
	Vector entryNames = new Vector();
	/**
	 * The placeholder marks a reserved name that is never written as an entry.
	 */
	Hashtable writerTable = new Hashtable();// name of entry -> ResourceWriter or placeholder Object
	Hashtable priorityTable = new Hashtable();
	private static long idCtr = 0;
	public final long id = idCtr++;

	public long getID() {
		return this.id;
	}

	/**
	 * Priorities 4 down to 0 are written in that order; an entry whose priority is outside this
	 * range is never removed, so the outer loop would not end.
	 */
	public void flush(ZipOutputStream out) throws IOException {
		// The outer loop repeats because a writer may add new resources while it is being output.
		while (writerTable.size() != 0) {
			int priorityLevel = 4;
			while (priorityLevel >= 0) {
				Integer priority = new Integer(priorityLevel);
				Enumeration keys = writerTable.keys();
				while (keys.hasMoreElements()) {
					Object k = keys.nextElement();
					if (priorityTable.get(k).equals(priority)) {
						// write key
						String name = (String) k;
						Object value = writerTable.get(k);
						if (value != placeHolder) {
							ResourceWriter writer = (ResourceWriter) value;
							out.putNextEntry(new ZipEntry(name));
							if (this.progressMonitor != null) {
								if (this.progressMonitor.isCancelled()) {
									throw new UserCancelledException();
								}
								this.progressMonitor
										.setNote(Messages.getString("XMLZipWriter.SaveProgressWritingNote") //$NON-NLS-1$
												+ " " //$NON-NLS-1$
												+ name);
							}
							writer.outputResource(out);
							try {
								out.closeEntry();
							} catch (IOException e2) {
								System.err.println("Error occurred while trying to close zip entry \"" //$NON-NLS-1$
										+ name + "\" with a " //$NON-NLS-1$
										+ writer.getClass().getName());
								throw e2;
							}
						}
						writerTable.remove(name);
						priorityTable.remove(name);
					}
				}
				priorityLevel--;
			}

		}
		// Duplicate detection only covers resources within one flush.
		sizeTable.clear();
	}

	public String getUniqueResourceName(String name) {
		// Names are compared case-insensitively, so "a.png" and "A.PNG" collide. For example
		// "img.png" becomes "img 2.png", then "img 3.png".
		if (entryNames.contains(name.toUpperCase())) {
			// not unique, must append something to end
			int i = name.lastIndexOf("."); //$NON-NLS-1$
			String root;
			String suffix;
			// A dot within the last four characters counts as an extension.
			if (i != -1 && i > name.length() - 5) {
				// short extension (up to 3 letters): keep it as suffix
				root = name.substring(0, i);
				suffix = name.substring(i);
			} else {
				// no short extension, use the whole name as root
				root = name;
				suffix = ""; //$NON-NLS-1$
			}

			root = root + " "; //$NON-NLS-1$
			int ctr = 2;
			name = root + Integer.toString(ctr) + suffix;

			while (entryNames.contains(name.toUpperCase())) {
				ctr++;
				name = root + Integer.toString(ctr) + suffix;
			}
		}
		entryNames.add(name.toUpperCase());
		return name;
	}

	public String addUniqueResource(String name, ResourceWriter writer) {
		return addUniqueResource(name, writer, 2);
	}

	private String strip(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			int code = (int) ch;
			// drop characters outside the 8-bit range
			if (code < 256) {
				sb.append(ch);
			}
		}
		s = sb.toString();
		// For example "ab" becomes "rsrcab".
		if (s.length() < 3) {
			// pad short names with a fixed prefix
			s = "rsrc" + s; //$NON-NLS-1$
		}
		return s;
	}

	public String addUniqueResource(String name, ResourceWriter writer, int priority) {
		name = strip(name);
		String key = getUniqueResourceName(name);
		// When an identical resource was already added, its name is returned. The new unique name
		// stays reserved in entryNames but gets no entry.
		String resourcename = resourceCompare(key, writer);
		if (resourcename != null) {
			return resourcename;
		}
		if (writer == null) {
			writerTable.put(key, placeHolder);
		} else {
			writerTable.put(key, writer);
		}
		priorityTable.put(key, new Integer(priority));
		return key;
	}

	public String addResource(String name, ResourceWriter writer) {
		name = strip(name);
		// Unlike addUniqueResource, an existing name is kept with its first writer and the new
		// writer is ignored.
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

	Hashtable sizeTable = new Hashtable();// key: Integer size -> Hashtable (Long checksum -> entry name)

	/**
	 * 
	 * @param name
	 * @param writer
	 * @return null if no duplicate can be found, otherwise the name to replace it with
	 */
	public String resourceCompare(String name, ResourceWriter writer) {
		if (!this.compareResources) {
			return null;
		}
		if (writer == null || !writer.isComparable()) {
			return null;
		}

		if (writer instanceof EncodedResourceWriter) {
			((EncodedResourceWriter) writer).setCachingActive(true);
		}

		try {
			// compute size and checksum of the data - this may throw an error
			if (this.progressMonitor != null) {
				this.progressMonitor.setNote(Messages.getString("XMLZipWriter.SaveProgressComparingNote") //$NON-NLS-1$
						+ " " + name); //$NON-NLS-1$
			}
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			// The resource is rendered once here to measure it, and written again in flush.
			writer.outputResource(out);
			out.close();
			int size = out.size();

			// then look up this size in the sizeTable, and store it and return null
			// if it doesn't already exist
			Object key = new Integer(size);
			Hashtable innerTable = (Hashtable) sizeTable.get(key);
			if (innerTable == null) {
				innerTable = new Hashtable();
				innerTable.put(new Long(out.getChecksum()), name);
				sizeTable.put(key, innerTable);
				return null;
			} else {
				key = new Long(out.getChecksum());
				String v = (String) innerTable.get(key);
				// compare...if not equal, add it to the table and return null.
				if (v != null) {
					return v;
				}
				innerTable.put(key, name);
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}
}
