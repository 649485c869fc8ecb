/*
 * Loads a native library named Filters and wraps its shadow routine: a BufferedImage's pixels are
 * copied out of its raster into an int array, processed by the native code, and copied back.
 * isLoaded reports whether loading succeeded. Constructing the class opens a demo window that
 * loads img2.png and re-applies the shadow to a fresh copy of it on each slider change.
 */
package com.t4l.raster.filters.jni;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Filters
{
	/**
	 * Stays false when loadLibrary throws, so callers can check isLoaded before calling the native
	 * method, which would otherwise fail with UnsatisfiedLinkError.
	 */
	private static boolean valid = false;
	static 
	{ 
		try 
		{
			System.loadLibrary("Filters"); 
			valid = true;
		}
		catch (RuntimeException | UnsatisfiedLinkError e)
		{
		}
	}
    static boolean update = true;

	public static boolean isLoaded()
	{
		return valid;
	}

    /**
     * Receives the packed pixels row by row (width * height ints). The callers copy the array back
     * into the raster afterwards, so any change made to it in place becomes the image.
     */
    static synchronized native int shadow(int[] rgbs, int width, int height, int size, int brightness);

	public static synchronized void shadow(BufferedImage bi, int size, int brightness)
    {
    	long start = System.currentTimeMillis();
    	
    	int width = bi.getWidth();
    	int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        // Holds one int per pixel, which matches rasters whose data elements are single packed
        // ints, such as the TYPE_INT_ARGB images built below.
        int[] saveData = new int[width * height];
        raster.getDataElements(0, 0, width, height, saveData);

    	shadow(saveData, width, height, size, brightness);
    	
    	raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), saveData);
    	
    	System.out.println("Shadow size " + size + " took (ms) " + (System.currentTimeMillis() - start));
    }


    static class ImagePanel extends JPanel 
    {
        BufferedImage bi;
        final Filters outer;

        public ImagePanel(Filters s, BufferedImage bi) 
        {
        	outer = s;
        	
            setImage(bi);
        }

        public BufferedImage getImage() 
        {
            return bi;
        }

        public void setImage(BufferedImage bi) 
        {
            this.bi = bi;
            setPreferredSize(new Dimension(bi.getWidth(), bi.getHeight()));
            repaint();
        }

        protected void paintComponent(Graphics g) 
        {
            super.paintComponent(g);
            g.drawImage(bi, 0, 0, null);
        }
    }

	public Filters() 
    {
		JFrame f = new JFrame();
    	JSlider slider = new JSlider(0,100,20);
    	
        try 
        {	
	        File imageSourceFile = new File("img2.png");
	        Image rawImage = Toolkit.getDefaultToolkit().getImage( imageSourceFile.toURL() );
	
	        // Blocks until the toolkit image has fully loaded, because before that getWidth and
	        // getHeight can return -1.
	        MediaTracker mt = new MediaTracker(f);
	        mt.addImage(rawImage, 0);
			try
			{
				mt.waitForAll();
			}
			catch(Exception ex)
			{
				throw new RuntimeException("Image not loaded.");
			}
	
	        final int w = rawImage.getWidth(null);
	        final int h = rawImage.getHeight(null);
	        
	        BufferedImage neu = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g = neu.createGraphics();
	        g.drawImage(rawImage, 0, 0, null);
	        g.dispose();
	        final BufferedImage bi = neu;
	        final Image image = rawImage;
	        
	        final ImagePanel p = new ImagePanel(this, bi);
        	
	        f.getContentPane().setLayout(new BorderLayout());
        	f.getContentPane().add(slider, "North");
        	f.getContentPane().add(p);
        	
	        
        	slider.addChangeListener(new ChangeListener()
	        	{
					public void stateChanged(ChangeEvent e) 
					{
						slider.setEnabled(false);
						
						// Maps the slider's 0..100 to 0.0..1.0 and then to a shadow size from 1 to
						// 39. At the default 20, 0.2 * 38 + 1.5 = 9.1, which truncates to 9.
						float brightness = slider.getValue()/100.0f;
						int size = (int)(brightness*38f + 1.5);
						
						// Starts from the original image rather than the displayed one, so shadows
						// do not stack across slider moves.
						BufferedImage neu = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				        Graphics2D g = neu.createGraphics();
				        g.drawImage(image, 0, 0, null);
				        g.dispose();
				        final BufferedImage bi = neu;

				        // Keeps the brightness argument at 100; only the size follows the slider.
				        Filters.shadow(bi, size, 100);
						
						p.setImage(bi);
				        slider.setEnabled(true);
					}
	        	}
	        );


        	f.pack();
	        f.setVisible(true);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
    }

    
	public static void main(String[] args) 
    {
    	new Filters();
    }

}
