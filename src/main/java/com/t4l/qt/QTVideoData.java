/*
 * Builds a QuickTime video track from an Animation: each frame is painted into a reused
 * BufferedImage, copied into a QuickTime graphics world, compressed by an RLE sequence and added
 * as a media sample with its own duration. addVideoTrack wraps the sample loop in a media edit
 * session and then inserts the whole media at the start of the track. The QuickTime objects made
 * for compression are either disposed at once or handed to the caller's disposables list.
 */
package com.t4l.qt;

import com.obberex.qt.QTImage;
import com.t4l.animation.Animation;
import com.t4l.swing.ProgressMonitor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class QTVideoData implements StdQTConstants {

	private static boolean reportedImageTypeError = false;

	/**
	 * True when os.name contains "MAC" in any case.
	 */
	public static boolean usingMac = (System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1);

	public static void addVideoTrack(Movie theMove, Animation scs, ProgressMonitor monitor, Vector disposables) throws Exception {
		int VIDEO_TRACK_VOLUME = 0;

		// The same scale is used for the media and for frame durations from getFrameLength, so
		// both are in the same units.
		int kVidTimeScale = scs.getPreferredTimeScale();

		int rectWidth = scs.getWidth();
		int rectHeight = scs.getHeight();

		// create a video track and a media to hold the image data
		Track t = theMove.addTrack(rectWidth, rectHeight, VIDEO_TRACK_VOLUME);

		// create a new video media for the track
		VideoMedia vmedia = new VideoMedia(t, kVidTimeScale);

		// begin the editing session
		vmedia.beginEdits();
		addVideoSample(vmedia, scs, monitor, kVidTimeScale, disposables);
		// end editing session
		vmedia.endEdits();

		// add video media to the track
		int trackStart = 0;
		int mediaTime = 0;
		int mediaRate = 1;
		// Inserted after endEdits so the media duration counts every added sample, placed at track
		// time 0 from media time 0 at rate 1.
		t.insertMedia(trackStart, mediaTime, vmedia.getDuration(), mediaRate);
	} // end addVideoTrack()

	public static void addVideoSample(VideoMedia vmedia, Animation scs, ProgressMonitor monitor, int kVidTimeScale, Vector disposables) throws Exception {
		QDRect myRect = new QDRect(scs.getWidth(), scs.getHeight());
		QDGraphics scratchGWorld = new QDGraphics(myRect);

		int codec = 1919706400; // 'rle ' (animation codec)
		// The handle is sized for the codec's worst case for one frame at maximum quality, so
		// every compressed frame fits in the single reused buffer.
		int size = quicktime.std.image.QTImage.getMaxCompressionSize(scratchGWorld, myRect, scratchGWorld.getPixMap().getPixelSize(), codecMaxQuality, codec, CodecComponent.anyCodec);
		QTHandle imageHandle = new QTHandle(size, true);
		RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
		// Frames are compressed against the previous frame (codecFlagUpdatePrevious below), so a
		// similarity of 0 marks a frame stored without a reference, which becomes a key frame.
		CSequence seq = new CSequence(scratchGWorld, myRect, scratchGWorld.getPixMap().getPixelSize(), codec, CodecComponent.bestFidelityCodec, codecMaxQuality, codecMaxQuality, scs.getFrameCount(), // frame
																																																										// count
				null,
				0); // creation options

		ImageDescription imgDescription = seq.getDescription();

		for (int i = 0; i < scs.getFrameCount(); i++) {

			if (monitor != null) {
				if (monitor.isDone()) {
					// A cancel through the monitor becomes a plain Exception; exportMovie then
					// sees monitor.isDone and does not report it.
					throw new Exception("User cancelled.");
				} // end if
				// Example: with 200 frames the first frame sets 0 and the last sets 100.
				monitor.setProgress(((i + 1) * 100) / scs.getFrameCount());
				monitor.setNote("Step 1 of 3: Writing Frame " + (i + 1));
			}

			scratchGWorld = paintAnimationInGWorld(scs, scratchGWorld, i);
			CompressedFrameInfo cfi = seq.compressFrame(scratchGWorld, myRect, codecFlagUpdatePrevious, compressedImage);

			boolean isKeyFrame = cfi.getSimilarity() == 0;

			int durationToUse = scs.getFrameLength(i, kVidTimeScale);
			// the last frame may report a zero duration; give it 1/24 of a second
			if ((durationToUse == 0) && (scs.getFrameCount() - 1 == i)) {
				// Example: a scale of 600 gives 25; a scale below 24 still gives 0, and the check
				// below then throws.
				durationToUse = kVidTimeScale / 24;
			}

			if (durationToUse > 0) {
				// 0 marks a key frame, 1 a frame that is not a sync sample
				int syncFlags = isKeyFrame ? 0 : 1;
				try {
					vmedia.addSample(imageHandle, 0, cfi.getDataSize(), durationToUse, imgDescription, 1, // one sample
							syncFlags);
				} catch (Exception e) {
					System.err.println("frame: " + i + "/" + scs.getFrameCount());
					System.err.println("info.getDataSize(): " + cfi.getDataSize());
					System.err.println("duration: " + durationToUse);
					System.err.println("kVidTimeScale: " + kVidTimeScale);
					System.err.println("isKeyFrame: " + isKeyFrame);

					throw e;
				} // end try
			} else {
				System.err.println("duration = " + durationToUse);
				throw new RuntimeException("At least 1 frame had a zero or negative duration.");
			}
		} // end for

		// With no disposables list the QuickTime objects are freed here; otherwise the caller owns
		// them and must dispose them.
		if (disposables == null) {
			// dispose of all QT handles
			scratchGWorld.disposeQTObject();
			imageHandle.disposeQTObject();
			compressedImage.disposeQTObject();
			seq.disposeQTObject();
			imgDescription.disposeQTObject();
		} else {
			disposables.add(scratchGWorld);
			disposables.add(imageHandle);
			disposables.add(compressedImage);
			disposables.add(seq);
			disposables.add(imgDescription);
		}
	} // end addVideoSample()

	/**
	 * One RGB image per animation size, shared across calls, plus hints built once; both are used
	 * only under the images lock.
	 */
	static Hashtable images = new Hashtable();
	static RenderingHints qualityHints;

	/**
	 * @param anim
	 *            The animation to paint.
	 * @param gw
	 *            The GWorld in which to paint the animation.
	 * @param index
	 *            The index in the animation. This must be between 0 (inclusive)
	 *            and Animation.getFrameCount() (exclusive).
	 */
	public static QDGraphics paintAnimationInGWorld(Animation anim, QDGraphics gw, int index) throws Exception {

		// The lock covers the shared image and the lazily built hints, so concurrent exports
		// cannot paint into the same image at once.
		synchronized (images) {
			Dimension dim = new Dimension(anim.getWidth(), anim.getHeight());
			BufferedImage img = (BufferedImage) images.get(dim);
			if (img == null) {
				img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);

				images.put(dim, img);
			}

			Graphics2D g = img.createGraphics();
			if (qualityHints == null) {
				RenderingHints val = qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				val.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				val.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				val.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				val.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				val.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				val.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				val.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				val.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			g.setRenderingHints(qualityHints);
			anim.paint(g, index);

			// The returned graphics world may not be the one passed in, so callers must keep the
			// result, as addVideoSample does.
			gw = QTImage.paintImageInGWorld(img, gw);
		}
		return gw;
	}
}
