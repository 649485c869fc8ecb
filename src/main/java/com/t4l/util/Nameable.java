package com.t4l.util;

/**
 * Something with a name the user can change.
 */
public interface Nameable {
	/**
	 * BasicTree.setName() renames nodes through this interface and ignores the returned flag.
	 */
	public String getName();

	/**
	 * Changes the name.
	 *
	 * @return whether the name changed
	 */
	public boolean setName(String name);
}
