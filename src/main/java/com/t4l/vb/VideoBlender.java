package com.t4l.vb;

import com.t4l.util.Strings;

/**
 * Holds what the property editors shared with the video editing program take from it: their
 * strings (<code>editorStrings</code>, the bundle <code>com.t4l.vb.resources.editors</code>) and
 * their icons, found next to this class in <code>resources/</code>.
 */
public class VideoBlender {
	/** The labels of the shared property editors. */
	public static final Strings editorStrings = new Strings("com.t4l.vb.resources.editors");

	/**
	 * Holds only static members and is never instantiated.
	 */
	private VideoBlender() {
	}
}
