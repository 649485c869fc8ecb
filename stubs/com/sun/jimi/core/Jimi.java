/*
 * Stand-in for the class of the same name in Sun's Jimi image library (com.sun.jimi, not served
 * by any registry). Only the members the project calls; JPEG encoding is handed on to
 * javax.imageio.
 */
package com.sun.jimi.core;

import java.io.OutputStream;

/** Makes writers of images by MIME type. */
public class Jimi {

	/**
	 * A writer for the type; only "image/jpeg" (also "image/jpg") is known.
	 * 
	 * @throws JimiException
	 *           for another type.
	 */
	public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws JimiException {
		String t = mimeType == null ? "" : mimeType.toLowerCase();
		// Unlike Jimi, which also wrote PNG, only JPEG works here.
		if (!t.equals("image/jpeg") && !t.equals("image/jpg"))
			throw new JimiException("No writer is available for \"" + mimeType + "\".");
		return new JimiWriter(out);
	}
}
