/*
 * Builds a side panel for browsing image and text files for the WebBlender frame. It has a home
 * view that lists the enabled special folders and a folder view that lists one directory's
 * subfolders and accepted files. The back and home buttons, double-click, Enter and the action
 * button all lead to itemSelected or populateList. populateList clears the model, refills it from
 * the chosen directory, updates the title through updateControls, and starts a background thread
 * that loads each label's icon in turn. buildSpecialFolders rebuilds the special-folder vectors
 * from roaming preferences; they decide what home shows and where back stops. A chosen file goes
 * to the frame's addClipart, and dragging a file enables drops on the frame's preview while the
 * drag lasts.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WebBlenderLibraryPanel_Org extends JPanel {
  
  Strings strings;
  Strings labelstrings;
  /**
   * Action button text shown when the selected item is a directory; ADD_TO_PAGE is shown for a
   * file.
   */
  String OPEN_DIRECTORY = "Open";
  String ADD_TO_PAGE = "Add to Page";
  
  WebBlenderFrame frame;
  DocumentManager doc;
  SelectionModel selectionModel;
  
  /**
   * populateList treats null or this field's string as a request for the home view of special
   * folders.
   */
  String HOME_KEY = "home";
  
  JButton homeButton;
  JButton backButton;
  JLabel currentLabel = new JLabel("Library");
  
  JScrollPane scrollingList;
  DragListSticker list;
  SortedListModel model;
  String[] groups;
  
  /**
   * Directory currently listed, or null while the home view of special folders is shown.
   */
  File currentDirectory;
  /**
   * Set only when exactly one special folder exists; that folder then acts as home, and
   * updateControls disables home and back while it is listed.
   */
  String homeDirectory = null;
  
  /**
   * Roots shown in the home view. specialFoldersParents holds each root's parent, so back shows
   * home instead of climbing above a root.
   */
  protected Vector specialFolders = new Vector();
  protected Vector specialFoldersParents = new Vector();
  
  /**
   * Combines the shared graphic filter with a txt/rtf suffix filter; populateList consults it only
   * for files that ImageUtilities does not accept.
   */
  FilenameFilter combinedFilter = new CombinedFilenameFilter(
          new FilenameFilter[] {
            Tech4Learning.GRAPHIC_FILEFILTER, 
            new SuffixFileFilter(new String[] {"txt", "rtf"}) 
          }, "Supported Images");
  
  
  /**
   * Its text and enabled state follow the list selection; pressing it opens the selected folder or
   * adds the selected file.
   */
  JButton addSticker;
  
  /**
  Default size of icons in the list. Defaults to 32x32
  */
  int DEFAULT_ICON_SIZE = 32;
  /**
   * Serializes populateList runs, so one listing's clear and refill cannot interleave with
   * another's.
   */
  private final Object synchronizationLock = new Object();
  RoundedBorder roundedBorder;
  
  ChangeListener changeListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      e.getSource();
      frame.getSelectionModel();
    }
  };
  /**
   * The action button and list activation (double-click or Enter post an event whose source is the
   * list) go to itemSelected; back climbs one level; home returns to the special-folder view.
   */
  ActionListener actionListener = new ActionListener () {
    public void actionPerformed (ActionEvent e) {
      if (e.getSource() == addSticker)
      {
        itemSelected ( null);
      }
      else if (e.getSource() == list)
      {
        itemSelected ( null);
      }
      else if (e.getSource() == backButton)
      {
        if (currentDirectory != null)
        {
          File parent = currentDirectory.getParentFile();
          // Example: from root /p/Photos the parent /p is in specialFoldersParents, so home is
          // shown instead of /p; a null parent at a file-system root also shows home.
          if (!specialFoldersParents.contains(parent) && parent != null)
          {
            populateList(parent.getAbsolutePath());
          }
          else
          {
            WebBlenderLibraryPanel_Org.this.populateList(null);
          }
        }
      }
      else if (e.getSource() == homeButton)
      {
        populateList(null);
      }
    }
  };
  Color bkgnd;

  private void updateControls()
  {
    // Example: with homeDirectory /p/Photos and that folder listed, test is false, so both buttons
    // are disabled and the title is blank.
    boolean test = currentDirectory != null && !currentDirectory.getAbsolutePath().equals(homeDirectory);
    homeButton.setEnabled(test);
    backButton.setEnabled(test);
    if (test)
    {
      // The title defaults to the directory's own name, which is also the lookup key below.
      String cdir = currentDirectory.getName();
      // the parent's index.properties may hold a localized name for this directory
      try
      {
        if (labelstrings == null)
        {
          labelstrings = new Strings();
        }
        // A missing or unreadable file throws here and is swallowed, leaving the plain name as the
        // title.
        PropertyResourceBundle rb = new PropertyResourceBundle(new FileInputStream(currentDirectory.getParentFile()+File.separator+"index.properties"));
        labelstrings.setResourceBundle(rb);
        if (labelstrings != null)
        {
          String localized = labelstrings.get(cdir);
          if (localized != null)
          {
            cdir = localized;
          }
        }
      }
      catch (FileNotFoundException ex)
      {
      }
      catch (IOException ex)
      {
      }
      currentLabel.setText(cdir);
    }
    else
    {
      currentLabel.setText("");
    }
  }

  /**
   * Rebuilds the special folders from current preferences but refreshes the list only in the home
   * view; an open folder stays listed.
   */
  public void update()
  {

    buildSpecialFolders();
    if (currentDirectory == null)
    {
      populateList(null);
    }
  }
  
  /**
   * Adds readable roots in this order: My Documents, My Pictures, then the Animations, Buttons,
   * Clip Art and Photos media folders, each behind a preference that defaults to true. Then come
   * the readable paths in the webblender.library.directories preference family.
   */
  protected void buildSpecialFolders() {
    specialFolders.clear();
    specialFoldersParents.clear();
    if (PreferenceManager.roaming.getBoolean("webblender.library.mydocuments", true) && MiscIO.mydocuments != null)
    {
      File f = new File(MiscIO.mydocuments);
      if (f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }
    if (PreferenceManager.roaming.getBoolean("webblender.library.mypictures", true) && MiscIO.mypictures != null)
    {
      File f = new File(MiscIO.mypictures);
      if (f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }
    if (PreferenceManager.roaming.getBoolean("webblender.library.animations", true))
    {
      // A null result is skipped along with missing or unreadable folders.
      File f = MiscIO.getMediaDirectory("Animations");
      if (f != null && f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }
    if (PreferenceManager.roaming.getBoolean("webblender.library.buttons", true))
    {
      File f = MiscIO.getMediaDirectory("Buttons");
      if (f != null && f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }
    if (PreferenceManager.roaming.getBoolean("webblender.library.clipart", true))
    {
      File f = MiscIO.getMediaDirectory("Clip Art");
      if (f != null && f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }
    if (PreferenceManager.roaming.getBoolean("webblender.library.photos", true))
    {
      File f = MiscIO.getMediaDirectory("Photos");
      if (f != null && f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }

    String libKey = "webblender.library.directories";
    Properties props = PreferenceManager.roaming.getFamily(libKey);

    // Each value in the family is taken as a path; keys serve only to fetch values.
    Enumeration e = props.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      String s = props.getProperty(key);
      File f = new File(s);
      if (f.exists() && f.canRead())
      {
        specialFolders.add(f);
      }
    }
    
    // Filled after all roots so that index i of both vectors refers to the same folder.
    for (int i = 0; i < specialFolders.size(); i++)
    {
      File f = (File) specialFolders.get(i);
      specialFoldersParents.add(f.getParentFile());
    }
    
  }

  /**
   * Registers the listeners, lays out the toolbar, title, list and action button in a two-column
   * grid, and shows the home view.
   */
  public WebBlenderLibraryPanel_Org ( WebBlenderFrame frame, DocumentManager doc, SelectionModel selectionModel ) {
    this.frame = frame;
    this.doc = doc;
    this.selectionModel = selectionModel;
    
    setBorder(roundedBorder);
    buildSpecialFolders();
    
    // The darkened background is shared by the border, the toolbar and the panel tint.
    bkgnd = MiscAWT.getDarkenedBackgroundColor();
    roundedBorder = new RoundedBorder(bkgnd);
    MiscAWT.tintPanel(this, bkgnd);
    setBackground(UIManager.getColor("Panel.background"));
    setBorder(roundedBorder);



    // Keeps the preferred height the layout reports but fixes the width at 200 pixels.
    Dimension d = getPreferredSize();
    d.width = 200;
    setPreferredSize(d);
    
    // Icons are loaded relative to the WebBlenderLibraryPanel class.
    ImageIcon homeIcon = ImageUtilities.getIcon(WebBlenderLibraryPanel.class.getResource("resources/buttonHome.png"));
    ImageIcon backIcon = ImageUtilities.getIcon(WebBlenderLibraryPanel.class.getResource("resources/buttonBackArrow.png"));
    
    backButton = new JButton(backIcon);
    homeButton = new JButton(homeIcon);

    
    backButton.addActionListener(actionListener);
    homeButton.addActionListener(actionListener);
    frame.getSelectionModel().addChangeListener(changeListener);
    
    model = new SortedListModel();
    list = new DragListSticker(this, model);
    list.setCellRenderer(new ListCellRendererUI());
    list.setVisibleRowCount(4);
    list.setValueIsAdjusting(true);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new ListSelectionListener(){
      // With no selection the action button is disabled; otherwise its text shows Open for a
      // folder label and Add to Page for a file label.
      public void valueChanged(ListSelectionEvent e)
      {
        int ind = list.getSelectedIndex();
        if (ind < 0)
        {
          addSticker.setEnabled(false);
        }
        else
        {
          addSticker.setEnabled(true);
          Object sel = list.getSelectedValue();
          if (sel instanceof FileLabel)
          {
            File file = ((FileLabel)sel).getFile();
            if (file.isDirectory())
            {
              addSticker.setText(OPEN_DIRECTORY);
            }
            else
            {
              addSticker.setText(ADD_TO_PAGE);
            }
          }
        }
      }
    });
    list.addMouseListener(new MouseAdapter ()
    {
      public void mouseClicked(MouseEvent me)
      {
        // Acts only when exactly one item is selected, so a double-click on empty space or a
        // cleared selection does nothing.
        Object ob[] = list.getSelectedValues();
        if (ob.length != 1)
        {
          return;
        }
        if (me.getClickCount() == 2)
        {
          // The list is the event source so actionListener routes it to itemSelected; the command
          // text is not read there.
          actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ob[0].toString()));
          me.consume();
        }
      }
    });
    list.addKeyListener(new KeyAdapter ()
    {
      public void keyReleased(KeyEvent ke)
      {
        Object ob[] = list.getSelectedValues();
        if (ob.length != 1)
        {
          return;
        }
        // Enter on key release activates the item just as a double-click does.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER)
        {
          actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ob[0].toString()));
          ke.consume();
        }
      }
    });

    scrollingList = new JScrollPane(list);
    scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // Starts disabled with Open text until a selection exists.
    addSticker = new JButton(OPEN_DIRECTORY);
    addSticker.setEnabled(false);
    addSticker.addActionListener(actionListener);
    
    JToolBar weeToolbar = new JToolBar();
    weeToolbar.setFloatable(false);
    weeToolbar.setBackground(bkgnd);
    
    homeButton.setOpaque(false);
    backButton.setOpaque(false);
    weeToolbar.add(homeButton);
    weeToolbar.add(backButton);
    
    MiscAWT.tintPanel(weeToolbar, bkgnd);
    
    // Row 0 holds the toolbar and the title, which takes the spare width; row 1 is the list
    // spanning both columns and all extra height; row 2 holds the unstretched action button.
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
    add(weeToolbar, gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    add(currentLabel, gbc);
    
    gbc.insets = new Insets(3,5,3,5);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weighty = 1;
    add(scrollingList, gbc);

    gbc.gridy = 2;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    add(addSticker, gbc);

    MiscAWT.tintPanel(this, bkgnd);
    try
    {
      // An exception from the first listing is swallowed so construction still completes.
      populateList(null);
    }
    catch (Exception ex)
    {
    }
  }
  
  
  /**
   * Returns null on every path; callers use it for its effects. A missing path or a non-directory
   * returns with the list emptied and currentDirectory unchanged.
   */
  private String populateList(String d)
  {
    synchronized (synchronizationLock)
    {
      // Stops the icon thread started by the previous listing before the model is cleared and
      // updateIconVector replaced; that thread checks once per item, so it may finish one more
      // icon first.
      continueToUpdate = false;
      list.clearSelection();
      model.removeAllElements();
    
      File dlist[] = null;
      Strings directoryStrings = null;
  
      if (d == null || d == HOME_KEY)
      {
        dlist = (File[])specialFolders.toArray(new File[specialFolders.size()]);
        currentDirectory = null;
        homeDirectory = null;
        
        // Example: with only Photos enabled, dlist has length 1, so Photos becomes homeDirectory
        // and is listed by a recursive call; Java monitors are reentrant, so the nested lock does
        // not block.
        if (dlist.length == 1)
        {
          homeDirectory = dlist[0].getAbsolutePath();
          return populateList(homeDirectory);
        }
      }
      else
      {
        File dir = new File(d);
        if (!dir.exists())
        {
          return null;
        }
        if (!dir.isDirectory())
        {
          return null;
        }
        dlist = dir.listFiles();
        currentDirectory = dir;
      
        try
        {
          if (strings == null)
          {
            strings = new Strings();
          }
          // This directory's index.properties supplies the strings each FileLabel receives; if it
          // is absent, directoryStrings stays null.
          PropertyResourceBundle rb = new PropertyResourceBundle(new FileInputStream(currentDirectory+File.separator+"index.properties"));
          strings.setResourceBundle(rb);
          directoryStrings = strings;
        }
        catch (FileNotFoundException ex)
        {
        }
        catch (IOException ex)
        {
        }
      }
      // Runs after currentDirectory and homeDirectory are set, since its enable test reads both.
      updateControls();
    
    
      // listFiles returns null on an I/O error; the list then stays empty and no icon thread
      // starts.
      if (dlist == null)
      {
        
  
        return null;
      }

      updateIconVector = new Vector();
      for (int i = 0, n = dlist.length; i < n; i++)
      {
        File file = dlist[i];
        String name = file.getName();
      
        // Hidden files and the folder's index icon file are never listed.
        if (file.isHidden() || name.equals(FileLabel.INDEX_ICON))
        {
          continue;
        }
      
        // Folders and files that ImageUtilities accepts are listed; anything else must pass
        // combinedFilter.
        if (file.isDirectory() || ImageUtilities.accepts(file))
        {
          FileLabel label = new FileLabel(file, directoryStrings);
          model.add(label);
        }
        else if (combinedFilter.accept(file.getParentFile(), file.getName()))
        {
          FileLabel label = new FileLabel(file, directoryStrings);
          model.add(label);
        }
      }
      // The icon queue is copied from the model after all adds, so it follows the model's final
      // order.
      for(int i = 0; i < model.getSize(); i++)
      {
        updateIconVector.add(model.getElementAt(i));
      }
      list.updateUI();


      // Clears the selection and scrolls to the top on the event thread, after events already
      // queued.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          list.clearSelection();
          list.scrollRectToVisible(new Rectangle(0,0,0,0));
        }
      });
      // Set again only after updateIconVector is replaced, so a previous thread that sees the flag
      // true still stops on the vector identity check.
      continueToUpdate = true;
      Thread t = new Thread(updateIconRunnable);
      t.start();
      return null;
    }
  }
  /**
   * Derives a font of the given point size from the list's current font.
   */
  public void setListFontSize(float s){
    list.setFont(list.getFont().deriveFont(s));
  }
  /**
   * Each model element is cast to FileLabel. For a positive size, each icon is wrapped once in a
   * ScaledIcon and scaled by s/32; for example, s = 48 gives 1.5. Zero or negative sizes only
   * store the field.
   */
  public void setListIconSize(int s){
    DEFAULT_ICON_SIZE = s;
    Icon labelIcon;
    if (DEFAULT_ICON_SIZE > 0) {
      int size = list.getModel().getSize();
      ScaledIcon scaledIcon = null;
      for (int i = 0; i < size; ++i) {
        FileLabel item = (FileLabel)list.getModel().getElementAt(i);
        labelIcon = item.getIcon();
        // The labels' icons are made 32 pixels wide; they are wrapped once and then rescaled.
        if (!(labelIcon instanceof ScaledIcon))
          item.setIcon(labelIcon = new ScaledIcon(labelIcon));
        scaledIcon = (ScaledIcon)labelIcon;
        scaledIcon.setScale(s / 32f);
      }
    }
  }

  /**
   * Does nothing without a selection; a folder is opened in place, and a file goes to fileSelected
   * with p2, which every call here passes as null.
   */
  private void itemSelected ( Point2D p2)
  {
    if ( list.getSelectedIndex() < 0)
    {
      return;
    }
    Object sel = list.getSelectedValue();
    if (sel instanceof FileLabel)
    {
      File file = ((FileLabel)sel).getFile();
      if (file.isDirectory())
      {
        populateList(file.getAbsolutePath());
      }
      else
      {
        fileSelected(file, p2);
      }
    }
  }
  
  /**
   * Overridable hook; by default it passes the file and point to the frame's addClipart.
   */
  protected void fileSelected ( File file, Point2D p2)
  {
    frame.addClipart (file, p2);
  }
  /**
   * Volatile so that the icon thread sees a new vector or a cleared flag written by populateList.
   */
  volatile Vector updateIconVector = new Vector();
  volatile boolean continueToUpdate = true;
  Runnable updateIconRunnable = new Runnable()
  {
    // Walks updateIconVector from index 0, loading one icon and repainting per item, until the end
    // or until populateList clears continueToUpdate or replaces updateIconVector.
    public void run()
    {
      // Local reference that the loop compares by identity with the field on every pass.
      Vector v = updateIconVector;
      int c = 0;
      while (continueToUpdate && v == updateIconVector)
      {
        if (c < v.size())
        {
          FileLabel f = (FileLabel)v.get(c);
          f.updateIcon();
          // Repaints the whole list after each icon so items update as their icons load.
          list.repaint();
        }
        else
        {
          break;
        }
        c++;
      }
    }
  };
  /**
   * List subclass that starts file drags and reaches the frame's preview through its owning panel.
   */
  static class DragListSticker extends DragList {

    Point clickLoc;

    /**
     * Preview drop-enabled state saved when a drag starts and restored when it ends.
     */
    boolean vcpDropEnabled;
    final WebBlenderLibraryPanel_Org panel;

    /**
    * Constructs a DragListSticker object to fit the given data model.
    *
    * @param panel the library panel that owns this list
    * @param model a data model for a list
    */
    public DragListSticker(WebBlenderLibraryPanel_Org panel, ListModel model) {
      super(model);
      this.panel = panel;
      vcpDropEnabled = true;
    }

    /**
    * Creates and triggers a drag performing object for resolving gestures.
    *
    * @param e the drag gesture event
    */
    public void dragGestureRecognized(DragGestureEvent e) {
      try
      {
        Object selected = getSelectedValue();
        // Only a selected regular file starts a drag; folders and an empty selection are ignored.
        if (selected != null && selected instanceof FileLabel)
        {
          File file = ((FileLabel)selected).getFile();
          if ( file.isFile())
          {
            FileTransferable transferable = new FileTransferable (file, MimeTypes.getMimeType(file), false);
            dragSource.startDrag(e, DragSource.DefaultMoveDrop, transferable, this);
            // Saves the preview's prior drop state before forcing drops on, for dragDropEnd to
            // restore.
            vcpDropEnabled = ((WebBlenderPreview)panel.frame.getPreview()).isDropEnabled();
            ((WebBlenderPreview)panel.frame.getPreview()).setDropEnabled(true);
          }
        }
      } catch (InvalidDnDOperationException e1) {
        // A drag that cannot start is reported on standard error and otherwise ignored.
        System.err.println(e1.getLocalizedMessage());
      }
    }


    /**
     * Puts back the drop setting saved in dragGestureRecognized.
     */
    public void dragDropEnd (DragSourceDropEvent e)
    {
      ((WebBlenderPreview)panel.frame.getPreview()).setDropEnabled ( vcpDropEnabled);
    }
    /**
    * Indicates whether drag images are supported on the user's system.
    *
    * @return true if drag images are supported, false otherwise
    */
    private boolean isDragImageSupported() {
      // A missing or non-Boolean desktop property counts as unsupported.
      Object supported = Toolkit.getDefaultToolkit().getDesktopProperty(
              "DnD.isDragImageSupported");
      if ((supported != null) && (supported instanceof Boolean))
        return ((Boolean)supported).booleanValue();
      return false;
    }

  } // end DragListSticker class


} // end WebBlenderLibraryPanel_Org class
