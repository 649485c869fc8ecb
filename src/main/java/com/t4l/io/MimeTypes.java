/*
 * Names a file's MIME type from its suffix: first from a fixed table filled once when the class
 * loads, then from the platform's guess by file name, and otherwise the generic binary type.
 */
package com.t4l.io;

import java.io.File;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Names the MIME type of a file from its suffix.
 */
public class MimeTypes {
	private static final Hashtable types = new Hashtable();

	static {
		// Keys are lower case and have no dot, matching the lookup below.
		String[][] t = { { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
			{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" },
			{ "svg", "image/svg+xml" }, { "pct", "image/x-pict" }, { "pict", "image/x-pict" },
			{ "txt", "text/plain" }, { "rtf", "text/rtf" }, { "htm", "text/html" }, { "html", "text/html" },
			{ "xml", "text/xml" }, { "wav", "audio/x-wav" }, { "mp3", "audio/mpeg" }, { "mid", "audio/midi" },
			{ "aif", "audio/x-aiff" }, { "aiff", "audio/x-aiff" }, { "mov", "video/quicktime" },
			{ "avi", "video/x-msvideo" }, { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" }, { "mp4", "video/mp4" },
			{ "swf", "application/x-shockwave-flash" }, { "zip", "application/zip" } };
		for (int a = 0; a < t.length; a++)
			types.put(t[a][0], t[a][1]);
	}

	/** Returns the MIME type of a file, "application/octet-stream" when the suffix is not known. */
	public static String getMimeType(File file) {
		// A name without a suffix gives "", which misses the table; "Photo.JPG" becomes "jpg",
		// giving "image/jpeg".
		String suffix = MiscIO.getSuffix(file).toLowerCase();
		String type = (String) types.get(suffix);
		if (type == null)
			type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}
}
