/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.DataFormatException;

/**
 * A Flash movie: its frame size and rate, and the objects in the order they are added. The
 * encoded file starts with a header (SWF version 6, uncompressed) counting the FSShowFrames.
 */
public class FSMovie {
	/** The SWF version written. */
	public static final int VERSION = 6;

	private FSBounds frameSize = new FSBounds(0, 0, 0, 0);
	private float frameRate = 12;
	private int identifier = 0;
	private final Vector objects = new Vector();

	public FSMovie() {
	}

	public void setFrameSize(FSBounds bounds) {
		frameSize = bounds;
	}

	public void setFrameRate(float rate) {
		frameRate = rate;
	}

	/** A new identifier for an object definition: 1, 2, 3... */
	public int newIdentifier() {
		return ++identifier;
	}

	public void add(FSMovieObject object) {
		objects.add(object);
	}

	public void encodeToFile(String path) throws IOException {
		MovieHeader header = new MovieHeader();
		header.setVersion(VERSION);
		header.setCompressed(false);
		header.setFrameSize(frameSize.bounds);
		header.setFrameRate(frameRate);
		int frames = 0;
		Movie movie = new Movie();
		movie.add(header);
		for (int i = 0; i < objects.size(); i++) {
			FSMovieObject o = (FSMovieObject) objects.get(i);
			if (o instanceof FSShowFrame)
				frames++;
			movie.add(o.tag);
		}
		header.setFrameCount(frames);
		try {
			movie.encodeToFile(new File(path));
		} catch (DataFormatException e) {
			throw new IOException("The movie could not be encoded: " + e.getMessage());
		}
	}
}
