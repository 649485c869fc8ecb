/*
 * A modal Swing dialog for editing saved FTP accounts. A table on the left lists the accounts
 * whose names are found under preference keys starting with "ftpaccount." and ending in ".name",
 * and tabbed General and Advanced forms on the right edit the selected one. The constructor builds
 * the widgets in init, and init ends with refresh, which rebuilds the list through updateSitesList
 * and loads row 0. Changing the row selection first copies the form into the account that was
 * loaded (currentSite) and then loads the new one; OK copies the form into currentSite and hides
 * the dialog. The flag adjustingControls is raised during programmatic changes so the table-model
 * listener ignores them and the selection listener skips saving.
 */
package com.t4l.io.ftp;

import com.t4l.Misc;
import com.t4l.awt.MiscAWT;
import com.t4l.io.ftp.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class FTPSiteManager extends JDialog {
	
	String title = Messages.getString("FTPSiteManager.DialogTitle"); //$NON-NLS-1$
	
	String hostTitle = Messages.getString("FTPSiteManager.HostLabel"); //$NON-NLS-1$
	String userTitle = Messages.getString("FTPSiteManager.UsernameLabel"); //$NON-NLS-1$
	String passTitle = Messages.getString("FTPSiteManager.PasswordLabel"); //$NON-NLS-1$
	String rememberPassTitle = Messages.getString("FTPSiteManager.RemeberPasswordLabel"); //$NON-NLS-1$
	String portTitle = Messages.getString("FTPSiteManager.PortLabel"); //$NON-NLS-1$
	String modeTitle = Messages.getString("FTPSiteManager.ModeLabel"); //$NON-NLS-1$
	String timeoutTitle = Messages.getString("FTPSiteManager.TimeoutLabel"); //$NON-NLS-1$
	String initialDirTitle = Messages.getString("FTPSiteManager.InitialDirectoryLabel"); //$NON-NLS-1$
	String newButtonTitle = Messages.getString("FTPSiteManager.NewSiteLabel"); //$NON-NLS-1$
	String copyButtonTitle = Messages.getString("FTPSiteManager.CopySiteLabel"); //$NON-NLS-1$
	String deleteButtonTitle = Messages.getString("FTPSiteManager.DeleteSiteLabel"); //$NON-NLS-1$
	
	String tabsLabelGeneral = Messages.getString("FTPSiteManager.GeneralTabLabel"); //$NON-NLS-1$
	String tabsLabelAdvanced = Messages.getString("FTPSiteManager.AdvancedTabLabel"); //$NON-NLS-1$
	
	

	String okButtonTitle = Messages.getString("FTPSiteManager.OKLabel"); //$NON-NLS-1$
	String cancelButtonTitle = Messages.getString("FTPSiteManager.CancelLabel"); //$NON-NLS-1$
	
	String defaultSiteName = Messages.getString("FTPSiteManager.NewSiteDefaultName"); //$NON-NLS-1$
	String defaultCopySiteSuffix = Messages.getString("FTPSiteManager.CopiedSiteDefaultSuffix"); //$NON-NLS-1$
	
	String errorPortNotANumber = Messages.getString("FTPSiteManager.PortInputNotANumber"); //$NON-NLS-1$
	String errorTimeoutNotANumber = Messages.getString("FTPSiteManager.TimeoutInputNotANumber"); //$NON-NLS-1$
	
	JFrame frame;
	
	/**
	 * FTPAccount objects in sorted order, where index i is table row i; every listener indexes
	 * this vector by table row, so the two must be rebuilt together as updateSitesList does.
	 */
	Vector sites = new Vector();
	
	JTable sitesTable;
	
	JTextField hostField;
	JTextField userField;
	JPasswordField passField;
	JCheckBox rememberPasswordCheckbox;
	JTabbedPane tabs;
	IntegerPanel portField;
	IntegerPanel timeoutField;
	JTextField initialDirField;
	JComboBox modeCombobox;
	/**
	 * Index 0 is active mode and index 1 is passive; saveSite and loadSite convert between these
	 * indices and FTP.ACTIVE / FTP.PASV.
	 */
	String[] modeItems = {
		Messages.getString("FTPSiteManager.ActiveModeLabel"), //$NON-NLS-1$
		Messages.getString("FTPSiteManager.PassiveModeLabel") //$NON-NLS-1$
	};
	
	JButton newButton;
	JButton copyButton;
	JButton deleteButton;
	
	JButton okButton;
	JButton cancelButton;
	
	
	/**
	 * The account whose values the form currently shows; the form is written back into it before
	 * another row's account is loaded.
	 */
	FTPAccount currentSite;
	
	/**
	 * True while refresh or tableChanged is changing the table itself; tableChanged then returns
	 * at once, and the selection listener loads the new row without saving the form first.
	 */
	boolean adjustingControls;
	
	Object cacheObject;
	
	/**
	 * Copies every form control into the given account, and does nothing for null. The timeout
	 * field holds seconds and the account holds milliseconds, so a field value of 30 is stored as
	 * 30000.
	 */
	public void saveSite(FTPAccount account) {
		if(account == null) return;
		
		account.setHost(hostField.getText());
		account.setUser(userField.getText());
		
		String p = new String(passField.getPassword());
		
		account.setRememberPass(rememberPasswordCheckbox.isSelected());
		account.setPassword(p);		
		
		account.setPort(portField.getInt());
		account.setTimeout(timeoutField.getInt() * 1000);
		account.setDefaultDir(initialDirField.getText());
		
		// Any combo index other than 1 is stored as active mode.
		int m = FTP.ACTIVE;
		if(modeCombobox.getSelectedIndex() == 1)
			m = FTP.PASV;
		
		account.setConnectMode(m);
			
	}
	
	/**
	 * Copies the account into the form, the reverse of saveSite, and then enables the controls.
	 * The timeout is divided with integer division, so a stored 45500 ms shows as 45. A connect
	 * mode that is neither ACTIVE nor PASV leaves the combo box on its previous choice.
	 */
	public void loadSite(FTPAccount account) {
		hostField.setText(account.getHost());
		userField.setText(account.getUser());
		String p = account.getPassword();		
		passField.setText(p);
		
		rememberPasswordCheckbox.setSelected(account.getRememberPass());
		
		portField.setInt(account.getPort());
		timeoutField.setInt(account.getTimeout() / 1000);
		initialDirField.setText(account.getDefaultDir());
		
		int m = account.getConnectMode();
		if(m == FTP.ACTIVE) modeCombobox.setSelectedIndex(0);
		else if(m == FTP.PASV) modeCombobox.setSelectedIndex(1);
		
		setEditable(true);
	}
	
	/**
	 * Enables or disables every editing control and the tab pane together; it is used to lock the
	 * form while no row is selected.
	 */
	public void setEditable(boolean b) {
		hostField.setEnabled(b);
		userField.setEnabled(b);
		passField.setEnabled(b);
		rememberPasswordCheckbox.setEnabled(b);
		portField.setEnabled(b);
		
		timeoutField.setEnabled(b);
		initialDirField.setEnabled(b);
		modeCombobox.setEnabled(b);
		
		tabs.setEnabled(b);
	}
	
	/**
	 * Builds the dialog as a child of the given frame, sizes it to its contents and centers it on
	 * the screen.
	 */
	public FTPSiteManager(JFrame frame) throws HeadlessException {
		super(frame);
		this.frame = frame;
		
		setTitle(title);
		setModal(true);
		setResizable(false);
		
		init();
		pack();
		pack();
		setLocationRelativeTo(null);
		// Fields start disabled unless refresh in init has already loaded the first site.
		setEditable(currentSite != null);
	}
	
	/**
	 * Reloads the account list and shows the first account. Only the host, user and password
	 * fields are cleared, so when the list is empty the Advanced fields keep their previous
	 * values. The adjustingControls flag stops the selection listener, which fires when row 0 is
	 * selected, from saving the form into the old currentSite.
	 */
	public void refresh() {
		adjustingControls = true;

		updateSitesList();
				
		tabs.setSelectedIndex(0);
		hostField.setText(""); //$NON-NLS-1$
		userField.setText(""); //$NON-NLS-1$
		passField.setText(""); //$NON-NLS-1$
		
		if(sites.size() > 0) {
			sitesTable.setRowSelectionInterval(0, 0);
			currentSite = (FTPAccount)sites.get(0);
			loadSite(currentSite);
		}
		
		adjustingControls = false;
	}
	
	/**
	 * The form fields must be created before listPanel and accountPanel run, because those methods
	 * set tooltips on them and place them in layouts. refresh comes last, once the table and all
	 * listeners exist.
	 */
	private void init() {
		hostField = new JTextField();
		userField = new JTextField();
		
		passField = new JPasswordField();
		passField.setFont(hostField.getFont());
		rememberPasswordCheckbox = new JCheckBox(rememberPassTitle);
		// On a Mac the checkbox label is set to a 10-point font.
		if(Misc.usingMac) rememberPasswordCheckbox.setFont(rememberPasswordCheckbox.getFont().deriveFont(10.0f));
		
		portField = new IntegerPanel(0, 50000, 21, 1);
		// The timeout is edited in seconds; saveSite multiplies it by 1000.
		timeoutField = new IntegerPanel(0, 60, 30, 1);
		
		initialDirField = new JTextField();
		
		modeCombobox = new JComboBox(modeItems);
		
		JPanel lPanel = listPanel();
		JTabbedPane aPanel = accountPanel();
		// Giving the tab pane the list panel's preferred size makes the two columns the same size.
		aPanel.setPreferredSize(lPanel.getPreferredSize());
		
		GridBagLayout gbl = new GridBagLayout();		
		Container container = getContentPane();
		container.setLayout(gbl);
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		// The list goes in cell (0,0) and the tabs in (1,0); the OK/Cancel row spans both columns
		// below them and is aligned to the right.
		container.add(lPanel, gbc);
		gbc.gridx++;		
		container.add(aPanel, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		container.add(buttonsPanel(), gbc);
		
		refresh();
	}
	
	private JPanel listPanel() {
		// Only column 1, the site name, can be edited. Column 0 reports Icon.class so the table
		// draws its values as icons.
		DefaultTableModel model = new DefaultTableModel() {
			public boolean isCellEditable(int r, int c) {
				return c == 1;
			}
			public Class<?> getColumnClass(int c) {
				if(c == 0) return Icon.class;
				else return String.class;
			}
		};
		
		sitesTable = new JTable(model) {
			Border editBorder = BorderFactory.createLineBorder(Color.gray);
			Border noborder = BorderFactory.createEmptyBorder();
			
			// The cast holds because the name column, the only editable one, uses a
			// DefaultCellEditor built on a JTextField. Its gray line border marks the cell being
			// edited.
			public Component prepareEditor(TableCellEditor editor, int row,	int column) {
				Component comp = super.prepareEditor(editor, row, column);
				JTextField tf = (JTextField)((DefaultCellEditor)editor).getComponent();
				tf.setBorder(editBorder);				
				return comp;
			}
			
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component comp = super.prepareRenderer(renderer, row, column);
				JComponent jcomp = (JComponent)comp;				
				jcomp.setBorder(noborder);
				
				// The cast is valid because the table's default renderers are JLabels; making the
				// name label non-opaque lets the table background show through.
				if(column == 1) ((JLabel)jcomp).setOpaque(false);
				
				return comp;
			}		
		};
		sitesTable.setToolTipText(Messages.getString("FTPSiteManager.ListTip")); //$NON-NLS-1$
		sitesTable.setCellSelectionEnabled(false);
		sitesTable.setRowSelectionAllowed(true);
		
		Icon ico = javax.swing.UIManager.getIcon("FileView.directoryIcon"); //$NON-NLS-1$
		// Adding columns with one-element arrays creates one placeholder row, which
		// updateSitesList removes before it adds the real rows.
		model.addColumn("Icon", new Object[] {ico}); //$NON-NLS-1$
		model.addColumn("Name", new Object[] {""}); //$NON-NLS-1$
		
		sitesTable.setShowGrid(false);
		sitesTable.setIntercellSpacing(new Dimension(0, 0));
		sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sitesTable.getTableHeader().setResizingAllowed(false);
		sitesTable.getTableHeader().setVisible(false);
		sitesTable.getTableHeader().setEnabled(false);
		
		sitesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
		// The icon column is fixed at 20 pixels. Its renderer is the table's default renderer for
		// the Icon class, which is looked up once through loadClass and cached in iconClass.
		TableColumn col = sitesTable.getColumnModel().getColumn(0);
		col.setPreferredWidth(20);
		col.setMinWidth(20);
		col.setMaxWidth(20);
		col.setCellRenderer(sitesTable.getDefaultRenderer((iconClass!=null)?iconClass:(iconClass=loadClass("javax.swing.Icon")))); //$NON-NLS-1$
		
		col = sitesTable.getColumnModel().getColumn(1);		
		DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
		// With 99 clicks required, mouse clicks in practice never start editing; DefaultCellEditor
		// accepts non-mouse events, so a rename starts from the keyboard and a click only selects
		// the row.
		editor.setClickCountToStart(99);
		col.setCellEditor(editor);
		
		Dimension dim = new Dimension(200, 150);
		sitesTable.setPreferredScrollableViewportSize(dim);
		
		sitesTable.getModel().addTableModelListener(tableModelListener);
		sitesTable.addMouseListener(mouseAdapter);
		
		sitesTable.getSelectionModel().addListSelectionListener(listSelectionListener);
		
		JScrollPane scroll = new JScrollPane(sitesTable);
		// The vertical scrollbar is always shown, so the list width does not change as sites are
		// added.
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBackground(Color.white);
		scroll.getViewport().setBackground(Color.white);
		
		newButton = new JButton(newButtonTitle);
		copyButton = new JButton(copyButtonTitle);
		deleteButton = new JButton(deleteButtonTitle);
		
		newButton.setToolTipText(Messages.getString("FTPSiteManager.NewButtonTip")); //$NON-NLS-1$
		copyButton.setToolTipText(Messages.getString("FTPSiteManager.CopyButtonTip")); //$NON-NLS-1$
		deleteButton.setToolTipText(Messages.getString("FTPSiteManager.DeleteButtonTip")); //$NON-NLS-1$
		
		newButton.addActionListener(actionListener);
		copyButton.addActionListener(actionListener);
		deleteButton.addActionListener(actionListener);
		
		JPanel p = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		p.add(scroll, gbc);
		
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		p.add(newButton, gbc);
		gbc.gridx++;
		p.add(copyButton, gbc);
		gbc.gridx++;
		p.add(deleteButton, gbc);
		
		MiscAWT.equalizeButtons(new JComponent[] {newButton, copyButton, deleteButton});
		
		return p;
	}
	/**
	 * Builds the right-hand tab pane and keeps it in tabs so setEditable can enable or disable it.
	 */
	private JTabbedPane accountPanel() {
		tabs = new JTabbedPane();
		tabs.add(tabsLabelGeneral, generalPanel());
		tabs.add(tabsLabelAdvanced, advancedPanel());
		
		return tabs;
	}
	
	/**
	 * Labels are placed in column 0 aligned right, and the fields in column 1, which stretches
	 * with weightx 1. The checkbox spans both columns, and an empty panel with weighty 1 takes the
	 * spare height so the rows stay at the top.
	 */
	private JPanel generalPanel() {
	
		hostField.setToolTipText(Messages.getString("FTPFileDialog.HostFieldTip")); //$NON-NLS-1$
		userField.setToolTipText(Messages.getString("FTPFileDialog.UsernameFieldTip")); //$NON-NLS-1$
		passField.setToolTipText(Messages.getString("FTPFileDialog.PasswordFieldTip")); //$NON-NLS-1$		
		rememberPasswordCheckbox.setToolTipText(Messages.getString("FTPSiteManager.RemeberPasswordCheckboxTip")); //$NON-NLS-1$

		JPanel p = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		p.add(new JLabel(hostTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(userTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(passTitle), gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.gridy = 0;
		gbc.gridx = 1;
		
		p.add(hostField, gbc);
		gbc.gridy++;
		p.add(userField, gbc);
		gbc.gridy++;
		p.add(passField, gbc);
		
		gbc.gridy++;
		gbc.gridx = 0; gbc.anchor = GridBagConstraints.EAST; gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		p.add(rememberPasswordCheckbox, gbc);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.gridy++;
		p.add(new JPanel(), gbc);
		
		return p;
	}
	
	/**
	 * Uses the same label/field grid as generalPanel, but only the initial-directory field
	 * stretches; the port, mode and timeout controls keep their preferred widths.
	 */
	private JPanel advancedPanel() {
		
		portField.setToolTipText(Messages.getString("FTPSiteManager.PortTip")); //$NON-NLS-1$
		modeCombobox.setToolTipText(Messages.getString("FTPSiteManager.ModeTip")); //$NON-NLS-1$
		timeoutField.setToolTipText(Messages.getString("FTPSiteManager.TimeoutTip")); //$NON-NLS-1$
		initialDirField.setToolTipText(Messages.getString("FTPSiteManager.DefaultDirectoryTip")); //$NON-NLS-1$

		
		JPanel p = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		p.add(new JLabel(portTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(modeTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(timeoutTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(initialDirTitle), gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1;
		gbc.gridy = 0;
		gbc.gridx = 1;
		
		p.add(portField, gbc);
		gbc.gridy++;
		p.add(modeCombobox, gbc);
		gbc.gridy++;
		p.add(timeoutField, gbc);
		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		p.add(initialDirField, gbc);
		
		gbc.weighty = 1;
		gbc.gridy++;
		p.add(new JPanel(), gbc);
		
		return p;
	}
	
	/**
	 * Cancel sits at the left and OK at the right; both cells have weightx 1 so the two buttons
	 * are pushed apart.
	 */
	private JPanel buttonsPanel() {
		okButton = new JButton(okButtonTitle);
		cancelButton = new JButton(cancelButtonTitle);
		
		
		
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		
		JPanel p = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		
		p.add(cancelButton, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		p.add(okButton, gbc);
		
		MiscAWT.equalizeButtons(new JComponent[] {cancelButton, okButton});
		
		return p;
	}
	
	private void updateSitesList() {
		// An edit still in progress is committed into the model before any rows are removed;
		// stopCellEditing writes the typed name into the cell.
		if (sitesTable.getCellEditor() != null) {
			sitesTable.getCellEditor().stopCellEditing();
        }
		
		sites.clear();
		// Each key ending in ".name" adds one account, built from the stored name; the other keys
		// in the family are not read here.
		Properties prefs = PreferenceManager.shared.getFamily("ftpaccount."); //$NON-NLS-1$
		Enumeration e = prefs.keys();
		while(e.hasMoreElements()) {
			String s = (String)e.nextElement();
			if(s.endsWith(".name")) { //$NON-NLS-1$
				String n = (String)prefs.get(s);
				sites.add(new FTPAccount(n));
			}
		}
		
		// Sorting decides the row order, which every other method assumes matches the order of
		// sites.
		Collections.sort(sites);
		
		DefaultTableModel model = (DefaultTableModel)sitesTable.getModel();
		// The listener is detached while rows are removed and added, so these model events never
		// reach tableChanged.
		model.removeTableModelListener(tableModelListener);
		int rowcount = model.getRowCount();
		if(rowcount > 0) {
			// Rows are removed from the last down to row 0.
			for(int i = rowcount - 1; i >= 0; i--)
				model.removeRow(i);
		}
		
		for(int i = 0; i < sites.size(); i++) {
			FTPAccount a = (FTPAccount)sites.get(i);
			model.addRow(new Object[] {javax.swing.UIManager.getIcon("FileView.directoryIcon"), a.getName()}); //$NON-NLS-1$
		}
		
		model.addTableModelListener(tableModelListener);
	}
	
	/**
	 * Picks an unused name and then reloads the list and selects the row with that name. A null
	 * argument falls back to the localized default. If "New Site" and "New Site 1" already exist,
	 * the loop tries "New Site", then "New Site 1", and settles on "New Site 2".
	 */
	public void newSite(String defaultName) {
		if(defaultName == null) defaultName = defaultSiteName;
		int c = 1;
		
		String defname = defaultName;
		boolean okName = false;
		
		while(!okName) {
			boolean goodname = true;
			for(int i = 0; i < sites.size(); i++) {
				FTPAccount a = (FTPAccount)sites.get(i);
				if(a.getName().equals(defname)) {
					goodname = false;
					break;
				}
			}	
			
			if(goodname) {
				okName = true;
			} else {
				defname = defaultName + " " + (c++);			 //$NON-NLS-1$
			}
		}
		
		// Clearing the selection makes the selection listener disable the form. currentSite is
		// left as it was, so the next row selection saves the form into that account first.
		sitesTable.getSelectionModel().clearSelection();
		setEditable(false);
		FTPAccount n = new FTPAccount(defname);
		
		updateSitesList();
		
		// If several rows match, the last one wins; idx stays -1 when no row has the new name.
		int idx = -1;
		for(int i = 0; i < sites.size(); i++) {
			FTPAccount z = (FTPAccount)sites.get(i);
			if(z.getName().equals(n.getName())) idx = i;
		}
		
		System.out.println(n.getName() + " " + idx); //$NON-NLS-1$
		sitesTable.getSelectionModel().setSelectionInterval(idx, idx);
	}
	
	/**
	 * Scrolls the table's viewport until the given cell is shown, and does nothing if the cell is
	 * already visible or the table is not directly inside a JViewport. The cell rectangle is moved
	 * from table coordinates into coordinates relative to the current view position before
	 * scrollRectToVisible is called.
	 */
	public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
	    if (isCellVisible(table, rowIndex, vColIndex)) return;

	    if (!(table.getParent() instanceof JViewport)) return;        

	    JViewport viewport = (JViewport)table.getParent();

	    Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

	    Point pt = viewport.getViewPosition();
	    rect.setLocation(rect.x-pt.x, rect.y-pt.y);

	    viewport.scrollRectToVisible(rect);
	}

	/**
	 * Returns true only when the whole cell rectangle, shifted by the view position, lies inside
	 * the viewport's visible extent placed at the origin.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
	    if (!(table.getParent() instanceof JViewport)) return false;        

	    JViewport viewport = (JViewport)table.getParent();

	    Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

	    Point pt = viewport.getViewPosition();
	    rect.setLocation(rect.x-pt.x, rect.y-pt.y);

	    return new Rectangle(viewport.getExtentSize()).contains(rect);
	}
	
	/**
	 * Handles all five buttons, telling them apart by the event source. New, Copy and Delete
	 * change the account list; OK and Cancel hide the dialog, and only OK first copies the form
	 * into currentSite.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if(obj == okButton) {
				saveSite(currentSite);
				setVisible(false);
			} else if(obj == cancelButton) {
				setVisible(false);
			} else if(obj == newButton) {
				newSite(null);
			} else if(obj == deleteButton) {
				int r = sitesTable.getSelectedRow();
				if(r >= 0) {
					FTPAccount a = (FTPAccount)sites.get(r);
					FTPAccount.delete(a.getName());
					updateSitesList();
					// Clearing currentSite stops the deleted account from being written to later
					// when no rows remain; otherwise refresh replaces it with row 0.
					currentSite = null;
					refresh();
				}
			} else if(obj == copyButton) {
				int r = sitesTable.getSelectedRow();
				if(r >= 0) {
					FTPAccount a = (FTPAccount)sites.get(r);
					// The copy is named after the original plus a localized suffix, and the list
					// is then rebuilt from preferences.
					FTPAccount n = (FTPAccount)a.clone();
					n.setName(a.getName() + " " + defaultCopySiteSuffix);					 //$NON-NLS-1$
					updateSitesList();
				}
			}
		}
	};
		

	MouseAdapter mouseAdapter = new MouseAdapter() {
	};
	
	/**
	 * On an UPDATE event, reads the new name from column 1 of the first changed row and renames
	 * the account at that index only if the name differs, then rebuilds the list. The flag is
	 * raised for the duration so the events caused by that rebuild are not handled again.
	 */
	TableModelListener tableModelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			if(adjustingControls) return;
			adjustingControls = true;
			int r = e.getFirstRow();
			if(e.getType() == TableModelEvent.UPDATE) {
				Object o = sitesTable.getValueAt(r, 1);
				String newval = null;
				// The cell value may be a JLabel or any other object; its label text or its
				// toString result is used as the name.
				if(o instanceof JLabel)
					newval = ((JLabel)o).getText();
				else
					newval = o.toString();
				
				FTPAccount a = (FTPAccount)sites.get(r);
				if(!a.getName().equals(newval)) {
					a.setName(newval);
					updateSitesList();
				}
			}
			
			adjustingControls = false;
		}
	};
	
	/**
	 * When the selected row holds a different account from currentSite, the form is saved into
	 * currentSite (unless adjustingControls is set) and the new account is loaded. Reselecting the
	 * loaded account does nothing, and an empty selection disables the form.
	 */
	ListSelectionListener listSelectionListener =  new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			Object obj = e.getSource();
			if (obj == sitesTable.getSelectionModel()) {
				int r = sitesTable.getSelectedRow();
				if(r >= 0) {
					FTPAccount a = (FTPAccount)sites.get(r);
					if(a.equals(currentSite)) return;
					
					if(!adjustingControls) {
						if(currentSite != null)
							saveSite(currentSite);
					}
	
					currentSite = a;
					loadSite(a);
				} else
					setEditable(false);
			}	
		}
	};

	/**
	 * Caches the Icon class used to find the icon column's renderer in listPanel; it stays null
	 * until that first lookup.
	 */
	static Class iconClass;

	/** Looks up a class by name, turning a missing class into an error. */
	static Class loadClass(String className)
	{
	    Class cls = null;

	    try {
	      cls = Class.forName(className);
	    }
	    catch (ClassNotFoundException e) {
	      // The checked exception becomes an error so the lookup can be used inside an expression
	      // without a try block.
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	    return(cls);
	}

}
