package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of one resource (an image, a sound, a style sheet) of a saved document
 * or a published site, when the resource manager asks for them.
 */
public interface ResourceWriter {
	/** Writes the resource to the stream (the stream is not closed). */
	public void outputResource(OutputStream out) throws IOException;

	/**
	 * Tells whether the output may be compared with that of other writers, so that two
	 * resources with the same bytes are stored once. A writer whose output changes from one
	 * call to the next should return false.
	 */
	public boolean isComparable();
}
