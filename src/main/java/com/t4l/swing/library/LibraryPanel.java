/*
 * Swing side panel that lets the user browse a library of media folders, search it, and add items
 * to the document shown in the frame. Actions from buttons, the list, keys and the view menu go
 * through populateList, which queues populate on the event thread. populate fills a sorted model
 * with labels built by createLabel from the special folders, from a container, or from a query's
 * results, while a thread running updateIconRunnable loads icons in the background. Picking a leaf
 * item runs itemSelected and then fileSelected, which builds visual members on another thread and
 * hands them to the frame; DragListSticker offers the same items as file drags. currentDirectory,
 * specialFolders and the population flags are shared across these paths, and the first population
 * waits in layout until the list has a visible width, because label sizes are derived from it.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.ProgressMonitor;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.resources.Messages;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Subclasses adjust the panel through its protected hooks: allowSearching, allowPics4Learning,
 * allowIPhoto, allowDraggingFolders, browseForFile and fileSelected.
 */
public abstract class LibraryPanel extends JPanel 
{
    /**
     * Preference key for the chosen view mode; getViewMode reads it with ICON_MODE as the default
     * and setViewMode writes it.
     */
    public static String MODE_KEY = "librarypanel.iconmode";
    /**
     * The two view modes accepted by setViewMode; any other value is rejected with an
     * IllegalArgumentException.
     */
    public static int ICON_MODE = 0;
    public static int LIST_MODE = 1;
    
    Strings strings;
    Strings labelstrings;
        
    /**
     * Alternate captions for the addSticker button: the selection listener shows the first for
     * containers and the second for leaf items.
     */
    String OPEN_DIRECTORY = Messages.getString("LibraryPanel.OpenLabel");
    String ADD_TO_PAGE = Messages.getString("LibraryPanel.AddToPageLabel");
    
	/**
	 * Two localized messages joined by a blank line; isShouldShowPics appends this text to the
	 * connection panel's message when the connection test fails, and only if the message does not
	 * already contain it.
	 */
	String PICS_CONNECTION_ERROR = new StringBuffer(String.valueOf(Messages.getString("LibraryPanel.Pics4LearningConnectionErrorMessage1"))).append("\n\n").append(Messages.getString("LibraryPanel.Pics4LearningConnectionErrorMessage2")).toString();

    // Panels
    protected ApplicationFrame frame;
    DocumentManager doc;
    
    SelectionModel selectionModel;
    
    /**
     * Sentinel compared by reference in populate: passing this exact string, like passing null,
     * shows the home view of special folders.
     */
    String HOME_KEY = "home";
    JButton homeButton, backButton;
    JLabel currentLabel = new JLabel(Messages.getString("LibraryPanel.LibraryLabel"));
    
    JScrollPane scrollingList;
    DragListSticker list;
    
    ConnectionPanel conPanel;
    
    /**
     * Sorted model whose removal methods call checkIn on every FileLabel before it leaves the
     * list, so clearing in populate and single removals both go through it.
     */
    class ImageySortedListModel extends SortedListModel
    {
    	
    	private void checkIn(Object o)
    	{
    		if (o instanceof FileLabel)
				((FileLabel)o).checkIn();
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.t4l.swing.SortedListModel#removeAllElements()
    	 */
    	public void removeAllElements()
    	{
    		// Each element is checked in before the superclass clears the list; in the reverse
    		// order there would be nothing left to iterate.
    		int s = model.getSize();
    		for (int i=0;i<s;i++)
				checkIn(model.getElementAt(i));
    		super.removeAllElements();
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.t4l.swing.SortedListModel#removeElement(java.lang.Object)
    	 */
    	public boolean removeElement(Object element)
    	{
    		checkIn(element);
    		return super.removeElement(element);
    	}
    	
    	ImageySortedListModel() {}
    }
    
    /**
     * Holds the labels shown in the list; populate swaps its comparator to match each directory or
     * query.
     */
    ImageySortedListModel model;
    Comparator defaultComparator;
    
    /**
     * Null means the home view of special folders; otherwise this is the LibraryObject being
     * browsed or the LibraryQuery whose results are shown.
     */
    Object currentDirectory = null;
    Object lastDirectory = null;
    Object homeDirectory = null;
    String[] groups;
    
    JTextField searchField;
    JButton searchButton;
    JButton browseButton;
    
    
    // File Filters etc
    protected Vector specialFolders = new Vector();
    /**
     * Parent directories of the File entries in specialFolders; getBackButtonObject stops climbing
     * once it reaches one of these.
     */
    protected Vector specialFoldersParents = new Vector();
    FilenameFilter combinedFilter = 
    	new CombinedFilenameFilter(new FilenameFilter[]{Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER, new SuffixFileFilter(new String[]{"txt", "rtf"})}, Messages.getString("LibraryPanel.SupportedTypesFilter"));
  
    /**
     * True while a population runs, so the search button cancels instead of searching; populate
     * checks it between steps and returns early once cancelAction clears it.
     */
    boolean continuePopulation = true;
    JButton addSticker;
    
    int DEFAULT_ICON_SIZE = 32;

    /**
     * Serializes the body of populate so that clearing and refilling the model from overlapping
     * calls do not interleave.
     */
    private final Object synchronizationLock = new Object();
    
    RoundedBorder roundedBorder;
	
	/**
	 * Small status area with two CardLayout cards: a busy indicator shown by start while the list
	 * fills, and a label shown by stop whose tooltip carries any connection message.
	 */
	class ConnectionPanel extends JPanel
	{
		String msg;
		JLabel con;
		ImageIcon conIcon;
		JIdler idler;
		public ConnectionPanel()
		{
			super(new CardLayout());
			msg = null;
			con = new JLabel();
			idler = new JIdler();
			// While a message is set, the label shows this 15 by 15 icon so it takes up space in
			// the row.
			conIcon = new EmptyIcon(15, 15);
			add(con,"con");
			add(idler,"idler");
			// Hidden until setMsg receives a non-empty message.
			con.setVisible(false);
		}
		public String getMsg()
		{
			return msg;
		}
		public void setMsg(String s)
		{
			msg = s;
			// Null or empty clears the tooltip and hides the label; otherwise the message is
			// wrapped in HTML with each line break turned into a br tag, so "A\nB" becomes
			// "<html>A<br>B</html>".
			if (s!=null && s.length()>0)
			{
				String html = new StringBuffer("<html>").append(s).append("</html>").toString();
				html = MiscIO.replaceText(html,"\n","<br>",true);
				con.setToolTipText(html);
				con.setIcon(conIcon);
				con.setVisible(true);
			}
			else
			{
				con.setToolTipText(null);
				con.setIcon(null);
				con.setVisible(false);
			}
		}
		public void start()
		{
			// Shows the busy card and starts its animation; the task queued by populateList calls
			// this before populating and calls stop afterwards.
			CardLayout cl = (CardLayout)getLayout();
			cl.show(this,"idler");
			idler.start();
		}
		public void stop()
		{
			CardLayout cl = (CardLayout)getLayout();
			cl.show(this,"con");
			idler.stop();
		}
	}
    
    /**
     * Lets a running library search be cancelled from another thread.
     */
    class SearchCancellable implements Cancellable
    {
    	/**
    	 * Set by cancelAction and cleared by reset, which populate calls before each search;
    	 * searchChildren receives this object so it can check the flag.
    	 */
    	boolean cancelled = false;
    	public SearchCancellable() {}
    	public void reset()
    	{
    		cancelled = false;
    	}
    	public boolean isCancelled() { return cancelled;}
    	public void cancel() {cancelled = true;}
    }
    
    SearchCancellable searchCancellable = new SearchCancellable();
	
	protected File browseForFile()
	{
		// Limits the dialog to graphic and image files; a cancelled dialog throws
		// UserCancelledException instead of returning null.
		File file = MiscIO.openFileDialog(null, frame, Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER, Messages.getString("LibraryPanel.FileChooser"));
		if (file==null)
			throw new UserCancelledException();
		
		return file;
	}
	
    /**
     * Single listener shared by the buttons, the list, every label made by createLabel and the
     * view menu items; it dispatches on the event source.
     */
    ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // If the add a member was pressed
                if (e.getSource() == addSticker)
                {
                    // The add button supplies no location, so itemSelected gets null, just as it
                    // does for a double click.
                    Point2D p2 = null;
                	itemSelected(p2);
                } 
                else if (e.getSource() == list || e.getSource() instanceof LibraryFileLabel)
                {
                    itemSelected(null);
                }
                else if (e.getSource() == backButton)
                {
                    // Back goes to the parent from getBackButtonObject; that is null at the top
                    // level, and null shows the home view.
                    populateList(getBackButtonObject());
                }
                else if (e.getSource() == homeButton)
                {
                    populateList(null);
                }
                else if (e.getSource() == searchButton)
                {
	                // The search button doubles as a stop button: while a population runs it
	                // cancels it, otherwise it starts a query rooted at the current directory if
	                // the field is not empty.
	                if (continuePopulation)
	                	cancelAction();
	                else
	                {
	                	String t = searchField.getText();
	                	if (t!=null && t.length()>0)
	                		populateList(new LibraryQuery(t, currentDirectory));
	                }
                }
                else if (e.getSource() == browseButton)
                {
                	File f = browseForFile();
                	if (f!=null)
                		fileSelected(f.getName(), f, null);
                }
                else if (e.getSource() == viewListItem)
                {
                	// The two check box items are kept mutually exclusive by hand before the mode
                	// changes.
                	viewListItem.setSelected(true);
                	viewIconsItem.setSelected(false);
                	setViewMode(LIST_MODE);
                }
                else if (e.getSource() == viewIconsItem)
                {
                	viewListItem.setSelected(false);
                	viewIconsItem.setSelected(true);
                	setViewMode(ICON_MODE);
                }
            }
        };

        Color bkgnd;

	/**
	 * Returns the parent of the current LibraryObject, or null when nothing is being browsed, the
	 * current view is a query, getParent throws, or the parent (or the object it wraps) is in
	 * specialFoldersParents; so inside a special folder, back never climbs above the home entries.
	 */
	private Object getBackButtonObject()
	{
		if (currentDirectory!=null)
		{
			LibraryObject parent = null;
			if (currentDirectory instanceof LibraryObject)
			{
				try
				{
					parent = ((LibraryObject)currentDirectory).getParent();
				}
				catch (Exception e)
				{
					parent = null;
				}
			}
			if (parent==null || specialFoldersParents.contains(parent) || specialFoldersParents.contains(parent.getObject()))
				return null;
			else
				return parent;
		}
		else
			return null;
	}

    private void updateControls()
    {
    	// Home is offered whenever something other than the home view is shown, except when there
    	// is one special folder and no parent to go back to, because the home view then already
    	// lists that folder's contents.
    	boolean test = currentDirectory!=null && !currentDirectory.equals(homeDirectory);
    	if (test && specialFolders.size()==1)
    		if (getBackButtonObject()==null)
    			test = false;
    		
    	homeButton.setEnabled(test);
		backButton.setEnabled(test && getBackButtonObject()!=null);
		// Back is hidden rather than merely disabled when there is no parent to return to.
		backButton.setVisible(getBackButtonObject()!=null); // Hide the button if not used
    	if (test)
    	{
    		String cdir = "";
    		if (currentDirectory instanceof LibraryObject)
    			cdir = ((LibraryObject)currentDirectory).getName();
    		else if (currentDirectory instanceof LibraryQuery)
    		{
    			// Query results are labelled with the localized prefix followed by the query text.
    			cdir = Messages.getString("LibraryPanel.SearchResultLabel") + ((LibraryQuery)currentDirectory).getQuery();
    		}
    		currentLabel.setText(cdir);
    	}
    	else
    		currentLabel.setText("");
    }
    
    /**
     * Set once the first layout with a visible list width has run update.
     */
    boolean layedout = false;
    
	public void layout() 
	{
			// createLabel sizes labels from the viewport width, so the first population waits
			// until the viewport's width is greater than zero.
			if (!layedout && (scrollingList.getViewport().getVisibleRect()).getWidth() > 0.0)
			{ 
				update(); 
				layedout = true; 
			} 
				
		super.layout();
	}

	public void update() 
	{
		// Resetting to -1 makes getViewMode read the mode from preferences again.
		viewMode = -1;
		// Folders are rebuilt each time so preference changes take effect; the list itself is
		// refreshed here only when the home view is showing.
		buildFolders();
		
		if (currentDirectory==null)
			populateList(null);
    }

	int viewMode = -1;
	private void updateListMode()
	{
		int mode = getViewMode();
    	// Icon mode wraps cells horizontally into a grid; list mode stacks them in one column.
    	if (mode == ICON_MODE)
    		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    	else
    		list.setLayoutOrientation(JList.VERTICAL);
    	// A negative fixed height makes the list take each row's height from the renderer;
    	// updateUI reinstalls the UI delegate so cell sizes are recalculated for the new
    	// orientation.
    	list.setFixedCellHeight(-1);
    	list.updateUI();
	}
    
    private void buildFolders()
    {
		// Order matters: buildSpecialFolders adds the File folders and records their parents while
		// every entry is still a File, and only then are the optional library objects appended.
		specialFolders.clear();
		specialFoldersParents.clear();
		buildSpecialFolders();
		if (isShouldShowPics())
            specialFolders.add(new Pics4LearningLibraryObject(this));         
		if (allowIPhoto())
			specialFolders.add(new IPhotoLibraryObject(this, "iPhoto"));
    }
    
    boolean allowSearching = true;
	boolean shouldShowPics = true;
	boolean picsConnected = false;
	boolean picsConnectionTested = false;
	
	/**
	 * Opens a connection to the given address; any failure, including a malformed address, is
	 * reported once through ErrorManager and returns false.
	 */
	private boolean testConnection(String host)
    {
    	try
    	{
 			URL url = new URL(host);
    		URLConnection connection = url.openConnection();
    		connection.connect();
    		return true;
    	}
    	catch (Exception e)
    	{
    		ErrorManager.printOnce(e);
    		return false;
    	}
    }
	
	/**
	 * Used to determine if the library is working... 
	 */
	public boolean isAvailable()
	{
		// Only an existing but empty model counts as unavailable; before the model is built this
		// returns true.
		if (model!=null && model.getSize()==0)
			return false;
		return true;
	}
    
    private final boolean isShouldShowPics() 
    {
    	if (!allowPics4Learning())
    		return false;
    	// The connection is tested once per panel and the result is cached, so a failed test is
    	// not retried on later calls.
    	if (!picsConnectionTested)
    	{
    		picsConnectionTested = true;
    		picsConnected = testConnection("http://www.pics4learning.com");
	    	if (!picsConnected)
	    	{
	    		String cmsg = conPanel.getMsg();
	    		if (cmsg==null)
	    			cmsg = "";
				// The indexOf check stops repeated failures from appending the same error twice.
				if (cmsg.indexOf(PICS_CONNECTION_ERROR)==-1)
					cmsg += PICS_CONNECTION_ERROR;
				conPanel.setMsg(cmsg);
	    	}
    	}
    	return picsConnected;
	}

	/**
	 * Override to add test....
	 */
	protected boolean allowSearching()
	{
		return true;
	}
	
	protected boolean allowPics4Learning()
	{
		return true;
	}
	protected boolean allowIPhoto()
	{
		// The preference defaults to on; even then the library is offered only when
		// IPhotoUtilities reports it available.
		if (PreferenceManager.roaming.getBoolean(KEY_IPHOTO, true))
			return IPhotoUtilities.isIPhotoAvailable();
		return false;
	}
	
	/**
	 * A URL containing a question mark is treated as a listing to browse rather than a file to
	 * add; for example "list?cat=2" counts as a query while "cat.jpg" does not.
	 */
	private boolean urlIsQuery(URL url)
	{
		String s = url.toString();
		if (s.indexOf("?")!=-1)
			return true;
		return false;
	}

    /**
     * Search request that holds the query text and the directory it was started from.
     */
    class LibraryQuery
    {
         String query;
         Object parent;
         Comparator defaultComparator;
         
         LibraryQuery(String query, Object parent)
         {
			this.query = query;
			// Searching from a results view reuses that query's parent, so a query's parent is
			// never another query and repeated searches stay rooted at the same folder.
			if (parent instanceof LibraryQuery)
				parent = ((LibraryQuery)parent).getParent();
			this.parent = parent;
         }
         public String getQuery()
         {
         	return query;
         }
         public Object getParent()
         {
         	return parent;
         }
         
         public Comparator getPreferredComparator()
         {
         	// The comparator is created on first use and then kept for this query.
         	if (defaultComparator==null)
				defaultComparator = new LibraryFileLabelComparator();
         	return defaultComparator;
         }
    }

    // Preferences
    public static String KEY_MYDOCUMENTS = "library.mydocuments", 
    	KEY_MYPICTURES = "library.mypictures",
    	KEY_ANIMATIONS = "library.animations",
    	KEY_BUTTONS = "library.buttons",
    	KEY_CLIPART = "library.clipart",
    	KEY_PHOTOS = "library.photo",
    	KEY_IPHOTO = "library.iphoto",
    	KEY_DIRECTORIES = "library.directories";
    JMenu viewMenu;
    JCheckBoxMenuItem viewListItem;
	JCheckBoxMenuItem viewIconsItem;
    
    public void buildSpecialFolders()
    {
    	// Each folder preference defaults to enabled; a folder is added only if it exists and is
    	// readable, and missing media directories are skipped.
    	if (PreferenceManager.roaming.getBoolean(KEY_MYDOCUMENTS, true) && MiscIO.mydocuments!=null)
		{
			File f = new File(MiscIO.mydocuments);
			if (f.exists() && f.canRead())
				specialFolders.add(f);
		}
		if (PreferenceManager.roaming.getBoolean(KEY_MYPICTURES, true) && MiscIO.mypictures!=null)
		{
			File f = new File(MiscIO.mypictures);
			if (f.exists() && f.canRead())
				specialFolders.add(f);
		}
		if (PreferenceManager.roaming.getBoolean(KEY_ANIMATIONS, true))
		{
			File f = MiscIO.getMediaDirectory("Animations");
			if (f!=null && f.exists() && f.canRead())
				specialFolders.add(f);
		}
		if (PreferenceManager.roaming.getBoolean(KEY_BUTTONS, true))
		{
			File f = MiscIO.getMediaDirectory("Buttons");
			if (f!=null && f.exists() && f.canRead())
				specialFolders.add(f);
		}
		if (PreferenceManager.roaming.getBoolean(KEY_CLIPART, true))
		{
			File f = MiscIO.getMediaDirectory("Clip Art");
			if (f!=null && f.exists() && f.canRead())
				specialFolders.add(f);
		}
		if (PreferenceManager.roaming.getBoolean(KEY_PHOTOS, true))
		{
			File f = MiscIO.getMediaDirectory("Photos");
			if (f!=null && f.exists() && f.canRead())
				specialFolders.add(f);
		}
		//Custom Folders
		String libKey = KEY_DIRECTORIES;
		// Every value in the directories preference family is the path of a user-added folder; the
		// keys are not used, and folders are added in Properties enumeration order.
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		while (e.hasMoreElements())
		{
			String s = props.getProperty((String)e.nextElement());
			File f = new File(s);
			if (f.exists() && f.canRead())
				specialFolders.add(f);
		}

		for (int i=0;i<specialFolders.size();i++)
		{
			// buildFolders clears both vectors before calling this method, so every entry here is
			// a File and the cast holds.
			File f = (File)specialFolders.get(i);
			specialFoldersParents.add(f.getParentFile());
		}
    }
    
    /**
     * Override to prevent folders (such as packaged folder formats) from being dragged.
     * Should return true by default.
     * @return boolean
     */
    protected boolean allowDraggingFolders()
    {
    	return true;
    }
    
    /**
     * Builds the UI in rows: a toolbar with home and back, the path label and the connection
     * status first, then the list, then the optional search row, then the add button.
     */
    public LibraryPanel(ApplicationFrame frame) {
    	this.frame =frame;
    	doc = frame.getDocumentManager();
    	selectionModel = frame.getSelectionModel();
        setBorder(roundedBorder);
        
	    // Created before buildFolders, because the connection test there writes its error into
	    // this panel.
	    conPanel = new ConnectionPanel();
	    
		buildFolders();
		bkgnd = MiscAWT.getDarkenedBackgroundColor();
		roundedBorder = new RoundedBorder(bkgnd);
        MiscAWT.tintPanel(this, bkgnd);
        setBackground(UIManager.getColor("Panel.background"));
        setBorder(roundedBorder);
        // Fixes the preferred width at 200 pixels while keeping the computed height.
        Dimension d = getPreferredSize();
        d.width = 200;
        setPreferredSize(d);
        
        ImageIcon homeIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonHome.png"));
        ImageIcon backIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonBackArrow.png"));
        
        backButton = new ToolbarButton(backIcon, null, null);
        homeButton = new ToolbarButton(homeIcon, null, null);
        
        
        backButton.addActionListener(actionListener);
        homeButton.addActionListener(actionListener);
        homeButton.setToolTipText(Messages.getString("LibraryPanel.HomeButtonTooltip"));
        backButton.setToolTipText(Messages.getString("LibraryPanel.BackButtonTooltip"));
        
        // The comparator set here is the default that populate restores for the home view.
        model = new ImageySortedListModel();
        defaultComparator = new LibraryFileLabelComparator();
		model.setComparator(defaultComparator);
        list = new DragListSticker(this,model);
        
        list.setCellRenderer(new LibraryListCellRenderer(this));

        // With HORIZONTAL_WRAP, a visible row count of -1 lets the list fit as many cells in each
        // row as the width allows.
        list.setVisibleRowCount(-1);
        list.setValueIsAdjusting(true);
        // Single selection; the mouse and key handlers below assume at most one selected value.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        list.addListSelectionListener(new ListSelectionListener()
            {
                // Try and find the current selection of the list, and if it is an icon, enable the 'addSticker' button and put
                // the name of the icon on the button
                public void valueChanged(final ListSelectionEvent e)
                {
                    // Get the selected index. If none is selected, disable the addSticker button and reset
                    // the button label. Otherwise, find the selected object (a FileLabel) and place the text
                    // on the button.
                    int ind = list.getSelectedIndex();
                    
                    // No selection disables the button; any selection enables it, and for library
                    // labels the caption switches between opening and adding.
                    if (ind < 0)
                    {
                        addSticker.setEnabled(false);
                        addSticker.setToolTipText(null);
                    } 
                    else 
                    {
                        addSticker.setEnabled(true);
                        
                        
                       	Object sel = list.getSelectedValue();
						if (sel instanceof LibraryFileLabel) 
						{
							LibraryObject o = ((LibraryFileLabel)sel).getLibraryObject();

							if (o.isContainer())
							{ 
								addSticker.setText(OPEN_DIRECTORY);
								addSticker.setToolTipText(Messages.getString("LibraryPanel.OpenDirectoryButtonTooltip"));
							} 
							else
							{
								addSticker.setText(ADD_TO_PAGE);
								addSticker.setToolTipText(Messages.getString("LibraryPanel.AddButtonTooltip"));
							}
						}
                    }        
                }
            }
        ); // Add list selection listener
        
        // Add a mouse listener so that when we double click on an icon, we add it to the doc. Also, if we click on the label,
        // the label must get the click also to select the text. So we forward those click on to the icon label object
        
        list.addMouseListener(new MouseAdapter()
            {
            	// Cells are painted by renderer labels that are not in the component tree, so
            	// events are forwarded by hand: the point is shifted into the cell's coordinates,
            	// dispatched to the label, then shifted back so later listeners see the original
            	// point.
            	private void delegateMouseEvent(MouseEvent me)
            	{
            		Object[] ob = list.getSelectedValues();
	            	if (ob.length!=1) return;
	            	// Only single clicks are forwarded, and only when exactly one value is
	            	// selected; the cell is repainted because the label may have changed.
	            	if (me.getClickCount() == 1 && ob[0] instanceof LibraryFileLabel) 
                    {
                        int s = list.getSelectedIndex();
                        
                        Rectangle r = list.getCellBounds(s,s);
                        
                        LibraryFileLabel l = (LibraryFileLabel) ob[0];

                        me.translatePoint(-r.x, -r.y);
                        l.dispatchEvent(me);
                        me.translatePoint(r.x, r.y);
                        
                        list.repaint(r);
                    }
            	}
            	
                public void mouseClicked(MouseEvent me)
                {
                    super.mouseClicked(me);
                    Object[] ob = list.getSelectedValues();
	            	if (ob.length!=1) return;
                    // A double click acts like the add button through the shared action listener
                    // and is consumed, so it is not forwarded to the label.
                    if (me.getClickCount() == 2) 
                    {
                        actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_FIRST, ob[0].toString()));
                        me.consume();
                        return;
                    }
                    delegateMouseEvent(me);
                }
                public void mousePressed(MouseEvent me)
                {
                    super.mousePressed(me);
                    delegateMouseEvent(me);
                }
                public void mouseReleased(MouseEvent me)
                {
                    super.mouseReleased(me);
                    delegateMouseEvent(me);
                }
                public void mouseEntered(MouseEvent me)
                {
                    super.mouseEntered(me);
                    delegateMouseEvent(me);
                }
                public void mouseExited(MouseEvent me)
                {
                    super.mouseExited(me);
                    delegateMouseEvent(me);
                }
            }
        );
        
        list.addMouseMotionListener(new MouseMotionAdapter()
	        {
				private void delegateMouseEvent(MouseEvent me)
				{
					Object[] ob = list.getSelectedValues();
	            	if (ob.length!=1) return;
					if (ob[0] instanceof LibraryFileLabel) 
					{
						int s = list.getSelectedIndex();
						
						Rectangle r = list.getCellBounds(s,s);
						
						LibraryFileLabel l = (LibraryFileLabel) ob[0];
	
						me.translatePoint(-r.x, -r.y);
						l.dispatchEvent(me);
						me.translatePoint(r.x, r.y);
						
						list.repaint(r);
					}
				}
				
	            public void mouseDragged(MouseEvent e) 
	            {
	                super.mouseDragged(e);
	            }
	            
				public void mouseMoved(MouseEvent e)
				{
					super.mouseMoved(e);
					delegateMouseEvent(e);
					// locationToIndex returns the nearest cell, so the tooltip follows the closest
					// item and is cleared only when the list is empty.
					int i = list.locationToIndex(e.getPoint());
					if (i>=0) 
					{
						JLabel obj = (JLabel)model.getElementAt(i);
						list.setToolTipText(obj.getToolTipText());
					}
					else
						list.setToolTipText(null);
				}
	        }
        );
        
        list.addKeyListener(new KeyAdapter()
        	{
        		public void keyReleased(KeyEvent ke)
        		{
                    Object[] ob = list.getSelectedValues();
	            	// Enter acts with zero or one selected value; with none, itemSelected returns
	            	// without doing anything.
	            	if (ob.length>1) return;
	            	
        			if (ke.getKeyCode() == KeyEvent.VK_ENTER) 
        			{
                        actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_FIRST, ke.toString()));
                        ke.consume();
                        return;
                    }
        		}
        	}
        );
        
        scrollingList = new JScrollPane();
        scrollingList.setViewportView(list);
        
        // No horizontal scrolling, because createLabel sizes cells to the viewport width.
        scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        addSticker = new JButton(OPEN_DIRECTORY);
        addSticker.setEnabled(false);
        addSticker.addActionListener(actionListener);
        addSticker.setToolTipText(null);
        
        //
        // Add the search field and button
      
        searchField = new JTextField();
        searchField.addKeyListener(new KeyListener()
        	{
				public void keyTyped(KeyEvent e)
				{
				}

				public void keyPressed(KeyEvent e)
				{
				}

				public void keyReleased(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ENTER) 
		        	{
                		String t = searchField.getText();
                		// Enter in the field starts a search from the current directory; an empty
                		// field does nothing.
                		if (t!=null && t.length()>0)
                			populateList(new LibraryQuery(t, currentDirectory));
		        	}
					
				}
        	}
        );
        
        ImageIcon searchIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearch.png"));
        searchButton = new JButton(searchIcon);
        searchButton.setToolTipText(Messages.getString("LibraryPanel.SearchButtonTooltip"));
        searchButton.addActionListener(actionListener);
        
        browseButton = new JButton(Messages.getString("LibraryPanel.BrowseButton"));
        browseButton.setToolTipText(Messages.getString("LibraryPanel.BrowseButtonTooltip"));
        browseButton.addActionListener(actionListener);
        browseButton.setOpaque(false);
        searchButton.setOpaque(false);
        
        JToolBar searchPanel = new JToolBar();
        searchPanel.setFloatable(false);
        searchPanel.setLayout(new GridBagLayout());
        GridBagConstraints searchConstraints = new GridBagConstraints();
        
        searchConstraints.gridheight = 1;
        searchConstraints.gridwidth = 1;
        searchConstraints.gridx = 0;
        searchConstraints.gridy = 0;
        searchConstraints.fill = GridBagConstraints.NONE;
        searchConstraints.weightx = 0.0;
        // The browse button is added with the default constraints; the field's weight of 1 makes
        // it take all spare width between the two buttons.
        searchPanel.add(browseButton);
        searchConstraints.gridx++;
        searchConstraints.fill = GridBagConstraints.HORIZONTAL;
        searchConstraints.weightx = 1.0;
        searchPanel.add(searchField, searchConstraints);
        searchConstraints.fill = GridBagConstraints.NONE;
        searchConstraints.weightx = 0.0;
        searchConstraints.gridx++;
        searchPanel.add(searchButton, searchConstraints);
        
        searchPanel.setBorder(new EmptyBorder(0,0,0,0));
        searchPanel.setBackground(bkgnd); 
        searchPanel.setOpaque(true);
        
	        MiscAWT.tintPanel(searchPanel, bkgnd);
        
        JToolBar weeToolbar = new JToolBar();
        weeToolbar.setFloatable(false);
        weeToolbar.setBorder(new EmptyBorder(0,0,0,0));
        weeToolbar.setBackground(bkgnd); 
        homeButton.setOpaque(true);
        backButton.setOpaque(true);
        weeToolbar.add(homeButton);
        weeToolbar.add(backButton);
        weeToolbar.setOpaque(true);
        
        MiscAWT.tintPanel(weeToolbar, bkgnd);
        
        // When OSTricks.usingMac is false, the toolbar and search buttons get the rounded button
        // UI.
        if (!OSTricks.usingMac)
        {
	        backButton.setUI(new RoundedXPButtonUI());
	        homeButton.setUI(new RoundedXPButtonUI());
	        searchButton.setUI(new RoundedXPButtonUI());
        }
        
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5,5,3,0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        add(weeToolbar,gbc);
        gbc.gridx++;
        
        // The path label takes the spare width of the first row, pushing the connection panel to
        // the right.
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        add(currentLabel,gbc);
        
        gbc.gridx++;
		gbc.weightx = 0.0;
		add(conPanel,gbc);
        
		
		gbc.insets = new Insets(3,5,3,5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
        // The list spans all three columns and takes all the vertical slack.
        gbc.gridwidth = 3;
        gbc.weightx = 0.0;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weighty = 1.0;
        add(scrollingList, gbc);
        // Calls the overridable hook during construction to decide whether the search row exists.
        if (allowSearching()) {
	        gbc.gridy++;
	        gbc.weighty = 0.0;
	        gbc.gridwidth = 3;
	        add(searchPanel, gbc);
        }
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        // The add button sits in its own row at its natural size.
        add(addSticker,gbc);
        
        MiscAWT.tintPanel(this, bkgnd);
    }

	/**
	 * The View submenu is built on the first call and reused afterwards; each call attaches it to
	 * the given menu, after a separator when requested, and both items share the action listener
	 * that switches modes.
	 */
	public void addViewControls(JMenu menu, boolean seperate)
	{
		if (viewMenu==null)
		{
			viewMenu = new JMenu(Messages.getString("LibraryPanel.ViewMenu"));
			viewListItem = new JCheckBoxMenuItem(Messages.getString("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem = new JCheckBoxMenuItem(Messages.getString("LibraryPanel.ViewMenuItemIconView"));
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);
			int mode = getViewMode();
			viewListItem.setSelected(mode==LIST_MODE);
			viewIconsItem.setSelected(mode==ICON_MODE);
			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
		}
		if (seperate)
			menu.addSeparator();
		menu.add(viewMenu);
	}
				
    private String populateList(final Object d)
    {
		// Cancels any running population, then queues the work on the event thread and returns
		// null at once. The queued task marks population as running, starts a new icon-loading
		// thread, fills the list through populate, and then clears both flags so that thread can
		// exit once no label is left to update.
		cancelAction(); //Cancel the previous search
		Runnable updateList = new Runnable()
	    {
	    	public void run()
	    	{
				conPanel.start();
		    	continuePopulation = true;
		    	continueToUpdate = true;
				// The search field is disabled while the list fills and enabled again afterwards.
				searchField.setEnabled(false);
				Thread ut = new Thread(updateIconRunnable);
				ut.start();
				populate(d);
				continuePopulation = false;
				continueToUpdate = false;
				conPanel.stop();
				searchField.setEnabled(true);
				updateControls();
	    	}
			    	
	    };
	    SwingUtilities.invokeLater(updateList);
		return null;
	}

	public void cancelAction()
	{
		// Clears the flag that populate checks between steps and cancels any search in progress;
		// both the search button and every new populateList call go through here.
		continuePopulation = false;
		searchCancellable.cancel();
	}
    
    /**
     * Runs on the event thread through populateList. It clears the list, takes its entries from a
     * query, a library container or the special folders, wraps each one in a label, and adds them
     * in one batch, returning early at each checkpoint once cancelled.
     */
    protected void populate(Object d)
    {
    	if (!continuePopulation) return;
    	synchronized (synchronizationLock)
		{
	    	// Reference comparison: the previous directory is recorded only when moving somewhere
	    	// different.
	    	if (d!=currentDirectory)
	    		lastDirectory = currentDirectory;
			list.setSelectedIndex(-1);
	    	list.clearSelection();
	    	model.removeAllElements();
	    	updateListMode();
	    	Object[] dlist = null;
	    	Strings directoryStrings = null;
	    	// Null or HOME_KEY selects the home view; anything else is a query, a library object,
	    	// or an unsupported type that is reported to standard error and leaves the list empty.
	    	if (d!=null && d!=HOME_KEY)
	    	{
		    	if (d instanceof LibraryQuery)
		    	{
		    		try
					{
		    			currentDirectory = d;
			    		model.setComparator(((LibraryQuery)d).getPreferredComparator());
		    			String query = ((LibraryQuery)d).getQuery().toLowerCase();
		    			//If the parent is a default folder, search ALL the folders 
		    			Vector v = new Vector();
		    			searchCancellable.reset();
		    			Object queryParent = ((LibraryQuery)d).getParent();
		    			// A query started from the home view, or from anything other than a
		    			// library object, searches every special folder in turn and merges the
		    			// results.
		    			if (!(queryParent instanceof LibraryObject))
		    			{
		    				Object[] folders = specialFolders.toArray();
		    				for (int i=0;i<folders.length;i++)
			    			{
			    				LibraryObject lo = createLibraryObject(folders[i]);
			    				LibraryObject[] result =  lo.searchChildren(query, model, true, searchCancellable);
			    				if (result!=null && result.length>0)
			    					v.addAll(Arrays.asList(result));
			    			}
		    			}
		    			else
		    			{
		    				LibraryObject lo = (LibraryObject)queryParent;
		    				LibraryObject[] result =  lo.searchChildren(query, model, true, searchCancellable);
		    				if (result!=null && result.length>0)
		    					v.addAll(Arrays.asList(result));
		    			}
			    				
		    			// A cancelled search stops here, before its partial results are shown.
		    			if (!continuePopulation) return;
		    			if (v.size()>0)
		    				dlist = v.toArray();
					}
					catch (Exception e)
					{
						// Any failure during the search is printed and leaves dlist null, so the
						// list stays empty.
						e.printStackTrace();
					}
		    	}
		    	else if (d instanceof LibraryObject)
		    	{
		    		// Only containers are browsed; a leaf returns here with the list already
		    		// cleared.
		    		if (!((LibraryObject)d).isContainer())
		    			return;
	    			currentDirectory = d;
	    			model.setComparator(((LibraryObject)d).getPreferredComparator());
	    			dlist = ((LibraryObject)d).listChildren(model);
		    	}
		    	else
		    	{
		    		if (d instanceof ExtendedURL)
		    		{
		    			ExtendedURL eu = (ExtendedURL)d;
		    			System.err.println(eu.getName() + " " + eu.getURL().toString());
		    		}
		    		System.err.println("Unable to build library from object type " + d.getClass());
		    	}
	    	}
	    	else
	    	{
	    		// Use Default folders
	    		model.setComparator(defaultComparator);
	    		dlist = specialFolders.toArray();
	    		currentDirectory = null;
	    		homeDirectory = null;
	    		
	    		// If in default mode, and only one folder exists, list its contents now
	    		if (dlist.length == 1) 
				{
					// With a single special folder, its contents are shown at once; for example, a
					// lone pictures folder lists its pictures instead of one folder icon.
					// currentDirectory stays null, so updateControls still treats this as the home
					// view.
					if (!(dlist[0] instanceof LibraryObject))
						dlist[0] = createLibraryObject(dlist[0]);
					if (dlist[0] instanceof LibraryObject && ((LibraryObject)dlist[0]).isContainer())
					{
						d = dlist[0];
						model.setComparator(((LibraryObject)d).getPreferredComparator());
						dlist = ((LibraryObject)d).listChildren(model);
					}
				}
	    	}
	    	
	    	if (!continuePopulation) return;
	    	
			// When no entries were found, the method returns here and skips the refresh below; the
			// task in populateList still calls updateControls afterwards.
			if (dlist==null && model.getSize()<=0)
	    		return;
	    	
	    	else if (dlist!=null && dlist.length>0)
			{
				// Labels are collected first and then added with one addAll call, so the sorted
				// model receives them together.
				Vector addToModel = new Vector();
				for (int i=0;i<dlist.length;i++)
			    {
						FileLabel l = createLabel(createLibraryObject(dlist[i]), directoryStrings);
						if (l!=null)
							addToModel.add(l);
			    }
				model.addAll(addToModel.toArray());
			}
			if (!continuePopulation) return;
    		updateControls();
    		list.updateUI();
    		list.clearSelection();
    		// Scrolls back to the top so a new view starts at its first item.
    		list.scrollRectToVisible(new Rectangle(0,0,0,0));
		}
    }
    
    private LibraryObject createLibraryObject(Object o)
    {
    	// Wraps raw entries: Files become FileLibraryObjects, URLs and ExtendedURLs become
    	// Pics4LearningLibraryObjects, and library objects pass through. Any other type throws a
    	// RuntimeException naming its class, and null throws a NullPointerException from getClass.
    	if (o instanceof LibraryObject)
    		return (LibraryObject)o;
    	if (o instanceof File)
			return new FileLibraryObject(this, (File)o);
    	if (o instanceof URL)
			return new Pics4LearningLibraryObject(this, (URL)o);
    	if (o instanceof ExtendedURL)
			return new Pics4LearningLibraryObject(this, (ExtendedURL)o);
    	throw new RuntimeException(Messages.getString("LibraryPanel.UnknowLibrayObjectError") + o.getClass());
	}
    
	public int getViewMode() 
	{
		// -1 marks the mode as not yet loaded; the first call reads the preference, which defaults
		// to icon mode.
		if (viewMode==-1)
		{
			viewMode = PreferenceManager.roaming.getInt(MODE_KEY,ICON_MODE);
		}
		return viewMode;
    }
    
    public void setViewMode(int i)
    {
    	// Compares against the current mode before storing the new one; the preference is saved
    	// every time, but the current directory is repopulated only when the mode actually
    	// changed.
    	if (i!=ICON_MODE && i!=LIST_MODE)
    		throw new IllegalArgumentException(Messages.getString("LibraryPanel.IllegalViewModeError") + i);
    
	    	boolean rebuild = false;
	    	if (getViewMode()!=i)
	    		rebuild = true;
	    	viewMode = i; 
	    	PreferenceManager.roaming.setInt(MODE_KEY,viewMode);
	    	
	    	if (rebuild)
	    		populateList(currentDirectory);
	}

    public FileLabel createLabel(LibraryObject obj, Strings strings)
    {
    	// Configures the library object's label for the current mode and sizes it to the viewport.
    	// In icon mode a label is half the visible width less the 2-pixel pad, so a 300-pixel
    	// viewport gives 148-pixel labels, while list mode gives 298; each height gets 5 extra
    	// pixels.
    	int mode = getViewMode();
    	int pad = 2;
    	if (mode==ICON_MODE)
		{
    		// Changes a static size shared by every LibraryFileLabel: half the viewport minus 14
    		// pixels when the viewport is wider than 50, so a 300-pixel viewport gives 136.
    		Dimension o = LibraryFileLabel.iconModeDimension;
    		Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
    		if (vbounds.getWidth()>50.0)
    			o.setSize(((vbounds.getWidth()/2.0)-(pad*7)),o.getHeight());
    		// fillColor is also static, so the mode applies to all labels at once: a white fill
    		// for icons, none for the list.
    		LibraryFileLabel.fillColor = Color.white;
		}
    	else
    		LibraryFileLabel.fillColor = null;
    	
		LibraryFileLabel fl = obj.getLibraryFileLabel();
		Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
        if (mode==ICON_MODE)
        {
        	fl.setVerticalAlignment(SwingConstants.CENTER) ;
        	fl.setHorizontalAlignment(SwingConstants.CENTER) ; 
        	fl.setHorizontalTextPosition(SwingConstants.CENTER);
        	fl.setVerticalTextPosition(SwingConstants.BOTTOM) ;
			vbounds = new Rectangle(vbounds);
			// Icon mode sizes labels from half the visible width, which fits two labels in each
			// row.
			vbounds.setRect(vbounds.x, vbounds.y, vbounds.getWidth()/2.0, vbounds.getHeight());
        }
        else
        {
        	fl.setVerticalAlignment(SwingConstants.CENTER) ;
        	fl.setHorizontalAlignment(SwingConstants.LEADING) ; 
        	fl.setVerticalTextPosition(SwingConstants.CENTER);
        	fl.setHorizontalTextPosition(SwingConstants.TRAILING) ;
        }
	        Dimension p = new Dimension();
	        p.setSize((vbounds.getWidth()-pad),fl.getPreferredSize().getHeight()+5);
	        fl.setPreferredSize(p);
	        p.setSize((vbounds.getWidth()-pad),fl.getMaximumSize().getHeight()+5);
	        fl.setMaximumSize(p);
	        p.setSize((vbounds.getWidth()-pad),fl.getMinimumSize().getHeight()+5);
	        fl.setMinimumSize(p);
	        // The label reports its own actions and its icon updates back to this panel.
	        fl.addActionListener(actionListener);
	        
	        fl.addPropertyChangeListener(labelRepaintListener);
          	return fl;
    	
    }
    
	PropertyChangeListener labelRepaintListener = new PropertyChangeListener()
	{
		// When a label fires iconupdated, its row is repainted if the label is in the model;
		// otherwise the whole list is repainted.
		public void propertyChange(PropertyChangeEvent e) 
		{
			if (e.getPropertyName().equals("iconupdated"))
			{
				list.repaint();
				Object o = e.getSource();
				SortedListModel m = (SortedListModel)list.getModel();
				int i = m.indexOf(o);
				if (i<0)
					list.repaint();
				else
				{
					Rectangle r = list.getCellBounds(i, i);
					list.repaint(r);
				}
			}
		}
    };
	
	/** Set the font size of the icon list.*/
	public void setListFontSize(float s)
	{
			list.setFont(list.getFont().deriveFont(s));
	}
    private void itemSelected(final Point2D p2)
    {
    	// Deferred to the event thread so it reads the selection after the current event is
    	// handled. Containers, directories and query URLs are opened in the list; anything else
    	// goes to fileSelected with the given point, which is null from the button, a double click
    	// and Enter.
    	Runnable r = new Runnable()
    	{
    		public void run()
    		{
		    	if (list.getSelectedIndex()<0)
		            return;
		    	Object sel = list.getSelectedValue();
				if (sel instanceof LibraryFileLabel)
				{
					LibraryObject lo = ((LibraryFileLabel)sel).getLibraryObject();
                    if (lo.isContainer()) 
                    	populateList(lo);
					else
					{
			            fileSelected(lo.getName(), lo.getObject(), p2);
					}

				}
		    	else if (sel instanceof FileLabel)
				{
			    	FileLabel label = ((FileLabel)sel);
			    	File file = label.getFile();
			    	ExtendedURL url = label.getExtendedURL();
			    	if (file!=null)
			    	{
			    		if (file.isDirectory()) 
	                    {
	                        populateList(file);
	                    } 
			    		else 
	                    {
	                        fileSelected(label.getText(),file,p2);
	                    }
			    	}
			    	else if (url!=null)
			    	{
			    		if (urlIsQuery(url.getURL()))
			    			populateList(url);
			    		else
			    			fileSelected(label.getText(), url, p2);
			    	}
				}
    		}
    	};
    	SwingUtilities.invokeLater(r);
	}
    
    /** This is called when a member in the library is clicked on. Override it to provide custom features for a library member.  For example, a Web Library that has 
     * custom traits that should be added to an object.
     */
	protected void fileSelected(final String name, final Object obj, final Point2D p2)
	{
		// Builds visual members on a new thread so that file reading and downloads do not block
		// the interface. URL items show a progress monitor titled with the last path segment, so
		// "/images/cat.jpg" gives "cat.jpg". When a name is given, each member takes it and is
		// flagged as a library member before going to the frame; errors are printed.
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					VisualMember[] m = null;
					if (obj instanceof File)
					    m = VisualMember.createVisualMember((File)obj, null);
					else if (obj instanceof ExtendedURL)
					{
						URL url = ((ExtendedURL)obj).getURL();
						String n = url.getFile();
						if (n.indexOf("/") != -1)
							n = n.substring(n.lastIndexOf("/") + 1, n.length());
						ProgressMonitor pm = frame.showProgressMonitor(n, "Downloading File");
						pm.setProgress(0);
						m = VisualMember.createVisualMember(url, pm);
						pm.setProgress(0);
					    pm.finish();
					}
					if (m!=null && m.length>0)
					{
						if (name!=null)
						{
							for (int i=0;i<m.length;i++)
							{
								m[i].setName(name);
								m[i].setValue("library member", "true",  true);
							}
						}
						frame.add(m, p2, 0);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		t.start();		
	}
	
		/**
		 * Set together with continuePopulation by populateList; the icon thread exits only after
		 * both are false and a pass finds nothing to update.
		 */
		boolean continueToUpdate = true;
        /**
         * Loads icons lazily, at most one per pass, with a 100 ms pause between passes. It first
         * looks in the visible range, for example rows 4 to 11, and updates the first label there
         * that is not updated; only when all of those are done does it take the first pending
         * label anywhere in the model.
         */
        Runnable updateIconRunnable = new Runnable()
        {
			public void run()
			{
				boolean updating = true;
				while (updating)
				{
					if (list!=null)
					{
						try
						{
							int first = list.getFirstVisibleIndex();
							int last = list.getLastVisibleIndex();
							boolean updated = false;
							if (first>=0)
							{
								for (int i=first;i<=last;i++)
								{
									FileLabel f = ((FileLabel)model.getElementAt(i));
									if (f!=null && !f.isUpdated())
									{
										f.updateIcon();
                                        try
                                        {
                                            Rectangle r = list.getCellBounds(i, i);
										}
                                        catch (Exception e)
                                        {
                                        }
										updated = true;
										// Pushing i past the end stops the loop after a single
										// update.
										i = last+1;
									}
								}
							}
							if (!updated)
							{
								int size = model.getSize();
								for (int i=0;i<size;i++)
								{
									FileLabel f = ((FileLabel)model.getElementAt(i));
									if (f!=null && !f.isUpdated())
									{
										f.updateIcon();
										updated = true;
										i = size+1;
									}
								}
							}
							if (!updated && !continuePopulation && !continueToUpdate)
								updating = false;
						}catch (Exception e)
						{
							// Errors are reported once through ErrorManager, and the loop keeps
							// running.
							ErrorManager.printOnce(e);
						}
						
					}
					try 
    				{
    					// The sleep paces the loop; an interruption only yields, and the loop
    					// continues.
    					Thread.sleep(100);
    				} catch (InterruptedException e) 
    				{Thread.yield();}
				}
			}
        };

        /**
         * List that starts file drags from library labels; it holds the panel to reach its frame
         * and its hooks.
         */
        static class DragListSticker extends DragList
        {
            BufferedImage dragImage;
            Cursor cursor;
            Point clickLoc;
            boolean vcpDropEnabled;
            
            final LibraryPanel libraryPanel;
            
            public DragListSticker(LibraryPanel panel, ListModel dm)
            {
                super(dm);
                libraryPanel = panel;
                int iconsize = 128;
                // The drag image buffer is 182 by 128 pixels with alpha, and only its top-left 128
                // by 128 area is drawn into.
                dragImage = new BufferedImage(iconsize+54, iconsize, BufferedImage.TYPE_INT_ARGB);
                vcpDropEnabled = true;
            }
            public void dragGestureRecognized(DragGestureEvent e)
            {
                try
                {
                    Object selected = getSelectedValue();
                    if (selected == null)
                        return;
                    
                    if (selected instanceof LibraryFileLabel)
                    {
                        LibraryFileLabel label = (LibraryFileLabel)selected;

                        LibraryObject lo = label.getLibraryObject();
                        Object obj = lo.getObject();
                        String name = lo.getName();
		    	
                        // Remote items that are not queries are downloaded first so that a local
                        // File can be dragged; if the download fails, obj stays a URL and no drag
                        // starts.
                        if (obj instanceof ExtendedURL)
                        {
                            URL url = ((ExtendedURL)obj).getURL();
                            if (!libraryPanel.urlIsQuery(url))
                            {
                                try
								{
									obj = MiscIO.downloadURL(url, null, null);
								}
								catch (Exception e1)
								{
									e1.printStackTrace();
								}
                            }
                        }
                        if (obj instanceof File)
                        {
                            File file = (File)obj;
                            // Folders are draggable unless allowDraggingFolders is overridden to
                            // refuse them; plain files always are.
                            if (libraryPanel.allowDraggingFolders() || file.isFile())
                            {
	                            // Besides the transferable, the name and library-member flag go
	                            // into the shared static DRAG_HASHTABLE, mirroring what
	                            // fileSelected sets on members added without dragging.
	                            FileTransferable transferable =
	                                new FileTransferable(file, MimeTypes.getMimeType(file), false);
	                             
	                            // Set the attribute to say this is a library member
	                            VisualMember.DRAG_HASHTABLE.put("name", name);
	                            VisualMember.DRAG_HASHTABLE.put("library member", "true");
	                             
	                            // Does the peer support drag images
	                            if (isDragImageSupported())
	                            {
	                                BufferedImage buff = label.getLargePreview();
	                                Graphics2D g = dragImage.createGraphics();
	                                // Clears the 128 by 128 area to transparent, then draws the
	                                // large preview scaled into it at half opacity; the -64,-64
	                                // offset centres it under the cursor.
	                                g.setComposite(AlphaComposite.Clear);
	
	                                g.clearRect(0, 0, 128, 128);
	
	                                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
	                                g.drawImage(buff, 0, 0, 128, 128, null);
	                                g.dispose();
	                                 
	                                dragSource.startDrag(e, null, dragImage, new Point(-64, -64), transferable, this);
	                            }
	                            else
	                                dragSource.startDrag(e, null, transferable, this);
	    
	                            // Saves whether the canvas accepted drops and turns drops on for
	                            // this drag; dragDropEnd restores the saved value. A canvas that
	                            // is not droppable records false.
	                            VisualCanvasPanel vcp = libraryPanel.frame.getVisualCanvasPanel();
	                            if (vcp instanceof DroppableVisualCanvasPanel)
	                            {
	                                vcpDropEnabled = ((DroppableVisualCanvasPanel)libraryPanel.frame.getVisualCanvasPanel()).isDropEnabled();
	                                ((DroppableVisualCanvasPanel)libraryPanel.frame.getVisualCanvasPanel()).setDropEnabled(true);
	                            }
	                            else
	                                vcpDropEnabled = false;
                            }
                        }
                    }
                }
                catch (InvalidDnDOperationException e1)
                {
                    System.err.println(e1.getLocalizedMessage());
                }
            }
            public void dragDropEnd(DragSourceDropEvent e)
            {
                // Restores the canvas drop state saved when the drag started.
                VisualCanvasPanel vcp = libraryPanel.frame.getVisualCanvasPanel();
                if (vcp instanceof DroppableVisualCanvasPanel)
                    ((DroppableVisualCanvasPanel)libraryPanel.frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
            }

            private boolean isDragImageSupported()
            {
                // Reads the toolkit's desktop property; a missing or non-Boolean value counts as
                // unsupported.
                Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
                if(obj != null && obj instanceof Boolean)
                    return ((Boolean) obj).booleanValue();
                return false;
            }
        }
 	
}
