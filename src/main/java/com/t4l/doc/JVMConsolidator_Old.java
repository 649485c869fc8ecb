/*
 * Lets the first launch of a class on a machine, outside Mac OS, receive the arguments of later
 * launches. initialize tries to reach a primary on a local port, sends the class name, the
 * argument count and each argument as lines, and expects an "ok" after the name and after the
 * arguments, returning false when both arrive. When no primary answers, it binds a server socket
 * on that port, starts a listener thread that passes each received argument list to the class's
 * String[] constructor, and returns true.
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class JVMConsolidator_Old {

	public static final boolean usingMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);

	public static boolean initialize(final Class execClass, String[] args) {
		// A negative port means the port is read from roaming preferences.
		return initialize(execClass, args, -1);
	}

	/**
	 * @return <code>true</code> if execClass is the primary instance
	 */
	public static boolean initialize(final Class execClass, String[] args, int port) {
		if (usingMac) {
			return true;
		}
		String key = "com.t4l.doc.JVMConsolidator." + execClass.getName() + ".magicPort";
		int portNumber = port;
		// The preference key is per class and defaults to 49995; an explicit non-negative port
		// skips the preference.
		if (portNumber < 0)
			portNumber = PreferenceManager.roaming.getInt(key, 49995);
		String host = null;
		long start = System.currentTimeMillis();
		try {
			System.out.println("Creating socket...");
			// A null host connects to the loopback address; no connect timeout is set here, and a
			// connection that cannot be made throws into the generic catch, which makes this
			// instance primary.
			Socket socket = new Socket(host, portNumber);
			System.out.println("Setting timeout...");
			// Each reply from the primary is awaited at most 300 ms.
			socket.setSoTimeout(300);
			System.out.println("Secondary:  Socket established.");
			OutputStream osw = socket.getOutputStream();
			System.out.println("Secondary:  Talking out: " + socket.getPort() + " " + socket.getLocalPort());
			osw.write((execClass.getName() + "\n").getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			if (!br.readLine().equals("ok")) {
				throw new ConsolidatorException("Was not communicating with a \"" + execClass.getName() + "\" object...");
			}
			osw.write((Integer.toString(args.length) + "\n").getBytes());
			for (int a = 0; a < args.length; a++) {
				osw.write((args[a] + "\n").getBytes());
			}
			if (!br.readLine().equals("ok")) {
				throw new ConsolidatorException("Error communicating with a \"" + execClass.getName() + "\" object...");
			}
			br.close();
			osw.close();
			socket.close();
			return false;
		} catch (ConsolidatorException e) {
			ErrorManager.println(e);
			// The port becomes 49995 plus a truncated 6000 * random(), so 49995 to 55994; it is
			// saved first because the retry passes no port and so reads the preference back.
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
								// Reads on the accepted connection wait at most 2000 ms; a timeout
								// goes to the SocketTimeoutException branch.
								socket.setSoTimeout(2000);
								System.out.println("Primary: I heard a socket: " + socket.getPort() + " " + socket.getLocalPort());
								BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								OutputStream osw = socket.getOutputStream();
								System.out.println("Primary: waiting for a line");
								String s = br.readLine();
								System.out.println("Primary: received: " + s);
								// A wrong class name gets "not ok" and the listener waits for the next connection.
								if (!s.equals(execClass.getName())) {
									osw.write("not ok\n".getBytes());
									socket.close();
									continue;
								}
								osw.write("ok\n".getBytes());
								int i = Integer.parseInt(br.readLine());
								System.out.println("Primary: I heard a number: " + i);
								ArrayList argList = new ArrayList();
								for (int a = 0; a < i; a++) {
									String arg = br.readLine();
									// A connection that ends before the announced count is reached
									// still proceeds with the arguments read so far.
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
								socket = null;
								System.out.println("Primary: I tried to close up this socket and invoke a constructor...");
								System.out.println("Primary: args.length: " + args.length);
								System.out.println(mainConstructor);
								// Runs the constructor on this listener thread, one new instance
								// per forwarded launch; a FileAlreadyOpenException raised inside
								// it is dropped silently, and other causes are printed.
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
