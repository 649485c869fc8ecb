package com.t4l.util;

import com.t4l.error.ErrorManager;
import com.t4l.error.resources.Messages;

/**
 * Watches the memory of the program: when little is left even after a garbage
 * collection, the user is told once to save and restart.
 */
public class MemoryMonitor {
	/** The part of the largest memory in use above which memory is low. */
	public static final double LOW_MEMORY = 0.9;

	/** How often memory is checked, in milliseconds. */
	public static final long INTERVAL = 5000;

	private static Thread thread;

	private static boolean warned = false;

	/** Starts watching, if not started yet. */
	public static synchronized void initialize() {
		// Later calls do nothing; the thread runs until the program ends or it is interrupted.
		if (thread != null)
			return;
		thread = new Thread("Memory Monitor") {
			public void run() {
				while (true) {
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
					check();
				}
			}
		};
		// Daemon, so it never keeps the program from exiting.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/** Returns the part (0 to 1) of the largest memory the program may use that is in use. */
	public static double getUsage() {
		Runtime r = Runtime.getRuntime();
		// Example: 800 MB allocated, 100 MB free, a 1000 MB limit gives 0.7.
		return (double) (r.totalMemory() - r.freeMemory()) / r.maxMemory();
	}

	/**
	 * Warns at most once per run; later checks return at once.
	 */
	static void check() {
		if (warned || getUsage() < LOW_MEMORY)
			return;
		// Collects first, so garbage not yet freed does not raise a warning by itself.
		System.gc();
		double usage = getUsage();
		if (usage < LOW_MEMORY)
			return;
		// Set before the dialog, so another check cannot warn again while it shows.
		warned = true;
		System.err.println("MemoryMonitor: " + (int) (usage * 100) + "% of the memory is in use.");
		ErrorManager.showErrorDialog(Messages.getString("UserFriendlyErrorHandler.MemoryError") + "\n"
			+ Messages.getString("UserFriendlyErrorHandler.SaveAndExit"), true);
	}
}
