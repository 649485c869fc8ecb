package com.t4l.gif;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JFrame;

/**
 * Reads animated GIFs as movies, and writes animations as GIFs through the
 * GifAnimationExporter. Needs no media host.
 */
public class GifMovieToolkit implements MovieToolkit {

	static final String[] types = new String[] { "gif" };

	public GifMovieToolkit() {
	}

	public String[] getReadableFileTypes() {
		return types;
	}

	public String[] getWriteableFileTypes() {
		return types;
	}

	/** The frames of a GIF file, or null if the file is not a GIF that can be read. */
	public FrameImporter getFrameImporter(File file) {
		// Only names ending in ".gif" are tried, in any letter case. Other files get null without
		// being opened.
		if (file == null || !file.getName().toLowerCase().endsWith(".gif"))
			return null;
		try {
			return new GifFrameImporter(file);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes the animation as a GIF.
	 * 
	 * @param reference
	 *          the name the GIF settings are saved under, or null for "default".
	 * @return null, or a message that explains the failure.
	 */
	public String exportMovie(Animation animation, ProgressMonitor monitor, String mimetype, String reference,
			boolean showBox, File file, PreferenceManager prefMan) {
		GifAnimationExporter exporter = new GifAnimationExporter();
		// A cancelled settings box returns null, the same as success, and nothing is written.
		if (showBox && !exporter.editMovieType("gif", null, animation, prefMan))
			return null;
		return exporter.exportMovie(animation, reference, monitor, file, prefMan);
	}

	public boolean changeMovieSettings(String filetype, String current, Frame prnt, Animation animation,
			PreferenceManager prefman) {
		// Any frame that is not a JFrame is passed on as a null parent.
		JFrame parent = prnt instanceof JFrame ? (JFrame) prnt : null;
		return new GifAnimationExporter().editMovieType(filetype, parent, animation, prefman);
	}

	/** Nothing is held open between calls, so there is nothing to release. */
	public void shutdown() {
	}

	/**
	 * The frames of a GIF, each drawn over the ones before it as the GIF's
	 * disposal methods say, at the size of the GIF's logical screen. Times are in
	 * hundredths of a second.
	 */
	static class GifFrameImporter extends FrameImporter {
		final Dimension size;

		final Vector frames = new Vector();

		final Vector delays = new Vector();

		GifFrameImporter(File file) throws IOException {
			super(file);
			ImageInputStream in = ImageIO.createImageInputStream(file);
			if (in == null)
				throw new IOException("The file " + file + " cannot be read.");
			try {
				ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
				// The stream is not forward-only, so frames can be read by index after
				// getNumImages(true) has scanned the whole file.
				reader.setInput(in, false);
				int count = reader.getNumImages(true);
				if (count < 1)
					throw new IOException("The file " + file + " holds no image.");
				int w = 0, h = 0;
				IIOMetadata stream = reader.getStreamMetadata();
				if (stream != null) {
					IIOMetadataNode root = (IIOMetadataNode) stream.getAsTree("javax_imageio_gif_stream_1.0");
					IIOMetadataNode lsd = child(root, "LogicalScreenDescriptor");
					if (lsd != null) {
						w = Integer.parseInt(lsd.getAttribute("logicalScreenWidth"));
						h = Integer.parseInt(lsd.getAttribute("logicalScreenHeight"));
					}
				}
				BufferedImage first = reader.read(0);
				// The first frame's size is used when the logical screen is missing or has a zero
				// side.
				if (w <= 0 || h <= 0) {
					w = first.getWidth();
					h = first.getHeight();
				}
				size = new Dimension(w, h);
				// One transparent canvas builds up across the frames. Each frame is drawn over
				// what earlier frames left.
				BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				for (int i = 0; i < count; i++) {
					BufferedImage image = i == 0 ? first : reader.read(i);
					IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree(
							"javax_imageio_gif_image_1.0");
					IIOMetadataNode desc = child(root, "ImageDescriptor");
					IIOMetadataNode gce = child(root, "GraphicControlExtension");
					int x = desc == null ? 0 : Integer.parseInt(desc.getAttribute("imageLeftPosition"));
					int y = desc == null ? 0 : Integer.parseInt(desc.getAttribute("imageTopPosition"));
					String disposal = gce == null ? "none" : gce.getAttribute("disposalMethod");
					int delay = gce == null ? 0 : Integer.parseInt(gce.getAttribute("delayTime"));
					BufferedImage previous = null;
					// The copy is taken before this frame is drawn, so restoreToPrevious goes back
					// to the canvas as the frame found it.
					if ("restoreToPrevious".equals(disposal))
						previous = copy(canvas);
					Graphics2D g = canvas.createGraphics();
					g.drawImage(image, x, y, null);
					g.dispose();
					// Each frame is stored as its own copy, because the canvas keeps changing
					// after this.
					frames.add(copy(canvas));
					// browsers show frames without a delay for a tenth of a second
					delays.add(new Integer(delay <= 1 ? 10 : delay));
					// Disposal runs after the frame is stored, so it only changes what the next
					// frame is drawn over. The area is cleared to transparent, not to a background
					// colour.
					if ("restoreToBackgroundColor".equals(disposal)) {
						g = canvas.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(x, y, image.getWidth(), image.getHeight());
						g.dispose();
					} else if (previous != null) {
						canvas = previous;
					}
				}
			} finally {
				in.close();
			}
		}

		static IIOMetadataNode child(IIOMetadataNode root, String name) {
			for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (name.equals(n.getNodeName()))
					return (IIOMetadataNode) n;
			return null;
		}

		static BufferedImage copy(BufferedImage bi) {
			// The copy is always TYPE_INT_ARGB, whatever the source type.
			BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = c.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			return c;
		}

		public Dimension getDimensions() {
			// A new Dimension, so callers cannot change size.
			return new Dimension(size);
		}

		/**
		 * 100 units per second, the unit of the GIF delays.
		 */
		public int getTimeScale() {
			return 100;
		}

		public AudioTrack[] getAudioTracks() {
			return new AudioTrack[0];
		}

		public int getEstimatedFrameCount() {
			return frames.size();
		}

		public BufferedImage getFrame(int frame) throws Exception {
			// Callers get a copy and may change it. An index out of range throws.
			return copy((BufferedImage) frames.get(frame));
		}

		public boolean getFrame(int frame, BufferedImage image) throws Exception {
			if (frame < 0 || frame >= frames.size())
				return false;
			Graphics2D g = image.createGraphics();
			// Src replaces the target's pixels, alpha included, and the frame is scaled to the
			// target's size.
			g.setComposite(AlphaComposite.Src);
			g.drawImage((BufferedImage) frames.get(frame), 0, 0, image.getWidth(), image.getHeight(), null);
			g.dispose();
			return true;
		}

		public int getFrameLength(int frame) {
			return ((Integer) delays.get(frame)).intValue();
		}
	}
}
