package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A FrameImporter retrieves the specified frame of a particular movie or
 * image sequence each time it is requested.
 */
public abstract class FrameImporter {
    public final File file;

    public FrameImporter(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Does nothing by default. Subclasses override it to release the file or any native resources.
     */
    public void dispose() {}

    /**
     * Gives the pixel size of the frames.
     */
    public abstract Dimension getDimensions();

    /**
     * The timescale designates how many time increments exist per second.
     */
    public abstract int getTimeScale();

    /**
     * At minimum, this will be an array of zero tracks of audio. <code>null</code>
     * should not be returned.
     */
    public abstract AudioTrack[] getAudioTracks();

    /**
     * Some formats don't know their exact number of frames ahead of time, so
     * don't count on this number being perfectly accurate.
     */
    public abstract int getEstimatedFrameCount();

    /**
     * Returns the requested frame as a new image.
     */
    public abstract BufferedImage getFrame(int frame) throws Exception;

    /**
     * Puts the requested frame into the given image.
     */
    public abstract boolean getFrame(int frame, BufferedImage image) throws Exception;

    /**
     * Returns the length of the given frame. This matters mainly for formats
     * with a variable frame rate; other formats can return a constant value.
     */
    public abstract int getFrameLength(int frame);
}
