/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;

/** Shows a movie on screen; the stand-in has no screen, so drawing shows nothing. */
public class MovieController extends QTObject {
	public void draw() throws QTException {
	}
}
