/*
 * Adjusts a movie showing video media by seeking to a time and redrawing, and lists the times
 * where the media's samples change, converted to the caller's time scale.
 */
package com.t4l.qt;

import java.util.List;
import java.util.Vector;

import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.media.Media;

public class QTVideoAdjuster implements QTMovieAdjuster, StdQTConstants
{
	Media media;
	public QTVideoAdjuster (Media media)
	{
		this.media = media;
	}

	public int getMinimumAlpha ()
	{
		return 0; // No opacity changes in video
	}

	public void adjustMovie (MovieController mc, Movie movie, int ticks, int totalTicks, int timeScale) throws Exception
	{
		movie.setTimeValue(ticks);
		mc.draw();
		movie.update ();
	}

	public List getInterestingTimes (int timeScale, int slideShowDuration) throws Exception
	{
		Vector v = new Vector();

		int nextTimeScaleFactor;
		for (int i=0; i<slideShowDuration; i = nextTimeScaleFactor)
		{
			v.add(new Integer(i));
			nextTimeScaleFactor = slideShowDuration;
			// Converts i+1 to media units with rounding, e.g. media scale 600 and caller scale 30
			// at i=0 gives 20; a next sample at 1200 maps back to 1200*30/600=60, capped at the
			// duration, and when none is found the loop ends.
			int t = (int)(0.5 + ((long)i+1.0)*media.getTimeScale ()/timeScale);

			TimeInfo ti = media.getNextInterestingTime(nextTimeMediaSample, t, 0.0001f);
			if (ti.time > 0)
			{
				nextTimeScaleFactor = (int)(ti.time*(float)timeScale / media.getTimeScale ());
				nextTimeScaleFactor = Math.min(nextTimeScaleFactor, slideShowDuration);
			}
		}
		return v;
	}
}
