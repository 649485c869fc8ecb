/*
 * Makes the first launch of a class on a machine, outside Mac OS, receive the arguments of later
 * launches. initialize first acts as a secondary: it connects to a local port kept in roaming
 * preferences, sends the class name, then the argument count and each argument one per line, and
 * waits for an "ok" after the name and after the arguments before returning false. If no primary
 * answers, it binds a server socket to that port, starts a listener thread and returns true. The
 * listener reads the same lines from each later launch and calls the class's String[] constructor
 * with the received arguments.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileAlreadyOpenException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class JVMConsolidator14 {
	public static final boolean usingMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);

	/**
	 * @return <code>true</code> if execClass is the primary instance
	 */
	public static boolean initialize(final Class execClass, String[] args) {
		// On Mac the method reports primary without opening any socket.
		if (usingMac) {
			return true;
		}
		// The port is stored per launched class, so different classes use separate ports; 49995 is
		// used until a preference is saved.
		String key = "com.t4l.doc.JVMConsolidator14." + execClass.getName() + ".magicPort";
		int portNumber = PreferenceManager.roaming.getInt(key, 49995);
		long start = System.currentTimeMillis();
		Socket socket = new Socket();
		try {
			// getByName(null) gives the loopback address; the connect gives up after 500 ms, and a
			// refused or timed-out connect falls into the generic catch, which makes this instance
			// primary.
			socket.connect(new InetSocketAddress(InetAddress.getByName(null), portNumber), 500);
			// Each reply is waited for at most 500 ms too; a primary that no longer answers is
			// treated like one that cannot be reached.
			socket.setSoTimeout(500);
			System.out.println("Secondary:  Socket established.");
			OutputStream osw = socket.getOutputStream();
			System.out.println("Secondary:  Talking out: " + socket.getPort() + " " + socket.getLocalPort());
			osw.write((execClass.getName() + "\n").getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// If the peer closes without sending a line, readLine returns null and the resulting
			// exception also goes to the generic catch.
			if (!br.readLine().equals("ok")) {
				throw new ConsolidatorException14("Was not communicating with a \"" + execClass.getName() + "\" object...");
			}
			osw.write((Integer.toString(args.length) + "\n").getBytes());
			for (int a = 0; a < args.length; a++) {
				osw.write((args[a] + "\n").getBytes());
			}
			if (!br.readLine().equals("ok")) {
				throw new ConsolidatorException14("Error communicating with a \"" + execClass.getName() + "\" object...");
			}
			br.close();
			osw.close();
			socket.close();
			return false;
		} catch (ConsolidatorException14 e) {
			ErrorManager.println(e);
			// A listener that answered for another class moves this class to a random port: 6000 *
			// random() is below 6000, so the port lies from 49995 to 55994, and the call then
			// retries on it.
			portNumber = (int) (49995 + 6000 * Math.random());
			System.err.println("Reassigning the port number to: " + portNumber);
			PreferenceManager.roaming.setInt(key, portNumber);
			PreferenceManager.roaming.save();
			return initialize(execClass, args);
		} catch (Exception e) {
			System.out.println("Failed at " + (System.currentTimeMillis() - start));
			try {
				System.out.println("Potential Primary: Setting up server to: " + portNumber);
				// A failure to bind, or to find a public String[] constructor below, is logged by
				// the outer catch, and the method still returns true with no listener.
				final ServerSocket serverSocket = new ServerSocket(portNumber, 50, InetAddress.getByName(null));
				String[] t = args;
				if (t == null) {
					t = new String[0];
				}
				Class[] c = { t.getClass() };
				final Constructor mainConstructor = execClass.getConstructor(c);
				Thread socketListener = new Thread("JVMConsolidator Socket Listener") {
					public void run() {
						while (!WindowManager.systemClosing) {
							Socket socket = null;
							try {
								socket = serverSocket.accept();
								if (WindowManager.systemClosing) {
									return;
								}
								// After accept, each read waits at most 75 ms for the secondary's
								// next line.
								socket.setSoTimeout(75);
								System.out.println("Primary: I heard a socket: " + socket.getPort() + " " + socket.getLocalPort());
								BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								OutputStream osw = socket.getOutputStream();
								System.out.println("Primary: waiting for a line");
								String s = br.readLine();
								System.out.println("Primary: received: " + s);
								// When the class name does not match, the reply is "not ok" and
								// the listener waits for the next connection.
								if (!s.equals(execClass.getName())) {
									osw.write("not ok\n".getBytes());
									socket.close();
									continue;
								}
								osw.write("ok\n".getBytes());
								// A non-numeric count throws NumberFormatException, which the
								// Throwable branch prints.
								int i = Integer.parseInt(br.readLine());
								System.out.println("Primary: I heard a number: " + i);
								ArrayList argList = new ArrayList();
								for (int a = 0; a < i; a++) {
									String arg = br.readLine();
									if (arg == null) {
										break;
									}
									argList.add(arg);
									System.out.println("Primary: args[" + a + "]=" + arg);
								}
								String[] args = (String[]) argList.toArray(new String[argList.size()]);
								// During shutdown the thread ends before the final ok, so no
								// instance is built.
								if (WindowManager.systemClosing) {
									return;
								}
								osw.write("ok\n".getBytes());
								osw.close();
								br.close();
								socket.close();
								// Clearing the reference keeps the cleanup after the catches from
								// closing the socket again.
								socket = null;
								System.out.println("Primary: I tried to close up this socket and invoke a constructor...");
								System.out.println("Primary: args.length: " + args.length);
								System.out.println(mainConstructor);
								// The constructor runs on this listener thread, one new instance
								// per forwarded launch; a FileAlreadyOpenException it throws is
								// dropped silently, and other causes are printed.
								mainConstructor.newInstance(new Object[] { args });
							} catch (InvocationTargetException t) {
								Throwable t2 = t.getTargetException();
								if (!(t2 instanceof FileAlreadyOpenException)) {
									t2.printStackTrace();
								}
							} catch (SocketTimeoutException t) {
								System.err.println("A time-out exception occurred while the primary socket was waiting to communicate with the secondary.");
								ErrorManager.println(t);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							try {
								if (socket != null) {
									socket.close();
								}
							} catch (Throwable e) {
							}
							System.out.println("Primary: Finished.  Waiting for next communication.");
							try {
								// A 20 ms pause separates connections before the loop rechecks
								// systemClosing.
								Thread.sleep(20);
							} catch (InterruptedException e) {
								Thread.yield();
							}
						}
					}
				};
				socketListener.start();
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
			return true;
		}
	}
}
