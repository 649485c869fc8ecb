package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.StainedGlassEditor;
import com.t4l.raster.paint.FloodFiller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.Random;
import java.util.Vector;

/**
 * An implementation of a Stained Glass.
 * <p>
 * The image is first mosaicked, then split into voronoi cells around random
 * points. Each cell is flood filled with the color found at its point and the
 * cell borders are painted as leading.
 */
public class StainedGlass extends ImageFilter {
	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_THICKNESS = 0.5f;
	public static Color DEFAULT_LCOLOR = new Color(0, 0, 0);

	float amount;
	float thickness;
	Color leadingcolor;

	int pqadd = 0;

	transient StainedGlassEditor editor;

	transient Mosaic lag;

	/*****************************************************************************
	 * CONSTRUCT
	 ****************************************************************************/
	public StainedGlass() {
		this(DEFAULT_AMOUNT, DEFAULT_THICKNESS, DEFAULT_LCOLOR);
	}

	public StainedGlass(float amount, float thickness, Color leadingcolor) {
		this.amount = amount;
		this.thickness = thickness;
		this.leadingcolor = leadingcolor;
	}

	public Object clone() throws CloneNotSupportedException {
		return new StainedGlass(amount, thickness, leadingcolor);
	}

	/*****************************************************************************
	 * ImageFilter
	 ****************************************************************************/
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new StainedGlassEditor(this);
		}
		return editor;
	}

	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof StainedGlassEditor) {
			this.editor = (StainedGlassEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new StainedGlassEditor(this);
		}
	}

	public boolean supportsPreview() {
		return false;
	}

	public String getName() {
		return "fxStainedGlass";
	}

	/*****************************************************************************
	 * ACCESS
	 ****************************************************************************/
	/**
	 * Gets the amount.
	 * 
	 * @return amount
	 */
	public float getAmount() {
		return this.amount;
	}

	/**
	 * Sets the amount.
	 * 
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(float amount) {
		this.amount = amount;
	}

	/**
	 * Gets the leadingcolor.
	 * 
	 * @return leadingcolor
	 */
	public Color getLeadingcolor() {
		return this.leadingcolor;
	}

	/**
	 * Sets the leadingcolor.
	 * 
	 * @param leadingcolor
	 *            the leadingcolor to set
	 */
	public void setLeadingcolor(Color leadingcolor) {
		this.leadingcolor = leadingcolor;
	}

	/**
	 * Gets the thickness.
	 * 
	 * @return thickness
	 */
	public float getThickness() {
		return this.thickness;
	}

	/**
	 * Sets the thickness.
	 * 
	 * @param thickness
	 *            the thickness to set
	 */
	public void setThickness(float thickness) {
		this.thickness = thickness;
	}

	public void filter(BufferedImage bi) {
		int width = bi.getWidth();
		int height = bi.getHeight();

		// get the ingredients...
		BufferedImage clone = ImageUtilities
				.checkoutImage(width, height,
						BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = clone.createGraphics();
		g2.drawImage(bi, 0, 0, null);
		g2.dispose();

		// alter some base variables...
		// base chunk count = 20, based on amount, we'll pump up the volume :)
		int points = (int) (100 * amount) + 20;
		// Leading width in pixels: thickness 0.5 gives 10 * 0.5 + 2 = 7.
		float thick = (10 * thickness) + 2;

		// filter the image again, and apply a mosaic...
		if (lag == null) {
			lag = new Mosaic(this.amount);
		}
		// we reverse the amount
		lag.setAmount(1.0f - this.amount);
		lag.filter(clone);

		// The leading colour is rebuilt from RGB only, which drops any alpha so the leading is
		// painted opaque.
		Color lcolor = new Color(leadingcolor.getRed(),
				leadingcolor.getGreen(), leadingcolor.getBlue());
		// random points...
		Point[] p = randomMap(points, thick, width, height);

		Vector vor = voronoi(p, width, height);

		// check out image data for flood fill...
		WritableRaster raster = clone.getRaster();
		int arraySize = width * height;
		int pixels[] = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, pixels);

		Graphics2D g = clone.createGraphics();
		// Clearing the canvas and drawing thin 1px borders first gives each cell a closed outline,
		// so a flood fill from a point stays inside its own cell.
		g.fillRect(0, 0, width, height);
		g.setStroke(new BasicStroke(1.0f));
		g.setColor(lcolor); // default black
		paintVoronoi(g, vor);
		// flood fill all points...
		// uses FloodFiller
		for (int i = 0; i < p.length; i++) {
			// The point is turned into a row-major index into the pixel array, e.g. point (10, 3)
			// in a 100-wide image gives 3 * 100 + 10 = 310. Index 0 is skipped by the strict > 0
			// test.
			int x = (p[i].y * width) + p[i].x;
			if (x > 0 && x < pixels.length) {
				int fc = pixels[x];
				FloodFiller.quickFill(clone, p[i].x, p[i].y, fc);
			}
		}

		// paint the leading over the chunks...
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The thick anti-aliased leading is painted after the fills, so it covers the hard 1px
		// seams between cells.
		g.setStroke(new BasicStroke(thick));
		paintVoronoi(g, vor);
		g.dispose();

		// now, close it up...
		g = bi.createGraphics();
		g.drawImage(clone, 0, 0, null);
		g.dispose();

		ImageUtilities.checkinImage(clone);
		Closet.putIntArray(pixels);
	}

	/*****************************************************************************
	 * PRIVATE METHODS
	 ****************************************************************************/
	private Point[] randomMap(int points, float thick, int width, int height) {
		Random rnd = new Random();
		Point[] p = new Point[points];

		for (int i = 0; i < points; i++) {
			// Points are kept half a leading width from the left and top edges and at most that
			// far from the right and bottom, so the thick border stroke fits in the image.
			int x = (int) ((thick * 0.5) + rnd.nextFloat() * (width - thick));
			int y = (int) ((thick * 0.5) + rnd.nextFloat() * (height - thick));
			p[i] = new Point(x, y);
		}

		return p;
	}

	/*
	 * a grid of points, each moved by a small gaussian random offset and
	 * clamped to the image.
	 */
	private Point[] orderedMap(int points, float thick, int width, int height) {
		Random rnd = new Random();
		int steps = (int) Math.sqrt(points);
		int xstep = width / steps;
		int ystep = height / steps;

		Vector p = new Vector();
		int nx = 0, ny = 0;

		for (ny = 0; ny < height; ny += ystep) {
			for (nx = 0; nx < width; nx += xstep) {
				int rx = nx + (int) (rnd.nextGaussian() * 5D);
				int ry = ny + (int) (rnd.nextGaussian() * 5D);
				rx = PixelUtils.clamp(rx, 0, width - 1);
				ry = PixelUtils.clamp(ry, 0, height - 1);
				p.add(new Point(rx, ry));
			}
		}

		return (Point[]) p.toArray(new Point[p.size()]);
	}

	private Point[] clusteredMap(int points, float thick, int width,
			int height, int cx, int cy) {
		int sections = 9;
		Vector vec = new Vector();
		double pstep = Math.max(width, height) * 0.5 / (points / sections);
		for (int i = 0; i < sections; i++) {
			for (int a = 1; a <= points; a++) {
				double angle = (Math.PI * 2.0 / sections) * (i + a);
				int nx = (int) (cx + (pstep * a) * (float) Math.cos(angle));
				int ny = (int) (cy + (pstep * a) * (float) Math.sin(angle));
				// stop this section once a point leaves the image
				if (nx > 0 && nx < width && ny > 0 && ny < height) {
					vec.add(new Point(nx, ny));
				} else {
					break;
				}
			}
		}

		Point[] p = new Point[vec.size()];
		ListIterator it = vec.listIterator();
		int pt = 0;
		while (it.hasNext()) {
			p[pt] = (Point) it.next();
			pt++;
		}
		return p;
	}

	/*
	 * painting method voronoi, paints from a stored vector of coords.
	 */
	public void paintVoronoi(Graphics2D g, Vector v) {
		ListIterator iter = v.listIterator();

		while (iter.hasNext()) {
			Integer[] points = (Integer[]) iter.next();
			g.drawLine(points[0].intValue(), points[1].intValue(), points[2]
					.intValue(), points[3].intValue());
		}
	}

	/***** VORONOI ALGORITHM *****/

	/*
	 * Computes an approximated Voronoi diagram of the given coordinates as a
	 * vector of line segments (Integer[4]: x1, y1, x2, y2). Description of
	 * variables used in this algorithm. N (int) = the number of coordinates
	 * haba (int) = the width taka (int) = the height x1, y1 (double[]) = the
	 * slightly perturbed coordinates x, y (int[]) = the truncated coordinates
	 */
	public Vector voronoi(Point[] p, int haba, int taka) {
		Vector v = new Vector();
		return voronoi(v, p, haba, taka);
	}

	/**
	 * Segments are appended to v, which is also returned. With fewer than two points nothing is
	 * added.
	 */
	public Vector voronoi(Vector v, Point[] p, int haba, int taka) {
		double xa1 = 0, ya1 = 0; // Variables, so that these values are not
		// reinitialized in each loop.
		int N = p.length;
		double[] x1, y1;
		int[] x, y;
		double[] s, kx, ky, kz;
		x1 = new double[p.length]; // All arrays are initialized to their full
		// size (N).
		y1 = new double[p.length];
		x = new int[p.length];
		y = new int[p.length];
		s = new double[p.length];
		kx = new double[p.length];
		ky = new double[p.length];
		kz = new double[p.length];

		for (int k = 0; k < N; k++) {
			// Every coordinate gets a small index-based offset so that no two points share an x or
			// y value. A shared x would make the slope division below divide by zero, and two
			// identical points would give an undefined bisector.
			x1[k] = p[k].x + Math.cos(k * 1.1) + k * 0.0001;
			y1[k] = p[k].y + Math.sin(k * 1.1) + k * 0.0010;
			x[k] = (int) x1[k];
			y[k] = (int) y1[k];
			// s is filled with each point's distance from the origin but is never read afterwards.
			s[k] = jou(x1[k] * x1[k] + y1[k] * y1[k], .5);
		}

		if (N > 1) {
			for (int i = 1; i <= N - 1; i++) {
				for (int j = i + 1; j <= N; j++) {
					/*
					 * Block for bisection (segment ML)
					 */
					int br = 0;
					// The slope of the line through points i and j; di is the slope of their
					// perpendicular bisector and ys is where that bisector meets x = 0.
					double di2 = ((y1[i - 1] - y1[j - 1]) / (x1[i - 1] - x1[j - 1]));
					double di = -1 / di2;
					double cp2 = ((y1[i - 1] + y1[j - 1]) / 2);
					double cpx = ((x1[i - 1] + x1[j - 1]) / 2);
					double ys = cp2 - cpx * di;
					double x0, y0;
					double t = jou(x1[i - 1] - x1[j - 1], 2)
							+ jou(y1[i - 1] - y1[j - 1], 2);
					// The start of the bisector is clipped to the image: the left edge if it
					// crosses there, otherwise the top or bottom edge, depending on its slope.
					if (ys > 0 && ys < taka) { // intersection with the column
						x0 = 0;
						y0 = ys;
					} else {
						if (di > 0) {
							x0 = (-ys) / di;
							y0 = 0;
						} else {
							x0 = (taka - ys) / di;
							y0 = taka;
						}
					}
					/*
					 * Block for extreme condition intersection
					 */

					double yy = di * haba + ys;
					// In the same way the end of the bisector is clipped to the right edge, or
					// otherwise to the bottom or top edge.
					if (yy > 0 && yy < taka) { // Intersection with the row
						xa1 = haba;
						ya1 = yy;
					} else {
						if (di > 0) {
							xa1 = (taka - ys) / di;
							ya1 = taka;
						} else {
							xa1 = (-ys) / di;
							ya1 = 0;
						}
					}
					int l = 1; // These are, in essence, the segmented values
					// delimiting lines.
					kx[l - 1] = x0;
					ky[l - 1] = y0;
					double sa0, y20, t2, sa1, sa5, sa3, sa2, sa4, y21;
					int sa6;

					sa2 = x1[j - 1] - x1[i - 1];
					sa4 = y1[j - 1] - y1[i - 1];

					for (int k = 1; k <= N; k++) {
						if (k != i && k != j) {
							/*
							 * Block for bisection process
							 */
							double di4 = (y1[i - 1] - y1[k - 1])
									/ (x1[i - 1] - x1[k - 1]);
							double di3 = -1 / di4;
							double cp3 = ((y1[i - 1] + y1[k - 1]) / 2);
							double cpx3 = ((x1[i - 1] + x1[k - 1]) / 2);
							double ys3 = cp3 - cpx3 * di3;
							t2 = jou(x1[i - 1] - x1[k - 1], 2)
									+ jou(y1[i - 1] - y1[k - 1], 2);
							y20 = di3 * x0 + ys3;
							y21 = di3 * xa1 + ys3;
							sa0 = y0 - y20;
							sa1 = ya1 - y21;
							sa3 = x1[k - 1] - x1[i - 1];
							sa5 = y1[k - 1] - y1[i - 1];
							if (sa2 * sa3 > 0 && sa4 * sa5 > 0) {
								sa6 = 1;
							} else {
								sa6 = 0;
							}

							// If a third point k lies on the same side as j in both axes, is
							// closer to i than j is, and its bisector does not cross the i-j
							// bisector inside the image, then the i-j bisector cannot be a cell
							// edge, so the pair is dropped.
							if ((sa0 * sa1) > 0 && t > t2 && sa6 == 1) {
								br = 1;
								break;
							}

							else if (((sa0 * sa1) < 0 || t < t2 || sa6 != 0)
									&& ((sa0 * sa1) < 0 || t > t2)) {
								/*
								 * Block for segmenting lines
								 */
								l = l + 1;
								// Where the i-k bisector crosses the i-j bisector, a break point
								// is added. These points cut the i-j bisector into pieces that are
								// tested one at a time.
								kx[l - 1] = (ys3 - ys) / (di - di3);
								ky[l - 1] = di * kx[l - 1] + ys;
							}
						}
					} // k for loop
					if (br == 0) {
						/*
						 * Block for segmented line plot
						 */
						l = l + 1;
						int u;
						kx[l - 1] = xa1;
						ky[l - 1] = ya1;
						for (u = 1; u <= l; u++) {
							kz[u - 1] = 0;
						}

						/*
						 * Insert heapsort call
						 */

						heapv(kx, ky, kz, l);

						for (int k = 1; k <= l - 1; k++) {
							// A piece is tested at its midpoint. If no other point is closer to
							// that midpoint than i is, the piece belongs to the Voronoi edge.
							double xx = (kx[k - 1] + kx[((k + 1) - 1)]) / 2;
							double yy2 = di * xx + ys;
							int br2 = 0;
							double ds = jou(xx - x1[i - 1], 2)
									+ jou(yy2 - y1[i - 1], 2);
							for (u = 1; u <= N; u++) {
								if (u != i && u != j) {
									double us = jou(xx - x1[u - 1], 2)
											+ jou(yy2 - y1[u - 1], 2);
									if (us < ds) {
										br2 = 1;
										break;
									}
								}
							} // u for loop
							if (br2 == 0) {
								int xz = (int) ((kx[k - 1]) + .5);
								int xz2 = (int) ((kx[(k + 1) - 1]) + .5);
								int yz = (int) ((ky[k - 1]) + .5);
								int yz2 = (int) ((ky[(k + 1) - 1]) + .5);
								Integer[] points = new Integer[4];
								points[0] = new Integer(xz);
								points[1] = new Integer(yz);
								points[2] = new Integer(xz2);
								points[3] = new Integer(yz2);
								v.add(points);
								// Only the first piece that passes is kept for each pair, so at
								// most one segment is added per pair of points.
								break;
							}

						} // k for loop

					} // if br==0

				} // j for loop

			} // i for loop

			return v;
		}
		// fewer than two points: no segments
		return v;
	}

	public double jou(double a, double b) {
		double jou1;
		jou1 = Math.pow(a, b);
		return jou1;
	}

	/**
	 * This is an in-place heapsort over the first NN entries, ascending by te1, with te2 and te3
	 * moved along in step. The heap indices start at 1, hence the "- 1" on every array access.
	 */
	void heapv(double[] te1, double[] te2, double[] te3, int NN) {
		int jj;
		int ii;
		int kk;
		int mm;
		int kks = NN / 2;
		double c1, c2, c3, b1, b2, b3;
		for (kk = kks; kk >= 1; kk--) {

			ii = kk;
			b1 = te1[ii - 1];
			b2 = te2[ii - 1];
			b3 = te3[ii - 1];
			for (;;) {
				if ((2 * ii) <= NN) {
					jj = 2 * ii;
					if ((jj + 1) <= NN) {
						if (te1[jj - 1] < te1[jj])
							jj = jj + 1;
					}
					if (te1[jj - 1] > b1) {
						te1[ii - 1] = te1[jj - 1];
						te2[ii - 1] = te2[jj - 1];
						te3[ii - 1] = te3[jj - 1];
						ii = jj;
						continue;
					}
				}
				break;
			}
			te1[ii - 1] = b1;
			te2[ii - 1] = b2;
			te3[ii - 1] = b3;
		}
		for (mm = NN - 1; mm >= 1; mm--) {
			c1 = te1[mm];
			c2 = te2[mm];
			c3 = te3[mm];
			te1[mm] = te1[0];
			te2[mm] = te2[0];
			te3[mm] = te3[0];
			ii = 1;
			for (;;) {
				if ((2 * ii) <= mm) {
					kk = 2 * ii;
					if ((kk + 1) <= mm) {
						if (te1[kk - 1] <= te1[kk])
							kk = kk + 1;
					}
					if (te1[kk - 1] > c1) {
						te1[ii - 1] = te1[kk - 1];
						te2[ii - 1] = te2[kk - 1];
						te3[ii - 1] = te3[kk - 1];
						ii = kk;
						continue;
					}
				}
				break;
			}
			te1[ii - 1] = c1;
			te2[ii - 1] = c2;
			te3[ii - 1] = c3;
		}
	}

	/*****************************************************************************
	 * CORNER DETECTOR
	 ****************************************************************************/
	/*
	 * Get "interesting" points from the supplied image...
	 * 
	 * @param bi the image to process
	 * 
	 * @param points the number of points to locate/return
	 */
	private Point[] getInterestingPoints(BufferedImage bi, int points) {
		int width = bi.getWidth();
		int height = bi.getHeight();

		int outPixels[] = ((DataBufferInt) bi.getRaster().getDataBuffer())
				.getData();
		int[] win = new int[9];
		double pg;
		double maxpg = 0.0, minpg = 9999999.0;
		double[][] ptracker = new double[points][3];
		ptracker = emptyptracker(ptracker);

		// A 3-pixel border is skipped, so the clamping inside the window loop never actually
		// changes a coordinate.
		for (int y = 3; y < height - 3; y++) {
			for (int x = 3; x < width - 3; x++) {

				// process a 3x3 window
				int wp = 0;
				for (int ty = -1; ty <= 1; ty++) {
					for (int tx = -1; tx <= 1; tx++) {
						int nx = PixelUtils.clamp(x + tx, 0, width - 1);
						int ny = PixelUtils.clamp(y + ty, 0, height - 1);
						int pixel = outPixels[ny * width + nx];
						int i = (pixel >> 24) & 0xff;
						int r = (pixel >> 16) & 0xff;
						int g = (pixel >> 8) & 0xff;
						int b = (pixel >> 0) & 0xff;

						win[wp] = this.grayValue(r, g, b);

						wp++;
					}
				}

				// pass the 9 gray values to the checker
				pg = pewitt(win);
				// track the path...
				ptracker = ptrackertrack(ptracker, pg, x, y);

				if (pg > maxpg) {
					maxpg = pg;
				}
				if (pg < minpg) {
					minpg = pg;
				}
			}
		}

		Point[] pt = ptracker2point(ptracker);
		return pt;
	}

	/*
	 * Computes Pewitt from the 9 values of a window array.
	 */
	private double pewitt(int[] win) {
		return pewitt(win[0], win[1], win[2], win[3], win[4], win[5], win[6],
				win[7], win[8]);
	}
	
	/*
	 * Computes Pewitt.
	 */
	private double pewitt(int a1, int a2, int a3, int a4, int a5, int a6,
			int a7, int a8, int a9) {
		double x, y;
		// x is the horizontal gradient (right column minus left column) and y the vertical
		// gradient (top row minus bottom row). The return value is their magnitude.
		x = -1 * a1 + 1 * a3 - 1 * a4 + 1 * a6 - 1 * a7 + 1 * a9;
		y = 1 * a1 + 1 * a2 + 1 * a3 - 1 * a7 - 1 * a8 - 1 * a9;
		
		return (double) Math.sqrt((x * x) + (y * y));
	}
	
	/*
	 * Convert to grayscale value, so that we'll be using only One value.
	 */
	private int grayValue(int r, int g, int b) {
		// These are luma weights that add up to 1.0, so the result stays in the range 0 to 255.
		return (int) (0.3 * r + 0.59 * g + 0.11 * b);
	}

	/*
	 * Ptracker mini app, it keeps track of the pg values you throw at it and
	 * sorts the array by pg after each insert.
	 * 
	 * pg - value returned from the pewitt() x - x coord from window y - y coord
	 * from window
	 */
	private double[][] ptrackertrack(double[][] p, double pg, double x, double y) {
		int l = p.length;
		double r = 5.0;
		double[] tp = new double[4]; // temp holder: pg, x, y, insert index
		tp[0] = 0;
		tp[1] = 0;
		tp[2] = 0;
		tp[3] = 0;

		//if we have not filled the array yet...
		if (pqadd < p.length) {
			for (int i = 0; i < l; i++) {
				// A slot with pg 0 is treated as empty. A pg of exactly 0 is never inserted,
				// because of the tp[0] > 0 check below.
				if (p[i][0] == 0) {
					tp[0] = pg;
					tp[1] = x;
					tp[2] = y;
					tp[3] = i; // holds place for insert
					break;
				}
			}
			//the array is full...run the check
		} else {
			for (int i = 0; i < l; i++) {
				if (pg > p[i][0]) {
					tp[0] = pg;
					tp[1] = x;
					tp[2] = y;
					tp[3] = i; // holds place for insert
					break;
				}
			}
		}
		if (tp[0] > 0 && neighborhood_ptracker(p, tp[0], tp[1], tp[2], r)) {
			p[(int) tp[3]][0] = tp[0];
			p[(int) tp[3]][1] = tp[1];
			p[(int) tp[3]][2] = tp[2];
			pqadd++;
			// sort these when done
			Arrays.sort(p, new ColumnSorter(0));
		}

		return p;
	}

	/*
	 * Returns true if no tracked point lies within r of the supplied
	 * coordinate.
	 */
	private boolean neighborhood_ptracker(double[][] p, double pg, double x,
			double y, double r) {
		int l = p.length;
		boolean ret = false;
		ret = true; // starts true

		for (int i = 0; i < l; i++) {
			// a tracked point is already nearby
			if (Math.abs(p[i][1] - x) <= r && Math.abs(p[i][2] - y) <= r) {
				ret = false;
			}
		}
		return ret;
	}

	// clears the ptracker matrix
	private double[][] emptyptracker(double[][] p) {
		int l = p.length;

		for (int i = 0; i < l; i++) {
			p[i][0] = 0.0;
			p[i][1] = 0.0;
			p[i][2] = 0.0;
		}

		return p;
	}

	private Point[] ptracker2point(double[][] p) {
		int l = p.length;
		Point[] ret = new Point[l];

		for (int i = 0; i < l; i++) {
			int x = (int) p[i][1];
			int y = (int) p[i][2];
			ret[i] = new Point(x, y);
		}

		return ret;
	}
}
