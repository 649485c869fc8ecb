/*
 * Shows a modal dialog in which the user logs in to an FTP server, then browses, creates, renames
 * and deletes remote directories before confirming one as the place to save. A card layout holds a
 * login card and a browser card. Each card is built by a nested panel class that creates the
 * widgets and stores them in the dialog's fields. All button, combo, table and mouse events go
 * through a few shared listeners, which the adjustingControls flag silences while the code changes
 * widgets itself. Network work runs on one reusable actionThread, as runnables that read request
 * fields (chdirPath, mkdirPath, rmdirPath, renameOldname/renameNewname) set just before the thread
 * starts. After the modal dialog closes, getResult hands over the open connection, or quits it and
 * returns null.
 */
package com.t4l.io.ftp;

import com.t4l.Misc;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ftp.resources.Messages;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.Toolbar;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Modal, so a caller's setVisible(true) blocks until closeDialog hides the dialog; the caller then
 * reads getResult. Until a login succeeds only the login card shows, and the browser controls
 * assume ftp is non-null.
 */
@SuppressWarnings({ "unchecked", "unused", "serial" })
public class FTPFileDialog extends JDialog {
  // Localized strings are looked up once, when each dialog instance is built.
  String ftpTitle = Messages.getString("FTPFileDialog.FTPTitle");
  String favoritesTitle = Messages.getString("FTPFileDialog.FavoritesTitle");
  String connectionTitle = Messages.getString("FTPFileDialog.ConnectionTitle");
  String hostTitle = Messages.getString("FTPFileDialog.HostLabel");
  String userTitle = Messages.getString("FTPFileDialog.UserNameLabel");
  String passTitle = Messages.getString("FTPFileDialog.PasswordLabel");
  String saveInTitle = Messages.getString("FTPFileDialog.SaveInLabel");
  String saveButtonTitle = Messages.getString("FTPFileDialog.SaveLabel");
  String openButtonTitle = Messages.getString("FTPFileDialog.OpenLabel");
  String deleteFolderWarningTitle = Messages.getString("FTPFileDialog.DeleteDirecotryWarningTitle");
  String deleteFolderWarningMessage = Messages.getString("FTPFileDialog.DeleteDirecotryWarningMessage");

  // Created lazily, the first time the edit-favorites button is pressed, then reused.
  FTPSiteManager manager;
  JFrame frame;
  JPanel cards;
  CardLayout cardLayout;
  JComboBox favorites;
  JTextField hostField;
  JTextField userField;
  JPasswordField passField;
  // Created on the first login and reused for later logins; getResult sets it to null when the
  // dialog closes without saving.
  FTP ftp;
  // Last account loaded from the favorites list; its timeout, connect mode, port and default
  // directory apply at login only while the host field still holds that account's host.
  FTPAccount curaccount;
  JButton editFavoriteButton = new JButton(Messages.getString("FTPFileDialog.EditLabel"));
  JButton loginButton = new JButton(Messages.getString("FTPFileDialog.LoginLabel"));
  JButton saveButton = new JButton(Messages.getString("FTPFileDialog.SaveLabel"));
  JButton openButton = new JButton(Messages.getString("FTPFileDialog.OpenLabel"));
  JButton cancelLoginButton = new JButton(Messages.getString("FTPFileDialog.CancelLabel"));
  JButton cancelSaveButton = new JButton(Messages.getString("FTPFileDialog.CancelLabel"));
  // Path breadcrumbs of the current remote directory, one JLabel per component with "/" at index
  // 0; selecting an entry navigates to that ancestor.
  JComboBox saveDirectory;
  JButton upDirectory;
  JButton newDirectory;
  JButton deleteDirectory;
  // Two columns, a folder icon and an editable directory name; row i always matches entry i of
  // currentDirVector.
  JTable directories;
  JLabel loginLabel = new JLabel(" ");
  JLabel statusLabel = new JLabel(" ");
  // idler spins on the login card and statusIdler on the browser card while work is in progress.
  JIdler idler = new JIdler();
  JIdler statusIdler = new JIdler();
  // Names exactly as the server listed them, in row order; comparing a row's cell with its entry
  // here is how an in-place edit is recognised as a rename.
  Vector currentDirVector = new Vector();
  // Re-entry guard: every listener returns at once while it is true, so item removal, selection
  // and model changes made by code do not fire navigation or renames; every exit path of a
  // listener must reset it.
  boolean adjustingControls = false;
  // Dispatches every button and combo action by event source; the worker branches start a new
  // actionThread only when the previous one has finished, so a click during work is dropped.
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (adjustingControls) {
        return;
      }
      // The guard is raised before stopping the editor, so the commit below does not reach
      // tableModelListener; each branch checks for an edited name itself instead.
      adjustingControls = true;
      // Commits any name being typed into the table model, so the branches below read the edited
      // value rather than the old one.
      if (directories.getCellEditor() != null) {
        directories.getCellEditor().stopCellEditing();
      }
      Object obj = e.getSource();
      if (obj == favorites) {
        // Combo index and sites index line up because sitesList adds names in sites order.
        int i = favorites.getSelectedIndex();
        if (i < 0)
          ;
        else {
          FTPAccount account = (FTPAccount) sites.get(i);
          loadSite(account);
        }
      }
      else if (obj == cancelLoginButton || obj == cancelSaveButton) {
        // While work is running, Cancel clears continueAction so loginRunnable will not switch to
        // the browser, restores the login controls and aborts the transfer; with nothing running
        // it closes the dialog unsaved.
        if (actionThread.isAlive()) {
          continueAction = false;
          loginLabel.setText("");
          loginButton.setEnabled(true);
          idler.stop();
          if (ftp != null) {
            ftp.abort();
          }
        }
        else {
          closeDialog(false);
        }
      }else
      if (obj == saveButton) {
        // Starts regardless of any running action, since saveRunnable only checks for an existing
        // file and closes the dialog.
        actionThread = new Thread(saveRunnable);
        actionThread.start();
      } else
      if (obj == openButton) {
        int r = directories.getSelectedRow();
        Object o = directories.getValueAt(r, 1);
        String oldval = (String) currentDirVector.get(r);
        String newval = null;
        if (o instanceof JLabel) {
          newval = ((JLabel)o).getText();
        } else {
          newval = o.toString();
        }
        // An edited but unsaved name is staged as a rename, which chdirRunnable applies in the
        // current directory before changing directory.
        if (!newval.equals(oldval)) {
          renameOldname = oldval;
          renameNewname = newval;
        }
        // Only a String name leads to navigation. Example: pwd "/www" and name "img" give
        // chdirPath "/www/img/".
        if (o instanceof String) {
          String path = null;
          try {
            path = ftp.pwd();
          } catch (Exception ex) { }
          path += "/" + o + "/";
          chdirPath = path;
          if (!actionThread.isAlive()) {
            actionThread = new Thread(chdirRunnable);
            actionThread.start();
          }
        }
      } else
      if (obj == editFavoriteButton) {
        if (manager == null) {
          manager = new FTPSiteManager(frame);
        }
        // After setVisible returns, sitesList rebuilds the favorites combo from preferences so
        // edits made in the manager show up.
        manager.refresh();
        manager.setVisible(true);
        sitesList();
      } else
      if (obj == loginButton) {
        loginLabel.setText(Messages.getString("FTPFileDialog.LoginStausMessage"));
        // The login button stays disabled until loginRunnable finishes or Cancel is pressed.
        loginButton.setEnabled(false);
        actionThread = new Thread(loginRunnable);
        actionThread.start();
      }else
      if (obj == saveDirectory) {
        // Rebuilds an absolute path from breadcrumb entries 0 to sel. Example: entries "/", "www",
        // "img" with sel 1 give "/" then "/www/"; the root entry adds nothing because path already
        // starts with "/".
        int sel = saveDirectory.getSelectedIndex();
        String path = "/";
        for (int i = 0; i <= sel; i++) {
          if (sel < saveDirectory.getItemCount()) {
            Object o = saveDirectory.getItemAt(i);
            String d = "";
            if (o instanceof JLabel) {
              d = ((JLabel) o).getText();
            } else {
              d = o.toString();
            }
            if (d != "/" && d != "") {
              path += d + "/";
            }
          }
        }
        chdirPath = path;
        if (!actionThread.isAlive()) {
          actionThread = new Thread(chdirRunnable);
          actionThread.start();
        }
      }else
      if (obj == upDirectory) {
        // Early returns skip the reset at the end of the method, so each one clears the guard
        // itself; nothing happens when not connected, when pwd fails or at the root.
        if (ftp == null) {
          adjustingControls = false;
          return ;
        }
        String path = null;
        try {
          path = ftp.pwd();
        } catch (Exception ex) { }
        if (path == null) {
          adjustingControls = false;
          return ;
        }
        if (path.equals("/")) {
          adjustingControls = false;
          return ;
        }
        int r = directories.getSelectedRow();
        if (r > -1) {
          Object o = directories.getValueAt(r, 1);
          String oldval = (String) currentDirVector.get(r);
          String newval = null;
          if (o instanceof JLabel) {
            newval = ((JLabel)o).getText();
          } else {
            newval = o.toString();
          }
          if (!newval.equals(oldval)) {
            renameOldname = oldval;
            renameNewname = newval;
          }
        }
        if (!actionThread.isAlive()) {
          actionThread = new Thread(cdupRunnable);
          actionThread.start();
        }
      }else
      if (obj == newDirectory) {
        // Picks the first free default name. Example: with "UntitledFolder" and "UntitledFolder1"
        // listed, the loop tries UntitledFolder1 then UntitledFolder2, which is used.
        String defaultName = "UntitledFolder";
        int c = 1;
        String defname = defaultName;
        while (currentDirVector.contains(defname)) {
          defname = defaultName + (c++);
        }
        int r = directories.getSelectedRow();
        if (r > -1) {
          Object o = directories.getValueAt(r, 1);
          String oldval = (String) currentDirVector.get(r);
          String newval = null;
          if (o instanceof JLabel) {
            newval = ((JLabel)o).getText();
          } else {
            newval = o.toString();
          }
          if (!newval.equals(oldval)) {
            renameOldname = oldval;
            renameNewname = newval;
          }
        }
        mkdirPath = defname;
        if (!actionThread.isAlive()) {
          actionThread = new Thread(mkdirRunnable);
          actionThread.start();
        }
      }else
      if (obj == deleteDirectory) {
        // With no selected row nothing happens. If the name was edited but not yet renamed on the
        // server, the originally listed name is the one deleted.
        int r = directories.getSelectedRow();
        if (r >= 0) {
          String dir = (String) currentDirVector.get(r);
          Object o = directories.getValueAt(r, 1);
          dir = (String) o;
          String oldval = (String) currentDirVector.get(r);
          String newval = null;
          if (o instanceof JLabel) {
            newval = ((JLabel)o).getText();
          } else {
            newval = o.toString();
          }
          if (!newval.equals(oldval)) {
            dir = oldval;
          }
          int ans = MessageDialog.showQuestionDialog(frame,
              deleteFolderWarningMessage,
              2,
              deleteFolderWarningTitle);
          System.out.println("Button clicked: " + ans);
          // Only an answer of 1 from the question dialog deletes the directory.
          if (ans == 1) {
            rmdirPath = dir;
            if (!actionThread.isAlive()) {
              actionThread = new Thread(rmdirRunnable);
              actionThread.start();
            }
          }
        }
      }
      // Normal exit: lowers the guard for the next event.
      adjustingControls = false;
    }
  };
  // Runs on its own thread: if index.html exists in the current remote directory it asks whether
  // to overwrite; the dialog's modality is switched off while the question shows and restored
  // afterwards. An answer of 1, or no existing file, closes the dialog with save set to true.
  Runnable saveRunnable = new Runnable() {
    public void run() {
      int res = 1;
      if (ftp.exists(null, "index.html")) {
        String msg = Messages.getString("FTPFileDialog.OverwriteExistingSiteWarningMessage");
        setModal(false);
        res = MessageDialog.showQuestionDialog(frame, msg,
            2,
            Messages.getString("FTPFileDialog.OverwriteExistingSiteWarningTitle"));
        setModal(true);
      }
      if (res == 1) {
        closeDialog(true);
      }
    }
  };
  ItemListener itemListener = new ItemListener() {
    public void itemStateChanged(ItemEvent e) {
      if (adjustingControls) {
        return;
      }
      adjustingControls = true;
      Object obj = e.getSource();
      if (obj == favorites) {
        int i = favorites.getSelectedIndex();
        if (i < 0)
          ;
        else {
          FTPAccount account = (FTPAccount) sites.get(i);
          loadSite(account);
        }
      }
      adjustingControls = false;
    }
  };
  // Mirrors the protocol log into the status labels of both cards. Texts longer than 30 characters
  // are cut to 27 plus "...", which makes exactly 30; commands get a "> " prefix.
  FTPListener ftpListener = new FTPListener() {
    public void logCommand(String s) {
      if (s.length() > 30) {
        s = s.substring(0, 27) + "...";
      }
      statusLabel.setText("> " + s);
      loginLabel.setText("> " + s);
    }
    public void logReply(String s) {
      if (s.length() > 30) {
        s = s.substring(0, 27) + "...";
      }
      statusLabel.setText(s);
      loginLabel.setText(s);
    }
    // Shows a running byte count in both labels during a transfer.
    public void bytesTransferred(long count) {
      statusLabel.setText(Messages.getString("FTPFileDialog.TransferredStatusLabel")
          + count + Messages.getString("FTPFileDialog.TransferredStatusBytes"));
      loginLabel.setText(Messages.getString("FTPFileDialog.TransferredStatusLabel")
          + count + Messages.getString("FTPFileDialog.TransferredStatusBytes"));
    }
    public void bytesTransferred(long count, long total) {
      System.out.println("Bytes: " + count + " of " + total);
    }
  };
  // Name cell value seen at the last single click on a selected row; the next click counts as a
  // slow second click only if it finds the identical object there.
  Object cacheObject;
  // A null account only clears curaccount. Otherwise all three fields are blanked first, so a
  // value the account lacks does not carry over from the previous site.
  private void loadSite(FTPAccount account) {
    curaccount = account;
    if (curaccount == null) {
      return ;
    }
    hostField.setText("");
    userField.setText("");
    passField.setText("");
    String s = account.getHost();
    if (s != null) {
      hostField.setText(s);
    }
    s = account.getUser();
    if (s != null) {
      userField.setText(s);
    }
    s = account.getPassword();
    if (s != null) {
      passField.setText(s);
    }
  }
  // Time of the last single click that cached a name, or -1 when none is cached.
  long lastMouseClick = -1L;
  // A slow second click on an already selected name starts editing it, because the editor's click
  // count is set too high to start on its own; a double click opens the directory.
  MouseAdapter mouseAdapter = new MouseAdapter() {
    public void mouseClicked(MouseEvent e) {
      Object obj = e.getSource();
      if (obj == directories) {
        if (e.isPopupTrigger()) {
          return;
        }
        if (e.getClickCount() == 1) {
          long clickTime = lastMouseClick;
          Point pt = e.getPoint();
          int r = directories.rowAtPoint(pt);
          int c = directories.columnAtPoint(pt);
          // Only rows that are selected when the click is handled count toward a slow second
          // click.
          if (!directories.isRowSelected(r)) {
            return ;
          }
          // A click outside the name column resets the timer.
          if (c != 1) {
            lastMouseClick = -1;
            return ;
          }
          // clickTime is the time of the previous click on a name, or -1 when there is none, so a
          // first click gives a gap far outside the window and only caches the value.
          long timex = Math.abs(e.getWhen() - clickTime);
          // Example: clicks at 1000 ms and 1700 ms on the same value give 700, inside the window,
          // so editing starts and the cache is cleared; clicks 100 ms apart are too fast and only
          // re-cache the value.
          if (timex > 200 && timex < 2000 && cacheObject == directories.getValueAt(r, c)) {
            directories.editCellAt(r, c);
            Toolkit.getDefaultToolkit().beep();
            cacheObject = null;
          } else {
            if (r >= 0 && c >= 0) {
              cacheObject = directories.getValueAt(r, c);
            }
          }
          // The timestamp is kept only while a value is cached, so the click that started editing
          // cannot pair with a later one.
          lastMouseClick = (cacheObject == null) ? -1 : e.getWhen();
        }else
        if (e.getClickCount() == 2) {
          Object o = directories.getValueAt(directories.rowAtPoint(e.
              getPoint()), 1);
          // Same navigation as the Open button: pwd + "/" + name + "/", run only if no action is
          // running.
          if (o instanceof String) {
            String path = null;
            try {
              path = ftp.pwd();
            } catch (Exception ex) { }
            path += "/" + o + "/";
            chdirPath = path;
            if (!actionThread.isAlive()) {
              actionThread = new Thread(chdirRunnable);
              actionThread.start();
            }
          }
        }
      }
    }
  };
  // Reacts to a committed edit of a name cell: if the new text differs from the listed name, the
  // rename is staged and renameDirRunnable starts. When the worker is busy the rename stays
  // staged, and the next cdup, chdir or mkdir runnable applies it.
  TableModelListener tableModelListener = new TableModelListener() {
    public void tableChanged(TableModelEvent e) {
      if (adjustingControls) {
        return;
      }
      adjustingControls = true;
      int r = e.getFirstRow();
      if (e.getType() == TableModelEvent.UPDATE) {
        Object o = directories.getValueAt(r, 1);
        String oldval = (String) currentDirVector.get(r);
        String newval = null;
        if (o instanceof JLabel) {
          newval = ((JLabel)o).getText();
        } else {
          newval = o.toString();
        }
        if (!newval.equals(oldval)) {
          renameOldname = oldval;
          renameNewname = newval;
          if (!actionThread.isAlive()) {
            actionThread = new Thread( renameDirRunnable);
            actionThread.start();
          }
        }
      }
      adjustingControls = false;
    }
  };
  // Rebuilds the breadcrumbs from pwd. Example: "/www/img" yields "/", "www", "img", with "img"
  // selected; StringTokenizer skips empty components, so "//" adds nothing. When this runs on
  // actionThread, the combo's action events reach actionListener while that thread is alive, so
  // they start no second chdir.
  private void updateSaveDirectoryList() {
    if (ftp == null) {
      return ;
    }
    String path = null;
    try {
      path = ftp.pwd();
    } catch (Exception ex) { }
    if (path == null) {
      return ;
    }
    saveDirectory.removeAllItems();
    saveDirectory.addItem(new JLabel("/", UIManager.getIcon("FileView.directoryIcon"), JLabel.LEADING));
    StringTokenizer token = new StringTokenizer(path, "/");
    while (token.hasMoreTokens()) {
      String d = token.nextToken();
      if (d != null && d != "") {
        JLabel l = new JLabel(d, UIManager.getIcon("FileView.directoryIcon"), JLabel.LEADING);
        saveDirectory.addItem(l);
      }
    }
    // Selecting the last entry keeps the breadcrumb showing the current directory.
    saveDirectory.setSelectedIndex(saveDirectory.getItemCount() - 1);
    updateControls();
  }
  boolean canWrite = true;
  boolean saveMode = true;
  // Asks the server whether the current directory is writable and narrows the buttons to match. Up
  // is off when only the root breadcrumb exists; Open and Delete need both a selected row and
  // write access; saveMode is true when no row qualifies.
  final void updateControls() {
    statusIdler.start();
    canWrite = ftp.canWrite(null);
    if (saveDirectory.getItemCount() == 1) {
      upDirectory.setEnabled(false);
    }
    else {
      upDirectory.setEnabled(true);
    }
    int r = directories.getSelectedRow();
    if (r >= 0 && canWrite) {
      deleteDirectory.setEnabled(true);
      openButton.setEnabled(true);
      saveMode = false;
    }
    else {
      deleteDirectory.setEnabled(false);
      openButton.setEnabled(false);
      saveMode = true;
    }
    newDirectory.setEnabled(canWrite);
    statusIdler.stop();
  }
  // Cancel buttons are left out, so work in progress can still be cancelled.
  private void setAllButtonsEnabled(boolean b) {
    saveButton.setEnabled(b);
    openButton.setEnabled(b);
    deleteDirectory.setEnabled(b);
    newDirectory.setEnabled(b);
    upDirectory.setEnabled(b);
  }
  // Refills the table from a fresh server listing while keeping currentDirVector index-aligned
  // with the rows. The model listener is detached meanwhile, so row removals and additions are not
  // taken as renames. Rows are removed from the end so indexes do not shift, and a null listing
  // leaves the table empty.
  private void updateDirectoryList() {
    currentDirVector.clear();
    if (directories.getCellEditor() != null) {
      directories.getCellEditor().stopCellEditing();
    }
    DefaultTableModel model = (DefaultTableModel) directories.getModel();
    model.removeTableModelListener(tableModelListener);
    int rowcount = model.getRowCount();
    if (rowcount > 0) {
      for (int i = rowcount - 1; i >= 0; i--) {
        model.removeRow(i);
      }
    }
    String[] dirs = ftp.dir(null, false, true);
    if (dirs != null) {
      for (int i = 0; i < dirs.length; i++) {
        model.addRow(new Object[] {UIManager.getIcon("FileView.directoryIcon"), dirs[i]
        });
        currentDirVector.add(dirs[i]);
      }
    }
    model.addTableModelListener(tableModelListener);
  }
  // Listeners are attached here, but the nested card panels create and assign the host, user and
  // password fields, the favorites combo, the table and the directory buttons. So the dialog is
  // usable only once both panels are built, and the login card shows first.
  public FTPFileDialog(JFrame frame) throws HeadlessException {
    super(frame);
    this.frame = frame;
    setTitle(ftpTitle);
    setModal(true);
    setResizable(false);
    editFavoriteButton.addActionListener(actionListener);
    loginButton.addActionListener(actionListener);
    cancelLoginButton.addActionListener(actionListener);
    cancelSaveButton.addActionListener(actionListener);
    saveButton.addActionListener(actionListener);
    openButton.addActionListener(actionListener);
    editFavoriteButton.setToolTipText(Messages.getString("FTPFileDialog.EditFavoritesButtonTip"));
    loginButton.setToolTipText(Messages.getString("FTPFileDialog.LoginButtonTip"));
    cancelLoginButton.setToolTipText(Messages.getString("FTPFileDialog.CancelLoginButtonTip"));
    saveButton.setToolTipText(Messages.getString("FTPFileDialog.PublishButtonTip"));
    cancelSaveButton.setToolTipText(Messages.getString("FTPFileDialog.CancelPublisingButtonTip"));
    openButton.setToolTipText(Messages.getString("FTPFileDialog.OpenDirectoryButtonTip"));
    cards = new JPanel();
    cardLayout = new CardLayout();
    cards.setLayout(cardLayout);
    cards.add("login", new LoginPanel(this, getRootPane()));
    cards.add("browser", new Browser(this, getRootPane()));
    cardLayout.show(cards, "login");
    setContentPane(cards);
    pack();
    pack();
    setLocationRelativeTo(null);
  }
  // Starts as an unstarted Thread so isAlive is false before any action; each action replaces it
  // with a new thread running one runnable.
  Thread actionThread = new Thread();
  boolean actionRunning = false;
  // Cleared by Cancel so an in-flight login does not switch to the browser card once connect
  // returns.
  boolean continueAction = true;
  // Stores the entered host, user, encrypted password and favorite name as last-used preferences.
  // It then connects and changes to the account's default directory, and on success switches to
  // the browser card. Any connect or chdir failure aborts the connection and shows an error naming
  // the host or the exception message.
  Runnable loginRunnable = new Runnable() {
    public void run() {
      idler.start();
      setAllButtonsEnabled(false);
      continueAction = true;
      if (ftp == null) {
        ftp = new FTP(frame);
        ftp.addFTPListener(ftpListener);
      }
      String h = hostField.getText();
      String u = userField.getText();
      String p = new String(passField.getPassword());
      PreferenceManager.shared.setString("ftp.host.last", h); //$NON-NLS-1$
      PreferenceManager.shared.setString("ftp.user.last", u); //$NON-NLS-1$
      PreferenceManager.shared.setEncryptedString("ftp.pass.last", p); //$NON-NLS-1$
      String fav = (String) favorites.getItemAt(favorites.getSelectedIndex());
      PreferenceManager.shared.setString("ftp.site.last", fav); //$NON-NLS-1$
      ftp.setRemoteHost(h);
      ftp.setLogin(u, p);
      String defaultDir = null;
      if (curaccount != null) {
        // Account settings apply only when the typed host still equals the account's host, so
        // typing another host does not use the saved port or directory.
        if (h.equals(curaccount.getHost())) {
          ftp.setTimeout(curaccount.getTimeout());
          ftp.setConnectMode(curaccount.getConnectMode());
          ftp.setPort(curaccount.getPort());
          defaultDir = curaccount.getDefaultDir();
          // An empty default directory is passed on as null.
          if (defaultDir.length() <= 0) {
            defaultDir = null;
          }
        }
      }
      try {
        ftp.connect();
        ftp.chdir(defaultDir);
      } catch (Exception e1) {
        if (ftp != null) {
          ftp.abort();
        }
        if (e1 instanceof UnknownHostException) {
          ErrorManager.showErrorDialog(new IOException(Messages.getString("FTP.UnknownHost")
              + ": \"" + h + "\""), false, true);
        } else {
          ErrorManager.showErrorDialog(new IOException(Messages.getString("FTP.ConnectionError")
              + ": \"" + e1.getMessage() + "\""), false, true);
        }
      }
      if (continueAction) {
        setAllButtonsEnabled(true);
        // The guard stays up while the breadcrumb combo and the table are refilled, so those
        // changes do not trigger navigation; the default button moves to Save for the browser
        // card.
        if (ftp.isConnected()) {
          adjustingControls = true;
          statusIdler.start();
          cardLayout.show(cards, "browser");
          getRootPane().setDefaultButton(saveButton);
          updateSaveDirectoryList();
          updateDirectoryList();
          updateControls();
          statusIdler.stop();
          adjustingControls = false;
        }
      }
      loginLabel.setText("");
      loginButton.setEnabled(true);
      idler.stop();
    }
  };
  // Any staged rename is applied in the current directory and the listing refreshed before going
  // up, so the edited name is saved where it was typed; the staged names are then cleared.
  Runnable cdupRunnable = new Runnable() {
		public void run() {
			statusIdler.start();
			setAllButtonsEnabled(false);
			if (ftp.isConnected()) {
				if (renameOldname != null && renameNewname != null) {
					String pwd = null;
					try {
						pwd = ftp.pwd();
					} catch (Exception ex) {
					}
					ftp.rename(pwd + "/" + renameOldname, pwd + "/"
							+ renameNewname);
					updateDirectoryList();
				}
				ftp.cdup();
				updateSaveDirectoryList();
				updateDirectoryList();
				updateControls();
				renameOldname = null;
				renameNewname = null;
			}
			setAllButtonsEnabled(true);
			statusIdler.stop();
		}
	};
	// Absolute target path, built by the caller before the thread starts, e.g. "/www/img/".
	String chdirPath = null;
	Runnable chdirRunnable = new Runnable() {
		public void run() {
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				// Stopping the editor here commits a name still being typed. With the guard down,
				// tableModelListener stages it as a rename but does not start a thread, because
				// this one is alive, so the rename below picks it up.
				if (directories.getCellEditor() != null) {
					directories.getCellEditor().stopCellEditing();
				}
				if (renameOldname != null && renameNewname != null) {
					String pwd = null;
					try {
						pwd = ftp.pwd();
					} catch (Exception ex) {
					}
					ftp.rename(pwd + "/" + renameOldname, pwd + "/"
							+ renameNewname);
				}
				ftp.chdir(chdirPath);
				updateSaveDirectoryList();
				updateDirectoryList();
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
				renameOldname = null;
				renameNewname = null;
			}
		}
	};
	// Name of the folder to create in the current directory, set by the New Folder button.
	String mkdirPath = null;
	// Creates the folder, then selects its row, scrolls to it and opens its name for editing so
	// the user can type a real name. Marking the new value as cached with no click time makes a
	// later click on it start a fresh slow-click sequence, and the typed name later goes through
	// the rename path.
	Runnable mkdirRunnable = new Runnable() {
		public void run() {
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				if (renameOldname != null && renameNewname != null) {
					String pwd = null;
					try {
						pwd = ftp.pwd();
					} catch (Exception ex) {
					}
					ftp.rename(pwd + "/" + renameOldname, pwd + "/"
							+ renameNewname);
				}
				try {
					ftp.mkdir(null, mkdirPath);
				} catch (Exception ex) {
				}
				updateDirectoryList();
				int r = currentDirVector.indexOf(mkdirPath);
				directories.setRowSelectionInterval(r, r);
				Object o = directories.getValueAt(r, 1);
				cacheObject = o;
				lastMouseClick = -1;
				scrollToVisible(directories, r, 1);
				directories.editCellAt(r, 1);
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}
	};
	// A staged rename: set when a row's edited name differs from the listed one, applied and
	// cleared by the cdup, chdir and rename runnables.
	String renameOldname;
	String renameNewname;
	// Nothing is sent when either name is missing, the names match or the new name is empty, which
	// is the value editingStopped commits when the row lost its selection.
	Runnable renameDirRunnable = new Runnable() {
		public void run() {
			if (renameOldname == null || renameNewname == null) {
				return;
			}
			if (renameOldname.equals(renameNewname)) {
				return;
			}
			if (renameNewname.length() == 0) {
				return;
			}
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				String pwd = null;
				try {
					pwd = ftp.pwd();
				} catch (Exception ex) {
				}
				ftp.rename(pwd + "/" + renameOldname, pwd + "/"
						+ renameNewname);
				updateDirectoryList();
			}
			setAllButtonsEnabled(true);
			updateControls();
			statusIdler.stop();
			renameOldname = null;
			renameNewname = null;
		}
	};
	// Plain directory name; rmdirRunnable joins it to pwd.
	String rmdirPath;
	Runnable rmdirRunnable = new Runnable() {
		public void run() {
			// Example: pwd "/www" and "img" give "/www/img"; at the root, "/" and "img" give
			// "/img", because no second slash is added.
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				String path = null;
				try {
					path = ftp.pwd();
				} catch (Exception e) {
				}
				if (!path.endsWith("/")) {
					path += "/";
				}
				path += rmdirPath;
				ftp.rmdir(path, true);
				updateDirectoryList();
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}
	};
	// One FTPAccount per saved favorite, sorted, in the same order as the favorites combo's items.
	Vector sites = new Vector();
	// Rebuilds favorites from every "ftpaccount." preference key ending in ".name", then selects
	// the last-used site, found by indexOf and so by FTPAccount.equals, or index 0 when it is
	// absent. The guard is raised so selecting does not fire loadSite through the listener, and
	// loadSite is called once directly; with no sites the combo is disabled.
	private void sitesList() {
		favorites.removeAllItems();
		sites.removeAllElements();
		sites.clear();
		Properties prefs = PreferenceManager.shared.getFamily("ftpaccount.");
		for (Enumeration e = prefs.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			if (s.endsWith(".name")) { //$NON-NLS-1$
				String n = (String) prefs.get(s);
				sites.add(new FTPAccount(n));
			}
		}
		Collections.sort(sites);
		if (!sites.isEmpty()) {
			for (int i = 0; i < sites.size(); i++) {
				FTPAccount a = (FTPAccount) sites.get(i);
				favorites.addItem(a.getName());
			}
		}
		String lastUsed = PreferenceManager.shared.getString("ftp.site.last", //$NON-NLS-1$
				null);
		int index = 0;
		if (lastUsed != null && lastUsed != "") {
			FTPAccount a = new FTPAccount(lastUsed);
			index = sites.indexOf(a);
		}
		if (index < 0) {
			index = 0;
		}
		adjustingControls = true;
		if (sites.size() > 0) {
			favorites.setEnabled(true);
			favorites.setSelectedIndex(index);
			loadSite((FTPAccount) sites.get(index));
		} else {
			favorites.setEnabled(false);
		}
		adjustingControls = false;
	}
  // True only when the dialog was closed by a confirmed save; getResult reads it.
  boolean save = false;
  // Hiding the modal dialog returns control to the caller's setVisible call.
  public void closeDialog(boolean save) {
    this.save = save;
    setVisible(false);
  }
  // Without a confirmed save the connection is quit, with failures ignored, and null is returned;
  // otherwise the still-open connection passes to the caller.
  public FTP getResult() {
    if (!save) {
      if (ftp != null) {
        try {
          ftp.quit();
        } catch (Exception e) {
        }
        ftp = null;
      }
    }
    setVisible(false);
    return ftp;
  }
	/**
	 * Scrolls the cell (rowIndex, vColIndex) so that it is visible within the
	 * viewport.
	 */
	public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
		if (isCellVisible(table, rowIndex, vColIndex)) {
			return;
		}
		if (!(table.getParent() instanceof JViewport)) {
			return;
		}
		JViewport viewport = (JViewport) table.getParent();
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		Point pt = viewport.getViewPosition();
		// JViewport.scrollRectToVisible takes a rectangle in the viewport's own coordinates, hence
		// the shift by the current view position.
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		viewport.scrollRectToVisible(rect);
	}
	/**
	 * Returns true if the cell (rowIndex, vColIndex) is totally visible.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}
		JViewport viewport = (JViewport) table.getParent();
		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();
		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		// Check if the rect is contained within the viewport.
		return new Rectangle(viewport.getExtentSize()).contains(rect);
	}
  // Builds the login card: favorites, connection fields, status line and buttons, top to bottom.
  // The fields are prefilled from the last-used preferences before the favorites panel is built.
  private static class LoginPanel extends JPanel {
    final FTPFileDialog dialog;
    private LoginPanel(FTPFileDialog dialog, JRootPane pane) {
      super(new GridBagLayout());
      this.dialog = dialog;
      dialog.loginButton.setDefaultCapable(true);
      pane.setDefaultButton(dialog.loginButton);
      dialog.hostField = new JTextField();
      dialog.userField = new JTextField();
      dialog.passField = new JPasswordField();
      // Gives the password field the same font as the host field.
      dialog.passField.setFont(dialog.hostField.getFont());
      dialog.hostField.setToolTipText(Messages.getString("FTPFileDialog.HostFieldTip"));
      dialog.userField.setToolTipText(Messages.getString("FTPFileDialog.UsernameFieldTip"));
      dialog.passField.setToolTipText(Messages.getString("FTPFileDialog.PasswordFieldTip"));
      String s = PreferenceManager.shared.getString("ftp.host.last", null); //$NON-NLS-1$
      if (s != null) {
        dialog.hostField.setText(s);
      }
      s = PreferenceManager.shared.getString("ftp.user.last", null); //$NON-NLS-1$
      if (s != null) {
        dialog.userField.setText(s);
      }
      s = PreferenceManager.shared.getEncryptedString("ftp.pass.last", null);
      if (s != null) {
        dialog.passField.setText(s);
      }
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      // Must come after the fields are created, because sitesList selects a favorite and loadSite
      // then writes its values over the prefilled ones.
      add(favoritesPanel(), gbc);
      gbc.gridy++;
      add(connectionPanel(), gbc);
      gbc.gridy++;
      gbc.weighty = 0.0;
      add(statusPanel(), gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      add(buttonsPanel(), gbc);
    }
    private JPanel favoritesPanel() {
      dialog.favorites = new JComboBox();
      dialog.favorites.setToolTipText(Messages.getString("FTPFileDialog.FavoritesListTip"));
      dialog.sitesList();
      dialog.favorites.addActionListener(dialog.actionListener);
      if (Misc.usingMac) {
        dialog.editFavoriteButton.setUI(new PadButtonUI());
        dialog.editFavoriteButton.setBorder(null);
      }
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createTitledBorder(dialog.favoritesTitle));
      p.setPreferredSize(new Dimension(300, 50));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      p.add(dialog.favorites, gbc);
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx++;
      p.add(dialog.editFavoriteButton, gbc);
      return p;
    }
    private JPanel connectionPanel() {
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createTitledBorder(dialog.connectionTitle));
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
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      p.add(new JLabel(dialog.hostTitle), gbc);
      gbc.gridy++;
      p.add(new JLabel(dialog.userTitle), gbc);
      gbc.gridy++;
      p.add(new JLabel(dialog.passTitle), gbc);
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.gridy = 0;
      gbc.gridx = 1;
      p.add(dialog.hostField, gbc);
      gbc.gridy++;
      p.add(dialog.userField, gbc);
      gbc.gridy++;
      p.add(dialog.passField, gbc);
      return p;
    }
    private JPanel buttonsPanel() {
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
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      p.add(dialog.cancelLoginButton, gbc);
      gbc.gridx++;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(dialog.loginButton, gbc);
      // Buttons from both cards get equal sizes; the browser card repeats this with Open added.
      MiscAWT.equalizeButtons(new JComponent[] { dialog.loginButton,
          dialog.saveButton, dialog.cancelLoginButton,
          dialog.cancelSaveButton,});
      return p;
    }
    private JPanel statusPanel() {
      // The spinner starts stopped and runs only during login.
      dialog.idler.setPreferredSize(new Dimension(20, 20));
      dialog.idler.stop();
      JPanel p = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      p.add(dialog.loginLabel, gbc);
      gbc.gridx++;
      gbc.weightx = 0.0;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(dialog.idler, gbc);
      return p;
    }
  }
  // Builds the browser card: breadcrumb and folder buttons, the directory table, the status
  // spinner and the Cancel, Open and Save buttons.
  static class Browser extends JPanel {
    final FTPFileDialog dialog;
    private Browser(FTPFileDialog dialog, JRootPane pane) {
      super(new GridBagLayout());
      this.dialog = dialog;
      DefaultTableModel model = new DefaultTableModel() {
        public Class getColumnClass(int index) {
          // Declaring column 0 as Icon lets JTable's default Icon renderer draw the folder image.
          if (index == 0) {
            return Icon.class;
          }
          return super.getColumnClass(index);
        }
        public boolean isCellEditable(int row, int col) {
          if (col == 1) {
            return true;
          }
          return false;
        }
      };
      dialog.directories = new JTable(model) {
        // Commits the edited text, but when the edited row is no longer selected it commits an
        // empty name instead, which renameDirRunnable refuses. The remaining lines clear JTable's
        // protected editing state so the table leaves edit mode.
        public void editingStopped(ChangeEvent e) {
          TableCellEditor editor = getCellEditor();
          if (editor != null) {
            Object val = editor.getCellEditorValue();
            int r = getEditingRow();
            if (!super.isRowSelected(r)) {
              val = "";
            }
            setValueAt(val, r, 1);
            if (cellEditor != null) {
              cellEditor.removeCellEditorListener(this);
            }
            cellEditor = null;
            setCellEditor(null);
            editorComp = null;
            editingColumn = -1;
            editingRow = -1;
            repaint();
          }
        }
      };
      dialog.directories.setCellSelectionEnabled(false);
      dialog.directories.setRowSelectionAllowed(true);
      Icon ico = UIManager.getIcon("FileView.directoryIcon");
      // Each column starts with one placeholder row, which the first directory listing removes.
      model.addColumn("Icon", new Object[] {ico});
      model.addColumn("Name", new Object[] {""});
      dialog.directories.setShowGrid(false);
      dialog.directories.setIntercellSpacing(new Dimension(0, 0));
      dialog.directories.setSelectionMode(
          ListSelectionModel.SINGLE_SELECTION);
      dialog.directories.getTableHeader().setResizingAllowed(false);
      dialog.directories.getTableHeader().setVisible(false);
      dialog.directories.getTableHeader().setEnabled(false);
      dialog.directories.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      TableColumn col = dialog.directories.getColumnModel().getColumn(0);
      col.setPreferredWidth(20);
      col.setMinWidth(20);
      col.setMaxWidth(20);
      col.setCellRenderer(dialog.directories.getDefaultRenderer(Icon.class));
      col = dialog.directories.getColumnModel().getColumn(1);
      DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
      // A click count of 99 keeps ordinary clicks from starting the editor; editing starts only
      // from mouseAdapter's slow second click or after mkdir.
      editor.setClickCountToStart(99);
      col.setCellEditor(editor);
      Dimension dim = new Dimension(200, 150);
      dialog.directories.setPreferredScrollableViewportSize(dim);
      // Registered here; updateDirectoryList detaches and re-adds this listener around each
      // refill.
      dialog.directories.getModel().addTableModelListener(
          dialog.tableModelListener);
      dialog.directories.addMouseListener(dialog.mouseAdapter);
      JScrollPane scroll = new JScrollPane(dialog.directories);
      scroll.setVerticalScrollBarPolicy(
          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scroll.
          setHorizontalScrollBarPolicy(ScrollPaneConstants.
                                       HORIZONTAL_SCROLLBAR_NEVER);
      scroll.setBackground(Color.white);
      scroll.getViewport().setBackground(Color.white);
      dialog.saveButton.setDefaultCapable(true);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      add(controlsPanel(), gbc);
      gbc.gridy++;
      gbc.weighty = 1.0;
      add(scroll, gbc);
      gbc.gridy++;
      gbc.weighty = 0.0;
      add(statusPanel(), gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      add(buttonsPanel(), gbc);
    }
    /**
     * Builds the "Save in" row: the breadcrumb combo stretches while the up, new and delete folder
     * buttons keep their size; the icons are loaded from resources beside this class.
     */
    private JPanel controlsPanel() {
      dialog.saveDirectory = new JComboBox();
      dialog.saveDirectory.addActionListener(dialog.actionListener);
      dialog.saveDirectory.setRenderer(new ComboBoxRenderer());
      ImageIcon upIcon = ImageUtilities.getIcon(FTPFileDialog.class.getResource(
          "resources/upFolderIcon_win.png"));
      ImageIcon newIcon = ImageUtilities.getIcon(FTPFileDialog.class.getResource(
          "resources/newFolderIcon_win.png"));
      ImageIcon delIcon = ImageUtilities.getIcon(FTPFileDialog.class.getResource(
          "resources/deleteFolderIcon_win.png"));
      dialog.upDirectory = new JButton(upIcon);
      dialog.newDirectory = new JButton(newIcon);
      dialog.deleteDirectory =
          new JButton(delIcon);
      dialog.upDirectory.addActionListener(dialog.actionListener);
      dialog.newDirectory.addActionListener(dialog.actionListener);
      dialog.deleteDirectory.addActionListener(dialog.actionListener);
      dialog.saveDirectory.setToolTipText(Messages.getString("FTPFileDialog.DirectoryNavgationListTip"));
      dialog.upDirectory.setToolTipText(Messages.getString("FTPFileDialog.UpDirectoryButtonTip"));
      dialog.newDirectory.setToolTipText(Messages.getString("FTPFileDialog.CreateNewDirectoryButtonTip"));
      dialog.deleteDirectory.setToolTipText(Messages.getString("FTPFileDialog.DeleteCurrentDirectoryButtonTip"));
      JPanel p = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      p.add(new JLabel(dialog.saveInTitle), gbc);
      gbc.gridx++;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 3, 0, 3);
      p.add(dialog.saveDirectory, gbc);
      gbc.gridx++;
      gbc.weightx = 0.0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.fill = GridBagConstraints.NONE;
      Toolbar wee = new Toolbar(0);
      wee.add(dialog.upDirectory);
      wee.add(dialog.newDirectory);
      wee.add(dialog.deleteDirectory);
      p.add(wee, gbc);
      return p;
    }
    private JPanel buttonsPanel() {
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
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      // Cancel sits at the left, Open in the middle and Save at the right.
      p.add(dialog.cancelSaveButton, gbc);
      gbc.gridx++;
      gbc.anchor = GridBagConstraints.CENTER;
      p.add(dialog.openButton, gbc);
      gbc.gridx++;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(dialog.saveButton, gbc);
      MiscAWT.equalizeButtons(new JComponent[] { dialog.loginButton,
          dialog.saveButton, dialog.cancelLoginButton,
          dialog.cancelSaveButton, dialog.openButton});
      return p;
    }
    /**
     * An empty filler panel takes all spare width so the spinner stays at the right edge; it
     * starts stopped and runs during browser actions.
     */
    private JPanel statusPanel() {
      dialog.statusIdler.setPreferredSize(new Dimension(20, 20));
      dialog.statusIdler.stop();
      JPanel p = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      p.add(new JPanel(), gbc);
      gbc.gridx++;
      gbc.weightx = 0.0;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(dialog.statusIdler, gbc);
      return p;
    }
  }
}
