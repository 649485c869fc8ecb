package com.t4l.qt;

import java.util.List;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

/**
 * Steps a movie through a slide show: it moves the movie to the right time for each moment,
 * and lists the moments at which the movie's picture changes.
 */
public interface QTMovieAdjuster {
	/** The lowest alpha the movie's pixels may have once drawn (0 if opacity never changes). */
	public int getMinimumAlpha();

	/**
	 * Brings the movie to <code>ticks</code> of <code>totalTicks</code>, both in
	 * <code>timeScale</code> units per second, and draws it.
	 */
	public void adjustMovie(MovieController mc, Movie movie, int ticks, int totalTicks, int timeScale) throws Exception;

	/**
	 * The times (Integers in <code>timeScale</code> units, from 0, below
	 * <code>slideShowDuration</code>) at which the picture changes.
	 */
	public List getInterestingTimes(int timeScale, int slideShowDuration) throws Exception;
}
