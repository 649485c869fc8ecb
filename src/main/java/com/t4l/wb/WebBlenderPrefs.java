/*
 * Builds a tabbed preferences panel for the owning frame and moves values between its controls and
 * several stores: the roaming and nonroaming preference stores, ProxySettings, and the preview's
 * canvas group. The constructor builds general, proxy and spell-check tabs, plus a library tab
 * unless the frame is in share mode, and then calls load. The tab builders must run before load,
 * because they create the undo and language sub-panels and the proxy action listener that load
 * uses. save writes each control back to the store it was read from, inverting the spell-check
 * flags and turning page-scaling labels into fixed keys.
 */
package com.t4l.wb;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.MiscIO;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LibraryPanelPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.resources.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel whose load and save methods move preference values in and out of its controls; isDirty
 * always reports true.
 */
class WebBlenderPrefs extends SaveablePanel {
	
	/**
	 * Created in generalPanel, so it is null until that method has run; load and save call into
	 * it.
	 */
	Preference undoLimitPanel;
	Preference languageSelectorPanel;
	
	@Override
	public String getRevertText() {
		return null;
	}
	
	/**
	 * Supplies share mode, the preview canvas and the document manager, and is the parent of the
	 * reset warning dialog.
	 */
	private final WebBlenderFrame frame;
	
	boolean resetPrefsClicked = false;
	
	JButton resetPrefs = new JButton(Messages.getString("prefsResetToDefault"));
	
	JCheckBox largeDialogFont = new JCheckBox(Messages.getString("prefsLargerFontSize"));
	
	/**
	 * Handle size, clamped to 0..100 on load and stored as a float under "controlSize".
	 */
	JSlider controlSize = new BetterSlider(0, 100);
	
	JCheckBox checkUpperCase = new JCheckBox(Messages.getString("prefsSpellingCheckUpperCase"));
	JCheckBox checkMixedCase = new JCheckBox(Messages.getString("prefsSpellingCheckMixed"));
	JCheckBox checkInternetAddress = new JCheckBox(Messages.getString("prefsSpellingCheckInternetAddress"));
	JCheckBox checkWordsWithNumbers = new JCheckBox(Messages.getString("prefsSpellingCheckNumbers"));
	JCheckBox checkCapitalization = new JCheckBox(Messages.getString("prefsSpellingCheckCaps"));
	
	LibraryPanelPreference libraryPrefs;
	
	JLabel publishingOptions = new JLabel(Messages.getString("prefsPublishingOptions"));
	JLabel pageScaling = new JLabel(Messages.getString("prefsPublishingHTMLScalingLabel"));
	JComboBox<String> pageScalingComboBox = new JComboBox<String>();
	
	String scaleToFit = Messages.getString("prefsPublishingHTMLScaleToFit");
	String scaleToWidth = Messages.getString("prefsPublishingHTMLScaleToWidth");
	String doNotScale = Messages.getString("prefsPublishingHTMLNoScale");
	
	JCheckBox rasterize = new JCheckBox(Messages.getString("prefsPublishingHTMLRasterize"));
	
	@Override
	public boolean isDirty() {
		return true;
	}
	
	/**
	 * Field initializers run before the constructor body, so this holds the look-and-feel panel
	 * font size at construction time; the large-font option is stored as this value or this value
	 * plus 4.
	 */
	private final float defaultFontSize = UIManager.getFont("Panel.font").getSize2D();
	
	
	public WebBlenderPrefs(final WebBlenderFrame frame) {
		super();
		this.frame = frame;
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(Messages.getString("prefsTabGeneral"), generalPanel());
		tabs.add(Messages.getString("prefsTabProxy"), proxyPanel());
		tabs.add(Messages.getString("prefsTabSpellCheck"), spellCheckPanel());
		
		// In share mode no library tab is added and libraryPrefs stays null, which load and save
		// both check.
		if (!frame.isShareMode()) {
			
			libraryPrefs = new LibraryPanelPreference();
			libraryPrefs.setHost(frame);
			
			tabs.add(Messages.getString("prefsTabLibrary"), libraryPrefs.getPanel());
		}
		
		add(tabs, c);
		
		MiscAWT.tintTabs(tabs);
		// Runs only after every tab is built, since load needs undoLimitPanel,
		// languageSelectorPanel and actionListener to exist.
		load();
		
		// The large-font choice is stored in the nonroaming store, so the box is disabled when
		// that store cannot be written.
		largeDialogFont.setEnabled(PreferenceManager.nonroaming.canWrite());
		
	}
	
	/**
	 * Lays out one column: handle size slider, large font box, publishing options, undo limit,
	 * language, reset button and a filler, with horizontal separators between groups.
	 */
	public JPanel generalPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		
		p.add(new JLabel(Messages.getString("prefsHandleSize")), c);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		p.add(controlSize, c);
		c.gridy++;
		c.gridx = 0;
		// From this row on, gridwidth stays REMAINDER, so every later component spans both columns
		// of the slider row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(largeDialogFont, c);
		
		JSeparator s = new JSeparator(SwingConstants.HORIZONTAL);
		c.gridy++;
		c.insets = new Insets(12, 6, 12, 6);
		p.add(s, c);
		// NONE keeps the publishing sub-panel at its preferred width rather than stretching it
		// across the tab.
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(publishingPanel(), c);
		
		JSeparator s2 = new JSeparator(SwingConstants.HORIZONTAL);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(12, 6, 12, 6);
		p.add(s2, c);
		c.gridy++;
		c.insets = new Insets(3, 3, 3, 3);
		
		undoLimitPanel = new UndoLimitPreference();
		p.add(undoLimitPanel.getPanel(), c);
		
		JSeparator s3 = new JSeparator(SwingConstants.HORIZONTAL);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(12, 6, 12, 6);
		p.add(s3, c);
		c.gridy++;
		c.insets = new Insets(3, 3, 3, 3);
		
		languageSelectorPanel = new LanguagePreference();
		p.add(languageSelectorPanel.getPanel(), c);
		
		JSeparator s4 = new JSeparator(SwingConstants.HORIZONTAL);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(12, 6, 12, 6);
		p.add(s4, c);
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.insets = new Insets(3, 3, 3, 3);
		p.add(resetPrefs, c);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		// This filler takes all spare height and width, pushing the controls above it to the top
		// left.
		p.add(new JPanel(), c);
		
		c.gridy++;
		// The rasterize option is only offered when this marker file can be found
		if (MiscIO.findFile("xanadu.jo", null) != null) {
			// The box is bound straight to the shared static rasterize flag, so a change takes
			// effect at once rather than waiting for save.
			p.add(rasterize, c);
			rasterize.setSelected(MacProxyPrintable.rasterize);
			rasterize.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					MacProxyPrintable.rasterize = rasterize.isSelected();
				}
			});
		}
		
		// After the user confirms the warning, roaming preferences are cleared, the stored dialog
		// font size is set to null, and load refills every control from what remains.
		resetPrefs.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean b = MessageDialog.showWarningDialog(frame, Messages.getString("prefsResetWarning"), true);
				if (b) {
					PreferenceManager.roaming.clear();
					PreferenceManager.nonroaming.setString("dialog.font.size", null);
					load();
				}
			}
		});
		
		return p;
	}
	
	/**
	 * Appends the three scaling labels to the shared combo box on each call; generalPanel calls it
	 * once while the constructor runs. The combo box holds localized labels, and load and save map
	 * them to fixed keys.
	 */
	public JPanel publishingPanel() {
		pageScalingComboBox.addItem(scaleToFit);
		pageScalingComboBox.addItem(scaleToWidth);
		pageScalingComboBox.addItem(doNotScale);
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(publishingOptions, c);

		// The larger left inset indents the scaling row under the heading.
		c.insets = new Insets(3, 12, 3, 3);
		c.gridy++;
		c.gridwidth = 1;
		p.add(pageScaling, c);
		c.gridx++;
		c.insets = new Insets(3, 3, 3, 3);
		p.add(pageScalingComboBox, c);
		
		return p;
	}
	
	JCheckBox useProxySettings = new JCheckBox(Messages.getString("prefsProxyUseProxy"));
	JLabel proxyLabel = new JLabel(Messages.getString("prefsProxyServerLabel"));
	JLabel portLabel = new JLabel(Messages.getString("prefsProxyPortLabel"));
	JTextField proxyField = new JTextField(15);
	JTextField portField = new JTextField(5);
	JCheckBox useUserSettings = new JCheckBox(Messages.getString("prefsProxyUserLabel"));
	JLabel nameLabel = new JLabel(Messages.getString("prefsProxyIDLabel"));
	JLabel passwordLabel = new JLabel(Messages.getString("prefsProxyPasswordLabel"));
	JTextField nameField = new JTextField(15);
	JPasswordField passwordField = new JPasswordField(15);
	JLabel extraLabel = new JLabel(Messages.getString("prefsProxyExtraLabel"));
	
	/**
	 * Set by proxyPanel; it ignores its event, which lets load call it with null to sync enabled
	 * states and label colours.
	 */
	ActionListener actionListener;
	
	/**
	 * Labels sit right-aligned in column 0 and fields in column 1; each pair of rows is placed by
	 * going down for the second label and then back up with gridy-- for the first field.
	 */
	public JPanel proxyPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Insets indent = new Insets(3, 16, 3, 3);
		Insets norm = new Insets(3, 3, 3, 3);
		
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = norm;
		
		c.gridwidth = 2;
		p.add(useProxySettings, c);
		c.gridy++;
		c.insets = indent;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		p.add(proxyLabel, c);
		c.gridy++;
		p.add(portLabel, c);
		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		p.add(proxyField, c);
		c.gridy++;
		p.add(portField, c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = indent;
		p.add(extraLabel, c);
		c.gridy++;
		c.gridwidth = 2;
		c.insets = norm;
		p.add(useUserSettings, c);
		
		c.gridy++;
		c.insets = indent;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		p.add(nameLabel, c);
		c.gridy++;
		p.add(passwordLabel, c);
		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		p.add(nameField, c);
		c.gridy++;
		p.add(passwordField, c);
		
		c.weighty = 1;
		c.gridy++;
		
		// Gives the password field the same font as the name field beside it.
		passwordField.setFont(nameField.getFont());
		
		p.add(new JPanel(), c);
		
		// Enables the proxy host, port and user box only when the proxy box is ticked, and greys
		// the matching labels when it is not.
		actionListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				proxyField.setEnabled(useProxySettings.isSelected());
				portField.setEnabled(useProxySettings.isSelected());
				useUserSettings.setEnabled(useProxySettings.isSelected());
				// useUserSettings was just enabled to match the proxy box, so the name and
				// password fields are enabled whenever the proxy box is ticked; only the label
				// colours follow whether the user box is ticked.
				nameField.setEnabled(useProxySettings.isSelected() && useUserSettings.isEnabled());
				passwordField.setEnabled(useProxySettings.isSelected() && useUserSettings.isEnabled());
				
				if (useUserSettings.isSelected() && useUserSettings.isEnabled()) {
					nameLabel.setForeground(Color.black);
					passwordLabel.setForeground(Color.black);
				} else {
					nameLabel.setForeground(Color.gray);
					passwordLabel.setForeground(Color.gray);
				}
				
				if (useProxySettings.isSelected()) {
					proxyLabel.setForeground(Color.black);
					portLabel.setForeground(Color.black);
					extraLabel.setForeground(Color.black);
				} else {
					proxyLabel.setForeground(Color.gray);
					portLabel.setForeground(Color.gray);
					extraLabel.setForeground(Color.gray);
				}
			}
		};
		
		useProxySettings.addActionListener(actionListener);
		useUserSettings.addActionListener(actionListener);
		
		return p;
	}
	
	public JPanel spellCheckPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		
		p.add(checkUpperCase, c);
		c.gridy++;
		p.add(checkMixedCase, c);
		c.gridy++;
		p.add(checkInternetAddress, c);
		c.gridy++;
		p.add(checkWordsWithNumbers, c);
		c.gridy++;
		p.add(checkCapitalization, c);
		
		c.gridy++;
		c.weighty = 1;
		c.weightx = 1;
		p.add(new JPanel(), c);
		
		return p;
	}
	
	/**
	 * Fills every control from its store without writing anything back; the reset button also
	 * calls it after clearing the stores.
	 */
	public void load() {
		
		// Ticked only when the stored size is larger than the default; with a default of 13, a
		// stored 17 ticks it and a stored 13 leaves it clear.
		largeDialogFont.setSelected(PreferenceManager.nonroaming.getFloat("dialog.font.size", defaultFontSize) > defaultFontSize);
		
		// Rounds half up by adding 0.5 and truncating: 37.6 gives 38, the default 10.0 gives 10;
		// then clamps to the slider range, so 150 becomes 100 and -3.2 (truncated to -2) becomes
		// 0.
		int i = (int) (PreferenceManager.roaming.getFloat("controlSize", 10.0f) + 0.5f);
		controlSize.setValue(Math.max(controlSize.getMinimum(), Math.min(controlSize.getMaximum(), i)));
		
		try {
			undoLimitPanel.load();
		} catch (Exception e) {
			
		}
		
		try {
			languageSelectorPanel.load();
		} catch (Exception e) {
			
		}
		
		// The stored preferences are "ignore" flags; the checkboxes show the inverse
		boolean sel = true;
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, true);
		checkUpperCase.setSelected(!sel);
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREMIXEDCASE, true);
		checkMixedCase.setSelected(!sel);
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true);
		checkInternetAddress.setSelected(!sel);
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, false);
		checkWordsWithNumbers.setSelected(!sel);
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false);
		checkCapitalization.setSelected(!sel);
		
		// Each result is read as a two-element array: host and port, or name and password.
		String[] proxySettings = ProxySettings.getHttpProxy();
		
		String userInfo[] = ProxySettings.getUserInfo();
		
		// A null result or an empty host leaves the proxy box clear and the text fields as they
		// were.
		if (proxySettings == null || proxySettings[0].length() == 0) {
			useProxySettings.setSelected(false);
		} else {
			useProxySettings.setSelected(true);
			proxyField.setText(proxySettings[0]);
			portField.setText(proxySettings[1]);
		}
		
		if (userInfo == null) {
			useUserSettings.setSelected(false);
		} else {
			useUserSettings.setSelected(true);
			nameField.setText(userInfo[0]);
			passwordField.setText(userInfo[1]);
		}
		// The check boxes were set in code, which fires no action event, so the listener is run by
		// hand to refresh the enabled states and colours.
		actionListener.actionPerformed(null);
		
		if (libraryPrefs != null) {
			try {
				libraryPrefs.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The scale setting lives on the preview's canvas group; with no preview, the combo box
		// falls back to scale to fit.
		VisualCanvasPanel vcp = frame.getPreview();
		if (vcp != null) {
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
			String scaleType = (String) vcg.getValue("html.canvas.scale");
			
			// A missing key means scale to fit; an unknown key matches no branch and leaves the
			// current selection as it is.
			if (scaleType == null || scaleType.equals("scale.to.fit")) {
				pageScalingComboBox.setSelectedItem(scaleToFit);
			} else if (scaleType.equals("scale.to.width")) {
				pageScalingComboBox.setSelectedItem(scaleToWidth);
			} else if (scaleType.equals("scale.none")) {
				pageScalingComboBox.setSelectedItem(doNotScale);
			}
		} else {
			pageScalingComboBox.setSelectedItem(scaleToFit);
		}
	}
	
	/**
	 * Writes every control back in turn and always returns true.
	 */
	public boolean save() {
		
		if (largeDialogFont.isSelected()) {
			// Writes the default size plus 4 when ticked and the plain default when clear, so load
			// sees the box state again by comparing against the default.
			PreferenceManager.nonroaming.setFloat("dialog.font.size", defaultFontSize + 4);
		} else {
			PreferenceManager.nonroaming.setFloat("dialog.font.size", defaultFontSize);
		}
		// The slider's int becomes a float here; load rounds it back.
		float f = controlSize.getValue();
		PreferenceManager.roaming.setFloat("controlSize", f);
		
		try {
			undoLimitPanel.save();
		} catch (Exception e) {
			
		}
		
		try {
			languageSelectorPanel.save();
		} catch (Exception e) {
			
		}
		
		// Each ticked box is stored as its ignore flag set to false, the inverse of load.
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREMIXEDCASE, !checkMixedCase.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected());
		
		// Runs after the new controlSize has been stored.
		VisualShapeControls.updateControlSize();
		
		// Only the selected document's paint controls are resized here.
		DocumentEditor docEditor = frame.documentManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			((VisualPaintControls) docEditor.get("visual paint controls", null)).updateSize();
		}
		
		if (useProxySettings.isSelected()) {
			int i = -1;
			
			// An empty port, or text that will not parse such as "80a", leaves the port at -1,
			// while "8080" gives 8080.
			try {
				if (portField.getText().length() > 0) {
					i = Integer.parseInt(portField.getText());
				}
			} catch (Exception e) {
			}
			
			ProxySettings.setHttpProxy(proxyField.getText(), i);
			
			// User name and password are stored only with a proxy; either box left clear stores
			// null user info.
			if (useUserSettings.isSelected()) {
				ProxySettings.setUserInfo(nameField.getText(), new String(passwordField.getPassword()));
			} else {
				ProxySettings.setUserInfo(null, null);
			}
		} else {
			// Clearing the proxy box clears the host, the port and the user info.
			ProxySettings.setHttpProxy(null, -1);
			ProxySettings.setUserInfo(null, null);
		}
		
		// Saves the nonroaming store after the dialog font size has been written to it.
		PreferenceManager.nonroaming.save();
		
		if (libraryPrefs != null) {
			try {
				libraryPrefs.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The localized label is compared with the three label fields to choose the fixed key.
		// With no preview nothing is written, so the choice is lost.
		String sc = (String) pageScalingComboBox.getSelectedItem();
		
		VisualCanvasPanel vcp = frame.getPreview();
		if (vcp != null) {
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
			if (sc.equals(scaleToFit)) {
				vcg.setValue("html.canvas.scale", "scale.to.fit");
			}
			
			if (sc.equals(scaleToWidth)) {
				vcg.setValue("html.canvas.scale", "scale.to.width");
			}
			
			if (sc.equals(doNotScale)) {
				vcg.setValue("html.canvas.scale", "scale.none");
			}
		}
		
		return true;
	}
}
