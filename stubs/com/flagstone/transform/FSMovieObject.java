/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import com.flagstone.transform.MovieTag;

/** Any object added to a movie: wraps the Transform 3 tag that encodes it. */
public abstract class FSMovieObject {
	final MovieTag tag;

	FSMovieObject(MovieTag tag) {
		this.tag = tag;
	}
}
