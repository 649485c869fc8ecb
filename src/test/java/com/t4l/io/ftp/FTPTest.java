/*
 * Runs the FTP client against a LocalFtpServer that is started fresh before each test and stopped
 * after it. connect builds a client with the test user, a timeout and the chosen data-connection
 * mode. roundTrip then drives uploads through FTPOutputStream, listing, download, rename, delete
 * and folder commands, once in passive and once in active mode. The other tests pin which failures
 * throw IOException and which return false or null. They also check that pwd still answers
 * afterwards.
 */
package com.t4l.io.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The FTP client against a local FTP server. */
public class FTPTest {
	/**
	 * Replaced before each test, so every test gets an empty home folder and its own port.
	 */
	LocalFtpServer server;

	@Before
	public void start() throws Exception {
		server = new LocalFtpServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Logs in during connect, so a refused login throws here instead of returning a client that is
	 * not logged in.
	 */
	FTP connect(int mode, String password) throws IOException {
		FTP ftp = new FTP(null);
		ftp.setRemoteHost("127.0.0.1");
		ftp.setPort(server.port);
		ftp.setTimeout(10000);
		ftp.setConnectMode(mode);
		ftp.setLogin(LocalFtpServer.USER, password);
		ftp.connect();
		return ftp;
	}

	@Test
	public void refusedLoginThrowsAndCloses() throws Exception {
		FTP ftp = new FTP(null);
		ftp.setRemoteHost("127.0.0.1");
		ftp.setPort(server.port);
		ftp.setLogin(LocalFtpServer.USER, "wrong");
		try {
			ftp.connect();
			fail("a wrong password must not log in");
		} catch (IOException e) {
			// The server's reply code leads the message, so the 530 refusal can be told apart from
			// other failures.
			assertTrue(e.getMessage(), e.getMessage().startsWith("530"));
		}
		// A refused login leaves the client disconnected.
		assertFalse(ftp.isConnected());
	}

	/** Uploads a file in a subfolder, lists, reads it back, renames, deletes, in one mode. */
	void roundTrip(int mode) throws Exception {
		FTP ftp = connect(mode, LocalFtpServer.PASSWORD);
		assertEquals("/", ftp.pwd());
		ftp.setType(FTP.BINARY);
		ftp.mkdir(null, "media");
		// The upload is split into a 1000-byte write and the rest, and i*31 makes neighbouring
		// bytes differ, so a dropped, repeated or shifted chunk fails the comparison.
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		FTPOutputStream out = new FTPOutputStream(ftp);
		// The name holds a space and a subfolder, and both must reach the server intact.
		out.setFilename("media/a b.bin");
		out.write(data, 0, 1000);
		out.write(data, 1000, data.length - 1000);
		// Setting a new filename ends the upload in progress and starts the next one on the same
		// stream.
		out.setFilename("index.html"); // ends the first upload
		out.write("<html></html>".getBytes("ISO-8859-1"));
		out.close();
		out.close(); // a second close does nothing

		// The bytes are read straight from the server's home folder, not through the client.
		assertArrayEquals(data, Files.readAllBytes(new File(server.home, "media/a b.bin").toPath()));
		assertTrue(ftp.exists(null, "index.html"));
		assertTrue(ftp.exists("media", "a b.bin"));
		// With these flags the root listing holds media but not index.html.
		assertEquals(Arrays.asList(new String[] { "media" }), Arrays.asList(ftp.dir(null, false, true)));
		assertTrue(ftp.canWrite(null));

		File local = File.createTempFile("get", ".bin");
		ftp.get(local.getAbsolutePath(), "media/a b.bin");
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));

		assertTrue(ftp.rename("/index.html", "/home.html"));
		assertFalse(ftp.exists(null, "index.html"));
		ftp.delete("home.html");
		assertTrue(ftp.chdir("/media"));
		assertEquals("/media", ftp.pwd());
		assertTrue(ftp.cdup());
		// With true, rmdir removes the folder together with the file still in it, leaving the home
		// folder empty.
		assertTrue(ftp.rmdir("/media", true));
		assertEquals(0, server.home.list().length);
		ftp.quit();
		assertFalse(ftp.isConnected());
	}

	@Test
	public void passiveTransfers() throws Exception {
		roundTrip(FTP.PASV);
	}

	@Test
	public void activeTransfers() throws Exception {
		roundTrip(FTP.ACTIVE);
	}

	@Test
	public void failedCommandsReportWithoutThrowing() throws Exception {
		FTP ftp = connect(FTP.PASV, LocalFtpServer.PASSWORD);
		// These commands report failure through their return value instead of throwing.
		assertFalse(ftp.chdir("/nowhere"));
		assertFalse(ftp.rename("/nothing", "/else"));
		assertEquals(null, ftp.dir("/nowhere", false, false));
		try {
			// A download is different: a missing remote file throws IOException.
			ftp.get(File.createTempFile("missing", ".txt").getAbsolutePath(), "missing.txt");
			fail("a missing file must not download");
		} catch (IOException e) {
		}
		// the connection is still usable after the failures
		assertEquals("/", ftp.pwd());
		// abort, like quit, leaves the client disconnected.
		ftp.abort();
		assertFalse(ftp.isConnected());
	}

	@Test
	public void aDownloadThatCannotBeSavedLeavesTheConnectionUsable() throws Exception {
		FTP ftp = connect(FTP.PASV, LocalFtpServer.PASSWORD);
		Files.write(new File(server.home, "a.txt").toPath(), "text".getBytes("ISO-8859-1"));
		// The remote file exists but the local parent folder does not, so only the save can fail.
		File missing = new File(Files.createTempDirectory("get").toFile(), "no/a.txt");
		try {
			ftp.get(missing.getAbsolutePath(), "a.txt");
			fail("a file in a missing folder cannot be written");
		} catch (IOException e) {
		}
		// pwd still answering shows the failed save did not leave the control connection out of
		// step.
		assertEquals("/", ftp.pwd());
		ftp.quit();
	}
}
