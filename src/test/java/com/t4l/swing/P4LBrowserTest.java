/*
 * Tests the picture browser dialog against a small HTTP server on the loopback address. The server
 * answers every path ending in .png with a tiny PNG and every other path with one fixed HTML page.
 * startSite runs before each test and stopSite after it, so each test gets a fresh server on a
 * free port, with base holding its root URL. The test opens the dialog, polls on the event thread
 * until picture buttons appear, checks which links and images became buttons, then clicks the
 * picture and checks that the given listener heard it.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The picture library site is played by a small web server on the loopback address. */
public class P4LBrowserTest {
	/**
	 * Created fresh before each test and stopped after it.
	 */
	HttpServer server;
	String base;

	@Before
	public void startSite() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, which is read back below; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4 by 3 image is enough for the browser to load a picture; its pixels are never
		// checked.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] image = png.toByteArray();
		// One page holding a folder link, a png picture with alt text and an svg image; the body
		// is encoded as single-byte ISO-8859-1.
		final byte[] page = ("<html><body><a href=\"index.html?cat=animals\">Animals</a>"
				+ "<img src=\"pics/cat.png\" alt=\"Cat\"><img src=\"logo.svg\"></body></html>").getBytes("ISO-8859-1");
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				// Choosing by path suffix sends the image for pics/cat.png and any other png path,
				// and the page for index.html, logo.svg and everything else.
				boolean isImage = e.getRequestURI().getPath().endsWith(".png");
				byte[] body = isImage ? image : page;
				e.getResponseHeaders().add("Content-Type", isImage ? "image/png" : "text/html");
				// The exact body length is sent, so the client gets a fixed-length response rather
				// than a chunked one.
				e.sendResponseHeaders(200, body.length);
				OutputStream out = e.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// The real port is read from the bound address because port 0 was requested.
		base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopSite() {
		server.stop(0);
	}

	/**
	 * Walks the component tree depth first and adds every component that is an instance of type to
	 * found, so the results come out in tree order.
	 */
	static void collect(Container c, Class type, Vector found) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	@Test
	public void picturesArePickedThroughTheGivenListener() throws Exception {
		final Vector events = new Vector();
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				events.add(e);
			}
		};
		final JDialog dialog = P4LBrowser.prepare(null, listener, new URL(base + "index.html"));
		dialog.pack();
		dialog.setVisible(true);
		try {
			final Vector buttons = new Vector();
			// The page loads in the background, so the tree is polled every 100 ms on the event
			// thread, for up to about 10 seconds, until a picture button shows up.
			for (int tries = 0; tries < 100 && buttons.isEmpty(); tries++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						collect(dialog.getContentPane(), ImageButton.class, buttons);
					}
				});
			}
			assertEquals(1, buttons.size()); // the svg is not a picture the library offers
			final ImageButton picture = (ImageButton) buttons.get(0);
			assertEquals("Cat", picture.getText());
			// The relative src pics/cat.png must be resolved against the page URL into a full URL
			// under base.
			assertEquals(base + "pics/cat.png", picture.getClientProperty("src"));

			// Folder links show up as plain buttons carrying the link text, and the Animals link
			// must be among them.
			Vector all = new Vector();
			collect(dialog.getContentPane(), JButton.class, all);
			boolean folder = false;
			for (int i = 0; i < all.size(); i++)
				folder |= "Animals".equals(((JButton) all.get(i)).getText());
			assertTrue(folder);

			// The click runs on the event thread and must fire the given listener exactly once,
			// with the picture button as the source.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					picture.doClick();
				}
			});
			assertEquals(1, events.size());
			assertSame(picture, ((ActionEvent) events.get(0)).getSource());
			assertNotNull(picture.getImageURL());
		} finally {
			// Disposing in finally closes the window even when an assertion fails.
			dialog.dispose();
		}
	}
}
