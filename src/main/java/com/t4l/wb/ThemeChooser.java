/*
 * A two-step modal wizard: step one shows a welcome message and a Browse button that picks a
 * source folder, and step two lists theme files from the media "Themes" folder and previews the
 * selected one. showDialog rebuilds the dialog's content on every call, then blocks until a button
 * listener hides it, and returns the ret field: 1 when Create is pressed, -1 otherwise. The Next
 * button's label doubles as the wizard state, so actionListener decides what Next does from the
 * label it currently carries. Selection changes start a background thread that renders into the
 * shared preview component and records currentTheme, while a second thread fills in list icons.
 * After the dialog closes, callers read the choice through getURL, getIncludeTitlePage,
 * getSourceDirectory and getSourceList.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.border.RoundedBorder;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.resources.Messages;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Themechooser class
 */
public class ThemeChooser extends JPanel {
	/**
	 * Holds the index.properties bundle from the Themes folder; loadThemes creates it lazily and
	 * hands it to each FileLabel.
	 */
	Strings strings;
		
	/**
	 * Labels are resolved from Messages when each instance is built; actionListener compares the
	 * Next button's text against BROWSE and CREATE by identity, so these exact String objects must
	 * be the ones passed to setText.
	 */
	protected String THEME_TITLE = 
		Messages.getString("themeChooserTitle");
	protected String WELCOME_TEXT = 
		Messages.getString("themeChooserWelcomeMessage1") + 
		"\n\n" +
		Messages.getString("themeChooserWelcomeMessage2") + 
		"\n\n" +
		Messages.getString("themeChooserWelcomeMessage3") + 
		"\n\n" +
		Messages.getString("themeChooserWelcomeMessage4");
	protected String THEME_CHOOSER_TEXT = 
		Messages.getString("themeChooserThemeListMessage");
		
	protected String BROWSE =
		Messages.getString("themeChooserSelectAFolder");
	protected String CREATE =
		Messages.getString("themeChooserCreate");
	protected String NEXT =
		Messages.getString("themeChooserNext");
	protected String BACK =
		Messages.getString("themeChooserBack");
	protected String CANCEL =
		Messages.getString("themeChooserCancel");	
	protected String INCLUDETITLEPAGE =
		Messages.getString("themeChooserIncludeTitleOption");
	protected String INCLUDETOC =
		Messages.getString("themeChooserIncludeTOCOption");
	protected String THEMES =
		Messages.getString("themeChooserThemesLabel");
	protected String PREVIEW =
		Messages.getString("themeChooserPreviewLabel");
	
	/**
	 * Created on the first showDialog call and reused on later calls.
	 */
	public JDialog dialog;
	RoundedBorder roundedBorder;
	Color bkgnd;
	protected Font font;
	public JFrame host;
	JButton cancelButton;
	public JButton backButton, nextButton;
	/**
	 * Replaced on each showDialog call together with changingPanel; cards are registered under the
	 * KEY_STEP names.
	 */
	public CardLayout cardLayout;
	public JPanel changingPanel;
	
	/**
	 * Only KEY_STEP1 and KEY_STEP2 have panels added in showDialog.
	 */
	String KEY_STEP1 = "step1";
	public String KEY_STEP2 = "step2";
	String KEY_STEP3 = "step3";
	String KEY_STEP4 = "step4";
	
	JList themesList;
	/**
	 * Busy indicator in step two, running while a preview loads.
	 */
	JIdler idler = new JIdler();
	DefaultListModel model;
	JLabel themesPreview;
	ScrollablePaintable preview;
	/**
	 * Field initialisers run in declaration order, so INCLUDETITLEPAGE is already set when this
	 * checkbox is built.
	 */
	JCheckBox includeTitlePage = 
		new JCheckBox(INCLUDETITLEPAGE);

	WebBlenderThemeReader reader;
	public File sourceDir;
	public File[] sourceList;
	boolean includeTitle = true;
	
	/**
	 * Result of the wizard: -1 for cancelled or closed, 1 after Create; showDialog resets it to -1
	 * right before showing.
	 */
	public int ret = -1;
	/**
	 * Pixel size requested for each FileLabel icon; list cells are this plus 10.
	 */
	int iconSize = 100;

	//ActionListener
	ActionListener actionListener = new ActionListener(){
		// Dispatches on the event source; what Next does depends on its current label.
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if(obj == cancelButton){
				//forget it
				ret = -1;
				
				//close the dialog
				dialog.setVisible(false);
			}
			else if(obj == nextButton){
				// Browse: ask for a folder, replace sourceList with its contents, then move to
				// step two.
				if(nextButton.getText() == BROWSE){
					File source =
						MiscIO.openFolderDialog(
						null, host, null);
					// Cancelling the picker throws UserCancelledException out of the listener
					// before any state or card changes.
					if(source == null){
						throw new UserCancelledException();
					}
					else{
						sourceDir = source;
						sourceList = sourceDir.listFiles();
					}

					//change the wizzard panel
					cardLayout.show(changingPanel, KEY_STEP2);
					nextButton.setText(CREATE);
					// Create stays disabled until updatePreviewRunnable produces a preview.
					nextButton.setEnabled(false);
					backButton.setVisible(true);
					// Resetting currentIndex to -1 makes the listener treat an existing selection
					// as new, so its preview is rebuilt against the newly chosen files; with
					// nothing selected getSelectedIndex also gives -1 and no thread starts. The
					// event argument is unused, so null is passed.
					currentIndex = -1;
					listSelectionListener.valueChanged(null);
				}
				else if(nextButton.getText() == CREATE){
					//ok
					ret = 1;

					//set options
					includeTitle = 
						includeTitlePage.isSelected();

					//close the dialog
					dialog.setVisible(false);
				}
			}
			else if(obj == backButton){
				//go back to a previous input and render step (change the screen)
				cardLayout.show(changingPanel, KEY_STEP1);
				// Returning to step one restores the Browse label; sourceDir and sourceList keep
				// their earlier values.
				nextButton.setText(BROWSE);
				backButton.setVisible(false);
				nextButton.setEnabled(true);
			}
			else if(obj == includeTitlePage){
				// Kept in step with the checkbox; Create reads it again before closing.
				includeTitle = includeTitlePage.isSelected();
			}
		}
	};
	
	/**
	 * Index whose preview was last requested; -1 means none.
	 */
	protected int currentIndex = -1;
	protected ListSelectionListener listSelectionListener =
		new ListSelectionListener(){
			public void valueChanged(
				ListSelectionEvent e) {
				// A preview thread starts only when the selected index differs from the last one
				// handled. Example: currentIndex is -1 and the user clicks the third theme, so sel
				// is 2, currentIndex becomes 2 and one thread starts; clicking it again gives 2
				// and nothing happens.
				int sel = 
					themesList.getSelectedIndex();
				if(sel != currentIndex){
					currentIndex = sel;
					// Each change spawns a new thread; updatePreviewRunnable.run is synchronized
					// on that single Runnable, so these threads render one at a time.
					Thread t = new Thread(
						updatePreviewRunnable);
					t.start();
				}
			};
		};
		
	/**
	 * No preset sources, so showDialog opens on step one.
	 */
	public ThemeChooser() {
		this(null);
	}
	
	/**
	 *  Constructor for the ThemeChooser object
	 */
	public ThemeChooser(File[] sourceList) {
		// A non-empty array here makes showDialog skip the folder step.
		this.sourceList = sourceList;
		//ok, get a font that is set.
		this.font = new Font("Dialog", Font.PLAIN, 12);
		// Size comes from the non-roaming "dialog.font.size" preference, 12 if unset.
		font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size", 12f));	

		reader = new WebBlenderThemeReader((URL)null, (File)null);
		
		cancelButton = new JButton(CANCEL);
		backButton = new JButton(BACK);
		
		nextButton = new JButton(NEXT);

		nextButton.addActionListener(actionListener);
		backButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		// The darkened colour both tints the step panels and fills the rounded border.
		bkgnd = MiscAWT.getDarkenedBackgroundColor();
		roundedBorder = 
			new RoundedBorder(bkgnd);
	}
	
	//show the dialog box
	public int showDialog(JFrame host){
		// The dialog is modal, so setVisible(true) below blocks until a listener hides it.
		if(dialog == null){
			//create a dialog for this
			dialog = new JDialog(host, THEME_TITLE, true);
		}
		this.host = host;

		dialog.getContentPane();
		
		// stepOne must run before stepTwo because it enlarges the shared font that stepTwo's
		// message uses.
		this.cardLayout = new CardLayout();
		changingPanel = 
			new JPanel(cardLayout);
		changingPanel.setBorder(roundedBorder);
		changingPanel.add(stepOne(), KEY_STEP1);
		changingPanel.add(stepTwo(), KEY_STEP2);
		MiscAWT.tintPanel(changingPanel, bkgnd);
			
		Container content = dialog.getContentPane();
		// Clears components left from an earlier call before laying them out again.
		content.removeAll();
		content.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		content.add(changingPanel, gbc);
		
		// The button row sits under the cards and takes no extra height.
		gbc.gridy ++;
		gbc.weighty = 0;
		content.add(buttonPanel(), gbc);
		
		// Default start: step one, Back hidden, Next labelled Browse.
		cardLayout.show(changingPanel, KEY_STEP1);
		backButton.setVisible(false);
		nextButton.setText(BROWSE);
		
		// Packed while step one shows; CardLayout sizes to its largest card, so switching to step
		// two keeps the dialog size.
		dialog.pack();
		dialog.setResizable(false);
		WindowManager.centerWindow(dialog);
		// Preset sources jump straight to step two with Create disabled until a preview loads.
		if(sourceList != null && sourceList.length > 0){
			//sources are already known: skip beyond the first screen.
			cardLayout.show(changingPanel, KEY_STEP2);
			nextButton.setText(CREATE);
			nextButton.setEnabled(false);
			backButton.setVisible(true);
		}
		// Anything other than Create, including closing the window, leaves -1.
		ret = -1;
		dialog.setVisible(true);
		return(ret);
	}
	
	//get the theme as URL
	public URL getURL(){
		// Set only after a preview was produced for the selected theme; null if none has
		// succeeded.
		return(currentTheme);
	}
	
	//whether or not to include title
	public boolean getIncludeTitlePage(){
		return(includeTitle);
	}
	
	//get the source directory
	public File getSourceDirectory(){
		return(sourceDir);
	}
	
	//get the list of source files
	public File[] getSourceList(){
		return(sourceList);
	}
	
	//get the button panel
	protected JPanel buttonPanel(){
		// Cancel and Back sit left, and a stretching empty panel in the third column pushes Next
		// to the right edge.
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
				
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		buttonPanel.add(cancelButton, gbc);
		gbc.gridx ++;
		buttonPanel.add(backButton, gbc);
		gbc.gridx ++;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		buttonPanel.add(new JPanel(), gbc);
		gbc.gridx ++;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		buttonPanel.add(nextButton, gbc);

		return(buttonPanel);
	}
	
	//step one
	protected JPanel stepOne(){
		JPanel stepOnePanel = new JPanel(new GridBagLayout());

		// The Class is looked up once and cached in the static themeClass; the splash image is
		// resolved relative to this class's package.
		Class c = themeClass;
		if(c == null){
			try {
				c = Class.forName(
					"com.t4l.wb.ThemeChooser");
			}catch(ClassNotFoundException cnf){
				throw new NoClassDefFoundError(cnf.getMessage());
			}
			themeClass = c;
		}
		ImageIcon themeIcon =
			ImageUtilities.getIcon(c.getResource("resources/themeSplash.jpg"));

		JLabel l = new JLabel(themeIcon);

		// Enlarges the shared font by two points, for example 12 to 14; the step two message later
		// uses this enlarged font too.
		font = font.deriveFont(font.getSize2D() + 2);
		SimpleTextBox messageTextBox = 
			new SimpleTextBox(
				font,
				WELCOME_TEXT,
				Color.black,
				true);
		messageTextBox.setAlignment(0);
		SimpleTextBoxComponent messageTextBoxComponent =
			new SimpleTextBoxComponent(
				messageTextBox, 350);

		GridBagConstraints gbc = new GridBagConstraints();
				
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		// Splash at left and message at its right, both anchored to the top; the empty panel in
		// the next row spans both columns and takes all spare space, so the pair stays at the
		// top-left.
		stepOnePanel.add(l, gbc);
		gbc.gridx ++;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.NONE;

		stepOnePanel.add(messageTextBoxComponent, gbc);
		gbc.gridy ++;
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.weighty = 1;
		stepOnePanel.add(new JPanel(), gbc);
		
		return(stepOnePanel);
	}
	
	//what to use as step 2 message
	protected String getStepTwoMessage(){
		// Overridable hook that supplies the step two message text.
		return(THEME_CHOOSER_TEXT);
	}

	//step two
	protected JPanel stepTwo(){
		JPanel stepTwoPanel = new JPanel(new GridBagLayout());
		
		// The preview always fits the image into its 340 by 280 area, with no scrollbars.
		preview = new ScrollablePaintable();
		preview.setForcedZoom("ZOOM TO FIT");
		preview.setScrollbarVisible(false);
		
		preview.setBorder(BorderFactory.createLoweredBevelBorder());
		preview.setPreferredSize(new Dimension(340, 280));
		SimpleTextBox messageTextBox = 
			new SimpleTextBox(
				font,
				getStepTwoMessage(),
				Color.black,
				true);
		messageTextBox.setAlignment(0);
		SimpleTextBoxComponent messageTextBoxComponent =
			new SimpleTextBoxComponent(
				messageTextBox, 350);

		// New model on every call; loadThemes below fills it.
		model = new DefaultListModel();
		themesList = new JList(model);
		themesList.setCellRenderer(
			new ListCellRendererUI());
			
		(themesList).setVisibleRowCount(-1);
		(themesList).setValueIsAdjusting(true);
		(themesList).setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		(themesList).setLayoutOrientation(JList.HORIZONTAL_WRAP);

		(themesList).addListSelectionListener(listSelectionListener);
		
		// Each cell is the icon size plus 8 plus 2, so 110 by 110 pixels for 100-pixel icons; with
		// horizontal wrap and a visible row count of -1, each row holds as many cells as the
		// list's width allows.
		int listSize = iconSize;
		
		(themesList).setFixedCellHeight(listSize + 8 + 2);
		(themesList).setFixedCellWidth(listSize + 8 + 2);
		JScrollPane scrollingList = new JScrollPane(themesList);
		scrollingList.setPreferredSize(new Dimension(250,200));
		// Horizontal scrolling is off so cells wrap into rows and the list scrolls vertically.
		scrollingList.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			
		// The checkbox shows the last choice, true on first use.
		includeTitlePage.setSelected(includeTitle);
		includeTitlePage.addActionListener(actionListener);
		
		//create the list of themes
		loadThemes();
		
		GridBagConstraints gbc = new GridBagConstraints();
				
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		// Row 0: the message spans all three columns.
		stepTwoPanel.add(messageTextBoxComponent, gbc);
		gbc.gridwidth = 1;
		
		//now, add in the previews
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5,5,0,5);
		gbc.gridy ++;
		// Row 1: Themes and Preview captions, with the busy indicator pushed to the right end.
		stepTwoPanel.add(new JLabel(THEMES), gbc);
		gbc.gridx ++;
		stepTwoPanel.add(new JLabel(PREVIEW), gbc);
		gbc.gridx ++;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		
		stepTwoPanel.add(idler, gbc);
		gbc.insets = new Insets(5,5,5,5);
		gbc.weighty = 1;
		gbc.gridy ++;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;

		// Row 2: list on the left; the preview takes the remaining width and every row below, so
		// the checkbox in row 3 sits under the list only.
		stepTwoPanel.add(scrollingList, gbc);
		gbc.gridx ++;
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;

		stepTwoPanel.add(preview, gbc);
		
		gbc.gridx = 0;
		gbc.gridy ++;
		gbc.weighty = 0;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		stepTwoPanel.add(includeTitlePage, gbc);
		
		return(stepTwoPanel);
	}
	
	private static boolean searchedYet = false;
	/**
	 * Rebuilds the theme list from the media "Themes" folder, returning at once when no such
	 * folder is found.
	 */
	private void loadThemes(){
		File themesDir = MiscIO.getMediaDirectory("Themes");
		if(themesDir == null) return;
		
		//open the index properties file
		try {
			if(strings == null){
				strings = new Strings();
			}
			// index.properties supplies display strings for FileLabel; a missing or unreadable
			// file is silently ignored.
			PropertyResourceBundle rb =
				new PropertyResourceBundle(
					new FileInputStream(themesDir +
						File.separator +
						"index.properties"));
			strings.setResourceBundle(rb);
		}catch(FileNotFoundException fnfe){}
		catch(IOException ioe){}
		
		// Clears the list and the icon queue before rescanning.
		model.removeAllElements();
		updateIconVector.clear();
		int p = 0;
		
		SuffixFileFilter themesFilter = 
			new SuffixFileFilter(
				new String[]{Tech4Learning.WEBBLENDER_FILE, Tech4Learning.WEBBLENDER_TEMPLATE});
		// Accepts only plain files whose names pass the WebBlender file or template suffix filter;
		// subfolders are skipped, and order follows listFiles.
		if(themesDir.canRead() && themesDir.isDirectory()){
			File[] list = themesDir.listFiles();
			for(int i = 0; i < list.length; i ++){
				File file = list[i];
				if(!file.isDirectory() && 
					themesFilter.accept(
						file.getParentFile(),
						file.getName())){
					FileLabel label = 
						new FileLabel(
							file, strings, false, iconSize, true);
					// p tracks the next model index, so the model and updateIconVector hold the
					// same labels in the same order.
					model.add(p++, label);
					updateIconVector.add(label);
				}
			}
		}
		
		//ok, start the update stuff
		continueToUpdate = true;
		// Icons load on a background thread after the list is populated.
		Thread t = new Thread(updateIconRunnable);
		t.start();
	}
	
	/**
	 * Shared with updateIconRunnable: the labels whose icons are still to load.
	 */
	Vector updateIconVector = new Vector();
	boolean continueToUpdate = true;
	Runnable updateIconRunnable =
		new Runnable(){
			public void run() {
				int c = 0;
				// Walks updateIconVector by index, loading one icon and repainting the list per
				// pass; when the index reaches the size, continueToUpdate goes false and the loop
				// ends. With 3 labels, passes c = 0, 1, 2 load icons and c = 3 stops.
				while(continueToUpdate){
					if(c < updateIconVector.size()){
						FileLabel f =
							(FileLabel)updateIconVector.get(c);
						f.updateIcon();
						themesList.repaint();
					}else{
						continueToUpdate = false;
					}
					c ++;
				}
			}
		};
	
	/**
	 * Written by the preview thread and read by getURL after the dialog closes.
	 */
	URL currentTheme = null;
	Runnable updatePreviewRunnable =
		new Runnable(){
			// Synchronized on this Runnable, so overlapping preview threads run one after another.
			public synchronized void run() {
				// Reads the selection at the time the thread runs, which may be newer than the
				// change that started it.
				Object obj = themesList.getSelectedValue();
				if(obj instanceof FileLabel){
					idler.start();
					// Create stays disabled until this selection yields a preview.
					nextButton.setEnabled(false);
					//ok, get the fileLabel
					FileLabel f = (FileLabel)obj;
					File file = f.getFile();
					URL url = f.getURL();
					
					try {
						// A label backed by a file takes its URL from the file instead of getURL.
						if(file != null){
							url = file.toURL();
						}
						//okay, go first try and get the large preview
						BufferedImage bi = 
							ImageUtilities.getEntryImage(
								url, "large_preview.png");
						if(bi != null){
							//load up the preview in the preview area
							currentTheme = url;
							preview.setPaintable(
								new BufferedImagePaintable(bi));
							preview.repaint();
							nextButton.setEnabled(true);
						}else{
							VisualCanvas c = null;
							// With no sources, the preview is built without a source file;
							// otherwise source files are tried in order until one gives a canvas.
							// Example: with three files where the first returns null and the
							// second a canvas, the loop stops with i at 2 and the third is never
							// tried.
							if(sourceDir == null && sourceList == null){
								c = WebBlenderThemeReader.getPreviewCanvas(
									url, null);
							}else{
								if(sourceList == null){
									// Fills sourceList from the folder when only the folder is
									// known.
									sourceList = sourceDir.listFiles();
								}
								int i = 0;
								while(c == null && i < sourceList.length){
									c = WebBlenderThemeReader.getPreviewCanvas(
										url, sourceList[i++]);
								}
							}
							// With no canvas from any source, the idler stops and the
							// IllegalArgumentException ends this thread, leaving Create disabled
							// and currentTheme unchanged.
							if(c == null){
								//oops, we didn't get a good one?
								idler.stop();
								throw new IllegalArgumentException(
									Messages.getString("themeChooserEmptyDirectoryMessage"));
							}else{
								//yay. We got it.
								currentTheme = url;
								preview.setPaintable(c);
								preview.repaint();	
								nextButton.setEnabled(true);
							}
						}

					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					
					idler.stop();
				}
			}
		};
	/**
	 * Cached Class used for resource lookup, shared by all instances.
	 */
	static Class themeClass;				
}
