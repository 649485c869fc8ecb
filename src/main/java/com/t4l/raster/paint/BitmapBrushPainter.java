/*
 * Stamps one brush image, or a cycling series of them, along a line segment onto a transparent
 * canvas-sized layer. It can tint the stamps, then composites the layer onto the caller's graphics
 * with the pressure as alpha. init copies the source image to fix the canvas size used by the
 * layer and the kaleidoscope centre. totalDistance carries across filter calls so stamp spacing
 * continues between segments.
 */
package com.t4l.raster.paint;

import com.t4l.ib.painttools.Painter;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class BitmapBrushPainter extends Painter
{
	
	public final static int MODE_DEFAULT = 0;
	public final static int MODE_SCATTER = 1;
	public final static int MODE_KALEIDOSCOPE = 2;
	
	private int MODE = MODE_DEFAULT;
	private int SCATTER_SPEED = 1;

	BufferedImage[] brushImage;
	int currentBrush = 0;
	
	int brushWidth;
	int brushHeight;
	
	float pressure;
	float spacing;
	boolean rotate = false;
	/**
	 * Counts unit steps walked over all segments since init or reset; filter's spacing test
	 * decides from it where stamps fall.
	 */
	double totalDistance;
	boolean kaleidoscope = false;
	
    int canvasWidth;
    int canvasHeight;

	private BufferedImage canvas;
	private BufferedImage layer;
	private Paint brushColor;
	
	public BitmapBrushPainter(BufferedImage source, BufferedImage newBrush, float newPressure, float newSpacing, boolean newRotate)
	{
		brushImage = new BufferedImage[1];
		brushImage[0] = newBrush;
		
		brushColor = null;
		init(source, newPressure, newSpacing, newRotate);
	}

	public BitmapBrushPainter(BufferedImage source, BufferedImage[] images, float newPressure, float newSpacing, boolean newRotate)
	{
		brushImage = images;
		init(source, newPressure, newSpacing, newRotate);
	}
	
	/**
	 * Rebuilds canvas and layer from the new image and also restarts totalDistance and the brush
	 * cycle, keeping pressure, spacing and rotate.
	 */
	public void updateCanvas(BufferedImage c)
	{
		init(c, pressure, spacing, rotate);
	}
	
	private void init(BufferedImage source, float newPressure, float newSpacing, boolean newRotate)
	{
		pressure = newPressure;
		spacing = newSpacing;
		rotate = newRotate;
		currentBrush = 0;
		// Takes the brush size from the first image; every brush is drawn with this width and
		// height as both its source rectangle and its destination size.
		brushWidth = brushImage[0].getWidth();
		brushHeight = brushImage[0].getHeight();
		totalDistance = 0;

		canvas = ImageUtilities.createBufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = (Graphics2D)canvas.createGraphics();
		g.drawImage(source, 0, 0, null);
		canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
		
		// create layer
        layer = ImageUtilities.createBufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB, true);
	}
	
	public void reset()
	{
		totalDistance = 0;
	}
	
	public void updateImage(BufferedImage b)
	{
		brushImage = new BufferedImage[1];
		brushImage[0] = b;
		currentBrush = 0;
		updateImage(brushImage);
	}
	
	public void updateImage(BufferedImage[] b)
	{
		brushImage = b;
		brushWidth = brushImage[currentBrush].getWidth();
		brushHeight = brushImage[currentBrush].getHeight();
	}
	
	public int getMode()
	{
		return MODE;
	}
	
	public void setMode(int mode)
	{
		MODE = mode;
	}
	
	public void filter(BufferedImage img, double x1, double y1, double x2, double y2)
	{
		Graphics2D g2 = (Graphics2D)img.getGraphics();
		filter(g2, x1, y1, x2, y2);
	}

	Vector pointsVector;
	Point points;
	
	public void filter(Graphics2D g2, double x1, double y1, double x2, double y2)
	{
		filter(g2, x1, y1, x2, y2, AlphaComposite.SRC_OVER);
	}
	
	public void filter(Graphics2D g2, double x1, double y1, double x2, double y2, int compositeRule)
	{
		setQuality(g2, 1);

		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);
		
		// prevent divide by zero errors
		if(distance == 0)
			distance = 1;
		
		// Subtracting a quarter turn aligns the brush's vertical axis with the stroke; a stroke
		// straight to the right gives atan2 = 0 and a rotation of -PI/2.
		double angle = Math.atan2(dy, dx) - Math.PI/2;
		
		// With a zero-length segment the slopes are 0, so steps 0 and 1 hit the same position and
		// at most one stamp is drawn.
		double slopex = (dx)/distance;
		double slopey = (dy)/distance;
		
		double brushWidthRadius = brushWidth*0.5f;
		double brushHeightRadius = brushHeight*0.5f;
		AffineTransform origXform = g2.getTransform();
		
		AlphaComposite oldAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f);
		AlphaComposite adjustedAlpha = AlphaComposite.getInstance(compositeRule,pressure);

		// reset layer
		layer = ImageUtilities.createBufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB, true);
        // Works on the layer that was just replaced with a transparent image, so only this
        // segment's stamps reach g2.
        Graphics2D layerg = (Graphics2D)layer.createGraphics();
        setQuality(layerg, 1);
        		
		// Deduplicates positions only within this call; a repeated position is skipped without
		// advancing currentBrush, after totalDistance has already counted the step.
		pointsVector = new Vector();
        for(double current_distance = 0; current_distance <= distance; current_distance++)
        {
        	totalDistance++;
        	
            // Stamps where the remainder is below 1, so fractional spacing works: with spacing
            // 2.5, steps 3, 5, 8 and 10 stamp (remainders 0.5, 0, 0.5, 0).
            if (((int)(totalDistance % spacing)) == 0) 
            {
           		// determine starting point to draw brush image
        		int dx1 = (int)(x1 + current_distance*slopex - brushWidthRadius);
        		// Offsets the point on the line by half the brush size, so the stamp is centred on
        		// it.
        		int dy1 = (int)(y1 + current_distance*slopey - brushHeightRadius);

    			points = new Point(dx1, dy1);
    			if(!pointsVector.contains(points))
	    			pointsVector.add(points);
	    		else
	    			continue;
    			
				// determine bottom right coordinates
				int dx2 = dx1 + brushWidth;
				int dy2 = dy1 + brushHeight;
				
				switch(MODE)
				{
					case MODE_SCATTER:
					{
						// Rotates each stamp by its own random angle about the stamp centre, with
						// its destination shifted right and down by half the brush size compared
						// with the default mode.
						double randomAngle = Math.random()*Math.PI*2;
	
						AffineTransform newXform = (AffineTransform)origXform.clone();
						newXform.rotate(randomAngle, dx1 + brushWidthRadius, dy1 + brushHeightRadius);
						layerg.setTransform(newXform);
						layerg.drawImage(brushImage[currentBrush], dx1 + (int)brushWidthRadius, dy1 + (int)brushHeightRadius, dx2 + (int)brushWidthRadius, dy2 + (int)brushHeightRadius, 0, 0, brushWidth, brushHeight, null);
						layerg.setTransform(origXform);
						break;
					}
					case MODE_KALEIDOSCOPE:
					{
						int mx = (int)(canvasWidth*0.5d);
						int my = (int)(canvasHeight*0.5d);
						// cdx and cdy are the distances from the stamp corners to the centre.
						// Adding them to mx, my reflects a corner through the centre, and
						// subtracting gives back the original position. On a 200-wide canvas with
						// dx1 = 30, cdx1 = 70, giving x = 170 or 30.
						int cdx1 = mx - dx1;
						int cdy1 = my - dy1;
						int cdx2 = mx - dx2;
						int cdy2 = my - dy2;
						
						// draw the brush at eight mirrored positions around the canvas centre
						layerg.drawImage(brushImage[currentBrush], mx + cdx1, my + cdy1, mx + cdx2, my + cdy2, 0, 0, brushWidth, brushHeight, null);
						layerg.drawImage(brushImage[currentBrush], mx + cdx1, my - cdy1, mx + cdx2, my - cdy2, 0, 0, brushWidth, brushHeight, null);
						layerg.drawImage(brushImage[currentBrush], mx - cdx1, my + cdy1, mx - cdx2, my + cdy2, 0, 0, brushWidth, brushHeight, null);
						layerg.drawImage(brushImage[currentBrush], mx - cdx1, my - cdy1, mx - cdx2, my - cdy2, 0, 0, brushWidth, brushHeight, null);

						layerg.drawImage(brushImage[currentBrush], mx + cdy1, my + cdx1, mx + cdy2, my + cdx2, 0, 0, brushWidth, brushHeight, null);
						layerg.drawImage(brushImage[currentBrush], mx + cdy1, my - cdx1, mx + cdy2, my - cdx2, 0, 0, brushWidth, brushHeight, null);
						layerg.drawImage(brushImage[currentBrush], mx - cdy1, my + cdx1, mx - cdy2, my + cdx2, 0, 0, brushWidth, brushHeight, null);
						layerg.drawImage(brushImage[currentBrush], mx - cdy1, my - cdx1, mx - cdy2, my - cdx2, 0, 0, brushWidth, brushHeight, null);
						break;
					}
					default:
					{
						if(rotate) 
						{
							AffineTransform newXform = (AffineTransform)origXform.clone();
							newXform.rotate(angle, dx1 + brushWidthRadius, dy1 + brushHeightRadius);
							layerg.setTransform(newXform);
						}
	
						layerg.drawImage(brushImage[currentBrush], dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
	
						if(rotate)
							layerg.setTransform(origXform);
					}
				}
				
				if(++currentBrush >= brushImage.length)
					currentBrush = 0;
            	
              }
        }
        
        // colour the stamps with the brush colour, keeping their alpha; without one they keep
        // their own colours
        if(brushColor != null)
        {
        	layerg.setComposite(AlphaComposite.SrcIn);
        	layerg.setPaint(brushColor);
        	layerg.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        layerg.dispose();

		// apply to canvas
		g2.setComposite(adjustedAlpha);
		// Draws the whole layer once at the pressure alpha with the caller's rule, so overlapping
		// stamps in one segment do not raise opacity past that single layer.
		g2.drawImage(layer,0,0,null);
	}
	
	public void setColor(Paint c)
	{
		brushColor = c;
	}
}
