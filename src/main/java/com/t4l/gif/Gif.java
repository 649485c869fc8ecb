package com.t4l.gif;

import com.t4l.awt.ColorTree;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * A GIF89a encoder for still images and animations. All frames share one
 * palette (the global color table); pixels with an alpha under 128 use the
 * palette's transparent color, if it has one.
 */
public class Gif {

	/** One image of the GIF: its palette indices and how long it is shown. */
	public static class Frame {
		final byte[] indices;

		final int width, height;

		int x = 0, y = 0;

		int delay = 0;

		/**
		 * Disposal 1 leaves the frame in place for the next one to draw over.
		 */
		int disposal = 1;

		Frame(byte[] indices, int width, int height) {
			this.indices = indices;
			this.width = width;
			this.height = height;
		}

		/** How long the frame is shown, in hundredths of a second. */
		public void setDelay(int hundredths) {
			// Clamped to the unsigned 16-bit field it is written to.
			delay = Math.max(0, Math.min(65535, hundredths));
		}

	}

	final IndexColorModel colorModel;

	final int[] palette;

	final int transparentIndex;

	final Vector frames;

	Dimension logicalSize;

	int backgroundIndex = 0;

	/**
	 * At -1 no loop extension is written at all.
	 */
	int loopCount = -1;

	/**
	 * Maps an RGB value (alpha dropped) to its palette index, so each distinct color is searched
	 * only once.
	 */
	HashMap nearest = new HashMap();

	/**
	 * @param colorModel
	 *          the palette of every frame (at most 256 colors).
	 * @param expectedFrames
	 *          how many frames will be added.
	 */
	public Gif(IndexColorModel colorModel, int expectedFrames) {
		this.colorModel = colorModel;
		int size = Math.min(256, colorModel.getMapSize());
		palette = new int[size];
		colorModel.getRGBs(palette);
		// A transparent index past the first 256 entries cannot be written, so it counts as none.
		transparentIndex = colorModel.getTransparentPixel() < size ? colorModel.getTransparentPixel() : -1;
		frames = new Vector(Math.max(1, expectedFrames));
	}

	/**
	 * The size of the logical screen.
	 * 
	 * @param backgroundIndex
	 *          the palette index of the background, or -1 for the transparent
	 *          color (or 0 without one).
	 */
	public void setLogicalDisplay(Dimension size, int backgroundIndex) {
		this.logicalSize = new Dimension(size);
		if (backgroundIndex < 0)
			backgroundIndex = transparentIndex < 0 ? 0 : transparentIndex;
		this.backgroundIndex = backgroundIndex;
	}

	/** How often an animation repeats: 0 for ever; -1 (the default) plays it once. */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	public Frame getFrameAt(int i) {
		return (Frame) frames.get(i);
	}

	private int nearestIndex(int rgb) {
		// Alpha is masked off, so colors that differ only in alpha share one cache entry.
		Integer key = new Integer(rgb & 0xffffff);
		Integer i = (Integer) nearest.get(key);
		if (i != null)
			return i.intValue();
		int best = ColorTree.nearestIndex(palette, rgb, transparentIndex);
		nearest.put(key, new Integer(best));
		return best;
	}

	/**
	 * Adds a frame made from an image, mapped to the palette.
	 * 
	 * @param dither
	 *          true to spread the error of each pixel over its neighbours
	 *          (Floyd-Steinberg), for smoother gradients.
	 */
	public Frame addFrame(BufferedImage bi, boolean dither) {
		int w = bi.getWidth(), h = bi.getHeight();
		byte[] out = new byte[w * h];
		int[] rgb = new int[w * h];
		bi.getRGB(0, 0, w, h, rgb, 0, w);
		// Two rows, the current one and the next, of w + 2 pixels times 3 channels. The extra slot
		// on each side lets x - 1 and x + 1 be written without bounds checks. Errors are kept in
		// sixteenths: the weights 7, 3, 5 and 1 add up to 16.
		int[] err = dither ? new int[(w + 2) * 2 * 3] : null;
		for (int y = 0; y < h; y++) {
			if (dither) {
				// this row's errors move up; the next row starts clean
				System.arraycopy(err, (w + 2) * 3, err, 0, (w + 2) * 3);
				java.util.Arrays.fill(err, (w + 2) * 3, err.length, 0);
			}
			for (int x = 0; x < w; x++) {
				int p = rgb[y * w + x];
				// Transparent pixels take no error and pass none on.
				if ((p >>> 24) < 128 && transparentIndex >= 0) {
					out[y * w + x] = (byte) transparentIndex;
					continue;
				}
				int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				if (dither) {
					// Pixel x is kept at slot x + 1.
					int e = (x + 1) * 3;
					r = clamp(r + err[e] / 16);
					g = clamp(g + err[e + 1] / 16);
					b = clamp(b + err[e + 2] / 16);
				}
				int index = nearestIndex(r << 16 | g << 8 | b);
				out[y * w + x] = (byte) index;
				if (dither) {
					int c = palette[index];
					int[] d = new int[] { r - ((c >> 16) & 0xff), g - ((c >> 8) & 0xff), b - (c & 0xff) };
					int row0 = 0, row1 = (w + 2) * 3;
					for (int k = 0; k < 3; k++) {
						// Slot x + 2 is the right-hand neighbour. In the next row, slots x, x + 1
						// and x + 2 are below-left, below and below-right.
						err[row0 + (x + 2) * 3 + k] += d[k] * 7;
						err[row1 + x * 3 + k] += d[k] * 3;
						err[row1 + (x + 1) * 3 + k] += d[k] * 5;
						err[row1 + (x + 2) * 3 + k] += d[k];
					}
				}
			}
		}
		Frame f = new Frame(out, w, h);
		// frames with transparent areas replace the previous frame instead of drawing over it
		if (transparentIndex >= 0)
			f.disposal = 2;
		frames.add(f);
		return f;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Writes the GIF. */
	public void encode(OutputStream out) throws IOException {
		if (frames.size() == 0)
			throw new IOException("A GIF needs at least one frame.");
		// Without a logical display set, the screen is the size of the first frame.
		int w = logicalSize == null ? getFrameAt(0).width : logicalSize.width;
		int h = logicalSize == null ? getFrameAt(0).height : logicalSize.height;
		// The smallest bits with 2^bits at least the palette size. For example, 200 colors give 8
		// bits and a table of 256, with the extra entries written black; 2 colors give 1 bit.
		int bits = 1;
		while ((1 << bits) < palette.length)
			bits++;
		out.write("GIF89a".getBytes("US-ASCII"));
		writeShort(out, w);
		writeShort(out, h);
		// global color table of 2^bits colors, color resolution 8 bits
		out.write(0x80 | 0x70 | (bits - 1));
		out.write(backgroundIndex);
		// No pixel aspect ratio is given.
		out.write(0);
		for (int a = 0; a < (1 << bits); a++) {
			int c = a < palette.length ? palette[a] : 0;
			out.write((c >> 16) & 0xff);
			out.write((c >> 8) & 0xff);
			out.write(c & 0xff);
		}
		// The loop extension is written only for an animation with a loop count set; a count of 0
		// loops for ever.
		if (loopCount >= 0 && frames.size() > 1) {
			out.write(0x21);
			out.write(0xff);
			out.write(11);
			out.write("NETSCAPE2.0".getBytes("US-ASCII"));
			out.write(3);
			out.write(1);
			writeShort(out, loopCount);
			out.write(0);
		}
		for (int i = 0; i < frames.size(); i++) {
			Frame f = getFrameAt(i);
			// graphic control extension
			out.write(0x21);
			out.write(0xf9);
			out.write(4);
			// Disposal goes in bits 2 to 4; bit 0 marks the transparent index as used.
			out.write((f.disposal & 7) << 2 | (transparentIndex >= 0 ? 1 : 0));
			writeShort(out, f.delay);
			out.write(transparentIndex >= 0 ? transparentIndex : 0);
			out.write(0);
			// image descriptor, no local color table
			out.write(0x2c);
			writeShort(out, f.x);
			writeShort(out, f.y);
			writeShort(out, f.width);
			writeShort(out, f.height);
			// No local color table, not interlaced.
			out.write(0);
			// GIF needs a minimum code size of at least 2, even for a 2-color palette.
			writeLZW(out, f.indices, Math.max(2, bits));
		}
		out.write(0x3b);
		out.flush();
	}

	private static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	/** Packs codes into bytes, least significant bit first, in blocks of up to 255 bytes. */
	static class BitWriter {
		final OutputStream out;

		final byte[] block = new byte[255];

		int blockSize = 0;

		int bits = 0, bitCount = 0;

		BitWriter(OutputStream out) {
			this.out = out;
		}

		void write(int code, int size) throws IOException {
			// Codes are packed least significant bit first. Fewer than 8 bits stay pending and
			// codes are at most 12 bits wide, so this fits in an int.
			bits |= code << bitCount;
			bitCount += size;
			while (bitCount >= 8) {
				byteOut(bits & 0xff);
				bits >>>= 8;
				bitCount -= 8;
			}
		}

		/**
		 * GIF data goes in sub-blocks of at most 255 bytes, each preceded by its length.
		 */
		void byteOut(int b) throws IOException {
			block[blockSize++] = (byte) b;
			if (blockSize == 255)
				flushBlock();
		}

		void flushBlock() throws IOException {
			if (blockSize > 0) {
				out.write(blockSize);
				out.write(block, 0, blockSize);
				blockSize = 0;
			}
		}

		void finish() throws IOException {
			if (bitCount > 0)
				byteOut(bits & 0xff);
			bits = 0;
			bitCount = 0;
			flushBlock();
			// A zero-length block ends the image data.
			out.write(0);
		}
	}

	/** The LZW compression of GIF image data. */
	static void writeLZW(OutputStream out, byte[] pixels, int minCodeSize) throws IOException {
		out.write(minCodeSize);
		BitWriter bw = new BitWriter(out);
		// For example, a minCodeSize of 8 gives clear = 256 and eoi = 257. New entries start at
		// 258, and codes start 9 bits wide.
		int clear = 1 << minCodeSize;
		int eoi = clear + 1;
		int codeSize = minCodeSize + 1;
		int nextCode = eoi + 1;
		HashMap table = new HashMap();
		bw.write(clear, codeSize);
		// An empty frame writes only the clear and end codes.
		if (pixels.length > 0) {
			int prefix = pixels[0] & 0xff;
			for (int i = 1; i < pixels.length; i++) {
				int k = pixels[i] & 0xff;
				// The prefix is below 4096 and k below 256, so prefix << 8 | k is unique for each
				// pair.
				Integer key = new Integer(prefix << 8 | k);
				Integer code = (Integer) table.get(key);
				if (code != null) {
					prefix = code.intValue();
					continue;
				}
				bw.write(prefix, codeSize);
				if (nextCode < 4096) {
					table.put(key, new Integer(nextCode++));
					// The width grows once entry 2^codeSize has been added. At 9 bits, adding
					// entry 512 makes the next code 10 bits wide, which matches the decoder, since
					// it adds each entry one code later.
					if (nextCode > (1 << codeSize) && codeSize < 12)
						codeSize++;
				} else {
					// The table is full at 4096 entries. A clear code is sent at the current
					// width, no entry is added for this pair, and both sides start over.
					bw.write(clear, codeSize);
					table.clear();
					codeSize = minCodeSize + 1;
					nextCode = eoi + 1;
				}
				// k starts the next string.
				prefix = k;
			}
			bw.write(prefix, codeSize);
			// the decoder adds an entry for that last code too, which may widen the codes
			if (nextCode == (1 << codeSize) && codeSize < 12)
				codeSize++;
		}
		bw.write(eoi, codeSize);
		bw.finish();
	}
}
