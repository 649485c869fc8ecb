/*
 * Builds a modal about dialog: an image with the given text over its lower left, a link at its
 * lower right that opens the session log file, and an optional component below the image.
 * aboutDialogRequested shows the dialog on its own thread. An ImageMouseListener on the image
 * closes the dialog on a click. An alt-press and then a control-press, both within 16 pixels of
 * the image's left edge, hide the dialog and call Debugger.askPassword instead, unless debugging
 * is already on. Typing 's' on the image also opens the session log.
 */
package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.about.resources.Messages;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.obberex.ImagePanel;
import com.t4l.swing.JLink;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

class SimpleAboutDialogHandler implements AboutDialogHandler {
  static class ImageMouseListener extends MouseAdapter {
    /**
     * 0 means idle and 1 means an alt-press near the left edge was seen; any press that does not
     * advance the sequence resets it to 0.
     */
    int stage;
    final SimpleAboutDialogHandler owner;

    /**
         * Constructs an ImageMouseListener with the given
         * parent SimpleAboutDialogHandler.
         */
    ImageMouseListener(SimpleAboutDialogHandler owner) {
      this.owner = owner;
      stage = 0;
    }

    /**
         * Handles a mouse press: an alt-click followed by a
         * control-click near the left edge asks for the debug password.
         */
    public void mousePressed(MouseEvent e) {
      if (!Debugger.isDebugging()) {
        if (stage == 0
          && e.isAltDown()
          && e.getX() < 16)
          stage = 1;
        else if (stage == 1
          && e.isControlDown()
          && e.getX() < 16) {
          owner.dialog.hide();
          stage = 0;
          Debugger.askPassword(owner.host);
        } else
          stage = 0;
      }
    }

    /**
         * Handles a mouse click.
         */
    public void mouseClicked(MouseEvent e) {
      // A qualifying alt-press sets stage to 1 before its click arrives, so the dialog stays open
      // for the control-press; any other press leaves stage at 0 and the click closes it.
      if (stage == 0)
        owner.dialog.hide();
    }
  }

  JFrame host;

  JDialog dialog;

  /**
   * Creates the about dialog with the given image and lower
   * component, using the given text,
   * title, and parent frame.
   *
   * @param host The parent frame
   * @param bufferedImage The image
   * @param lowerComponent The lower component
   * @param title The title
   * @param text The text
   */
  public SimpleAboutDialogHandler(
    javax.swing.JFrame host,
    BufferedImage bufferedImage,
    JComponent lowerComponent,
    String title,
    String text) {
    dialog = new JDialog(host, title, true);

    JLink link = new JLink(Messages.getString("AboutDialogManager.OpenSessionLog"), null);
    link.addActionListener(
      new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          boolean opened = OSTricks.openFile(SessionManager.getFile());
          // openFile returns false when the file could not be opened, and then only the absolute
          // path is printed to standard output.
          if (!opened)
            System.out.println(
              "OSTricks could not open \""
                + SessionManager.getFile().getAbsolutePath()
                + "\"");
        }
      });

    this.host = host;

    JPanel content = new JPanel(new java.awt.GridBagLayout());
    java.awt.GridBagConstraints gridBagConstraints =
      new java.awt.GridBagConstraints();
    {
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      // Full weights with fill NONE keep the image at its own size, centred in its cell.
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
    }
    ImagePanel imagePanel =
      new ImagePanel(bufferedImage) {
    };
    imagePanel.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == 's') {
          OSTricks.openFile(SessionManager.getFile());
        }
      }
    });
    content.add(imagePanel, gridBagConstraints);

    // The lower component goes in row 1 under the image, with 4-pixel insets; without it the image
    // is the only child of content.
    if (lowerComponent != null) {
      gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
      gridBagConstraints.gridy++;
      content.add(lowerComponent, gridBagConstraints);
    }

    // The image panel gets its own grid layout so the text box and link can sit on top of the
    // image.
    imagePanel.setLayout(new java.awt.GridBagLayout());

    SimpleTextBox textBox =
      new SimpleTextBox(
        UIManager.getFont("Panel.font"),
        text,
        Color.black,
        true);
    textBox.setHorizontalAlignment(0.0f);
    SimpleTextBoxComponent simpleTextBoxComponent =
      new SimpleTextBoxComponent(textBox, bufferedImage.getWidth() - 10);
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
    // The constraints are reused, so gridy is 2 with a lower component and 1 without; only the
    // relative row matters inside the image panel.
    gridBagConstraints.gridy++;
    imagePanel.add(simpleTextBoxComponent, gridBagConstraints);
    gridBagConstraints.gridx++;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
    imagePanel.add(link, gridBagConstraints);

    dialog.getContentPane().add(content);

    // pack runs before setLocationRelativeTo so the dialog is centred on the host using its final
    // size.
    dialog.pack();
    dialog.setResizable(false);

    dialog.setLocationRelativeTo(host);

    imagePanel.addMouseListener(new ImageMouseListener(this));
  }

  /**
   * The About dialog has been requested by the user
   * (e.g., on the Macintosh OS through the About menu item).
   */
  public void aboutDialogRequested() {
    // An already visible dialog is left alone, so repeated requests do not start extra threads.
    if (!dialog.isVisible()) {
      // Showing a modal dialog blocks its calling thread until the dialog is hidden, so the show
      // runs here and the caller returns at once.
      Thread thread = new Thread("Show About Dialog") {
        public void run() {
          dialog.show();
          // On Windows, after show returns, this thread waits 3000 ms and then calls hide again.
          if (OSTricks.usingWindows) {
            try {
              Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            dialog.hide();
          }
        }
      };
      thread.start();
    }
  }
}
