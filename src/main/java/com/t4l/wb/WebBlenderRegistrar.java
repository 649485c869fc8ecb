/*
 * Trial-period registrar with fixed application details, a shared instance and an extra step for
 * upgrade serials. When committing, a serial is first checked without committing. Upgrade serials
 * then also need a valid older code typed by the user before they are committed, after which a
 * completion page may be opened with the serial appended. A helper reads an older registration
 * code from a settings file.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.wb.resources.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class WebBlenderRegistrar extends TrialPeriodRegistrar {
    /**
     * Shared instance used as the application's registrar.
     */
    public static final WebBlenderRegistrar global = new WebBlenderRegistrar();

    public BufferedImage getImage() {
        return Tech4Learning.getImage("wb/resources/regdialog.png");
    }

    public int getApplicationVersion() {
        return 1;
    }

    public String getApplicationName() {
        return "WebBlender";
    }

    public String getCompletionURL() {
        return "http://register.vendor.example/register.php?regcode=";
    }

    /**
     * The uncommitted call below re-enters this method with commit false and so only validates
     * through the superclass. A null result means the serial is valid.
     */
    public String register(String serialNumber, String name, boolean commit) {
        if (commit == false) {
            return super.register(serialNumber, name, commit);
        }

        String r = register(serialNumber, name, false);
        boolean isValid = r == null;

        if (isValid == false) {
            // An invalid serial is passed to the superclass commit, which then reports the problem
            // itself.
            return super.register(serialNumber, name, commit);
        }

        String ret = "Missing or invalid code";

        if (Code.isUpgradeCode(serialNumber) == true) {
            // The registration dialog is hidden while the old code is asked for and shown again if
            // that code is rejected.
            JDialog d = getDialog();

            if ((d != null) && d.isVisible()) {
                d.setVisible(false);
            }

            Font font = new Font("Dialog", Font.PLAIN, 12);
            // Font size comes from the non-roaming preference, 12 by default.
            font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size",
                        12f));

            String msg = Messages.getString("regUpgradeMessage"); //$NON-NLS-1$
            SimpleTextBox stb = new SimpleTextBox(font, msg, Color.black, true);
            stb.setAlignment(0);

            SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, 350f);

            String ocode = JOptionPane.showInputDialog(null, stbc);

            // Cancel gives null and falls to the error branch. The method then returns "Missing or
            // invalid code" without committing.
            if ((ocode != null) && (Code.isOldCode(ocode, 10) == true)) {
                ret = super.register(serialNumber, name, commit);

                if (registerOnline() == true) {
                    String url = getCompletionURL();

                    OSTricks.openURL(url + serialNumber);
                }
            } else {
                String err = Messages.getString("regUpgradeError"); //$NON-NLS-1$
                MessageDialog.showErrorDialog(null, err);

                if (d != null) {
                    d.setVisible(true);
                }
            }

            return ret;
        } else {
            return super.register(serialNumber, name, commit);
        }
    }

    /**
     * Checks a fixed per-platform path first, then searches for the file by name, and returns null
     * if neither is found. The last line starting with "Registration Code" is parsed as a table,
     * and the value under that key is returned. Read errors are ignored, so any line already found
     * is still used.
     */
    private String digupOldRegCode() {
        String path = null;

        if (OSTricks.usingMac) {
            path = "/Applications/ImageBlender/imageblender.ini";
        } else {
            path = "C:\\Program Files\\Vendor\\ImageBlender\\imageblender.ini";
        }

        // if the default location has no file, search for imageblender.ini
        File f = new File(path);

        if (f.exists() == false) {
            f = MiscIO.findFile("imageblender.ini", null);

            if ((f == null) || (f.exists() == false)) {
                return null;
            }
        }

        String objectData = null;

        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            String str;

            while ((str = in.readLine()) != null) {
                if (str.startsWith("Registration Code")) {
                    objectData = str;
                }
            }

            in.close();
        } catch (IOException e) {
        }

        String code = null;

        if ((objectData != null) && (objectData.length() > 1)) {
            Hashtable hash = MiscIO.readTable(objectData);
            code = (String) hash.get("Registration Code");
        }

        return code;
    }
}
