package com.t4l.net;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SaveablePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The HTTP proxy this program goes through, and the name and password it gives the proxy. They
 * are kept in the machine's (non-roaming) preferences and applied to the whole JVM (the
 * http(s).proxyHost/Port system properties and the default Authenticator).
 */
public class ProxySettings
{
	static final String KEY_HOST = "proxy.http.host";
	static final String KEY_PORT = "proxy.http.port";
	static final String KEY_USER = "proxy.http.user";
	static final String KEY_PASS = "proxy.http.password";

	/** whether the default authenticator is the one set by {@link #apply} */
	static boolean installed = false;

	static {
		// The stored proxy takes effect as soon as this class is first used.
		apply();
	}

	/**
	 * @return the proxy host and port (the port as text, "" when none is set), or null if no proxy
	 *         is used
	 */
	public static String[] getHttpProxy() {
		String host = PreferenceManager.nonroaming.getString(KEY_HOST, null);
		if (host == null || host.length() == 0)
			return null;
		int port = PreferenceManager.nonroaming.getInt(KEY_PORT, -1);
		// A port stored as -1 reads back as "".
		return new String[] { host, port < 0 ? "" : Integer.toString(port) };
	}

	/**
	 * Sets the proxy; a null or empty host means no proxy, a negative port the default (80).
	 */
	public static void setHttpProxy(String host, int port) {
		// A blank host clears the stored port as well.
		if (host == null || host.trim().length() == 0) {
			PreferenceManager.nonroaming.remove(KEY_HOST);
			PreferenceManager.nonroaming.remove(KEY_PORT);
		} else {
			PreferenceManager.nonroaming.setString(KEY_HOST, host.trim());
			PreferenceManager.nonroaming.setInt(KEY_PORT, port);
		}
		apply();
	}

	/** @return the name and password given to the proxy, or null if there are none */
	public static String[] getUserInfo() {
		String user = PreferenceManager.nonroaming.getString(KEY_USER, null);
		if (user == null)
			return null;
		// A name stored without a password gives "".
		String pass = PreferenceManager.nonroaming.getEncryptedString(KEY_PASS, "");
		return new String[] { user, pass };
	}

	/** Sets the name and password given to the proxy; a null name means none. */
	public static void setUserInfo(String user, String password) {
		if (user == null) {
			PreferenceManager.nonroaming.remove(KEY_USER);
			PreferenceManager.nonroaming.remove(KEY_PASS);
		} else {
			PreferenceManager.nonroaming.setString(KEY_USER, user);
			PreferenceManager.nonroaming.setEncryptedString(KEY_PASS, password == null ? "" : password);
		}
		apply();
	}

	/** Puts the stored settings into effect. */
	public static void apply() {
		String[] proxy = getHttpProxy();
		if (proxy == null) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		} else {
			// An empty port means 80. The same host and port are used for HTTPS.
			String port = proxy[1].length() == 0 ? "80" : proxy[1];
			System.setProperty("http.proxyHost", proxy[0]);
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", proxy[0]);
			System.setProperty("https.proxyPort", port);
		}
		// The authenticator holds the name and password read here until the next apply().
		final String[] user = getUserInfo();
		// A name and password are given only while a proxy is set.
		if (proxy == null || user == null) {
			// only the authenticator put in place here is taken away
			if (installed) {
				Authenticator.setDefault(null);
				installed = false;
			}
		} else {
			installed = true;
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					// Only the proxy gets the name and password. A web server asking for a login
					// gets null.
					if (getRequestorType() != RequestorType.PROXY)
						return null;
					return new PasswordAuthentication(user[0], user[1].toCharArray());
				}
			});
		}
	}

	/** A panel that edits these settings. */
	public static SaveablePanel getSaveablePanel() {
		return new ProxyPanel();
	}

	static class ProxyPanel extends SaveablePanel {
		JCheckBox useProxy = new JCheckBox("Use a proxy server");
		JTextField hostField = new JTextField(15);
		JTextField portField = new JTextField(5);
		JCheckBox useUser = new JCheckBox("The proxy asks for a name and password");
		JTextField userField = new JTextField(15);
		JPasswordField passField = new JPasswordField(15);
		String[] saved;
		String[] savedUser;

		ProxyPanel() {
			super();
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			add(useProxy, c);
			c.gridwidth = 1;
			c.gridy++;
			add(new JLabel("Server:"), c);
			c.gridx = 1;
			add(hostField, c);
			c.gridx = 0;
			c.gridy++;
			add(new JLabel("Port:"), c);
			c.gridx = 1;
			add(portField, c);
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 2;
			add(useUser, c);
			c.gridwidth = 1;
			c.gridy++;
			add(new JLabel("Name:"), c);
			c.gridx = 1;
			add(userField, c);
			c.gridx = 0;
			c.gridy++;
			add(new JLabel("Password:"), c);
			c.gridx = 1;
			add(passField, c);
			passField.setFont(userField.getFont());
			load();
		}

		public void load() {
			saved = getHttpProxy();
			savedUser = getUserInfo();
			useProxy.setSelected(saved != null);
			hostField.setText(saved == null ? "" : saved[0]);
			portField.setText(saved == null ? "" : saved[1]);
			useUser.setSelected(savedUser != null);
			userField.setText(savedUser == null ? "" : savedUser[0]);
			passField.setText(savedUser == null ? "" : savedUser[1]);
		}

		public boolean save() {
			if (useProxy.isSelected()) {
				int port = -1;
				try {
					// An empty port field stores -1, so port 80 is used. Text that is not a number
					// saves nothing and returns false.
					if (portField.getText().trim().length() > 0)
						port = Integer.parseInt(portField.getText().trim());
				} catch (NumberFormatException e) {
					return false;
				}
				setHttpProxy(hostField.getText(), port);
				if (useUser.isSelected())
					setUserInfo(userField.getText(), new String(passField.getPassword()));
				else
					setUserInfo(null, null);
			} else {
				setHttpProxy(null, -1);
				setUserInfo(null, null);
			}
			PreferenceManager.nonroaming.save();
			// Reloading shows the stored form (trimmed host, "" for no port), which isDirty
			// compares with.
			load();
			return true;
		}

		public boolean isDirty() {
			// These arrays take the same form as load() gives. A name and password count only when
			// both boxes are ticked, as save() clears them otherwise.
			String[] p = useProxy.isSelected() ? new String[] { hostField.getText().trim(), portField.getText().trim() } : null;
			String[] u = useUser.isSelected() && useProxy.isSelected() ? new String[] { userField.getText(), new String(passField.getPassword()) } : null;
			return !java.util.Arrays.equals(p, saved) || !java.util.Arrays.equals(u, savedUser);
		}
	}
}
