/*
 * Stand-in for the class of the same name in Sun's Jimi image library (com.sun.jimi, not served
 * by any registry). Only the members the project calls; JPEG encoding is handed on to
 * javax.imageio.
 */
package com.sun.jimi.core.encoder.jpg;

/** The JPEG encoder of the library; the encoding itself is done by JimiWriter here. */
public class JPGEncoder {
	public JPGEncoder() {
	}
}
