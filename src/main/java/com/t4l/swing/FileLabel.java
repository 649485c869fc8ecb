package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * <code>FileLabel</code> represents {@link java.io.File File}s on
 * the screen. It shows an appropriate thumbnail (see {@link ImageUtilities})
 * for the given <code>File</code>. It also displays a text label
 * of the filename with any suffix removed, possibly a localized
 * version (see {@link Strings}).
 * <p>
 * If the <code>File</code> represents a directory, then this
 * class attempts to load {@link #INDEX_ICON_NEWHOTNESS} or
 * {@link #INDEX_ICON} from that directory as the icon for this
 * <code>FileLabel</code>. 
 * The icon will be centered and scaled to fit in the given
 * icon size (see {@link #getIconSize()}). If the index file
 * couldn't be found, <code>FileLabel</code> uses a system
 * folder icon.
 * If there is no folder icon found, then a default folder icon
 * is used.
 */
public class FileLabel
	extends JLabel
	implements Comparable
{
	public static String INDEX_ICON="index_icon.png";
	public static String INDEX_ICON_NEWHOTNESS ="index_icon.hng";
	
	/**
	 * Default thumbnail folder icon used by Windows OS. 
	 */
	public static final BufferedImage folderImageWin;

	/**
	 * Default thumbnail folder icon used by Mac OS. 
	 */
	public static final BufferedImage folderImageMac;
	
	/**
	 * Blank thumbnail icon used by all OS types. 
	 */
	public static final BufferedImage blankIcon;
	public static final BufferedImage bustedIcon;
	private BufferedImage largePreview;
	private BufferedImage smallPreview;

	/**
	 * Should be called when this label goes away. 
	 */
	public void checkIn() {
		if( largePreview != null ) {
			ImageUtilities.checkinImage(largePreview);
		}
		if( smallPreview != null ) {
			ImageUtilities.checkinImage(smallPreview);
		}
	}

	File file = null;
	ExtendedURL url = null;
	private Icon icon;
	public String text;
	public String tip;
	Dimension defaultIconDimension = new Dimension(32, 32);

	/**
	 * Which dimensions do you want to use for this
	 * component? <code>FileLabel</code> is a visible 
	 * component and it needs some dimensions.
	 * <p>
	 * The default dimensions are 32x32.
	 */
	protected Dimension getIconSize() {
		return defaultIconDimension;
	}

	/**
	 * Set the icon dimension for this <code>FileLabel</code>.
	 * {@link #getIconSize()} for more.
	 */
	protected void setIconSize(Dimension i) {
		defaultIconDimension = i;
	}

	boolean drawBorders = false;
	boolean stringsLoaded = false;
	Strings strings;

	/**
	 * Controls whether we should show a text label with the icon
	 */
	protected boolean showText = true;

	public FileLabel() {
	}

	/**
	 * Possibly a localized FileLabel from the Strings file.<p> 
	 * 
	 * @param file the File to represent with this icon
	 * @param strings optional, can be null, Strings
	 *		for customized file labels
	 */
	public FileLabel(File file, Strings strings) {
		this();
		this.strings = strings;
		initialize(file, null);
	}

	public FileLabel(File file, Strings strings, boolean showText) {
		this();
		this.strings = strings;
		this.showText = showText;
		initialize(file, null);
	}

	public FileLabel(File file, Strings strings, boolean showText, int iconSize) {
		this();
		this.strings = strings;
		this.showText = showText;
		this.setIconSize(new Dimension(iconSize, iconSize));
		initialize(file, null);
	}
	
	public FileLabel(File file, Strings strings, boolean showText, int iconSize, boolean drawBorders) {
		this();
		this.strings = strings;
		this.showText = showText;
		this.setIconSize(new Dimension(iconSize, iconSize));
		this.drawBorders=drawBorders;
		initialize(file, null);
	}

	/**
	 * A localized FileLabel from the Strings file. 
	 * 
	 * @param url the URL to represent with this icon
	 * @param strings optional, can be null, Strings
	 * 		for customized file labels
	 */
	public FileLabel(URL url, Strings strings) {
		this();
		this.strings = strings;
		initialize(null, new ExtendedURL(url));
	}

	/**
	 * A localized FileLabel from the Strings file. 
	 * 
	 * @param url the URL to represent with this icon
	 * @param strings optional, can be null, Strings
	 * 		for customized file labels
	 */
	public FileLabel(URL url, Strings strings, boolean showText) {
		this();
		this.strings = strings;
		this.showText = showText;
		initialize(null, new ExtendedURL(url));
	}

	/**
	 * A localized FileLabel from the Strings file. 
	 * 
	 * @param url the URL to represent with this icon
	 * @param strings optional, can be null, Strings
	 * 		for customized file labels
	 */
	public FileLabel(URL url, Strings strings, boolean showText, int iconSize) {
		this();
		this.strings = strings;
		this.showText = showText;
		this.setIconSize(new Dimension(iconSize, iconSize));
		initialize(null, new ExtendedURL(url));
	}

	/**
	 * A FileLabel for the given URL, without Strings.
	 */
	public FileLabel(ExtendedURL url) {
		this();
		this.strings=null;
		initialize(null, url);
	}

	public void initialize(File file, ExtendedURL url) {
		this.file = file;
		this.url = url;
		// Directories and the no-input case are drawn centred at their own size. The no-input case
		// restores scaling afterwards so a later makeIcon scales again. The URL case keeps
		// whatever scaling is set, though a query URL turns it off inside getDefaultIcon.
		if (file != null && file.isDirectory()) {
			setScalingIcon(false);
			icon = getDefaultIcon(file);
		} else if (url != null) {
			icon = getDefaultIcon(url.getURL());
		} else {
			setScalingIcon(false);
			icon = getDefaultIcon((File) null);
			setScalingIcon(true);
		}
		if (file != null) {
			text = formatText(file.getName(), file.getAbsolutePath());
			tip = file.getAbsolutePath();
		} else if (url != null) {
			if (url.getName() != null) {
				text = url.getName();
			} else {
				text = formatText(url.getURL().getFile(), url.getURL().getPath());
			}
			// The suffix is also stripped from text that formatText or the URL name already
			// produced, so a localized string containing a dot loses its tail.
			text = MiscIO.getFileNameWithoutSuffix(text);
			tip = text;
		}

		setIcon(icon);
		setDisabledIcon(icon);

		if (showText) {
			setText(text);
		}
		// The tooltip is always the label text, not tip, so a file's tooltip is its display name
		// rather than its path.
		setToolTipText(text);
	}

	/**
	 * Given a filename that may have a suffix, return a 
	 * nicer label for it.
	 */
	protected String formatText(String name, String def) {

		// Is there a local properties file to use?
		// An index.properties file in the same directory as the
		// current file we're processing?
		if (strings == null && file != null && !stringsLoaded) {
			// The flag is set before the attempt, so a missing or unreadable index.properties is
			// probed only once per label, even after a failure.
			stringsLoaded = true;
			File test = new File(file.getParentFile(), "index.properties");
			if (test.exists() && test.canRead()) {
				try {
					// index.properties in the file's parent folder supplies localized names,
					// looked up by the raw file name including its suffix.
					strings = new Strings(test);
				} catch (Exception e) {
					System.err.println("Unable to create Strings from " + test + " for file " + file.getAbsolutePath());
					e.printStackTrace(System.err);
				}
			}
		}

		String text;

		if (strings != null) {
			String localized = strings.get(name);
			if (localized != null) {
				return localized;
			}
		}

		String localName = MiscIO.getLocalizedName(name);
		if (localName != null) {
			return localName;
		}
		text = MiscIO.getFileNameWithoutSuffix(name);
		// An empty name, for example for a name that is only a suffix, falls back to def, which is
		// the full path or URL path.
		if (text == null || text.length() <= 0) {
			text = def;
		}

		return text;
	}

	/**
	 * @return this object's File
	 */
	public File getFile() {
		return file;
	}

	public URL getURL() {
		if (url == null) {
			return null;
		}
		return url.getURL();
	}

	public ExtendedURL getExtendedURL() {
		return url;
	}

	public void setFile(File file) {
		this.initialize(file, null);
	}

	public void setURL(Object url) {
		if (url instanceof URL) {
			url = new ExtendedURL((URL) url);
		}
		initialize(null, (ExtendedURL) url);
	}

	public boolean iconLoaded = false;

	/**
	 * Runs the slow icon work only once per label and always returns true. The property change is
	 * posted to the event thread because this may run elsewhere. The event reports the new icon
	 * with null as the old value.
	 */
	public boolean updateIcon() {
		if (iconLoaded == false) {
			iconLoaded = true;
			// The result of this call is discarded.
			getIcon();
			Icon newIcon = makeIcon();
			setIcon(newIcon);
			setDisabledIcon(newIcon);
			icon = newIcon;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					firePropertyChange("iconupdated", null, getIcon());
				}
			});
			return true;
		} else {
			return true;
		}
	}

	public boolean isUpdated() {
		return iconLoaded;
	}

	/**
	 * The File to use for getting a thumbnail for 
	 * this FileLabel.
	 * <p>
	 * Can be null if subclasses implement {@link #getThumbnailURL()} instead.
	 */
	protected File getThumbnailFile() {
		return file;
	}

	/**
	 * The URL to use for getting a thumbnail for 
	 * this FileLabel.
	 * <p>
	 * Can be null if subclasses implement {@link #getThumbnailFile()} instead.
	 */
	protected URL getThumbnailURL() {
		// Throws NullPointerException when url is null. makeIcon only calls this when url is
		// non-null, and getLargePreview checks url first.
		return url.getURL();
	}

	/**
	 * @return the Mac folder image when running on a Mac,
	 * 		otherwise the Windows folder image
	 */
	public BufferedImage getDefaultDirectoryImage() {
		if (OSTricks.usingMac == true) {
			return folderImageMac;
		} else {
			return folderImageWin;
		}
	}

	/**
	 * The order of checks matters: a directory's index icons come first, then an image, a text
	 * icon, a preview image, a preview file and finally the system file icon. Any exception gives
	 * the busted icon through getPreviewIcon(null).
	 */
	private Icon makeIcon() {

		Icon resultIcon = null;
		BufferedImage image = null;

		// Deal with a directory by looking for an index icon, 
		// short-circuiting all the other checks
		if (file != null && file.isDirectory() == true) {
			
			{
				// The newer index icon wins when both are present. It is scaled to fit, unlike the
				// default folder icon.
				File iconFile = new File(file, INDEX_ICON_NEWHOTNESS);
				if (iconFile.isFile() == true) {
					Image i = Toolkit.getDefaultToolkit().createImage(iconFile.getAbsolutePath());
					if (i != null) {
						BufferedImage b = ImageUtilities.createBufferedImage(i);
						setScalingIcon(true);
						resultIcon = getPreviewIcon(b);		
					}
				}
			}
			// Fall back to the older index icon, or else the
			// host's default folder icon
			if (resultIcon == null) {
				File iconFile = new File(file, INDEX_ICON);
				if (iconFile.isFile() == true) {
					Image i = Toolkit.getDefaultToolkit().createImage(iconFile.getAbsolutePath());
					if (i != null) {
						BufferedImage b = ImageUtilities.createBufferedImage(i);
						setScalingIcon(true);
						resultIcon = getPreviewIcon(b);		
					}
				} else {
					// Only reached when the older index file is absent. If the image could not be
					// created, resultIcon stays null and the file checks below run on the
					// directory itself.
					resultIcon = getDefaultIcon(file);
				}
			}
		}

		if (resultIcon == null) {
			try {
				File thumbnail = getThumbnailFile();
				if (thumbnail != null) {
					if (ImageUtilities.accepts(thumbnail) == true) {
						image = ImageUtilities.getBufferedImage(thumbnail);

					} else if (MiscIO.getSuffix(thumbnail).equals("txt") || MiscIO.getSuffix(thumbnail).equals("rtf")) {
						Class<?> c = cachedClass;
						if (c == null) {
							try { c = Class.forName("com.t4l.swing.FileLabel"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
							cachedClass = c;
						}
						image = ImageUtilities.getBufferedImage(c.getResource("resources/textFileIcon.png"));
					} else {
						BufferedImage b = ImageUtilities.getPreviewImage(thumbnail);
						if (b != null) {
							image = b;
						} else {
							File p = ImageUtilities.getPreviewFile(thumbnail);
							if (p != null) {
								image = ImageUtilities.getBufferedImage(p);
							} else {
								resultIcon = ImageUtilities.getFileIcon(thumbnail);
							}
						}
					}
				} else if (url != null) {
					URL thumburl = getThumbnailURL();
					// Any URL containing "?" is shown as a folder and is never fetched as an
					// image.
					if (urlIsQuery(thumburl) == true) {
						resultIcon = getPreviewIcon(getDefaultDirectoryImage());
					} else if (ImageUtilities.accepts(thumburl) == true) {
						image = ImageUtilities.getBufferedImage(thumburl);

					} else if (MiscIO.getSuffix(thumburl.getFile()).equalsIgnoreCase("txt") || MiscIO.getSuffix(thumburl.getFile()).equalsIgnoreCase("rtf")) {
						Class<?> c = cachedClass;
						if (c == null) {
							try { c = Class.forName("com.t4l.swing.FileLabel"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
							cachedClass = c;
						}
						image = ImageUtilities.getBufferedImage(c.getResource("resources/textFileIcon.png"));
					} else {
						BufferedImage b = ImageUtilities.getPreviewImage(thumburl);
						if (b != null) {
							image = b;
						} else {
							File p = ImageUtilities.getPreviewFile(thumburl);
							if (p != null) {
								image = ImageUtilities.getBufferedImage(p);
							}
						}
					}
				}
			} catch (Exception e) {
				// Do nothing 
			}
		}
		if (resultIcon == null) {

			resultIcon = getPreviewIcon(image);
		}
		return resultIcon;
	}

	boolean scalingIcon = true;

	static Class<?> cachedClass;
	static Class<?> cachedFileClass;

	static {
		Class<?> folderWinClass = cachedClass;
		if (folderWinClass == null) {
			try { folderWinClass = Class.forName("com.t4l.swing.FileLabel"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			cachedClass = folderWinClass;
		}
		Class<?> folderMacClass = cachedClass;
		if (folderMacClass == null) {
			try { folderMacClass = Class.forName("com.t4l.swing.FileLabel"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			cachedClass = folderMacClass;
		}
		Class<?> blankClass = cachedClass;
		if (blankClass == null) {
			try { blankClass = Class.forName("com.t4l.swing.FileLabel"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			cachedClass = blankClass;
		}
		Class<?> bustedClass = cachedClass;
		if (bustedClass == null) {
			try { bustedClass = Class.forName("com.t4l.swing.FileLabel"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			cachedClass = bustedClass;
		}
		folderImageWin = ImageUtilities.createBufferedImage(folderWinClass.getResource("resources/win_folder.png"));
		folderImageMac = ImageUtilities.createBufferedImage(folderMacClass.getResource("resources/mac_folder.png"));
		blankIcon = ImageUtilities.getBufferedImage(blankClass.getResource("resources/blankFileIcon.png"));
		bustedIcon = ImageUtilities.getBufferedImage(bustedClass.getResource("resources/bustedFileIcon.png"));
	}

	/**
	 * Controls whether the image is scaled to fit the icon size,
	 * or drawn centered at its own size.
	 */
	public void setScalingIcon(boolean b) {
		scalingIcon = b;
	}

	/**
	 * Builds the small icon and the 128x128 large preview
	 * from the given image, or from the busted icon if it is null.
	 */
	protected ImageIcon getPreviewIcon(BufferedImage image) {
		if (image == null) {
			image = bustedIcon;
		}

		// Each call checks out two new images and overwrites the fields. Images held by earlier
		// calls are no longer reachable from checkIn, and only the last pair is returned by it.
		smallPreview = ImageUtilities.checkoutImage(getIconSize().width, getIconSize().height, BufferedImage.TYPE_INT_ARGB, true);
		makeImage(image, smallPreview, scalingIcon);

		largePreview = ImageUtilities.checkoutImage(128, 128, BufferedImage.TYPE_INT_ARGB, true);
		Color c = fillIconColor();
		// The fill colour is cleared while the 128x128 large preview is drawn and then restored,
		// so only the small icon gets the fill and its padding. This relies on subclasses pairing
		// fillIconColor with setFillIconColor.
		setFillIconColor(null);
		makeImage(image, largePreview, scalingIcon);
		setFillIconColor(c);

		return new ImageIcon(smallPreview);
	}

	public BufferedImage getLargePreview() {
		// Directories and query URLs always report the full-size folder image, not the scaled
		// preview.
		if ((file != null && file.isDirectory() == true) || (this.url != null && (urlIsQuery(getThumbnailURL())) == true)) {
			return getDefaultDirectoryImage();
		}
		if (largePreview == null) {
			// Before any preview is built, this assumes the current icon is an ImageIcon wrapping
			// a BufferedImage, and the casts fail otherwise.
			return (BufferedImage) ((ImageIcon) getIcon()).getImage();
		} else {
			return largePreview;
		}
	}

	/**
	 * Subclasses can return a Color if they wish to have a solid
	 * fill as the background. A non-null return also leaves a
	 * small padding around the image.
	 */
	protected Color fillIconColor() {
		return null;
	}

	protected void setFillIconColor(Color c) {
	}

	protected void makeImage(BufferedImage source, BufferedImage dest, boolean scale) {
		Graphics2D g = (Graphics2D) dest.getGraphics();
		// A padding of 3 pixels on each side only applies when a fill colour is given, so an
		// unfilled image runs to the edges.
		int padding = 3;
		if (fillIconColor() != null) {
			g.setColor(fillIconColor());
			g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
		} else {
			padding = 0;
		}

		AffineTransform oldT = g.getTransform();
		AffineTransform t = new AffineTransform();

		Rectangle2D sourceRect = new Rectangle2D.Double(0, 0, source.getWidth(), source.getHeight());
		if (scale == true) {
			int zx = dest.getWidth() - (padding * 2);
			int zy = dest.getHeight() - (padding * 2);
			double wRatio = (double) (zx) / sourceRect.getWidth();
			double hRatio = (double) zy / sourceRect.getHeight();
			// The smaller of the two ratios keeps the aspect ratio and makes the whole source fit
			// inside the box, leaving empty bands on the other axis.
			double ratio = Math.min(wRatio, hRatio);

			// Centres the scaled image: the translate is padding minus half the overshoot of the
			// scaled size over the target box. Example: a 64x32 source into a 32x32 dest with no
			// padding gives ratio 0.5, a 32x16 result and a y offset of (32-16)/2 = 8.
			t.translate(padding - (((ratio * sourceRect.getWidth()) - zx) / 2), padding - (((ratio * sourceRect.getHeight()) - zy) / 2));
			t.scale(ratio, ratio);

		} else {
			// Integer halves are taken separately, so odd sizes can shift the image by one pixel.
			// A source larger than dest gets a negative offset and is cropped on every side.
			int ox = dest.getWidth() / 2 - source.getWidth() / 2;
			int oy = dest.getHeight() / 2 - source.getHeight() / 2;
			t.translate(ox, oy);
		}

		// Combine all our transforms
		AffineTransform combined = new AffineTransform(oldT);
		combined.concatenate(t);

		g.setTransform(oldT);
		g.setTransform(combined);
		// The clip is set after the transform, so it is in source coordinates and limits drawing
		// to the source bounds.
		g.setClip(sourceRect);
		g.setRenderingHints(VisualComponent.qualityHints);
		g.drawImage(source, 0, 0, null);
		// Borders are drawn only when file is non-null and not a directory. The
		// constructors that set drawBorders all take a File, but setURL can later clear it.
		if (drawBorders == true && file != null && file.isDirectory() == false) {
			g.setColor(Color.black);
			g.drawRect(0, 0, source.getWidth(), source.getHeight());
		}
		g.dispose();
	}

	/**
	 * Uses the host system's icon for the given file if one can
	 * be found. Otherwise uses the default folder image for
	 * directories, or the blank icon.
	 */
	protected ImageIcon getDefaultIcon(File dir) {
		BufferedImage fileImage = null;
		if (dir != null) {
			if (OSTricks.usingWindows == true) {
				try {
					// Asks the JDK's internal shell folder class for the large system icon by
					// reflection. Any failure, including on JDKs that hide that class, leaves
					// fileImage null so the folder or blank image is used.
					Class<?> c = Class.forName("sun.awt.shell.ShellFolder");
					Class<?>[] paramTypes = new Class[1];
					Class<?> fileClass = cachedFileClass;
					if (fileClass == null) {
						try { fileClass = Class.forName("java.io.File"); } catch (java.lang.ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
						cachedFileClass = fileClass;
					}
					paramTypes[0] = fileClass;
					Method getShellFolderMethod = c.getMethod("getShellFolder", paramTypes);

					Object obj = getShellFolderMethod.invoke(null, dir);
					Method getIconMethod = c.getMethod("getIcon", Boolean.TYPE);
					Image i = (Image) getIconMethod.invoke(obj, Boolean.TRUE);
					if (i != null) {
						fileImage = ImageUtilities.createBufferedImage(i);
					}
				} catch (Exception e) {
				}
			} else if (OSTricks.usingMac) {
				Icon i = ImageUtilities.getFileIcon(dir);
				if (i != null) {
					// Redraw the icon at 32x32.
					BufferedImage bi = ImageUtilities.checkoutImage(32, 32, BufferedImage.TYPE_INT_ARGB, true);
					Rectangle2D or = new Rectangle2D.Double(0, 0, i.getIconWidth(), i.getIconHeight());
					Rectangle2D nr = new Rectangle2D.Double(0, 0, 32, 32);
					AffineTransform at = AffineTransformUtils.createTransform(or, nr);
					Graphics2D g = bi.createGraphics();
					g.setTransform(at);
					i.paintIcon(null, g, 0, 0);
					g.dispose();
					fileImage = bi;
				}
			}
		}

		// If we don't have a system icon, use a vanilla folder
		// icon for directories and the blank icon otherwise.
		if (fileImage == null) {
			// Folder artwork is used only for real directories, so a missing file gets the blank
			// icon.
			if (dir != null && dir.isDirectory() == true) {
				fileImage = this.getDefaultDirectoryImage();
			} else {
				fileImage = blankIcon;
			}
		}

		return getPreviewIcon(fileImage);
	}

	/**
	 * @return the default directory icon for query URLs,
	 *          otherwise the busted icon
	 */
	private Icon getDefaultIcon(URL url) {
		if (urlIsQuery(url)) {
			this.setScalingIcon(false);
			return getPreviewIcon(getDefaultDirectoryImage());
		} else {
			return getPreviewIcon(null);
		}
	}

	private boolean urlIsQuery(URL url) {
		String s = url.toString();
		if (s.indexOf("?") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * The comparison is by displayed text, case-insensitive through upper-casing. It throws a
	 * NullPointerException when either label has no text, for example when showText is false.
	 */
	public int compareTo(Object obj) {
		if ((obj instanceof FileLabel) == false) {
			throw new ClassCastException("A FileLabel object expected, but got a " + obj.getClass());
		}
		String objtxt = ((FileLabel) obj).getText().toUpperCase();
		String mytxt = this.getText().toUpperCase();

		return mytxt.compareTo(objtxt);
	}
}
