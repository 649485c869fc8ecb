/*
 * Contract for movie writers: each lists the file suffixes it handles, describes and optionally
 * edits settings kept in a PreferenceManager, and writes an Animation to a file while reporting to
 * a ProgressMonitor.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.io.File;

import javax.swing.JFrame;

public interface AnimationExporter
{
	public String[] getMovieTypes();
	public String[] getMovieTypeDescription(String filetype, PreferenceManager prefs);
	public boolean isMovieTypeEditable(String filetype);
	public boolean editMovieType(String filetype, javax.swing.JFrame parent, Animation anim, PreferenceManager prefs);
	public String exportMovie(Animation animation, String exportSettingsName, com.t4l.swing.ProgressMonitor monitor, File dest, PreferenceManager prefs);
}
