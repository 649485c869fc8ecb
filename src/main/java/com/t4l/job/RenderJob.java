package com.t4l.job;

/**
 * A job that renders an image (a preview, a thumbnail, a resampled copy).
 */
public interface RenderJob extends Job {
}
