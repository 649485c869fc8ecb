/*
 * Reduces each red, green and blue channel of an image to 0 or 255 in place, writing straight into
 * the image's int pixel buffer, and spreads each pixel's quantization error onto pixels not yet
 * quantized so that average tone is kept. filter picks one of two private passes by the type
 * field. floydsteinberg scans row by row and pushes error right and down with fixed fractions.
 * knuthdot walks 8x8 blocks and, inside each block, quantizes pixels in the order given by a class
 * table, sharing error among same-block neighbours of later class in proportion to a distance
 * weight. Both write a pixel with alpha 0 as 0 and never add error to it.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Diffusion is a quantization filter which reduces the
 * colors in an image while applying a dithering algorithm.
 *
 * Each channel of red, green and blue is reduced to two
 * shades, 0 and 255, using a threshold of 128.
 *
 */
public class Diffusion
	extends ImageFilter {


	/**
	 * <b>Constant</b>
	 * Use this for Floyd-Steinberg error diffusion
	 */
	public static int						FLOYDSTEINBERG = 0;

	/**
	 * <b>Constant</b>
	 * Use this for Knuth Dot Diffusion error diffusion
	 */
	static public int						KNUTHDOT = 1;

	/**
	 * The type of diffusion to use.
	 */
    int						type = FLOYDSTEINBERG;
    
    
    /**
     * {@inheritDoc}
     */
    public String getName() {
	return "Diffusion";
    }
    
    
	/**
	 * constructor, uses Floyd-Steinberg by default.
	 */
	public Diffusion() {
		this(FLOYDSTEINBERG);
	}

	/**
	 * constructor
	 * @param type the type or error diffusion to use
	 */
	public Diffusion(int type) {
		// Any value other than KNUTHDOT selects Floyd-Steinberg at filter time, so an unknown type
		// is not rejected here.
		this.type = type;
	}

	/**
	 * {@inheritDoc}
	 */
	public void filter(BufferedImage bi) {
		// Both passes overwrite the image's own buffer, so a caller wanting the original must copy
		// it first.
		if(type == KNUTHDOT)
			knuthdot(bi);
		else
			floydsteinberg(bi);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object clone() throws CloneNotSupportedException {
		// Copies only the diffusion type, which is the whole of this filter's state.
		return new Diffusion(type);
	}

	/**
	 * Floyd-Steinberg error diffusion
	 */
	private void floydsteinberg(BufferedImage bi) {

		// The strict > comparisons below mean a channel value of 128 or less becomes 0 and 129 or
		// more becomes 255.
		int threshRed = 128;
		int	threshGreen = 128;
		int	threshBlue = 128;
		double	errRed = 0;
		double	errGreen = 0;
		double	errBlue = 0;

		// Casting to DataBufferInt requires a raster that stores one packed ARGB int per pixel;
		// indexing as i*width+j further treats the buffer as rows of exactly width ints.
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();

		int width = bi.getWidth();
		int height = bi.getHeight();

		// Shares of the error sent to the right, lower-left, lower and lower-right neighbours;
		// they add up to 16/16, so on interior pixels the whole error moves on, apart from
		// truncation.
		double alpha_err = 7.0 / 16.0;
		double beta = 3.0 / 16.0;
		double gamma = 5.0 / 16.0;
		double theta = 1.0 / 16.0;

		double	cumulError = 0;
		// Rows run top to bottom and columns left to right, so every neighbour that receives error
		// is quantized later and sees the error already added to it.
		for(int i=0;i<height;i++)
			for(int j=0;j<width;j++) {
				int pixel = pixels[i*width+j];
				int alpha = (pixel >> 24) & 0xFF;
				int red = (pixel >> 16) & 0xFF;
				int green = (pixel >> 8) & 0xFF;
				int blue = pixel & 0xFF;
				int nred = (red > threshRed) ? 255 : 0;
				int ngreen = (green > threshGreen) ? 255 : 0;
				int nblue = (blue > threshBlue) ? 255 : 0;
				// Signed error, positive when the pixel was rounded down to 0 and negative when
				// rounded up to 255; for example red 100 gives nred 0 and errR 100.
				double errR = (double)red - (double)nred;
				double errG = (double)green - (double)ngreen;
				double errB = (double)blue - (double)nblue;
				errRed += Math.abs(errR);
				errGreen += Math.abs(errG);
				errBlue += Math.abs(errB);
				cumulError += Math.abs(errR) + Math.abs(errG) + Math.abs(errB);
				// A fully transparent pixel is written as 0 in all channels instead of its
				// quantized colour.
				pixel = (alpha == 0) ? 0x00000000 : (alpha<<24) | (nred<<16) | (ngreen<<8) | nblue;
				pixels[i*width+j] = pixel;
				// The edge tests drop the share meant for a neighbour outside the image, so part
				// of the error at the right column and bottom row is lost.
				if(j<(width-1))	{
					// (i,j+1)
					pixel = pixels[i*width+j+1];
					// The (int) cast truncates toward zero: errR 100 adds 43 here (from 43.75),
					// and errR -100 subtracts 43.
					red = ((pixel >> 16) & 0xFF) + (int)(errR*alpha_err);
					green = ((pixel >> 8) & 0xFF) + (int)(errG*alpha_err);
					blue = (pixel & 0xFF) + (int)(errB*alpha_err);
					alpha = (pixel >> 24) & 0xFF;
					// Clamping keeps each channel in 0..255 so the shifts below cannot spill into
					// the adjacent channel.
					red = (red > 255) ? 255 : red;
					red = (red < 0) ? 0 : red;
					green = (green > 255) ? 255 : green;
					green = (green < 0) ? 0 : green;
					blue = (blue > 255) ? 255 : blue;
					blue = (blue < 0) ? 0 : blue;
					// A neighbour with alpha 0 stays 0 and so absorbs no error.
					pixels[i*width+j+1] = (alpha == 0) ? 0x00000000 : (alpha<<24) | (red<<16) | (green<<8) | blue;
				}
				// The lower-left neighbour needs j>0; it lies in the next row, so it has not been
				// quantized yet.
				if(j>0 && i<(height-1)) {
					// (i+1,j-1)
					pixel = pixels[(i+1)*width+j-1];
					red = ((pixel >> 16) & 0xFF) + (int)(errR*beta);
					green = ((pixel >> 8) & 0xFF) + (int)(errG*beta);
					blue = (pixel & 0xFF) + (int)(errB*beta);
					alpha = (pixel >> 24) & 0xFF;
					red = (red > 255) ? 255 : red;
					red = (red < 0) ? 0 : red;
					green = (green > 255) ? 255 : green;
					green = (green < 0) ? 0 : green;
					blue = (blue > 255) ? 255 : blue;
					blue = (blue < 0) ? 0 : blue;
					pixels[(i+1)*width+j-1] = (alpha == 0) ? 0x00000000 : (alpha<<24) | (red<<16) | (green<<8) | blue;
				}
				if(i<(height-1)) {
					// (i+1,j)
					pixel = pixels[(i+1)*width+j];
					red = ((pixel >> 16) & 0xFF) + (int)(errR*gamma);
					green = ((pixel >> 8) & 0xFF) + (int)(errG*gamma);
					blue = (pixel & 0xFF) + (int)(errB*gamma);
					alpha = (pixel >> 24) & 0xFF;
					red = (red > 255) ? 255 : red;
					red = (red < 0) ? 0 : red;
					green = (green > 255) ? 255 : green;
					green = (green < 0) ? 0 : green;
					blue = (blue > 255) ? 255 : blue;
					blue = (blue < 0) ? 0 : blue;
					pixels[(i+1)*width+j] = (alpha == 0) ? 0x00000000 : (alpha<<24) | (red<<16) | (green<<8) | blue;
				}
				// The lower-right neighbour gets 1/16; with errR 100 that truncates to 6.
				if(j<(width-1) && i<(height-1)) {
					// (i+1,j+1)
					pixel = pixels[(i+1)*width+j+1];
					red = ((pixel >> 16) & 0xFF) + (int)(errR*theta);
					green = ((pixel >> 8) & 0xFF) + (int)(errG*theta);
					blue = (pixel & 0xFF) + (int)(errB*theta);
					alpha = (pixel >> 24) & 0xFF;
					red = (red > 255) ? 255 : red;
					red = (red < 0) ? 0 : red;
					green = (green > 255) ? 255 : green;
					green = (green < 0) ? 0 : green;
					blue = (blue > 255) ? 255 : blue;
					blue = (blue < 0) ? 0 : blue;
					pixels[(i+1)*width+j+1] = (alpha == 0) ? 0x00000000 : (alpha<<24) | (red<<16) | (green<<8) | blue;
				}
			}

	}

	/**
	 * Knuth Dot Diffusion
	 */
	private void knuthdot(BufferedImage bi) {

		// Same 128 thresholds as the Floyd-Steinberg pass.
		int threshRed = 128;
		int	threshGreen = 128;
		int	threshBlue = 128;
		double	errRed = 0;
		double	errGreen = 0;
		double	errBlue = 0;

		// Same packed-int buffer requirement and row-major indexing as floydsteinberg.
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();

		int width = bi.getWidth();
		int height = bi.getHeight();

		// Define a class matrix for dithering by weights.
		// Number of classes K = 64
		int[]	order = new int[64];
		// Class table for one 8x8 block, indexed by a*8+b for row a and column b; a pixel is
		// handled in pass k when its entry equals k, and index 0 keeps the array default 0.
		order[1] = 32; 
		order[2] = 8; 
		order[3] = 40; 
		order[4] = 2; 
		order[5] = 34; 
		order[6] = 10; 
		order[7] = 42; 
		order[8] = 48; 
		order[9] = 16; 
		order[10] = 56; 
		order[11] = 24; 
		order[12] = 50; 
		order[13] = 18; 
		order[14] = 58; 
		order[15] = 26; 
		order[16] = 12; 
		order[17] = 44; 
		order[18] = 4; 
		order[19] = 36; 
		order[20] = 14; 
		order[21] = 46; 
		order[22] = 6; 
		order[23] = 38; 
		order[24] = 60; 
		order[25] = 28; 
		order[26] = 52; 
		order[27] = 20; 
		order[28] = 62; 
		order[29] = 30; 
		order[30] = 54; 
		order[31] = 22; 
		order[32] = 3; 
		order[33] = 35; 
		order[34] = 11; 
		order[35] = 43; 
		order[36] = 1; 
		order[37] = 33; 
		order[38] = 9; 
		order[39] = 41; 
		order[40] = 51; 
		order[41] = 19; 
		order[42] = 59; 
		order[43] = 27; 
		order[44] = 49; 
		order[45] = 17; 
		order[46] = 57; 
		order[47] = 25; 
		order[48] = 15; 
		order[49] = 47; 
		order[50] = 7; 
		order[51] = 39; 
		order[52] = 13; 
		order[53] = 45; 
		order[54] = 5; 
		order[55] = 37; 
		order[56] = 63; 
		order[57] = 31; 
		order[58] = 55; 
		order[59] = 23; 
		order[60] = 61; 
		order[61] = 29; 
		order[62] = 53; 
		order[63] = 21; 

		// Offsets are stored as (row, column) pairs. The full set holds all eight surrounding
		// pixels, while the edge and corner sets below leave out offsets that would step outside
		// the 8x8 block, so every order lookup stays within 0..63 and error never crosses into
		// another block.
		int neighbours[] = new int[16];
		neighbours[0] = -1; neighbours[1] = -1;
		neighbours[2] = -1; neighbours[3] = 0;
		neighbours[4] = -1; neighbours[5] = 1;
		neighbours[6] = 0; neighbours[7] = -1;
		neighbours[8] = 0; neighbours[9] = 1;
		neighbours[10] = 1; neighbours[11] = -1;
		neighbours[12] = 1; neighbours[13] = 0;
		neighbours[14] = 1; neighbours[15] = 1;

		int neighboursUL[] = new int[6];
		neighboursUL[0] = 0; neighboursUL[1] = 1;
		neighboursUL[2] = 1; neighboursUL[3] = 0;
		neighboursUL[4] = 1; neighboursUL[5] = 1;

		int neighboursUR[] = new int[6];
		neighboursUR[0] = 0; neighboursUR[1] = -1;
		neighboursUR[2] = 1; neighboursUR[3] = -1;
		neighboursUR[4] = 1; neighboursUR[5] = 0;

		int neighboursBR[] = new int[6];
		neighboursBR[0] = -1; neighboursBR[1] = -1;
		neighboursBR[2] = -1; neighboursBR[3] = 0;
		neighboursBR[4] = 0; neighboursBR[5] = -1;

		int neighboursBL[] = new int[6];
		neighboursBL[0] = -1; neighboursBL[1] = 0;
		neighboursBL[2] = -1; neighboursBL[3] = 1;
		neighboursBL[4] = 0; neighboursBL[5] = 1;

		int neighboursB[] = new int[10];
		neighboursB[0] = -1; neighboursB[1] = -1;
		neighboursB[2] = -1; neighboursB[3] = 0;
		neighboursB[4] = -1; neighboursB[5] = 1;
		neighboursB[6] = 0; neighboursB[7] = -1;
		neighboursB[8] = 0; neighboursB[9] = 1;

		int neighboursL[] = new int[10];
		neighboursL[0] = -1; neighboursL[1] = 0;
		neighboursL[2] = -1; neighboursL[3] = 1;
		neighboursL[4] = 0; neighboursL[5] = 1;
		neighboursL[6] = 1; neighboursL[7] = 0;
		neighboursL[8] = 1; neighboursL[9] = 1;

		int neighboursR[] = new int[10];
		neighboursR[0] = -1; neighboursR[1] = -1;
		neighboursR[2] = -1; neighboursR[3] = 0;
		neighboursR[4] = 0; neighboursR[5] = -1;
		neighboursR[6] = 1; neighboursR[7] = -1;
		neighboursR[8] = 1; neighboursR[9] = 0;

		int neighboursU[] = new int[10];
		neighboursU[0] = 0; neighboursU[1] = -1;
		neighboursU[2] = 0; neighboursU[3] = 1;
		neighboursU[4] = 1; neighboursU[5] = -1;
		neighboursU[6] = 1; neighboursU[7] = 0;
		neighboursU[8] = 1; neighboursU[9] = 1;

		double	cumulError = 0;
		int[] nbrs = new int[0];
		double	W = 0.0;
		double	Wij = 0.0;
		// i and j count whole blocks, so x = i*8+a is a row and y = j*8+b is a column; rows and
		// columns past the last full block of 8 are not visited and keep their original colours.
		for(int i=0;i<height/8;i++)
			for(int j=0;j<width/8;j++) {
			// For each matrix class
			for(int k=0;k<64;k++) {
			    	// For each pixel in a matrix class
				for(int a=0;a<8;a++)
				    for(int b=0;b<8;b++) {
					int x = i*8+a;
					int y = j*8+b;
					// Within pass k only the pixel whose class equals k is handled; the length
					// test guards the buffer index.
					if(order[a*8+b] != k || x*width+y >= pixels.length)
					    continue;
					int pixel = pixels[x*width+y];
					int i1 = pixels[x*width + y];
					int red = (pixel >> 16) & 0xFF;
					int green = (pixel >> 8) & 0xFF;
					int blue = pixel & 0xFF;
					int alpha = (pixel >> 24) & 0xFF;
					// Quantizes and computes the signed error the same way as the row-scan pass.
					int nred = (red > threshRed) ? 255 : 0;
					int ngreen = (green > threshGreen) ? 255 : 0;
					int nblue = (blue > threshBlue) ? 255 : 0;
					double errR = (double)red - (double)nred;
					double errG = (double)green - (double)ngreen;
					double errB = (double)blue - (double)nblue;
					cumulError += Math.abs(errR) + Math.abs(errG) + Math.abs(errB);
					pixel = (alpha == 0) ? 0x00000000 : (alpha<<24) | (nred<<16) | (ngreen<<8) | nblue;
					pixels[x*width+y] = pixel;
					errRed += Math.abs(errR);
					errGreen += Math.abs(errG);
					errBlue += Math.abs(errB);

					// Find the set of forward neighbours for computing W
					if(a != 0 && b != 0 && a != 7 && b != 7)
						nbrs = neighbours;
					else if(a == 0 && b == 0)
						nbrs = neighboursUL;
					else if(a == 0 && b == 7)
						nbrs = neighboursUR;
					else if(a == 0)
						nbrs = neighboursU;
					else if(a == 7 && b == 0)
						nbrs = neighboursBL;
					else if(a == 7 && b == 7)
						nbrs = neighboursBR;
					else if(a == 7)
						nbrs = neighboursB;
					else if(b == 0)
						nbrs = neighboursL;
					else if(b == 7)
						nbrs = neighboursR;

					// Calculate total weights
					W = 0;
					// W sums the weights of neighbours whose class is higher than k, which are
					// those this block has not yet quantized; for an interior pixel whose eight
					// neighbours all come later, W = 4*2 + 4*1 = 12.
					for(int l=0;l<nbrs.length;l+=2)
					    if(order[(a + nbrs[l]) * 8 + b + nbrs[l + 1]] > k) {
							W += weight(nbrs[l], nbrs[l + 1]);
					    }
					// Skip when no forward neighbour takes any error
					if(W <= 0)
					    continue;

					// Find the set of forward neighbours for computing error diffusion
					if(a != 0 && b != 0 && a != 7 && b != 7)
						nbrs = neighbours;
					else if(a == 0 && b == 0)
						nbrs = neighboursUL;
					else if(a == 0 && b == 7)
						nbrs = neighboursUR;
					else if(a == 0)
						nbrs = neighboursU;
					else if(a == 7 && b == 0)
						nbrs = neighboursBL;
					else if(a == 7 && b == 7)
						nbrs = neighboursBR;
					else if(a == 7)
						nbrs = neighboursB;
					else if(b == 0)
						nbrs = neighboursL;
					else if(b == 7)
						nbrs = neighboursR;
					else
						nbrs = null;

					// Do the error diffusion
					for(int l=0;nbrs != null && l<nbrs.length;l+=2)
						// Add error to forward neighbour as weighted fraction
					    	if(order[(a + nbrs[l]) * 8 + b + nbrs[l + 1]] > k) {
						    // Reads the neighbour at row x+dr, column y+dc, inside the same block.
						    pixel = pixels[(x + nbrs[l]) * width + y + nbrs[l + 1]];
						    // Wij is this neighbour's share, so the shares over all forward
						    // neighbours add up to 1. For example errR -60 with one orthogonal
						    // (weight 2) and one diagonal (weight 1) forward neighbour gives W =
						    // 3, and they receive -40 and -20.
						    Wij = weight(nbrs[l], nbrs[l + 1]) / W;
						    // Math.round rounds each share to the nearest integer, unlike the
						    // truncation in floydsteinberg.
						    red = ((pixel >> 16) & 0xFF) + (int)Math.round(errR * Wij);
						    green = ((pixel >> 8) & 0xFF) + (int)Math.round(errG * Wij);
						    blue = (pixel & 0xFF) + (int)Math.round(errB * Wij);
						    alpha = (pixel >> 24) & 0xFF;
						    // Clamps to 0..255 before repacking so channels cannot overflow into
						    // each other.
						    red = (red > 255) ? 255 : red;
						    red = (red < 0) ? 0 : red;
						    green = (green > 255) ? 255 : green;
						    green = (green < 0) ? 0 : green;
						    blue = (blue > 255) ? 255 : blue;
						    blue = (blue < 0) ? 0 : blue;
							// Transparent neighbours stay 0 and take no error.
							pixel = (alpha == 0) ? 0x00000000 : (alpha<<24) | (red<<16) | (green<<8) | blue;
						    pixels[(x + nbrs[l]) * width + y + nbrs[l + 1]] = pixel;
						}	
				    }
			    }
		    }
		}

	/**
	 * Orthogonal offsets such as (0,1) weigh 3-1 = 2 and diagonal ones such as (1,1) weigh 3-2 =
	 * 1, so edge-sharing neighbours get twice the share of corner-sharing ones.
	 */
	private double weight(int x, int y) {
	    return (3 - (x * x + y * y));
	}
}
