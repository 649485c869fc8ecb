/*
 * Applies the native shadow filter to a BufferedImage as Filters.shadow does, but takes its pixel
 * buffer from Closet.getIntArray and passes it to Closet.putIntArray once the pixels are written
 * back.
 */
package com.t4l.raster.filters.jni;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class FiltersManager
{
	public static boolean isLoaded()
	{
		return Filters.isLoaded();
	}
	public static synchronized void shadow(BufferedImage bi, int size, int brightness)
	{
    	int width = bi.getWidth();
    	int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();

        int[] saveData = Closet.getIntArray(width * height, true);
        raster.getDataElements(0, 0, width, height, saveData);
        Filters.shadow(saveData, width, height, size, brightness);
    	raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), saveData);
        Closet.putIntArray(saveData);
	}
	
}
