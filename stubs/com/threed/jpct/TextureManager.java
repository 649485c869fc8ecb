/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

import java.util.Hashtable;

/** The textures, by name, shared by all worlds. */
public class TextureManager {
	private static TextureManager instance;

	Hashtable textures = new Hashtable();

	private TextureManager() {
	}

	public static synchronized TextureManager getInstance() {
		if (instance == null)
			instance = new TextureManager();
		return instance;
	}

	public boolean containsTexture(String name) {
		return textures.containsKey(name);
	}

	/** Adds a texture; a name already in use is refused. */
	public void addTexture(String name, Texture t) {
		if (textures.containsKey(name))
			throw new IllegalArgumentException("A texture named \"" + name + "\" is already there.");
		if (t != null)
			textures.put(name, t);
	}

	public void replaceTexture(String name, Texture t) {
		if (t == null)
			textures.remove(name);
		else
			textures.put(name, t);
	}

	Texture getTexture(String name) {
		return name == null ? null : (Texture) textures.get(name);
	}
}
