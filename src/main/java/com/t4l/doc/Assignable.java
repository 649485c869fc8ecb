package com.t4l.doc;

/**
 * An object that can take on the state of another object of its kind.
 */
public interface Assignable {
	/**
	 * Makes this object a copy of the given one.
	 *
	 * @throws IllegalArgumentException if the object is not of a kind this one can take.
	 */
	void assign(Object o);
}
