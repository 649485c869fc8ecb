package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.MessageDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Allows the user to reset the preferences
 *
 */
public class ResetPreference extends Preference {
	JButton resetPrefs = new JButton(Messages.getString("prefsResetToDefault"));
	
	JPanel panel = new JPanel();
	
	/**
	 * Creates the labels and buttons
	 */
	public ResetPreference() {
		super(RESET_GROUP);
		
		panel.add(resetPrefs);
		resetPrefs.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) {
					// The reset only happens if the user confirms the warning dialog.
					boolean confirmed = MessageDialog.showWarningDialog(
							(Frame)getHost(), 
							Messages.getString("prefsResetWarning"), 
							true);
					if(confirmed) {
						// Clears every roaming preference at once. Other panels show the old
						// values until they load again.
						PreferenceManager.roaming.clear();
						// also clear the non-roaming dialog font size setting
						PreferenceManager.nonroaming.setString("dialog.font.size", null);
					}
				}
			});
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.prefs.Preference#getPanel()
	 */
	public JPanel getPanel() {
		return panel;
	}

	/* (non-Javadoc)
	 * @see com.t4l.prefs.Preference#load()
	 */
	public void load() throws Exception {
	}

	/* (non-Javadoc)
	 * @see com.t4l.prefs.Preference#isDirty()
	 */
	public boolean isDirty() {
		// Reset takes effect immediately from the button, so there is never anything pending to
		// save.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.prefs.Preference#save()
	 */
	public boolean save() throws Exception {
		// Returns false because this panel stores nothing on save.
		return false;
	}
}
