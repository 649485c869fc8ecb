package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator14;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.BatikPngImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.wb.resources.Messages;
import com.t4l.window.WindowManager;

import java.awt.Image;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * WebBlender is the main WebBlender class. It's basically a shell that creates the main WebBlenderFrame.
 */
public class WebBlender {
	public static final float version = 1.2f;
	public static final String versionString = getVersionString();

	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	// this is the primary instance we can refer back to from anywhere in the class
	private static WebBlender runtimeInstance = null;

	public static boolean REGISTRATION_CHECKED = false;

	// Preference key for the link lock setting.
	public static final String LINK_LOCK_KEY = "share.linkable";
	public static final String THEME_KEY = "theme";

	WebBlenderFrame frame;

	/**
	 * Rounds the version number to two decimals, and guarantees at least one digit after the decimal point.
	 */
	private static String getVersionString() {
		String versionText = MeasuredDimension2D.roundString(version, 2);
		// Adds ".0" when rounding leaves no decimal point, so the text always has a fractional
		// part.
		if (versionText.indexOf(".") == -1)
			versionText += ".0";
		return versionText;
	}

	/**
	 * Converts File arguments into a String array and opens those files
	 */
	public WebBlender(File[] files) {
		this(createStringArray(files));
	}

	private static String[] createStringArray(File[] files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				paths[i] = files[i].getAbsolutePath();
			}
		}
		return paths;
	}

	/**
	 * paths is an array of strings we can use to open files from
	 */
	public WebBlender(String[] paths) {
		this(paths, true);
	}

	/**
	 * This spins on the event thread until the constructor sets finishedConstruction, because the
	 * frame is created and opened asynchronously. It also hides the splash screen, so it must run
	 * after the frame exists.
	 */
	static Runnable showWindow = new Runnable() {
		public void run() {
			while (!runtimeInstance.finishedConstruction)
				Thread.yield();
			runtimeInstance.frame.show();
			splash.hide();
		}
	};

	private boolean finishedConstruction = false;

	class OpenFileRunnable implements Runnable {
		File[] file;

		public OpenFileRunnable(File[] f) {
			file = f;
		}

		public void run() {
			// This polls every 250 ms until construction ends, so files handed to a second
			// instance are opened only once the primary frame exists.
			while (!runtimeInstance.finishedConstruction) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			ApplicationFrame frame = runtimeInstance.frame;
			// Files open in the foremost application window when one exists. Otherwise they open
			// in the primary frame.
			if (WindowManager.getForemost() instanceof ApplicationFrame)
				frame = (ApplicationFrame) WindowManager.getForemost();
			frame.toFront();
			frame.setState(0);
			for (int i = 0; i < file.length; i++)
				frame.open(file[i]);
		}
	}

	Runnable showRunnable = new Runnable() {
		public void run() {
			while (!runtimeInstance.finishedConstruction)
				Thread.yield();
			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(0);
		}
	};

	public WebBlender(String[] paths, final boolean showImmediately) {
		// the proxy saved in the preferences is used from the start
		ProxySettings.apply();
		int startCtr = 0;
		// A leading "-debug" turns debugging on. startCtr counts it, but the argument is still
		// kept in paths and later treated as a file path.
		if (paths.length > 0 && paths[0] != null && paths[0].equals("-debug")) {
			Debugger.setDebugging(true);
			startCtr++;
		}
		// if the special OSX launch file listing exists, use it instead
		if (OSTricks.usingMac) {
			File f = new File(ApplicationFrame.OSX_LAUNCH_FILELIST);
			if (f.exists() && f.canRead()) {
				// An existing, readable launch file list replaces all command-line paths,
				// including "-debug".
				paths = new String[] { ApplicationFrame.OSX_LAUNCH_FILELIST };
			}
		}
		// make sure paths is unique
		Vector v = new Vector();
		for(int i = 0; i < paths.length; i++) {
			String arg = paths[i];
			if (!v.contains(arg)) {
				v.add(arg);
			}
		}
		paths = (String[]) v.toArray(new String[v.size()]);
		for(int i = 0; i < paths.length; i++)
			System.out.println("s[" + i + "] = " + paths[i]);
		// Only the first instance builds the frame. Later instances forward their files to it and
		// return without creating a window.
		if (runtimeInstance == null) {
			runtimeInstance = this;
			// create a new frame
			SwingUtilities.invokeLater(makeFrame);
			while (!frameMade) {
				try { Thread.sleep(25); }
				catch(Exception e) { Thread.yield(); }
			}
			try {
				// Paths that are null or do not exist are skipped. The try block stops the first
				// failure from ending startup.
				if (paths != null && paths.length >= 1) {
					for(int i = 0; i < paths.length; i++) {
						if (paths[i] != null) {
							File file = new File(paths[i]);
							if (file.exists())
								frame.open(file);
						}
					}
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
			if (showImmediately)
				frame.show();
			// This flag releases every runnable and thread that is polling for it, so it must be
			// set only after the frame is opened and shown.
			finishedConstruction = true;
			return;
		}
		if (paths != null && paths.length >= 1) {
			Vector files = new Vector();
			for(int i = 0; i < paths.length; i++) {
				if (paths[i] != null) {
					File file = new File(paths[i]);
					if (file.exists()) {
						files.add(file);
					}
				}
			}
			if (files.size() > 0) {
				File[] fileArray = (File[]) files.toArray(new File[files.size()]);
				SwingUtilities.invokeLater(new OpenFileRunnable(fileArray));
			}
		} else {
			SwingUtilities.invokeLater(showRunnable);
		}
		finishedConstruction = true;
	}

	private boolean frameMade = false;
	private Runnable makeFrame = new Runnable() {
		public void run() {
			try {
				frame = new WebBlenderFrame(null);
			} catch (Throwable t) {
			    t.printStackTrace();
			}finally {
				frameMade=true;
			}
		}
	};
	private static SplashScreen splash;

	private static void setLookAndFeel() {
		boolean set = false;
		// Quaqua is tried only on macOS. If loading it fails, the system look and feel is used
		// instead.
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
			try {
				UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
				set = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!set) {
			try {
				String lf = UIManager.getSystemLookAndFeelClassName();
				System.out.println("Setting UIManager look and feel to " + lf);
				UIManager.setLookAndFeel(lf);
			} catch (Throwable e) {
				System.err.println("WebBlender: Couldn't use the system look and feel: " + e);
			}
		}
		// workaround to change button names...
		UIManager.put("OptionPane.okButtonText", Messages.getString("okButton"));
	}

	/**
	 * Waits the given number of seconds, printing a countdown.
	 */
	private static void pause(int seconds) {
		try {
			for(int i = seconds; i > 0; i--) {
				System.out.println("Paused: " + i);
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}
	}

	public static void main(final String[] args) {
		SessionManager.initialize("WebBlender Session Log", WebBlender.version, true);
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
		// need to check JVM argument status before showing splash screen,
		// because we might have to defer to an existing JVM
		if (!JVMConsolidator14.initialize(WebBlender.class, args)) {
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);
			return;
		}
		// show the splash screen
		Image simage = Utilities.loadImage(WebBlender.class.getResource("resources/" + Messages.getString("splashScreenImage")));
		splash = new SplashScreen(Utilities.makeBufferedImage(simage));
		splash.show(true);
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitLAndF"));
		setLookAndFeel();
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitToolkits"));
		// initialize the image toolkits
		ImageUtilities.initialize(true);
		// initialize iPhoto integration
		if(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO, true)) {
			if(IPhotoUtilities.isIPhotoAvailable()) {
				SplashScreen.setDisplayText(Messages.getString("splashMessageInitIPhoto"));
				IPhotoUtilities.initialize();
			}
		}
		// turn off the transparency options of the image editors
		BatikPngImageToolkitEditor.setTransparencyOption(false);
		GifImageToolkitEditor.setTransparencyOption(false);
		PngImageToolkitEditor.setTransparencyOption(false);
		FileManager.initialize("WebBlender tmp.log");
		// add WebBlender class document opener (Mac only)
		if (OSTricks.usingMac) {
			try {
				OpenDocumentManager.addDocumentOpener(new WBClassDocumentOpener(WebBlenderRegistrar.global, WebBlender.class));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitIO"));
		MovieUtilities.initialize();
		MiscIO.initialize();
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitAudio"));
		AudioUtilities.initialize();
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitTTS"));
		MemoryMonitor.initialize();
		SplashScreen.setDisplayText(Messages.getString("splashMessageSpellCheck"));
		SpellCheck.initialize();
		// clear the splash screen text
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitMain"));
		// create the frame, since we've got a splash screen
		new WebBlender(args);
		// show existing frame and hide splash screen
		SwingUtilities.invokeLater(showWindow);
		SplashScreen.setDisplayText("");
		// Registration and QuickTime checks run on their own thread so their dialogs do not block
		// startup. checkRegistration waits for construction itself.
		Thread checkRegThread = new Thread() {
			public void run() {
				checkRegistration();
				checkQTJava();
			}
		};
		checkRegThread.start();
		SplashScreen.setDisplayText(Messages.getString("splashMessageInitFinish"));
	}

	public static boolean isQTExportEnabled() {
		try {
			return MovieUtilities.isAvailable("mov");
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Waits for construction to finish, shows the registration dialog if the program isn't registered,
	 * then checks for missing library folders.
	 */
	public static void checkRegistration() {
		// This first check runs before construction is confirmed finished and only sets the flag.
		// The dialog appears only after the wait below.
		if (!WebBlenderRegistrar.global.isRegistered(runtimeInstance.frame)) {
			REGISTRATION_CHECKED = true;
		}
		while (!runtimeInstance.finishedConstruction) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.yield();
			}
		}
		if (!WebBlenderRegistrar.global.isRegistered(runtimeInstance.frame)) {
			WebBlenderRegistrar.global.showDialog(runtimeInstance.frame);
			REGISTRATION_CHECKED = true;
		}
		// The flag ends up true on every path, whether or not the program is registered.
		REGISTRATION_CHECKED = true;
		MiscIO.showMissingFilesDialog(runtimeInstance.frame, "WebBlender", new String[] { "Photos", "Clip Art", "Buttons", "Animations" });
	}

	public static void checkQTJava() {
		if (!QTMiddleMan.isQTJavaWorking()) {
			String msg = Messages.getString("startupQTError1");
			msg += "\n\n" + Messages.getString("startupQTError2");
			MessageDialog.showWarningDialog(runtimeInstance.frame, msg, "webblender.qterror");
		}
	}
}
