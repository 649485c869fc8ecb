/*
 * Shows text as an underlined blue HTML link that can take focus; a mouse click, or space or enter
 * while focused, calls activate when the link is enabled, which first tells the registered action
 * listeners and then, if a URL was given, asks the desktop browser to open it.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * An underlined, blue text link. Clicking it (or pressing space or enter when it has focus)
 * fires an ActionEvent to its listeners and, when it has a URL, opens that URL in the browser.
 */
public class JLink extends JLabel {
	private final URL url;
	private final Vector listeners = new Vector();

	public JLink(String text, URL url) {
		// The text is escaped before being wrapped in HTML so that characters such as < appear
		// literally instead of being read as tags: "a<b" becomes "a&lt;b".
		super("<html><u>" + escape(text) + "</u></html>");
		this.url = url;
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFocusable(true);
		if (url != null)
			setToolTipText(url.toString());
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (isEnabled())
					activate();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)) {
					e.consume();
					activate();
				}
			}
		});
	}

	static String escape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	void activate() {
		fireActionPerformed();
		if (url != null) {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
					Desktop.getDesktop().browse(url.toURI());
			} catch (Exception e) {
				// A failure to browse is only printed, and the listeners have already been told by
				// then.
				e.printStackTrace();
			}
		}
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	protected void fireActionPerformed() {
		// The command is getText(), so it carries the HTML-wrapped, escaped text, not the text
		// given to the constructor.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText());
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ActionListener) l[i]).actionPerformed(e);
	}
}
