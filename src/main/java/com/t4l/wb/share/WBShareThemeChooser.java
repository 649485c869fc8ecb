/*
 * Replaces the theme chooser's first step with a welcome panel offering four actions: open an
 * existing file, start a new site, build a site from a folder, or quit. One listener serves all
 * four buttons. Open and quit hide the dialog and record a result in ret: 1 with fileToOpen set,
 * or -1. New and from-folder set or clear the source folder and switch the card layout to step
 * two, where the create button starts disabled. The buttons are created in stepOne, and the
 * listener compares event sources against them.
 */
package com.t4l.wb.share;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.SimpleTextBox;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.wb.ThemeChooser;
import com.t4l.wb.resources.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class WBShareThemeChooser extends ThemeChooser {
	/**
	 * These two texts replace the superclass prompts and are shown in step one and step two.
	 */
	protected String WELCOME_TEXT = Messages.getString("themeChooserShareWelcomeMessage");
	protected String THEME_CHOOSER_TEXT = Messages.getString("themeChooserShareThemeListMessage");
	String OPEN_EXISTING = Messages.getString("themeChooserShareOpenExisting");
	String SITE_FROM_FOLDER = Messages.getString("themeChooserShareCreateFromFolder");
	String NEW_SITE = Messages.getString("themeChooserShareCreateNew");

	String QUIT = Messages.getString("themeChooserShareQuit");

	/**
	 * The cancel label reuses the quit message key.
	 */
	protected String CANCEL = Messages.getString("themeChooserShareQuit");
	JButton openSiteButton;
	JButton fromFolderButton;
	JButton newSiteButton;
	JButton quitButton;

	int iconSize = 100;
	/**
	 * Set only when the open button picks a file, and stays null for every other outcome; callers
	 * read it through getFileToOpen after the dialog is hidden.
	 */
	File fileToOpen = null;
	public File getFileToOpen(){
		return fileToOpen;
	}
	
	public WBShareThemeChooser() {
		super();
	}

	public WBShareThemeChooser(File[] sourceList) {
		super(sourceList);
	}

	protected JPanel buttonPanel(){
		return super.buttonPanel();
	}

	/**
	 * Fields used here, such as ret, dialog, host, sourceDir, sourceList, cardLayout and
	 * nextButton, come from ThemeChooser.
	 */
	ActionListener shareActionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			Object obj = e.getSource();
			if(obj == quitButton){
				ret = -1; dialog.setVisible(false);
			}else if(obj == fromFolderButton){
				File source = com.t4l.io.MiscIO.openFolderDialog(null, host, null);
				if(source == null){
					// A cancelled folder dialog leaves the handler with UserCancelledException
					// before any state changes, so the dialog stays on step one.
					throw new UserCancelledException();
				}
				sourceDir = source;
				sourceList = sourceDir.listFiles();
				cardLayout.show(changingPanel, KEY_STEP2);
	    		nextButton.setText(CREATE);
	    		nextButton.setEnabled(false);
	    		backButton.setVisible(true);
	    		// currentIndex is reset to -1 and the selection listener is called with a null
	    		// event, so step two is refreshed with no theme selected.
	    		currentIndex = -1;
	    		listSelectionListener.valueChanged(null);
			}else if(obj == newSiteButton){
				// Both are cleared so step two has no folder to build from, unlike the from-folder
				// branch.
				sourceDir = null; sourceList = null;
				cardLayout.show(changingPanel, KEY_STEP2);
	    		nextButton.setText(CREATE);
	    		nextButton.setEnabled(false);
	    		backButton.setVisible(true);
	    		currentIndex = -1;
	    		listSelectionListener.valueChanged(null);
			}else if(obj == openSiteButton){
				File file = com.t4l.io.MiscIO.openFileDialog(null, host, Tech4Learning.WBSHARE_FILEFILTER, "Share Files");
				if(file == null){
					// As with the folder dialog, cancelling leaves fileToOpen and ret unchanged.
					throw new UserCancelledException();
				}
				
				fileToOpen = file;
				// A ret of 1 tells the caller to open fileToOpen rather than create a site; quit
				// uses -1.
				ret = 1; // open an existing file
				
				dialog.setVisible(false);
			}
		}
	};

	protected JPanel stepOne(){
		JPanel p = new JPanel(new GridBagLayout());
		ImageIcon themeIcon = ImageUtilities.getIcon(ThemeChooser.class.getResource("resources/themeSplash.jpg"));
		JLabel l = new JLabel(themeIcon);
		openSiteButton = new JButton(OPEN_EXISTING, ImageUtilities.getIcon(ThemeChooser.class.getResource("resources/open.png")));
		openSiteButton.setHorizontalAlignment(SwingConstants.LEADING);
		openSiteButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		openSiteButton.addActionListener(shareActionListener);
		fromFolderButton = new JButton(SITE_FROM_FOLDER, ImageUtilities.getIcon(ThemeChooser.class.getResource("resources/toolbarFromFolder.png")));
		fromFolderButton.setHorizontalAlignment(SwingConstants.LEADING);
		fromFolderButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		fromFolderButton.addActionListener(shareActionListener);
		newSiteButton = new JButton(NEW_SITE, ImageUtilities.getIcon(ThemeChooser.class.getResource("resources/new.png")));
		newSiteButton.setHorizontalAlignment(SwingConstants.LEADING);
		newSiteButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		newSiteButton.addActionListener(shareActionListener);
		quitButton = new JButton(QUIT, ImageUtilities.getIcon(ThemeChooser.class.getResource("resources/menuExit.png")));
		quitButton.setHorizontalAlignment(SwingConstants.LEADING);
		quitButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		quitButton.addActionListener(shareActionListener);

		// The enlarged font is written back to the inherited font field, so later users of that
		// field see the larger size.
		font = font.deriveFont(font.getSize2D()+2.0f);
		SimpleTextBox messageTextBox = new SimpleTextBox(font, WELCOME_TEXT, Color.black, true);;
		messageTextBox.setAlignment(0);
		SimpleTextBoxComponent messageTextBoxComponent = new SimpleTextBoxComponent(messageTextBox, 350.0f);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill   = GridBagConstraints.NONE;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth  = 1;
		gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5,5,5,5);
        gbc.ipadx  = 0;
        gbc.ipady  = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;

		// The splash image spans every row in column 0. The message and the buttons stack down
		// column 1 in this order: open, new, from-folder, quit.
		p.add(l,gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.WEST;
        gbc.gridheight  = 1;
		p.add(messageTextBoxComponent,gbc);
		gbc.fill   = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
		p.add(openSiteButton,gbc);
        gbc.gridy++;
		p.add(newSiteButton,gbc);
        gbc.gridy++;
		p.add(fromFolderButton,gbc);
        gbc.gridy++;
		p.add(quitButton,gbc);
        // The final empty panel spans the full width with weight 1, so it takes up the extra space
        // and keeps the content at the top left.
        gbc.gridy++;
		gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.weighty = 1;
		p.add(new JPanel(),gbc);
		return p;
	}

	protected String getStepTwoMessage(){
		return THEME_CHOOSER_TEXT;
	}

}
