/*
 * Writes an Animation as an animated GIF, using options read from
 * "<settings>.gifAnimationExport.*" preference keys, which GifAnimationPanel saves. Export first
 * builds one IndexColorModel: reduced from sampled frames, a gray ramp, or a fixed palette built
 * on a six-level color cube. It then paints every frame into one reused ARGB image, hands each to
 * the Gif encoder, sets the loop count and per-frame delays, and encodes to the file. The result
 * is null on success or an error message on failure, while a cancel from the ProgressMonitor
 * propagates as UserCancelledException.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.awt.ColorReducer;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFrame;

public class GifAnimationExporter implements AnimationExporter
{
	public GifAnimationExporter() {}
	/**
	 * Shows the settings panel, which starts on the "default" settings, and reports true only when
	 * showDialog returns 1.
	 */
	public boolean editMovieType(String suffix, javax.swing.JFrame parent, Animation anim, PreferenceManager prefs)
	{
		GifAnimationPanel gap = new GifAnimationPanel(prefs);
		int result = gap.showDialog(parent,"GIF Settings",true,false);
		if(result == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public String exportMovie(Animation animation, String settings, com.t4l.swing.ProgressMonitor monitor, File dest, PreferenceManager prefs)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream (dest);
			// Both passes share this one ARGB buffer and its Graphics2D: each frame is painted
			// into it and consumed before the next frame is painted.
			BufferedImage fullImage = new BufferedImage(animation.getWidth(),animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = fullImage.createGraphics();
			java.awt.image.IndexColorModel colorModel = null;

			float progressMultiplier = 1;
			int offset = 0;

			// Null falls back to "default", the same prefix the settings panel and
			// getMovieTypeDescription use.
			if (settings == null)
				settings = "default";

			if(prefs.getBoolean(settings+".gifAnimationExport.optimized", true))
			{
				com.t4l.awt.ColorReducer reducer = null;
				int increment = 1;
				reducer = new com.t4l.awt.ColorReducer();

				// Only every increment-th frame is sampled for colors; the panel stores 1, 2, 3,
				// 4, 5 or 10 here.
				increment = prefs.getInt(settings+".gifAnimationExport.colorFromFrames", 1);

				// With the extra color-collecting pass, each pass gets half of the progress range:
				// this pass reports 0 to 50, and offset 50 later moves the writing pass to 50 to
				// 100. With 10 frames, after frame 4 here the value is 0.5*5*100/10 + 0.5 = 25.5,
				// shown as 25.
				progressMultiplier = 0.5f;
				offset = 0;
				for ( int frame = 0; frame < animation.getFrameCount(); frame+=increment )
				{
					animation.paint(g,frame);
					reducer.addImage(fullImage);
					if (monitor != null)
					{
						if(monitor.isDone())
							throw new UserCancelledException();
						monitor.setProgress((int) (+offset + progressMultiplier*(frame+1)*100f/animation.getFrameCount() + 0.5f));
						monitor.setNote("Collecting Colors:");
					}
				}

				// Palette size comes from the panel's slider, 4 to 256 in steps of 4.
				reducer.reduceTo(prefs.getInt(settings+".gifAnimationExport.colors", 256));

				colorModel = reducer.getIndexColorModel(true);
				offset = 50;
			}
			else if(prefs.getBoolean(settings+".gifAnimationExport.grays", false))
			{
				// Ramp of n evenly spaced gray levels from 0 to 255. For n = 4, index*255/3 gives
				// 0, 85, 170, 255.
				byte[] grayValues = new byte[prefs.getInt(settings+".gifAnimationExport.colors", 256)];
				for(int index = 0; index < grayValues.length; index++)
				{
					grayValues[index] = (byte)(index*255/(grayValues.length-1));
				}
				colorModel = new java.awt.image.IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
			}
			else
			{
				int[] array = new int[256];
				int index = 0;
				// The 216 entries combine the six levels 0, 51, ..., 255 per channel.
				for (index = 0; index < 216; index++)
					array[index] = (index / 36) * 51 << 16 | (index / 6 % 6) * 51 << 8 | (index % 6) * 51;
				for (index = 216; index < 256; index++)
					array[index] = (index-216) * 256 / (256-216);
				colorModel = new java.awt.image.IndexColorModel(8, 256, array, 0, false, java.awt.Color.WHITE.getRGB(), java.awt.image.DataBuffer.TYPE_BYTE);
			}

			// The encoder gets the palette and the frame count before any frame is added.
			Gif gifenc = new Gif(colorModel, animation.getFrameCount());

			gifenc.setLogicalDisplay(new Dimension(animation.getWidth(),animation.getHeight()), -1);
			
			boolean dither = prefs.getBoolean(settings+".gifAnimationExport.diffusion", false);
			
			for ( int frame = 0; frame < animation.getFrameCount(); frame++ )
			{
				// Resetting the transform and clearing to transparent pixels with Clear, then
				// going back to SrcOver, keeps the previous frame and any transform left by paint
				// out of this one.
				g.setTransform(new AffineTransform());
				g.setComposite(java.awt.AlphaComposite.Clear);
				g.fillRect(0,0,animation.getWidth(),animation.getHeight());
				g.setComposite(java.awt.AlphaComposite.SrcOver);
				animation.paint(g,frame);
				gifenc.addFrame(fullImage,dither);
				if (monitor != null)
				{
					if(monitor.isDone())
						throw new UserCancelledException();
					monitor.setProgress((int) (offset + progressMultiplier*(frame+1)*100f/animation.getFrameCount() + 0.5f));
					monitor.setNote("Writing Images:");
				}
			}

			// The panel stores 65535 for "Loop Forever". It becomes 0, which the GIF looping
			// extension reads as endless repetition. Any other value, such as 1 for "Play Once",
			// passes through unchanged.
			int loop = prefs.getInt(settings+".gifAnimationExport.loop", 65535);
			if (loop == 65535)
				loop = 0;
			gifenc.setLoopCount(loop);

			for ( int i = 0; i < animation.getFrameCount(); i++ )
			{
				// Passes 100 as the second argument; GIF frame delays are counted in hundredths of
				// a second.
				gifenc.getFrameAt(i).setDelay(animation.getFrameLength(i,100));
			}

			gifenc.encode(fos);
			
			return null;
		}
		catch(UserCancelledException e)
		{
			// Rethrown before the generic catch, so a cancel is not turned into an error message.
			throw e;
		}
		catch(Exception ex)
		{
			com.t4l.error.ErrorManager.println(ex);
			// Falls back to toString when the exception carries no message, so a failure never
			// comes back as null, which would mean success.
			return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public String[] getMovieTypeDescription(String suffix, PreferenceManager prefs)
	{
		// Always describes the "default" settings, whatever the suffix. For example, 128 colors
		// with neither grays nor basic set and loop 3 gives "128 Colors, Loop 3 times".
		String settingsName = "default";
		String s = "";
		int colors = prefs.getInt(settingsName+".gifAnimationExport.colors", 256);
	
		if(prefs.getBoolean(settingsName+".gifAnimationExport.grays", false))
			s = colors + " Grays, ";
		else if(prefs.getBoolean(settingsName+".gifAnimationExport.basic", false))
			s = "Basic Palette, ";
		else
			s = colors + " Colors, ";
	
		int loop = prefs.getInt(settingsName+".gifAnimationExport.loop", 65535);
	
		if (loop == 65535)
			s += "Loop Forever";
		else if (loop == 1)
			s += "Loop Once";
		else
			s += "Loop " + loop + " times";
	
		return new String[] { s, "Unsupported" };
	}
	public String[] getMovieTypes()
	{
		return new String[] { "gif"};
	}
	public boolean isMovieTypeEditable(String suffix)
	{
		return true;
	}
}
