/*
 * Subclass of ImageFactory that sends checkouts and checkins to the shared pool in ImageUtilities
 * instead of its own table, with two flags that can turn either side off.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;

public class DelegateImageFactory extends ImageFactory{
	boolean checkinEnabled = true;
	boolean checkoutEnabled = true;

	public DelegateImageFactory() {
		super();
	}
	public DelegateImageFactory(boolean active) {
		super();
		checkinEnabled = active;
		checkoutEnabled = active;
	}
	
	public void setCheckinEnabled(boolean enabled){
		checkinEnabled = enabled;
	}
		
	public void setCheckoutEnabled(boolean enabled){
		checkoutEnabled = enabled;
	}
	
	public void checkin(BufferedImage image) {
		if (!checkinEnabled) {return;}
		// While this factory is suspended, the image goes to the inherited checkinImage, which
		// holds it on the suspended stack until the last resume.
		if (isSuspended()) {
			super.checkinImage(image);
		}
		else {
			ImageUtilities.checkinImage(image);
		}
	}

	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		// With checkout disabled, every call creates a fresh image and the clear argument plays no
		// part.
		if (!checkoutEnabled) {return ImageUtilities.createBufferedImage(w, h, type, true);}
		else {
			return ImageUtilities.checkoutImage(w, h, type, clear);
		}
	}

	public BufferedImage checkoutImage(int w, int h, int type) {
		if (!checkoutEnabled) {return ImageUtilities.createBufferedImage(w, h, type, true);}
		else {
			return ImageUtilities.checkoutImage(w, h, type);
		}
	}
	
	public BufferedImage checkoutImage(int w, int h) {
		if (!checkoutEnabled) {return ImageUtilities.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, true);}
		else {
			return ImageUtilities.checkoutImage(w, h);
		}
	}

}
