/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.util.image.ImageShape;

import java.util.Hashtable;

/**
 * Makes the definitions that show an image: the image itself (JPEG data) and a rectangle shape
 * filled with it.
 */
public class FSImageConstructor {
	private byte[] jpeg;
	private int width, height;
	private final Hashtable images = new Hashtable();

	public FSImageConstructor() {
	}

	public void setJPEGImage(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		jpeg = (byte[]) data.clone();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Defines the current JPEG image under the identifier. */
	public FSDefineObject defineImage(int identifier) {
		if (jpeg == null)
			throw new IllegalStateException("No image was given.");
		DefineJPEGImage2 image = new DefineJPEGImage2(identifier, jpeg);
		images.put(Integer.valueOf(identifier), image);
		return new FSDefineObject(image);
	}

	/**
	 * Defines a rectangle the size of a defined image, filled with it, whose top left corner is
	 * at (xOrigin, yOrigin) pixels from the shape's origin: (-width/2, -height/2) centres it.
	 * The border may be null.
	 */
	public FSDefineShape3 defineEnclosingShape(int shapeIdentifier, int imageIdentifier, int xOrigin, int yOrigin, Object border) {
		ImageTag image = (ImageTag) images.get(Integer.valueOf(imageIdentifier));
		if (image == null)
			throw new IllegalArgumentException("No image is defined as " + imageIdentifier + ".");
		return new FSDefineShape3(new ImageShape().defineShape(shapeIdentifier, image, -xOrigin, -yOrigin, (LineStyle) border));
	}
}
