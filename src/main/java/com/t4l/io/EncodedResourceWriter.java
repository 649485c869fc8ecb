package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A resource writer whose bytes are made by encoding (an image written as PNG or JPEG,
 * ...). Encoding can be slow and a resource may be written more than once (once to compare
 * it with the others, once to store it), so while caching is active the first encoding is
 * kept in a temporary file and copied for the next writes.
 */
public abstract class EncodedResourceWriter implements ResourceWriter {
	private boolean cachingActive = false;

	private File cache;

	/** Encodes the resource to the stream. */
	public abstract void encodeResource(OutputStream out) throws IOException;

	/** Keeps (or stops keeping) the encoded bytes for the next writes. */
	public synchronized void setCachingActive(boolean b) {
		cachingActive = b;
		// Turning caching off deletes the kept file, so bytes encoded before are never reused
		// after caching is turned on again.
		if (!b)
			clearCache();
	}

	public boolean isCachingActive() {
		return cachingActive;
	}

	/** The suffix of the encoded data ("png", ...), used to name the cache file; may be null. */
	public String getSuffix() {
		return null;
	}

	/** The name of the resource, used to name the cache file; may be null. */
	public String getName() {
		return null;
	}

	/** Encoded output is the same each time, so it may be compared. */
	public boolean isComparable() {
		return true;
	}

	/** Deletes the kept encoding, if any. */
	public synchronized void clearCache() {
		if (cache != null) {
			cache.delete();
			cache = null;
		}
	}

	public synchronized void outputResource(OutputStream out) throws IOException {
		if (!isCachingActive()) {
			encodeResource(out);
			return;
		}
		// A cache file that has vanished from disk is encoded again rather than read.
		if (cache == null || !cache.exists()) {
			String name = getName();
			// An empty or missing name still gives the temporary file a readable prefix.
			if (name == null || name.length() == 0)
				name = "resource";
			File f = FileManager.createTempFile(null, MiscIO.normalize(name), getSuffix(), true);
			OutputStream fileOut = new FileOutputStream(f);
			// On failure the partial file is closed and deleted and cache stays null, so the next
			// write encodes from the start.
			try {
				encodeResource(fileOut);
			} catch (IOException e) {
				fileOut.close();
				f.delete();
				throw e;
			} catch (RuntimeException e) {
				fileOut.close();
				f.delete();
				throw e;
			}
			// The file becomes the cache only after it is closed, so a cache file is always
			// complete.
			fileOut.close();
			cache = f;
		}
		InputStream in = new FileInputStream(cache);
		try {
			MiscIO.readInputStream(out, in, null, -1);
		} finally {
			in.close();
		}
	}
}
