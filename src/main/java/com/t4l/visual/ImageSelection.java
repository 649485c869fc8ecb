package com.t4l.visual;

/**
 * A selected area of an image, kept as a child of the image while it is edited: the only child
 * an image takes.
 */
public abstract class ImageSelection extends VisualMember {
}
