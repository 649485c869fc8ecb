/*
 * Exports movies through QuickTime for Java by passing every request on to QTUtils, with settings
 * stored under the fixed name "user.choice". Before each call it maps the suffixes 3GP and MP4, in
 * any letter case, to the names "3GPP" and "MPG4". If QuickTime for Java is not installed, no
 * movie types are offered and QTUtils is never created.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.ProgressMonitor;

import java.io.File;

import javax.swing.JFrame;

public class QTAnimationExporter implements AnimationExporter
{
	/**
	 * Settings name used for describing and editing; exportMovie also uses it when no name is
	 * given.
	 */
	private static final String SETTINGS_NAME = "user.choice";
	String[] movieTypes = new String[]{"mov", "avi", "dvc", "mp4", "3gp"};
	/**
	 * Stays null when QuickTime for Java is missing, which is also when getMovieTypes returns an
	 * empty array.
	 */
	QTUtils utils;

	/**
	* Offers no movie types if QuickTime for Java is not installed.
	*/
	public QTAnimationExporter()
	{
		boolean success = QTMiddleMan.isQTJavaInstalled();

		if (!success)
			movieTypes = new String[]{};
		else
			utils = new QTUtils();
	}
	/**
	 * Same suffix mapping as the other methods, for example "mp4" becomes "MPG4" before the
	 * QTUtils lookup.
	 */
	public String getAtomData(String filetype, PreferenceManager prefs)
	{
		if (filetype.toUpperCase().equals("3GP"))
			filetype = "3GPP";
		if (filetype.toUpperCase().equals("MP4"))
			filetype = "MPG4";
			
		return utils.getAtomData(filetype, SETTINGS_NAME, prefs);
	}
	/**
	* is the movie type of file "filetype" an edit-able type?
	*
	*/
	public boolean isMovieTypeEditable(String filetype)
	{
		return true;
	}
	/**
	* edit the settings for the "filetype" format movie
	*/
	public boolean editMovieType(String filetype, javax.swing.JFrame parent, Animation anim, PreferenceManager prefs)
	{
		if (filetype.toUpperCase().equals("3GP"))
			filetype = "3GPP";
		if (filetype.toUpperCase().equals("MP4"))
			filetype = "MPG4";
			
		return utils.changeMovieSettings(filetype, SETTINGS_NAME, parent, anim, prefs);
	}
	public String[] getMovieTypeDescription(String filetype, PreferenceManager prefs)
	{
		if ( filetype.toUpperCase().equals("3GP") )
			filetype = "3GPP";

		if ( filetype.toUpperCase().equals("MP4") )
			filetype = "MPG4";
			
		return utils.getDescription(filetype,SETTINGS_NAME, prefs);
	}
	/**
	* get the list of available file types
	*/
	public String[] getMovieTypes()
	{
		return movieTypes;
	}
	/**
	* export the animation to the file "dest", choosing the format from its suffix
	*
	*/
	public String  exportMovie(Animation animation, String exportSettingsName, ProgressMonitor monitor, File dest, PreferenceManager prefs)
	{
		try
		{
			// The format comes from the destination file's suffix, so "clip.3gp" is exported as
			// "3GPP".
			String suffix = MiscIO.getSuffix(dest);

			if( suffix.toUpperCase().equals("3GP") )
				suffix = "3GPP";

			if ( suffix.toUpperCase().equals("MP4") )
				suffix = "MPG4";
				
			if (exportSettingsName == null)
				exportSettingsName = SETTINGS_NAME;

			return utils.exportMovie(animation, monitor, suffix, exportSettingsName, false, dest, prefs);

		}
		catch(UserCancelledException e)
		{
			throw e;
		}
		catch(Throwable t)
		{
			// Catches every Throwable, not only Exception, and turns it into a message string; the
			// message falls back to toString when null.
			return t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString();
		}
	}
}
