package com.t4l.swing;

import com.t4l.net.ExtendedURL;
import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A window for browsing the online picture library: its pages are shown as buttons that open
 * them, and its pictures as ImageButtons. Picking a picture sends an ActionEvent, whose source
 * is the ImageButton (the picture's address is its "src" client property), to the listener the
 * browser was prepared with.
 */
public class P4LBrowser {
	/** The home page of the online picture library. */
	public static final String HOME = "http://www.pics4learning.com/";

	/** Reads a page (a 15 second limit on connecting and reading). */
	public static String readPage(URL address) throws IOException {
		URLConnection c = address.openConnection();
		// Each limit is 15 seconds, so a stalled server ends the load with an IOException instead
		// of holding the thread.
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		InputStream in = c.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				out.write(b, 0, n);
			// ISO-8859-1 maps every byte to one character, so no byte is lost whatever the page's
			// encoding.
			return out.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/**
	 * Group 1 is the href value, quoted or not, up to a quote, space or >; group 2 is the link's
	 * contents, which may span lines and hold tags.
	 */
	static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']?([^\"'\\s>]+)[^>]*>(.*?)</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 is the src value of an img tag, read the same way as an href.
	 */
	static final Pattern IMAGE = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']?([^\"'\\s>]+)[^>]*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Only a quoted alt value is found; an unquoted one gives no name.
	 */
	static final Pattern ALT = Pattern.compile("alt\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	/**
	 * Reads a page of the site and returns its query links and pictures (as ExtendedURLs, see
	 * parse).
	 */
	public static Vector readLinks(URL page) throws IOException {
		return parse(readPage(page), page);
	}

	/**
	 * The query pages (named by the link text) and the pictures (named by their alternative
	 * text, if any) of an HTML page, relative addresses resolved against base, without repeats.
	 */
	public static Vector parse(String html, URL base) {
		Vector urls = new Vector();
		Vector result = new Vector();
		Matcher m = LINK.matcher(html);
		while (m.find()) {
			String href = unescape(m.group(1));
			// Tags inside the link text are removed and white space collapsed, so "<b>Animals</b>"
			// and a line break then "list" give "Animals list".
			String text = unescape(m.group(2).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim());
			// Only links with a query and some visible text are kept as pages; script links are
			// dropped.
			if (href.indexOf('?') == -1 || text.length() == 0 || href.toLowerCase().startsWith("javascript:"))
				continue;
			add(result, urls, base, href, text);
		}
		m = IMAGE.matcher(html);
		while (m.find()) {
			String src = unescape(m.group(1));
			String lower = src.toLowerCase();
			// Only addresses ending in .jpg, .jpeg, .gif or .png count as pictures, whatever their
			// case.
			if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".png")))
				continue;
			Matcher alt = ALT.matcher(m.group(0));
			String name = alt.find() ? unescape(alt.group(1).trim()) : null;
			// An empty alt counts as no name.
			if (name != null && name.length() == 0)
				name = null;
			// Links are added before pictures, so in the result the pages come first.
			add(result, urls, base, src, name);
		}
		return result;
	}

	private static void add(Vector result, Vector urls, URL base, String address, String name) {
		try {
			// Relative addresses resolve against base; an address met twice, even once as a link
			// and once as a picture, is kept only where first found.
			URL u = new URL(base, address);
			String key = u.toString();
			if (urls.contains(key))
				return;
			urls.add(key);
			result.add(new ExtendedURL(u, name));
		} catch (MalformedURLException e) {
			// not an address: skipped
		}
	}

	private static String unescape(String s) {
		// Only these five entities are decoded; others stay as written.
		return s.replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&nbsp;", " ");
	}

	private final JDialog dialog;
	private final ActionListener listener;
	private final URL home;
	/**
	 * Four columns, with as many rows as needed.
	 */
	private final JPanel grid = new JPanel(new GridLayout(0, 4, 6, 6));
	private final JLabel status = new JLabel(" ");
	private final JIdler idler = new JIdler();
	private final JButton backButton = new JButton(Messages.getString("P4LBrowser.Back"));
	private final JButton homeButton = new JButton(Messages.getString("P4LBrowser.Home"));
	private final Stack history = new Stack();
	private URL current;
	private int loads = 0;

	/**
	 * Builds the browser window (not shown yet) and starts loading the site's home page.
	 */
	public static JDialog prepare(Frame owner, ActionListener listener) {
		try {
			return prepare(owner, listener, new URL(HOME));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Builds a browser starting at the given page. */
	public static JDialog prepare(Frame owner, ActionListener listener, URL home) {
		return new P4LBrowser(owner, listener, home).dialog;
	}

	private P4LBrowser(Frame owner, ActionListener listener, URL home) {
		this.listener = listener;
		this.home = home;
		dialog = new JDialog(owner, Messages.getString("P4LBrowser.Title"), false);
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(homeButton);
		top.add(backButton);
		top.add(idler);
		top.add(status);
		homeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open(P4LBrowser.this.home, true);
			}
		});
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!history.isEmpty())
					open((URL) history.pop(), false);
			}
		});
		JPanel gridHolder = new JPanel(new BorderLayout());
		// In the north of a BorderLayout the grid keeps its preferred height, so a few buttons are
		// not stretched to fill the window.
		gridHolder.add(grid, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(gridHolder);
		scroll.setPreferredSize(new java.awt.Dimension(560, 420));
		// Wheel and arrow steps of 16 pixels instead of the default of 1.
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		dialog.getContentPane().add(top, BorderLayout.NORTH);
		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		backButton.setEnabled(false);
		// The home page is not remembered, so Back starts disabled.
		open(home, false);
	}

	/** Loads a page in the background and shows its contents. */
	private void open(final URL page, boolean remember) {
		// The page being left is pushed only when moving on to a different page; Back pops without
		// pushing, so the history only shrinks then.
		if (remember && current != null && !current.equals(page))
			history.push(current);
		current = page;
		backButton.setEnabled(!history.isEmpty());
		// Each load is numbered; only the result of the latest is shown.
		final int load = ++loads;
		idler.start();
		status.setText(Messages.getString("P4LBrowser.Loading"));
		Thread t = new Thread("P4LBrowser " + page) {
			public void run() {
				Vector links = null;
				String error = null;
				try {
					links = readLinks(page);
				} catch (IOException e) {
					// A failed read is shown as a message in the status line instead of the page.
					error = Messages.getString("P4LBrowser.ConnectionError") + " " + e.getMessage();
				}
				final Vector found = links;
				final String message = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The idler is stopped for every load, even an outdated one, so each start
						// made in open is matched.
						idler.stop();
						if (load != loads)
							return; // a newer page was asked for meanwhile
						show(found, message);
					}
				});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void show(Vector links, String error) {
		grid.removeAll();
		if (error != null) {
			status.setText(error);
		} else {
			status.setText(" ");
			for (int i = 0; i < links.size(); i++) {
				final ExtendedURL link = (ExtendedURL) links.get(i);
				final URL u = link.getURL();
				// The same test as in parse: addresses with a query are pages, the rest pictures.
				if (u.toString().indexOf('?') != -1) {
					JButton b = new JButton(link.getName() == null ? u.toString() : link.getName());
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							open(u, true);
						}
					});
					grid.add(b);
				} else {
					// Thumbnails are fitted into 96 pixel squares; the picture's own address
					// becomes its src.
					ImageButton b = new ImageButton(u, u.toString(), link.getName(), 96);
					// Picking a picture goes straight to the caller's listener, with the
					// ImageButton as source.
					b.addActionListener(listener);
					grid.add(b);
				}
			}
		}
		// The grid must be laid out again after its children change, or the new buttons do not
		// appear.
		grid.revalidate();
		grid.repaint();
	}
}
