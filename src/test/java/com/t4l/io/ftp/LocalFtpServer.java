/*
 * Starts an embedded Apache FtpServer in the constructor and keeps it running until stop. One
 * listener on the loopback interface uses a port picked by freePort, and passive data connections
 * are pinned to the same interface. A single user with write permission is rooted in a new
 * temporary folder, exposed as home so tests can inspect the files directly.
 */
package com.t4l.io.ftp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An FTP server for tests (Apache FtpServer) on 127.0.0.1 at a free port, with one user whose
 * home is a new temporary folder.
 */
public class LocalFtpServer {
	public static final String USER = "site";
	public static final String PASSWORD = "secret";

	/**
	 * The user's home folder, which tests read and list to check uploads and deletions.
	 */
	public final File home;
	public final int port;
	FtpServer server;

	public LocalFtpServer() throws Exception {
		home = Files.createTempDirectory("ftphome").toFile();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// The port is chosen before the server starts, so tests can hand it to the client.
		port = freePort();
		lf.setPort(port);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		// Both passive addresses are set, so passive replies announce the loopback address the
		// client connects to.
		dc.setPassiveAddress("127.0.0.1");
		dc.setPassiveExternalAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		// The user manager holds the one test user saved below and is handed to the server
		// factory.
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(USER);
		u.setPassword(PASSWORD);
		u.setHomeDirectory(home.getAbsolutePath());
		List<Authority> a = new ArrayList<Authority>();
		// Without WritePermission the user could only read, and the upload, mkdir, rename and
		// delete steps would be refused.
		a.add(new WritePermission());
		u.setAuthorities(a);
		um.save(u);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
	}

	static int freePort() throws Exception {
		// Binding to port 0 lets the system choose a free port, which is read and then released
		// for the server to take.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	public void stop() {
		server.stop();
	}
}
