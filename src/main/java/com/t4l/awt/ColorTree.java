package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Vector;

/**
 * An octree of the colors of one or more images, used to choose a palette of
 * at most 256 colors: each level splits red, green and blue in half, and
 * reducing the tree merges the least used branches into the average of their
 * colors. Pixels with an alpha under 128 are counted as transparent only.
 */
public class ColorTree {
	/**
	 * Leaves sit at this level, so only the top six bits of each channel tell colors apart; the
	 * lowest two bits are averaged.
	 */
	static final int DEPTH = 6;

	static class Node {
		Node[] children;

		boolean leaf;

		long r, g, b, count;

		int level;

		/** The leaf whose color this leaf was merged into, or null. */
		Node mergedInto;

		Node(int level) {
			this.level = level;
			this.leaf = level == DEPTH;
		}
	}

	Node root = new Node(0);

	int leafCount = 0;

	/** Nodes that have children, per level. */
	Vector[] reducible = new Vector[DEPTH];

	boolean transparency = false;

	int[] palette;

	public ColorTree() {
		for (int a = 0; a < DEPTH; a++)
			reducible[a] = new Vector();
	}

	/** Adds one ARGB color. */
	public void add(int argb) {
		// Mostly transparent pixels only set the flag; their color never enters the tree.
		if ((argb >>> 24) < 128) {
			transparency = true;
			return;
		}
		// A new color arrived, so the cached palette is rebuilt on the next getColors.
		palette = null;
		int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
		Node n = root;
		while (!n.leaf) {
			int shift = 7 - n.level;
			// One bit per channel picks the child: at level 0, r=0x80, g=0x00, b=0xff gives 4|0|1
			// = 5.
			int i = ((r >> shift) & 1) << 2 | ((g >> shift) & 1) << 1 | ((b >> shift) & 1);
			if (n.children == null) {
				n.children = new Node[8];
				reducible[n.level].add(n);
			}
			if (n.children[i] == null) {
				n.children[i] = new Node(n.level + 1);
				if (n.children[i].leaf)
					leafCount++;
			}
			n = n.children[i];
		}
		// A leaf merged by the nearest-color pass forwards later pixels to the leaf it joined.
		while (n.mergedInto != null)
			n = n.mergedInto;
		n.r += r;
		n.g += g;
		n.b += b;
		n.count++;
	}

	/** Adds every pixel of an image. */
	public void addImage(BufferedImage bi) {
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++)
				add(row[x]);
		}
	}

	/** Whether a transparent pixel was added. */
	public boolean hasTransparency() {
		return transparency;
	}

	/**
	 * The pixel count under a node; branches are merged in order of this count.
	 */
	private static long total(Node n) {
		if (n.leaf)
			return n.count;
		long t = 0;
		for (int a = 0; a < 8; a++)
			if (n.children[a] != null)
				t += total(n.children[a]);
		return t;
	}

	/**
	 * Merges the least used branches until at most n colors are left; where a
	 * branch would merge too many, the least used color is merged into the
	 * nearest one instead.
	 */
	public void reduceTo(int n) {
		n = Math.max(1, n);
		palette = null;
		// Deepest levels come first, so the finest branches merge before coarser ones; the loop
		// stops as soon as n is reached.
		for (int level = DEPTH - 1; level >= 0 && leafCount > n; level--) {
			Vector v = reducible[level];
			// the least used branches are merged first
			Node[] nodes = (Node[]) v.toArray(new Node[v.size()]);
			final long[] totals = new long[nodes.length];
			Integer[] order = new Integer[nodes.length];
			for (int a = 0; a < nodes.length; a++) {
				totals[a] = total(nodes[a]);
				order[a] = new Integer(a);
			}
			java.util.Arrays.sort(order, new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					// Compared by sign, since casting the long difference to int could overflow.
					long d = totals[((Integer) o1).intValue()] - totals[((Integer) o2).intValue()];
					return d < 0 ? -1 : d > 0 ? 1 : 0;
				}
			});
			for (int a = 0; a < order.length && leafCount > n; a++) {
				Node node = nodes[order[a].intValue()];
				int children = 0;
				for (int c = 0; c < 8; c++)
					if (node.children[c] != null)
						children++;
				// A node is skipped if merging it would overshoot: with 10 leaves, n = 8 and 4
				// children, 10 - 3 = 7 is under 8.
				if (leafCount - (children - 1) < n)
					continue;
				children = 0;
				for (int c = 0; c < 8; c++) {
					Node child = node.children[c];
					if (child == null)
						continue;
					children += absorb(node, child);
				}
				node.children = null;
				node.leaf = true;
				// The node itself becomes one leaf in place of the children it absorbed.
				leafCount -= children - 1;
				v.remove(node);
			}
		}
		// Branch merging alone can stop above n, so single leaves are merged into their nearest
		// color.
		if (leafCount > n) {
			Vector leaves = new Vector();
			collectLeaves(root, leaves);
			while (leaves.size() > n) {
				Node least = null;
				for (int a = 0; a < leaves.size(); a++) {
					Node l = (Node) leaves.get(a);
					if (least == null || l.count < least.count)
						least = l;
				}
				Node nearest = null;
				long best = Long.MAX_VALUE;
				for (int a = 0; a < leaves.size(); a++) {
					Node l = (Node) leaves.get(a);
					if (l == least)
						continue;
					long dr = l.r / l.count - least.r / least.count, dg = l.g / l.count - least.g / least.count, db = l.b
							/ l.count - least.b / least.count;
					// Green weighs most and blue least when judging how near two colors are.
					long d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
					if (d < best) {
						best = d;
						nearest = l;
					}
				}
				nearest.r += least.r;
				nearest.g += least.g;
				nearest.b += least.b;
				nearest.count += least.count;
				// Emptied so collect skips it and its pixels are not counted twice.
				least.r = least.g = least.b = least.count = 0;
				least.mergedInto = nearest;
				leaves.remove(least);
				leafCount--;
			}
		}
	}

	/** Adds the colors of the leaves under n to into and returns how many unmerged leaves there were. */
	private int absorb(Node into, Node n) {
		if (n.leaf) {
			into.r += n.r;
			into.g += n.g;
			into.b += n.b;
			into.count += n.count;
			return n.mergedInto == null ? 1 : 0;
		}
		// An absorbed inner node can no longer be reduced.
		reducible[n.level].remove(n);
		int leaves = 0;
		for (int a = 0; a < 8; a++)
			if (n.children[a] != null)
				leaves += absorb(into, n.children[a]);
		return leaves;
	}

	private void collectLeaves(Node n, Vector v) {
		if (n.leaf) {
			if (n.count > 0 && n.mergedInto == null)
				v.add(n);
		} else if (n.children != null) {
			for (int a = 0; a < 8; a++)
				if (n.children[a] != null)
					collectLeaves(n.children[a], v);
		}
	}

	/**
	 * Gives one opaque color per nonempty leaf, the average of its pixels.
	 */
	private void collect(Node n, Vector v) {
		if (n.leaf) {
			if (n.count > 0)
				v.add(new Integer(0xff000000 | (int) (n.r / n.count) << 16 | (int) (n.g / n.count) << 8
						| (int) (n.b / n.count)));
			return;
		}
		if (n.children == null)
			return;
		for (int a = 0; a < 8; a++)
			if (n.children[a] != null)
				collect(n.children[a], v);
	}

	/** The colors of the palette, as opaque ARGB ints. */
	public synchronized int[] getColors() {
		// Cached until add or reduceTo clears it.
		if (palette == null) {
			Vector v = new Vector();
			collect(root, v);
			palette = new int[v.size()];
			for (int a = 0; a < palette.length; a++)
				palette[a] = ((Integer) v.get(a)).intValue();
		}
		return palette;
	}

	/** The index of the palette color nearest to rgb, skipping the index skip (-1 for none). */
	public static int nearestIndex(int[] palette, int rgb, int skip) {
		// Index 0 is returned when the palette is empty or holds only the skipped index.
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		for (int a = 0; a < palette.length; a++) {
			if (a == skip)
				continue;
			int dr = ((palette[a] >> 16) & 0xff) - r, dg = ((palette[a] >> 8) & 0xff) - g, db = (palette[a] & 0xff) - b;
			int d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
			if (d < bestDistance) {
				bestDistance = d;
				best = a;
			}
		}
		return best;
	}

	/**
	 * The palette as a color model of at most 256 colors.
	 * 
	 * @param transparent
	 *          true to add a transparent color at the end (the palette is first
	 *          reduced to 255 colors if needed).
	 */
	public IndexColorModel getIndexColorModel(boolean transparent) {
		// A transparent entry takes one of the 256 indices.
		if (leafCount > (transparent ? 255 : 256))
			reduceTo(transparent ? 255 : 256);
		int[] p = getColors();
		int size = p.length + (transparent ? 1 : 0);
		int bits = 1;
		// This is the smallest bit depth that holds size: 17 entries need 5 bits.
		while ((1 << bits) < size)
			bits++;
		// There are always at least two entries; unused ones stay 0.
		int[] cmap = new int[Math.max(2, size)];
		System.arraycopy(p, 0, cmap, 0, p.length);
		if (transparent)
			return new IndexColorModel(bits, cmap.length, cmap, 0, true, p.length, java.awt.image.DataBuffer.TYPE_BYTE);
		return new IndexColorModel(bits, cmap.length, cmap, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE);
	}
}
