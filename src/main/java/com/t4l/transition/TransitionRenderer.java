package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
Paints a (rectangular clip shaped) area depending on the part and mode.

 */
public interface TransitionRenderer
{
    /**
    Gets a list of possible names that can be drawn with this transition renderer.
     */
    public String[] getNames(boolean includeRasterTransitions);

    /**
    Gets an estimated performance of the given transition, depending on
    whether or not it uses a lot of graphics resources.
    @return Either FAST, MEDIUM, SLOW.
     */
    public int getEstimatedPerformance(String transitionName, String options);

    /**
     * The estimated-performance values used by getEstimatedPerformance; TransitionManager filters
     * names by comparing against them exactly.
     */
    public final static int FAST = 0, MEDIUM = 1, SLOW = 2;

    /**
    Gets the options that are supported by this TransitionRenderer.  A null
    or array of length 0 is returned if no options are supported.
     */
    public String[] getOptions(String name);

    /**
    Repaints an image with a smooth transition effect between two BufferedImages
    at a time, img1 and img2.

    @param part The progress of the animation, i.e. it represents what percentage
    of the way it is between oldImage and newImage.  This value must be between
    0 and 1, inclusively.
    @param options A String object which represents the type and direction
    of the animation (e.g. "Left", "Right").
    @param entireRect If it is true, then this will paint the entire image,
    regardless of where the clip is located.
    @return The part or area of the image that this method painted.
     */
    public Rectangle paintTransition(Graphics2D g, BufferedImage img1,
            BufferedImage img2, String transitionName, String options,
            float part, boolean entireRect);

    /**
    Repaints an image with a smooth transition effect between two Paintable
    images at a time, img1 and img2.

    @param part The progress of the animation, i.e. it represents what percentage
    of the way it is between oldImage and newImage.  This value must be between
    0 and 1, inclusively.
    @param options A String object which represents the type and direction
    of the animation (e.g. "Left", "Right").
    @param entireRect If it is true, then this will paint the entire image,
    regardless of where the clip is located.
    @return The part or area of the image that this method painted.
     */
    public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2,
            String transitionName, String options, float part, boolean entireRect);

    /**
    Prepares a transition to be painted in a steady sequence.
     */
    public void prepareTransition(String typeName, String options,
            Dimension size);

    /**
    Notifies the transition renderer that it is finished with that steady
    sequence of transitions.
     */
    public void finishedTransition(String typeName, String options,
            Dimension size);
}
