/*
 * Shifts the hue, saturation and lightness of every pixel of an image in place by three float
 * amounts held in fields. filter copies the raster into an int array borrowed from Closet and
 * converts each pixel with PixelUtils.RGBtoHSB. It adds the hue and saturation offsets, converts
 * back with HSBtoRGB, adds the lightness offset to each channel and clamps. It then writes the
 * array back to the raster before returning it to Closet. toString and fromString round-trip the
 * three amounts as hue, saturation and lightness entries.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSLAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class HSLAdjust	extends ImageFilter {
	static public float 				DEFAULT_HUE = 0.5f;
	static public float 				DEFAULT_SAT = 0;
	static public float 				DEFAULT_LIG = 0;

    public String getName(){
	return "fxHSL";
    }

    /**
     * The editor is created on first request; since the field is transient, a deserialized filter
     * builds a fresh one here.
     */
    public ImageFilterEditor getEditor() {
	if(editor == null)
	    editor = new HSLAdjustEditor(this);
	return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
	// An editor of any other type is discarded and replaced by a new HSLAdjustEditor bound to this
	// filter.
	if(editor instanceof HSLAdjustEditor) {
	    this.editor = (HSLAdjustEditor) editor;
	    editor.setImageFilter(this);
	} else {
	    this.editor = new HSLAdjustEditor(this);
	}
    }

	float 								hue;
	float 								sat;
	float 								lig;

	transient HSLAdjustEditor editor;

	public HSLAdjust() {
		this(DEFAULT_HUE, DEFAULT_SAT, DEFAULT_LIG);
	}

	public HSLAdjust(float hue, float sat, float lig) {
		this.hue = hue;
		this.sat = sat;
		this.lig = lig;
	}

        public float getLig() {
	    return lig;
	}

        public void setLig(float lig ) {
	    this.lig = lig;
	}

        public float getHue(){
	    return hue;
	}

        public void setHue(float hue) {
	    this.hue= hue;
	}

        public float getSat() {
	    return sat;
	}

        public void setSat(float sat) {
	    this.sat = sat;
	}

    public boolean previewFilter(
	BufferedImage bi,
	BufferedImage preview, 
	Rectangle2D rect,
	double maginification) {
	// Filters the preview image rather than the source, while holding the lock shared with the
	// base class.
	synchronized(syncLock) {
	    filter(preview);
	}
	return true;
    }


	/**
	* fx HSL Adjust
	*/
	public void filter(BufferedImage bi) {


		long starttime=System.currentTimeMillis();

		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		int arraySize = width*height;
		int pixels[] = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, pixels);

		for(int i=0;i<pixels.length;i++) {
		    int pixel = pixels[i];
		    int alpha = (pixel >> 24) & 0xFF;
		    int r = (pixel >> 16) & 0xFF;
		    int g = (pixel >> 8) & 0xFF;
		    int b = (pixel >> 0) & 0xFF;
			float hsl[] = PixelUtils.RGBtoHSB(r, g, b);
			// Hue and saturation are treated on a 0..255 scale. The default hue amount 0.5 shifts
			// hue by 63.75, so a hue of 200 becomes 263.75, which wraps to 8.75.
			float nhue = hsl[0] + 127.5f*hue;
			float nsat = hsl[1] + 0xFF*sat;
			if(nhue > 0xff)
			    nhue -= 0xff;
			if(nhue < 0)
			    nhue += 0xff;

			nhue = PixelUtils.clamp(nhue, 0, 0xFF);
			nsat = PixelUtils.clamp(nsat, 0, 0xFF);

			int [] newColor = PixelUtils.HSBtoRGB(nhue, nsat, hsl[2]);
			// Lightness is added after conversion as 255*lig per channel and the sum is truncated:
			// with lig 0.1 a channel of 100 becomes 125 (from 125.5).
			int nr = (int) (newColor[0] + 0xFF*lig);
			int ng = (int) (newColor[1] + 0xFF*lig);
			int nb = (int) (newColor[2] + 0xFF*lig);
	
		nr = PixelUtils.clamp(nr,0,255);
		ng = PixelUtils.clamp(ng,0,255);
		nb = PixelUtils.clamp(nb,0,255);

			// Alpha is kept exactly as it was read.
			pixels[i] = (alpha << 24) | (nr << 16) | (ng << 8) | (nb << 0);
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
		Closet.putIntArray(pixels);

		long l = System.currentTimeMillis()-starttime;
	}

	public Object clone() throws CloneNotSupportedException {
		return new HSLAdjust(hue, sat, lig);
	}

	public String toString() {
	    return new StringBuffer("name=").append(getName())
		.append(" hue=").append(hue)
		.append(" saturation=").append(sat)
		.append(" lightness=").append(lig).toString();
	}

    public void fromString(String string) {
	try {

	    Hashtable hash = MiscIO.readTable(string);
	    // A malformed number ends parsing at that key, and fields parsed before it keep their new
	    // values.
	    hue = Float.parseFloat((String) hash.get("hue"));
	    sat = Float.parseFloat((String) hash.get("saturation"));
	    // Lightness falls back to a brightness entry when no lightness entry is present.
	    String s = (String) hash.get("lightness");
	    if(s == null)
		s = (String) hash.get("brightness");
	    lig = Float.parseFloat(s);
	} catch(NumberFormatException e) {
	}
    }
}
