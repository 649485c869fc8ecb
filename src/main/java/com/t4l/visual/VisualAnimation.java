/*
 * An animated picture member whose file is kept under FILE_KEY and whose bounds are kept under
 * BOUNDS_KEY. Its frames and frame lengths are transient: they are read from the file through a
 * movie frame importer when it is built from a file, from XML or from a serialized stream. start()
 * runs a daemon thread that sleeps for the current frame's length, moves to the next frame and
 * asks the Repaintable to repaint. pause() and stop() end that thread by clearing playing and
 * player and interrupting it. Saving writes the file as a document resource instead of its path,
 * and HTML export publishes a plain GIF as itself.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.FileResourceWriter;
import com.t4l.awt.Repaintable;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * An animated picture on a page, read from an animated GIF or a movie file: its frames play in
 * a loop while the page is in playback mode. The file itself is saved with the document, and
 * an animated GIF is published as itself.
 */
public class VisualAnimation extends VisualMember implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String FILE_KEY = "file";
	public static final String BOUNDS_KEY = "bounds";

	/**
	 * Not written by default serialization; readObject rebuilds these arrays from the file.
	 */
	private transient BufferedImage[] frames;
	/** The length of each frame, in milliseconds. */
	private transient int[] frameLengths;
	/**
	 * Index into both frames and frameLengths, kept between 0 and the frame count minus one by
	 * setCurrentFrame and the player's modulo.
	 */
	private transient int currentFrame = 0;
	private transient Repaintable repaintable;
	/**
	 * The thread that plays the frames. A thread keeps looping only while it is still this field,
	 * so a thread left over from an earlier start ends once it is replaced or cleared.
	 */
	private transient Thread player;
	/**
	 * Volatile so the player thread sees pause() clear it without holding the lock.
	 */
	private transient volatile boolean playing = false;

	/**
	 * Reads the animation of a file, shown at its natural size at 0,0.
	 * 
	 * @param r what to repaint when the frame changes; may be null.
	 * @param monitor may be null.
	 * @throws IllegalArgumentException if the file cannot be read.
	 */
	public VisualAnimation(Repaintable r, File file, Cancellable monitor) {
		super();
		repaintable = r;
		setValue(FILE_KEY, file);
		setName(MiscIO.getFileNameWithoutSuffix(file));
		try {
			readFrames(file, monitor);
		} catch (IOException e) {
			throw new IllegalArgumentException("The animation \"" + file.getName()
					+ "\" could not be read: " + e.getMessage());
		}
		// readFrames throws unless at least one frame was read, so frames[0] exists here and gives
		// the natural size.
		setValue(BOUNDS_KEY, new Rectangle2D.Double(0, 0, frames[0].getWidth(), frames[0]
				.getHeight()));
	}

	public VisualAnimation(VisualAnimation a) {
		super();
		// assign shares the source's frame arrays rather than reading the file again.
		assign(a);
	}

	public VisualAnimation(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super();
		// Cancellation is checked before any keys or files are loaded.
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		Object o = getValue(FILE_KEY);
		try {
			File f;
			if (o instanceof URL) {
				URL u = (URL) o;
				// '+' is escaped as %2B before decoding because URLDecoder turns '+' into a space;
				// "a+b.gif" becomes "a%2Bb.gif" and decodes back to "a+b.gif".
				if ("file".equals(u.getProtocol()))
					f = new File(java.net.URLDecoder.decode(u.getFile().replace("+", "%2B"), "UTF-8"));
				else {
					String name = u.getFile();
					// Any other protocol is downloaded to a temporary file that keeps the suffix
					// of the URL's file name and is deleted on exit.
					f = File.createTempFile("anim", "." + MiscIO.getSuffix(name));
					f.deleteOnExit();
					MiscIO.downloadURL(u, f, null);
				}
			} else if (o instanceof File) {
				f = (File) o;
			} else {
				f = new File(String.valueOf(o));
			}
			// Stores the resolved File so getFile(), saving and readObject find a File rather than
			// a URL or string.
			setValue(FILE_KEY, f, true);
			readFrames(f, cancellable);
		} catch (IOException e) {
			// Read failures become an unchecked exception, since this constructor declares none.
			throw new RuntimeException("The animation \"" + getName() + "\" could not be read: "
					+ e.getMessage());
		}
	}

	/** @return true if the file is an animated GIF or a movie some toolkit reads. */
	public static boolean isSupportedAnimation(File file) {
		if (file == null || !file.isFile())
			return false;
		String suffix = MiscIO.getSuffix(file.getName());
		if (suffix == null)
			return false;
		suffix = suffix.toLowerCase();
		// A GIF counts only if its reader reports more than one image; getNumImages(true) may scan
		// the whole stream. A one-frame GIF returns false without reaching the movie check.
		if (suffix.equals("gif")) {
			try {
				ImageInputStream in = ImageIO.createImageInputStream(file);
				try {
					Iterator i = ImageIO.getImageReaders(in);
					if (!i.hasNext())
						return false;
					ImageReader r = (ImageReader) i.next();
					r.setInput(in, false);
					return r.getNumImages(true) > 1;
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return false;
			}
		}
		// Every other suffix is supported only if a movie toolkit can read that file type.
		return MovieUtilities.supportsReadingFileType(suffix);
	}

	public String getXMLObjectType() {
		return "animation";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public Object clone() {
		return new VisualAnimation(this);
	}

	public File getFile() {
		Object o = getValue(FILE_KEY);
		return o instanceof File ? (File) o : null;
	}

	// ---------------------------------------------------------------
	// Frames
	// ---------------------------------------------------------------

	/** Reads the frames of an animated GIF or a movie through the movie toolkits. */
	private void readFrames(File file, Cancellable c) throws IOException {
		readMovie(file, c);
		// An empty result is turned into an IOException, so a constructed animation always has at
		// least one frame.
		if (frames == null || frames.length == 0)
			throw new IOException("No frames could be read from \"" + file.getName() + "\".");
	}

	/**
	 * Redraws the frame into a new TYPE_INT_ARGB image, so every stored frame has one known type
	 * and is its own image.
	 */
	private static BufferedImage copy(BufferedImage bi) {
		BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return c;
	}

	private void readMovie(File file, Cancellable c) throws IOException {
		FrameImporter importer = MovieUtilities.getFrameImporter(file);
		if (importer == null)
			throw new IOException("The movie \"" + file.getName() + "\" cannot be read.");
		try {
			Vector images = new Vector();
			Vector lengths = new Vector();
			// The count is only an estimate: the loop also stops at the first null frame.
			int n = importer.getEstimatedFrameCount();
			// The time scale is held at 1 or more so the division below cannot be by zero.
			int scale = Math.max(1, importer.getTimeScale());
			for (int i = 0; i < n; i++) {
				if (c != null && c.isCancelled())
					throw new UserCancelledException();
				BufferedImage bi = importer.getFrame(i);
				if (bi == null)
					break;
				images.add(copy(bi));
				// Converts the frame length to milliseconds with a floor of 10. With scale 600, a
				// length of 30 gives 30*1000/600 = 50 ms, and a length of 3 gives 5, which is
				// raised to 10.
				lengths.add(new Integer(Math.max(10, importer.getFrameLength(i) * 1000 / scale)));
			}
			setFrames(images, lengths);
		} catch (IOException e) {
			throw e;
		} catch (UserCancelledException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			importer.dispose();
		}
	}

	private void setFrames(Vector images, Vector lengths) {
		frames = (BufferedImage[]) images.toArray(new BufferedImage[images.size()]);
		frameLengths = new int[lengths.size()];
		for (int i = 0; i < frameLengths.length; i++)
			frameLengths[i] = ((Integer) lengths.get(i)).intValue();
		currentFrame = 0;
	}

	public int getFrameCount() {
		return frames == null ? 0 : frames.length;
	}

	public void setCurrentFrame(int i) {
		if (getFrameCount() == 0)
			return;
		// Wraps any index into range, negatives included. With 5 frames, -1 gives (-1 + 5) % 5 =
		// 4, and 7 gives 2.
		currentFrame = ((i % getFrameCount()) + getFrameCount()) % getFrameCount();
		if (repaintable != null)
			repaintable.repaint(this);
	}

	/** @return the length of a frame in milliseconds. */
	public int getFrameLength(int i) {
		// No range check: an index outside 0 to count minus 1 throws
		// ArrayIndexOutOfBoundsException.
		return frameLengths[i];
	}

	// ---------------------------------------------------------------
	// Playing
	// ---------------------------------------------------------------

	public void setRepaintable(Repaintable r) {
		repaintable = r;
	}

	public Repaintable getRepaintable() {
		if (repaintable != null)
			return repaintable;
		return super.getRepaintable();
	}

	/** Plays the frames in a loop from the current frame. */
	public synchronized void start() {
		// Does nothing if it is already playing or has fewer than two frames.
		if (playing || getFrameCount() < 2)
			return;
		playing = true;
		player = new Thread("VisualAnimation " + getName()) {
			public void run() {
				while (playing && player == this) {
					try {
						Thread.sleep(frameLengths[currentFrame]);
					} catch (InterruptedException e) {
						return;
					}
					// Checked again after the sleep, because pause() may run while the thread
					// sleeps.
					if (!playing || player != this)
						return;
					// Goes back to frame 0 after the last frame, so playback loops.
					currentFrame = (currentFrame + 1) % frames.length;
					Repaintable r = getRepaintable();
					if (r != null)
						r.repaint(VisualAnimation.this);
				}
			}
		};
		player.setDaemon(true);
		player.start();
	}

	/** Stops playing and keeps the current frame. */
	public synchronized void pause() {
		// playing is cleared before the interrupt. The thread then ends either through
		// InterruptedException or through its own checks.
		playing = false;
		if (player != null)
			player.interrupt();
		player = null;
	}

	/** Stops playing and goes back to the first frame. */
	public synchronized void stop() {
		pause();
		setCurrentFrame(0);
	}

	// ---------------------------------------------------------------
	// Geometry and painting
	// ---------------------------------------------------------------

	public Rectangle2D getBounds(boolean applyTransform) {
		Rectangle2D r = getRectangleValue(BOUNDS_KEY);
		// With no stored bounds, an empty rectangle at 0,0 is used. With applyTransform, the
		// result is the bounding box of the transformed rectangle.
		if (r == null)
			r = new Rectangle2D.Double();
		if (applyTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public void setBounds(Rectangle2D r) {
		// Locked members ignore this call. The bounds are stored as a new copy, not as the
		// caller's rectangle.
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r
				.getHeight()));
	}

	public Shape getMemberOutline() {
		return getBounds(false);
	}

	public void paintMember(Graphics2D g, boolean destOver) {
		if (getFrameCount() == 0)
			return;
		drawImage(g, frames[currentFrame], getBounds(false), null);
	}

	// ---------------------------------------------------------------
	// Saving
	// ---------------------------------------------------------------

	/** The file is written as a resource of the document. */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		File file = getFile();
		// FILE_KEY is cleared while the superclass writes the keys, so the file's path is left out
		// of the XML. The finally block puts it back even if writing throws.
		setValue(FILE_KEY, null, true);
		try {
			super.outputXML(out, offset, rm);
		} finally {
			setValue(FILE_KEY, file, true);
		}
		if (file != null) {
			// The file is added under a unique resource name, and that name is written in place of
			// the path.
			String name = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
			out.println(offset + "<key>" + FILE_KEY + "</key>");
			out.println(offset + "<resource>" + name + "</resource>");
		}
	}

	/**
	 * An animated GIF is published as itself, scaled by the browser to the bounds; anything
	 * else as an image of its current frame.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm,
			StyleSheetManager style, Dimension d) throws IOException {
		File file = getFile();
		String suffix = file == null ? null : MiscIO.getSuffix(file.getName());
		// The superclass export is used when there is no GIF file or when the member has a
		// transform, clipping, image filter or active shadow, which the plain GIF file would not
		// show.
		if (file == null || suffix == null || !suffix.equalsIgnoreCase("gif")
				|| !getTransform().isIdentity() || getClipping() != null
				|| getImageFilter() != null || isShadowActive()) {
			super.exportHTML(writer, offset, rm, style, d);
			return;
		}
		String lf = System.getProperty("line.separator");
		String name = rm.addUniqueResource(MiscIO.normalize(MiscIO
				.getFileNameWithoutSuffix(file.getName()))
				+ ".gif", new FileResourceWriter(file));
		VisualCanvas canvas = getCanvas();
		// Positions are percentages of the canvas bounds, or of d when there is no canvas. For
		// example, x = 100 on an 800-wide canvas gives left:12.5%.
		Rectangle2D c = canvas == null ? new Rectangle2D.Double(0, 0, d.width, d.height)
				: canvas.getBounds();
		Rectangle2D r = getBounds(false);
		String alt = (String) getValue(HTMLUtils.KEY_ALTTAG);
		// The alt text falls back to the name, then to an empty string.
		if (alt == null)
			alt = getName() == null ? "" : getName();
		writer.write(lf);
		writer.write(offset + "<div id=\"animation." + getID()
				+ "\" style=\"position:absolute; top:"
				+ HTMLUtils.formatDouble(100 * r.getY() / c.getHeight()) + "%; left:"
				+ HTMLUtils.formatDouble(100 * r.getX() / c.getWidth()) + "%; width:"
				+ HTMLUtils.formatDouble(100 * r.getWidth() / c.getWidth()) + "%; height:"
				+ HTMLUtils.formatDouble(100 * r.getHeight() / c.getHeight()) + "%;\">" + lf);
		writer.write(offset + "\t");
		Object link = getLink();
		String anchor = link == null ? null : HTMLUtils.formatLinking(link, getLinkType(), rm);
		// When there is a link, its anchor wraps the img tag and is closed after it.
		if (anchor != null)
			writer.write(anchor);
		writer.write("<img id=\"" + getID() + "\" src=\"" + name + "\" alt=\""
				+ HTMLUtils.encode(alt) + "\" width=\"100%\" height=\"100%\" border=\"0\">");
		if (anchor != null)
			writer.write("</a>");
		writer.write(lf + offset + "</div>" + lf);
	}

	// ---------------------------------------------------------------
	// Copying
	// ---------------------------------------------------------------

	public void assign(Object o) {
		if (!(o instanceof VisualAnimation))
			throw new IllegalArgumentException(
					"Was expecting a VisualAnimation, instead received a " + o.getClass().getName());
		VisualAnimation a = (VisualAnimation) o;
		assignMember(a, false);
		// The frame arrays are shared with the source, not copied.
		frames = a.frames;
		frameLengths = a.frameLengths;
		currentFrame = a.currentFrame;
		repaintable = a.repaintable;
	}

	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		// Besides the superclass's comparison, the two animations must have equal files.
		return VisualMember.equal(getFile(), ((VisualAnimation) o).getFile());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		File f = getFile();
		// Frames are transient, so they are read again from the file, with no cancel monitor.
		if (f != null)
			readFrames(f, null);
	}
}
