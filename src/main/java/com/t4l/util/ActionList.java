package com.t4l.util;

import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * The ActionList class provides a quick, easy, and standard way to create Actions for use in menus,
 * toolbars, buttons, and so on.  The texts, tooltips and shortcuts of the actions are read from a resource file,
 * keyed by the resource key of each action.  The same AbstractAction can be reused to make a menu item, a
 * contextual menu item or a toolbar button.
 */
public abstract class ActionList
{
     public static int shortcutKeyMask = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
     public static boolean usingMac = System.getProperty( "os.name" ).toLowerCase().indexOf("mac")!=-1;
     public static boolean usingWindows = System.getProperty( "os.name" ).toLowerCase().indexOf("windows")!=-1;

     private static final String CONTEXTUAL_NAME="contextual menu item name";
     /**
      * A key that can be retrieved from the attributes of an action to see what the object was called in the
      * bundle file of the class that contains the action.
      */
     public static final String RESOURCE_NAME="resource name";

     protected final Object synchronizationLock = new Object();

     /**
     * The method should be implemented so that it retrieves the file path to the resource file.
     */
     public abstract String getResourceFilePath();

     /**
     * The method should be implemented such that it retrieves the icon that should be used for the subclass's
     * Action popup arrows
     */
     public abstract ImageIcon getPopupArrowIcon();
     /**
      * These are set during the superclass part of construction, before the subclass's fields are
      * set, so getResourceFilePath and getPopupArrowIcon must not depend on subclass fields.
      */
     public final ImageIcon popupArrow = getPopupArrowIcon();
     public final Strings strings = new Strings(getResourceFilePath());
     public final String openDialogSuffix=strings.get("openDialogSuffix");
     boolean useMenuIcons=false;
     private Vector registeredActions=new Vector();
     final ActionListener actionListener;

     public ActionList(boolean useMenuIcons, ActionListener actionListener){
          this.useMenuIcons=useMenuIcons;
          this.actionListener=actionListener;

          // registeredActions is always empty at this point, so this loop does nothing; actions
          // get the listener when makeAction creates them.
          for(int index=0;index<registeredActions.size();index++)
               ((DefaultAction)registeredActions.get(index)).setActionListener(actionListener);
     }


     /**
     * Create an action that notifies the action listener of this list.
     *
     *@param resourceKey String, a key that will be used to get the other strings
     *@param iconPath String, the path of the icon, or null for an empty icon
     */
     public AbstractAction makeAction(String resourceKey, String iconPath)
     {
          synchronized(synchronizationLock){

               DefaultAction newAction=null;

               String shortDescription = strings.get( resourceKey );
               ImageIcon imageIcon=null;
               
               // A null path gets an empty placeholder icon, so the action always has an icon.
               if( iconPath==null ) imageIcon=new EmptyIcon(32,2);
               else {
                 String alternatePath=null;
                 // On Mac, a "mac"-prefixed version of the icon file is preferred if present
                 if( usingMac ){
                  int i=iconPath.lastIndexOf("/");
                  // The "mac" prefix goes on the file name only, e.g. "img/open.png" becomes
                  // "img/macopen.png".
                  if( i==-1 ) alternatePath=new StringBuffer("mac").append(iconPath).toString();
                  else alternatePath=new StringBuffer(String.valueOf(iconPath.substring(0,i+1))).
                    append("mac").append(iconPath.substring(i+1)).toString();
                 }
               if(alternatePath!=null)
                try{ imageIcon = Tech4Learning.getIcon( alternatePath ); } catch(NullPointerException npe){}

               if(imageIcon==null)
                try{ imageIcon = Tech4Learning.getIcon( iconPath ); } catch(NullPointerException npe){}

               // An icon that cannot be loaded is reported on stderr and replaced with an empty
               // icon, so the menu still builds.
               if( imageIcon==null ){
                  System.err.println(new StringBuffer("The icon path \"").append(iconPath).
                  append("\" didn't link to a valid URL.").toString());
                  imageIcon=new EmptyIcon(32, 2);
               }
              }

               if(imageIcon!=null) imageIcon.setDescription( shortDescription );

               newAction = new DefaultAction( shortDescription, imageIcon );

               newAction.setActionListener(actionListener);
               registeredActions.add( newAction );

               newAction.putValue( Action.SHORT_DESCRIPTION, shortDescription );
               newAction.putValue( RESOURCE_NAME, resourceKey );

               return newAction;
          }
     }

     /**
      * This maps each menu item to its icon, so icons can be put back when menu icons are turned
      * on again. Items are never removed from the map.
      */
     public Hashtable menuItemTable = new Hashtable();

     /**
     * Set whether images are displayed next to the menu items.
     */
     public void setUsingMenuIcons(boolean b){
          synchronized(synchronizationLock){

               useMenuIcons=b;

               if(useMenuIcons){
                    for(Enumeration e=menuItemTable.keys();e.hasMoreElements();){
                         JMenuItem item = (JMenuItem) e.nextElement();
                         ImageIcon icon=(ImageIcon) menuItemTable.get( item );
                         item.setIcon( icon );
                    }
               }
               else{
                    for(Enumeration e=menuItemTable.keys();e.hasMoreElements();){
                         JMenuItem item = (JMenuItem) e.nextElement();
                         item.setIcon( null );
                    }
               }
          }
     }

     /**
     * Returns whether menu icons for actions should be used.
     */
     public boolean isUsingMenuIcons(){
          synchronized(synchronizationLock){
               return useMenuIcons;
          }
     }

     /**
     * Make a ToolbarButton that opens a popup menu with the given actions.
     *@param button AbstractAction, the action of the button itself
     *@param items AbstractAction[], the actions of each menu item
     *@param opensDialog boolean[], flag to set to display if the menu item opens a dialog
     *       (so it adds the fact that it opens a dialog)
     *@param small boolean, whether to make a small button
     *@return ToolbarButton
     */
     public ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] items, boolean[] opensDialog, boolean small)
     {
          synchronized(synchronizationLock){
               ToolbarButton main=this.makeToolbarButton(button, small, false);
               JPopupMenu popupMenu=new FixedPopupMenu(main.getName());

               JMenuItem[] i=new JMenuItem[items.length];

               for(int index=0;index<i.length;index++){
                    i[ index ]=new JMenuItem( items[ index ] );
                    if( usingWindows ){
                       // On Windows the basic UI and menu font are forced, so popup items look
                       // like menu items.
                       i[index].setUI( new BasicMenuItemUI() {} );
                       i[index].setFont( UIManager.getFont( "Menu.font" ) );
                    }

                    String resourceKey=(String) items[index].getValue( RESOURCE_NAME );

                    if(resourceKey!=null){

                         String s=strings.get(new StringBuffer(String.valueOf(resourceKey)).append("Popup").
                         toString());

                         if(s!=null) i[index].setText(s);
                    }

                    // This lookup runs even when resourceKey is null, in which case the key
                    // becomes "nullTip".
                    String toolTipText=strings.get( new StringBuffer(String.valueOf(resourceKey)).append("Tip").
                    toString());

                    if(toolTipText==null){
                            toolTipText=(String) items[index].getValue(Action.SHORT_DESCRIPTION);
                    }

                    i[index].setToolTipText( toolTipText );

                    // opensDialog must be at least as long as items, or this throws an
                    // out-of-bounds exception.
                    if(opensDialog[index]){
                         String s=i[index].getText();
                         s=new StringBuffer(String.valueOf(s)).append(openDialogSuffix).toString();
                         i[index].setText(s);
                    }
                    popupMenu.add(i[index]);
               }

               main.setPopupMenu( popupMenu );
               return main;
          }
     }

     /**
     * Makes a toolbar button for the given action.
     *@return ToolbarButton
     */
     public ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle){
          synchronized(synchronizationLock){
               String resourceKey= (String) action.getValue(RESOURCE_NAME);
               ToolbarButton newButton;
               if(smallButton) newButton=new ToolbarButton(action, 2, false, toggle);
               else newButton=new ToolbarButton(action, 5, false, toggle);

               // The button is built before this check, but it is thrown away when the key is
               // missing.
               if(resourceKey==null) throw new IllegalArgumentException( "Could not create a ToolbarButton with"+
                                                                       " the AbstractAction provided: there "+
                                                                       "was no resource key available." );

               // The button label is taken from the first key found: "<key>Button", then
               // "<key>Menu", then "<key>".
               String buttonName=strings.get(new StringBuffer(String.valueOf(resourceKey)).append("Button").toString());

               if(buttonName==null) buttonName=strings.get(new StringBuffer(String.valueOf(resourceKey)).
               append("Menu").toString());

               if(buttonName==null) buttonName=strings.get(resourceKey);

               newButton.setText(buttonName);
               String toolTipText=strings.get(new StringBuffer(String.valueOf(resourceKey)).
               append("Tip").toString());

               if(toolTipText==null) toolTipText=(String) action.getValue(Action.SHORT_DESCRIPTION);
               newButton.setToolTipText(toolTipText);

               return newButton;

          }
     }

     /**
     * Make a ToolbarWidget with a popup menu for additional functionality.
     *@param button AbstractAction the basic function
     *@param items AbstractAction[] the actions of each menu item
     *@param opensDialog boolean[] the array of flags for marking a menu item as opening a dialog
     *@return ToolbarWidget
     */
     public ToolbarWidget makeToolbarWidgetPopup(AbstractAction button, AbstractAction[] items, boolean[] opensDialog)
     {
          synchronized(synchronizationLock){
               ToolbarWidget main=this.makeToolbarWidgetButton(button, false);
               JPopupMenu popupMenu=new FixedPopupMenu(main.getName());

               JMenuItem[] i=new JMenuItem[items.length];

               for(int index=0;index<i.length;index++){
                    i[ index ] = new JMenuItem( items[ index ] );

                    String resourceKey=(String) items[index].getValue(RESOURCE_NAME);

                    if(resourceKey!=null) {
                         String s=strings.get(
                         new StringBuffer(String.valueOf(resourceKey)).append("Popup")
                         .toString());

                         if(s!=null) i[index].setText(s);
                    }

                    if(opensDialog[index]){
                         String s=i[index].getText();
                         s=new StringBuffer(String.valueOf(s)).append(openDialogSuffix).toString();
                         i[index].setText(s);
                    }
                    popupMenu.add(i[index]);
               }

               main.setPopupMenu( popupMenu );
               return main;
          }
     }

     /**
     * Get a ToolbarWidget for the given action.
     *@param action AbstractAction
     *@param smallButton boolean
     *@return ToolbarWidget
     */
     public ToolbarWidget makeToolbarWidgetButton(AbstractAction action, boolean smallButton){
          synchronized(synchronizationLock){
               String resourceKey=(String) action.getValue(RESOURCE_NAME);
               ToolbarWidget button=new ToolbarWidget(action, 15, 15);

               if(resourceKey==null)
                    throw new IllegalArgumentException( "Could not create a ToolbarButton with"+
                                                         " the AbstractAction provided: there "+
                                                         "was no resource key available." );

               String buttonName=strings.get(
               new StringBuffer(String.valueOf(resourceKey)).append("Button").toString());

               if(buttonName==null) buttonName=strings.get(
                                   new StringBuffer(String.valueOf(resourceKey)).append("Menu").
                                   toString());

               if(buttonName==null) buttonName=strings.get(resourceKey);
               button.setText(buttonName);
               // Unlike makeToolbarButton, no "<key>Tip" lookup is made here; the short
               // description is always used.
               button.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));

               return button;

          }
     }

     public String getContextualMenuItemName(Action action, boolean opensDialog){
          String resourceKey= (String) action.getValue(RESOURCE_NAME);
          String text = (String)  action.getValue(Action.NAME);
          String contextualMenuString=strings.get(new StringBuffer(String.valueOf(resourceKey)).append("Contextual").toString());

               if(contextualMenuString!=null){
                    text=contextualMenuString;
               }

               if(opensDialog)
                    text=new StringBuffer(String.valueOf(text)).append(openDialogSuffix).toString();

                    return text;
     }


     /**
     * Get a JMenuItem for a contextual menu with the action built-in, without tooltip or icon.
     * @param action Action
     * @param opensDialog boolean
     * @return JMenuItem
     */

     public JMenuItem makeContextualMenuItem(Action action, boolean opensDialog){
          synchronized(synchronizationLock){
               JMenuItem item=new JMenuItem(action);
               String resourceKey= (String) action.getValue(RESOURCE_NAME);

               // The "Untitled" defaults apply when the action has no name.
               if(item.getText()==null) item.setText("Untitled");
               if(item.getName()==null) item.setName("Untitled");
               item.setToolTipText(null);

               // Contextual items never show an icon, whatever setUsingMenuIcons says.
               item.setIcon( null );

               String contextualMenuString=strings.get(
               new StringBuffer(String.valueOf(resourceKey)).append("Contextual").toString());

               if(contextualMenuString!=null){
                    item.setText(contextualMenuString);
               }

               if(opensDialog){
                    String s=item.getText();
                    s=new StringBuffer(String.valueOf(s)).append(openDialogSuffix).toString();
                    item.setText(s);
               }

               return item;
          }
     }

     /**
     * Get a JMenuItem with the action built-in and the shortcut set up.
     * @param action Action
     * @param opensDialog boolean
     * @return JMenuItem
     */
     public JMenuItem makeMenuItem(Action action, boolean opensDialog){
          synchronized(synchronizationLock){
               JMenuItem item=new JMenuItem(action);
               item.setToolTipText(null);

               String resourceKey= (String) action.getValue(RESOURCE_NAME);
               if(item.getText()==null) item.setText("Untitled");
               if(item.getName()==null) item.setName("Untitled");

               // Every icon is recorded even while icons are off, so setUsingMenuIcons(true) can
               // show them later.
               if(action.getValue(Action.SMALL_ICON)!=null)
                    menuItemTable.put( item, action.getValue(Action.SMALL_ICON) );

               if(!useMenuIcons) item.setIcon( null );

               String shortcutString=strings.get(new StringBuffer(String.valueOf(resourceKey)).append("Shortcut").toString());

               if(shortcutString!=null)
               if(shortcutString!=null){
               // Only the first character names the key; for example "S" gives the menu shortcut
               // plus S, and "Sx" gives the shortcut plus Shift plus S.
               char shortcutKey=shortcutString.charAt(0);

               KeyStroke ks=KeyStroke.getKeyStroke(new StringBuffer(String.valueOf(shortcutKey)).toString());

               if(usingWindows&&ks!=null){
                int i=ks.getKeyCode();
                item.setMnemonic(i);
               }

               int extraMask=0;

               // A shortcut string longer than one character also needs the shift key
               if(shortcutString.length()>1) extraMask=1;
               // Mask 1 is InputEvent.SHIFT_MASK; it is added to the platform's menu shortcut
               // mask.
               item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask+extraMask));
               }

               String nameString=strings.get(new StringBuffer(String.valueOf(resourceKey)).append("Menu").toString());

               if(nameString!=null){
                    item.setText(nameString);
               }

               if(opensDialog){
                    String s=item.getText();
                    s=new StringBuffer(String.valueOf(s)).append(openDialogSuffix).toString();
                    item.setText(s);
               }

               return item;
          }
     }
}
