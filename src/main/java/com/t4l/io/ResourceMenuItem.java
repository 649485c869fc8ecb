package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.io.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A JMenuItem that is associated with a Resource.
 * <code>ResourceMenuItem</code>s use ActionEvents to open their associated
 * URL or FileName. If the URL can be opened, then that is done; otherwise
 * attempts are made to open the ResourceMenuItem's file name. If that fails, the user
 * is given a dialog asking whether they would like to open the item's Backup
 * URL.
 * 
 */
public class ResourceMenuItem extends JMenuItem
{
    /**
     * Return the menu item's URL, if any.
     * 
     * @return The item's URL, if it was constructed using an item URL.
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Return the menu item's file name, if any.
     * 
     * @return The item's file name, if it is associated with a file.
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * One listener instance is shared by every item; it recovers the item from the event source,
     * so it must only be registered on ResourceMenuItems or the cast fails.
     */
    static private ActionListener actionListener = new ActionListener()
    {
        /**
         * ResourceMenuItems use ActionEvents to open their associated URL or file.
         * If neither can be opened, the user is asked to locate the file or,
         * if a backup URL exists, to open it in the default browser.
         */
        public void actionPerformed(ActionEvent e)
        {
            // The cast assumes the event came from a ResourceMenuItem, which holds because only
            // the private constructor adds this listener.
            ResourceMenuItem src = (ResourceMenuItem) e.getSource();
            URL url = src.getURL();

            // attempt to open the URL
            if (url != null && OSTricks.openURL(url))
            {
                // that worked, no need to continue
                return;
            }

            // the URL isn't defined or couldn't be opened

            // try to find the file
            String fileName = src.getFileName();
            // Reached when the URL is null or failed to open; for an item built from a URL,
            // fileName is null here, because setURL clears it.
            File file = MiscIO.findFile(fileName, System.err);

            // A found file that the OS refuses to open falls through to the dialog just like a
            // missing one.
            if (file != null && OSTricks.openFile(file))
            {
                // that worked, no need to continue
                return;
            }

            // the file name doesn't exist or couldn't be opened
            url = src.getBackupURL();

            // A parent frame is used only when the item sits in a Frame; a dialog window or no
            // ancestor gives null.
            Frame frame = getFrame(src);

            // With no owning frame, a bare JFrame is made only so the dialog shows the application
            // icon; without an icon image, null is passed on.
            if (frame == null && Tech4Learning.frameIconImage != null)
            {
                frame = new JFrame();
                frame.setIconImage(Tech4Learning.frameIconImage);
            }

            // The key keeps the misspelling "resouce"; changing it would orphan every stored
            // answer already saved under the old key.
            String key = new StringBuffer().append(
                    "resouceMenuItem.findFile:").append(fileName).toString();

            if (url != null)
            {
                // Option indices matter: the switch below maps 0, 1 and 2 to cancel, locate and go
                // online, so reordering this array changes behaviour.
                String[] options = { Messages
                        .getString("ResourceMenuItem.Cancel"), //$NON-NLS-1$
                        Messages.getString("ResourceMenuItem.LocateFile"), //$NON-NLS-1$
                        Messages.getString("ResourceMenuItem.GoOnline") //$NON-NLS-1$
                };

                int result = MessageDialog
                        .showDialog(
                                frame,
                                Messages
                                        .getString("ResourceMenuItem.DialogTitle"), //$NON-NLS-1$
                                MessageDialog.WARNING_ICON,
                                new StringBuffer()
                                        .append(
                                                Messages
                                                        .getString("ResourceMenuItem.MissingFile1")).append(fileName) //$NON-NLS-1$
                                        .append(
                                                Messages
                                                        .getString("ResourceMenuItem.MissingFile2")).append(options[1]) //$NON-NLS-1$
                                        .append(
                                                Messages
                                                        .getString("ResourceMenuItem.MissingFile3")) //$NON-NLS-1$
                                        .toString(),
                                null,
                                options,
                                null,
                                key,
                                null,
                                true);

                // Any other result, such as the dialog being closed, matches no case and does
                // nothing.
                switch (result)
                {
                case 0: // cancel
                    // Cancelling removes the stored answer under the key, so the dialog is asked
                    // again next time rather than remembered.
                    PreferenceManager.roaming.remove(key);
                    break;

                case 1: // locate file
                    file = MiscIO.letUserLocateFile(frame, fileName);
                    if (file != null)
                    {
                        OSTricks.openFile(file);
                    }
                    break;

                case 2: // go online
                    // If the backup URL also fails to open, control breaks out and nothing further
                    // happens.
                    if (OSTricks.openURL(url))
                    {
                        return;
                    }
                    break;
                }
            }
            else
            {
                // Here index 0 is "locate file" and index 1 is OK; only 0 triggers an action.
                String[] options = {
                        Messages.getString("ResourceMenuItem.LocateFile"), //$NON-NLS-1$
                        Messages.getString("ResourceMenuItem.OK") //$NON-NLS-1$
                };

                int result = MessageDialog
                        .showDialog(
                                frame,
                                Messages
                                        .getString("ResourceMenuItem.DialogTitle"), //$NON-NLS-1$
                                MessageDialog.WARNING_ICON,
                                new StringBuffer()
                                        .append(
                                                Messages
                                                        .getString("ResourceMenuItem.FileMissing1")).append(fileName) //$NON-NLS-1$
                                        .append(
                                                Messages
                                                        .getString("ResourceMenuItem.FileMissing2")).append(options[0]) //$NON-NLS-1$
                                        .append(
                                                Messages
                                                        .getString("ResourceMenuItem.FileMissing3")) //$NON-NLS-1$
                                        .toString(),
                                null,
                                options,
                                null,
                                key,
                                null,
                                true);

                if (result == 0)
                {
                    file = MiscIO.letUserLocateFile(frame, fileName);
                    if (file != null)
                    {
                        OSTricks.openFile(file);
                    }
                }
            }
        }

        // Returns null unless the nearest window ancestor is a Frame.
        private Frame getFrame(ResourceMenuItem src)
        {
            Object obj = SwingUtilities.getWindowAncestor(src);

            if (obj instanceof Frame)
            {
                return (Frame) obj;
            }
            else
            {
                return null;
            }
        }
    };

    String fileName;

    URL url;

    URL backupURL;

    /**
     * Create a new MenuItem that isn't associated with a URL. The <CODE>setURL</CODE>
     * method should be called after this constructor in order to associate
     * a URL with this item.
     * 
     * @param menuItemName The name of the menu item.
     * @param shortcut The keyboard shortcut for the menu item.
     * 
     * @see #setURL
     */
    private ResourceMenuItem(String menuItemName, KeyStroke shortcut)
    {
        // Accelerator and listener are set here so every public constructor gets both before the
        // URL or file is assigned.
        super(menuItemName);

        this.setAccelerator(shortcut);
        
        this.addActionListener(actionListener);
    }

    /**
     * Create a new MenuItem that opens the given URL.
     * 
     * @param menuItemName The name of the menu item.
     * @param url The URL that this menu item is associated with.
     * @param shortcut The keyboard shortcut for the menu item.
     */
    public ResourceMenuItem(String menuItemName, URL url, KeyStroke shortcut)
    {
        this(menuItemName, shortcut);

        setURL(url);
    }

    /**
     * Set the item's backup URL.
     * 
     * @param url The URL that should be opened if this item's URL is unavailable.
     */
    public void setBackupURL(URL url)
    {
        backupURL = url;
    }

    /**
     * Get the item's backup URL.
     * 
     * @return The URL that should be opened if this item's URL is unavailable.
     */
    public URL getBackupURL()
    {
        return backupURL;
    }

    /**
     * Create a new MenuItem that is associated with the given file name or
     * URL depending on input string. If a URL is specified, then the ResourceMenuItem
     * will attempt to open that URL. If a file name is specified, then the
     * constructor will attempt to find the file. If the file
     * can't be found and <code>disableIfMissing</code> is true, the menu item
     * is disabled.
     * 
     * @param menuItemName The name of the menu item.
     * @param fileName The URL or file name that this menu item is associated
     * with.
     * @param shortcut The keyboard shortcut for the menu item.
     * @param disableIfMissing Should the menu item be disabled if the file
     * can't be found?
     */
    public ResourceMenuItem(String menuItemName, String fileName, KeyStroke shortcut,
            boolean disableIfMissing)
    {
        // Delegates with no failsafe file name.
        this(menuItemName, fileName, null, shortcut, disableIfMissing);
    }

    /**
     * Create a new MenuItem that is associated with the given file name, failsafe
     * file name, or URL depending on input string. If a URL is specified, then the ResourceMenuItem
     * will attempt to open that URL. If a file name is specified, then the
     * constructor will attempt to find the file. If the file
     * can't be found then the constructor will attempt to find the failsafe file name. If
     * neither file can be found and <code>disableIfMissing</code> is true, the menu item
     * is disabled.
     * 
     * @param menuItemName The name of the menu item.
     * @param fileName The URL or file name that this menu item is associated
     * with.
     * @param failsafeFileName A file name that will be used if fileName can't be found.
     * @param shortcut The keyboard shortcut for the menu item.
     * @param disableIfMissing Should the menu item be disabled if the file
     * can't be found?
     */
    public ResourceMenuItem(String menuItemName, String fileName, String failsafeFileName, KeyStroke shortcut,
            boolean disableIfMissing)
    {
        this(menuItemName, shortcut);

        // Text that starts with a known URL prefix and parses becomes a URL; anything else,
        // including a malformed URL, is treated as a file name.
        URL url = getURL(fileName);
        if (url == null)
        {
            // hmm, it must be a file
            setFileName(fileName);
            // Passing null for the stream suggests no search output here, unlike the listener,
            // which passes System.err.
            File theFile = MiscIO.findFile(fileName, null);
            if (theFile == null && failsafeFileName != null)
            {
                theFile = MiscIO.findFile(failsafeFileName, null);
                if (theFile != null)
                {
                    // The failsafe name replaces fileName only when that file is actually found;
                    // otherwise the original name stays for the missing-file dialog.
                    setFileName(failsafeFileName);
                }
            }
            // The item is disabled only when both lookups fail and the caller asked for it; an
            // item holding a URL is never disabled here.
            if (theFile == null && disableIfMissing)
            {
                setEnabled(false);
            }
        }
        else
        {
            setURL(url);
        }
    }

    /**
     * Set the item to be associated with a particular file name.
     * 
     * @param fileName The file name that this menu item is associated with.
     */
    public void setFileName(String fileName)
    {
        // A file name and a URL are mutually exclusive: setting one clears the other.
        this.fileName = fileName;

        url = null;
    }

    /**
     * Set the item to be associated with a particular URL.
     * 
     * @param url The URL that this menu item is associated with.
     */
    public void setURL(URL url)
    {
        this.url = url;

        fileName = null;
    }

    /**
     * Prefixes are compared against the lowercased text, so entries must be lowercase; "https:" is
     * not listed and is treated as a file name.
     */
    static private String[] URLPrefixes = { "http:/", "file:/", "mailto:" };

    /**
     * Returns a URL assuming that the input string has the correct syntax.
     * If the input string doesn't start with any of the following substrings
     * then the input isn't interpreted as a URL:
     * <ul>
     * <li>"http:/"
     * <li>"file:/"
     * <li>"mailto:"
     * </ul>
     * If any of the above substrings are found, then the following constructor is
     * called:
     * 
     * <blockquote>
     * <code>URL url = new URL(text);</code>
     * </blockquote>
     * 
     * @param text The String to parse as a URL.
     * @return a URL or null if the string doesn't look like a URL or isn't a valid URL.
     * 
     * @see java.net.URL#URL
     */
    static public URL getURL(String text)
    {
        boolean likely = false;
        // A null text throws NullPointerException here.
        String lower = text.toLowerCase();
        for (int i = 0; i < URLPrefixes.length; i++)
        {
            if (lower.startsWith(URLPrefixes[i]))
            {
                likely = true;
                break;
            }
        }

        if (!likely)
        {
            return null;
        }

        // the prefix looks right, but the URL constructor may still reject the text
        try
        {
            return new URL(text);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is logged and reported as null, so callers fall back to file
            // handling.
            ErrorManager.println(e);

            return null;
        }
    }
}
