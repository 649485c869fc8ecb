/*
 * Checks that a second start of the program hands its files to the first one over a local socket.
 * usePort points the consolidator at a fresh free port before each test, through a temporary
 * preference folder. App stands in for the program, and its static queue carries the files from
 * the running instance back to the test. Each test calls initialize once to become the primary,
 * then starts again or probes the port. The queue is shared by all tests, so each test polls out
 * only what its own hand-over put in.
 */
package com.t4l.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JVMConsolidatorTest {
	/** Stands for the program: each instance made records the files it was given. */
	public static class App {
		/**
		 * Static and shared across tests. The handing-over side builds App on its own thread, so
		 * the test waits on this queue with a timeout instead of reading a plain field.
		 */
		static final LinkedBlockingQueue opened = new LinkedBlockingQueue();

		public App(String[] files) {
			opened.add(files);
		}
	}

	/** Gives the program fresh preferences that point it at a free port, and returns the port. */
	private static int usePort() throws Exception {
		// A new temporary folder per call keeps each test from reading a port stored by an earlier
		// run.
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY,
			Files.createTempDirectory("consolidator").toFile().getAbsolutePath());
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");
		// Binding to port 0 lets the system pick a free port. The socket is closed at once so the
		// consolidator can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The key joins the consolidator's class name with App's class name. The tests then
		// connect to the port stored here and bind it.
		PreferenceManager.roaming.setInt("com.t4l.doc.JVMConsolidator14." + App.class.getName() + ".magicPort", port);
		return port;
	}

	@Test
	public void aSecondStartHandsItsFilesToTheFirst() throws Exception {
		usePort();

		assertTrue("the first start is the primary one", JVMConsolidator14.initialize(App.class, new String[0]));

		String[] files = { "/tmp/My Site.wbs", "second.wbs" };
		// false tells this caller to stop, because the primary took over its files. The files must
		// arrive in the same order, including the name with a space and a full path.
		assertFalse("the second start defers to the first", JVMConsolidator14.initialize(App.class, files));
		Object got = App.opened.poll(5, TimeUnit.SECONDS);
		assertNotNull("the first instance received the files", got);
		assertArrayEquals(files, (String[]) got);
	}

	@Test(timeout = 20000)
	public void aStrangerOnThePortDoesNotStopTheHandOver() throws Exception {
		int port = usePort();
		assertTrue(JVMConsolidator14.initialize(App.class, new String[0]));

		// A client that opens the port but names another program's class.
		Socket stranger = new Socket("localhost", port);
		stranger.getOutputStream().write("some.other.Program\n".getBytes());
		// The primary answers such a client with the line "not ok". It must keep listening
		// afterwards, which the next start checks.
		assertEquals("not ok", new BufferedReader(new InputStreamReader(stranger.getInputStream())).readLine());
		stranger.close();

		String[] files = { "third.wbs" };
		assertFalse("a later start still defers to the first", JVMConsolidator14.initialize(App.class, files));
		assertArrayEquals(files, (String[]) App.opened.poll(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void aPrimaryThatNoLongerAnswersDoesNotHangTheLaunch() throws Exception {
		// the port is still bound, but nothing accepts or answers
		ServerSocket silent = new ServerSocket(usePort(), 50, InetAddress.getByName(null));
		try {
			// Nothing accepts on the port, so initialize must give up its hand-over and carry on
			// as primary before the 20 second test timeout.
			assertTrue("the launch goes on as the primary", JVMConsolidator14.initialize(App.class, new String[] { "fourth.wbs" }));
		} finally {
			silent.close();
		}
	}
}
