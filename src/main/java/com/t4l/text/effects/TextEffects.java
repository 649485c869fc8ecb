/*
 * Renders animated text effects for a text box by drawing onto a caller-supplied Graphics2D at a
 * given progress between 0 and 1. paintTextEffect clamps progress, applies rendering hints and
 * picks an effect method by name. Effects build on three layout helpers: getLayouts wraps the
 * attributed string into line layouts, generateTextLayoutImage paints those lines into an ARGB
 * image, and charLayout places each character separately. Image effects then rewrite pixels with
 * the gradient helpers or warp them through PaintTrapezoid, while glyph effects set a transform
 * per line or character and usually restore the original one. A static seed pair feeds the
 * pseudo-random jitter in Shaker and LeafBlower.
 */
package com.t4l.text.effects;

import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * The SwingConstants alignment values are inherited here, and alignment is compared against
 * VisualTextBox.CENTER and RIGHT, with anything else treated as left.
 */
public class TextEffects implements SwingConstants, TextEffectRenderer {
	
	/**
	 * Read by setQuality on every call, so changing it affects the next frame drawn.
	 */
	public boolean highQuality = true;

	/**
	 * Percent scale for FlipEffect's brightness: at nprogress 0.25 brightness is 25, and
	 * gradientBrightness spreads it as -25..25, scaling channels by brightness/100.
	 */
	int dim = 100;
	
	public TextEffects() {}
	
	/**
	 * Builds and sorts a new array on each call, ignoring case, giving Bounce, Credits, Flush,
	 * Galaxy, LeafBlower, Shaker, Spin, Spotlight, StarBurst, TickerTape, Wipe. paintTextEffect
	 * also accepts "Flip" and "SciFi", which are not listed here.
	 */
	public String[] getNames() {
		String[] names = {"Galaxy","Spin","Bounce","StarBurst","Spotlight","Shaker","LeafBlower","Flush","Credits","TickerTape","Wipe"};
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}
	
	/**
	 * The name is matched with ==, so it must be the same String instance as the literal; the
	 * interned literals returned by getNames qualify. Effects without options get a one-element
	 * array holding an empty string rather than an empty array.
	 */
	public String[] getOptions(String name) {
		String[] options = new String[0];
		if(name == "Spin") {
			String[] out = {"In", "Out", "Letters In", "Letters Out"};
			options = out;
		}
		else if(name == "Credits") {
			String[] out = {"Up", "Down"};
			options = out;
		}
		else if(name == "TickerTape") {
			String[] out = {"Left", "Right"};
			options = out;
		}
		else if(name == "Bounce") {
			String[] out = {"Left", "Right", "Left Through", "Right Through"};
			options = out;
		}
		else if(name == "Wipe") {
			String[] out = {"Left In", "Right In", "Left Out", "Right Out"};
			options = out;
		}
		else {
			String[] out = {""};
			options = out;
		}
		return options;
	}
	
	/**
	 * Unknown names fall through every branch and draw nothing. Each effect gets canvas size and
	 * text bounds separately because several move text from or to the canvas edges rather than the
	 * box edges.
	 */
	public void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name, String options, float progress) {
		int alignment = textBox.getAlignment();
		AttributedString attrString = textBox.getAttributedString();
		Dimension size = new Dimension(textBox.getCanvas().getWidth(), textBox.getCanvas().getHeight());
		// The box's bounds are reduced to an integer Rectangle, which the effects treat as the
		// text area in canvas coordinates.
		Rectangle bounds = textBox.getBounds().getBounds();
		long start = System.currentTimeMillis();
		
		// Values outside the range are clamped, so 1.2 plays as 1 and -0.3 as 0.
		if(progress > 1) {progress = 1;}
		if(progress < 0) {progress = 0;}
		
		setQuality(g);
        
		// Matching is by reference with ==, as in getOptions; a name built at run time with equal
		// characters would match no branch.
		if(name == "Galaxy"){
			GalaxyEffect(g, attrString, size, alignment, progress);
		}
		else if(name == "Spin") {
			SpinEffect(g, attrString, size, bounds, alignment, options, progress);
		}
		else if(name == "Bounce") {
			// "Bounce" is drawn by WaveEffect; the BounceEffect method below is not called from
			// this dispatcher.
			WaveEffect(g, attrString, size, bounds, alignment, options, progress);
		}
		else if(name == "StarBurst") {
			StarBurstEffect(g, attrString, bounds, alignment, progress);
		}
		else if(name == "Spotlight") {
			SpotlightEffect(g, attrString, size, bounds, alignment, progress);
		}
		else if(name == "Flip") {
			// Flip and the SciFi branch below take no entry from getOptions, so any options string
			// passes through unused.
			FlipEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "Shaker") {
			ShakerEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "LeafBlower") {
			LeafBlowerEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "Flush") {
			FlushEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "Credits") {
			CreditsEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "TickerTape") {
			TickerTapeEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "Wipe") {
			WipeEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		else if(name == "SciFi") {
			SciFiEffect(g, attrString, size, bounds, alignment, options, progress);  
		}
		long end = System.currentTimeMillis();
		long elapsed = end - start;
		
	}
	
	/**
	 * Shows only one wrapped line, chosen by progress, scaled by the progress amount about the
	 * current transform's origin. Because the scale also applies to bounds.x and bounds.y, the
	 * line's position moves toward the origin as well as shrinking.
	 */
	public void SciFiEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		TextLayout[] tl = getLayouts(g, attrString, bounds.width);
		float yOffset = 0;
		float xOffset = 0;
		// Picks the line index: with 5 lines and progress 0.6, p is (int)(4*0.6) = 2. With no
		// lines, p is 0 and tl[0] does not exist, so this needs at least one line of text.
		int p = (int)((tl.length-1) * progress); 
		// (p+1)*progress/(p+1) reduces to progress apart from float rounding, so the scale equals
		// progress.
		float ratio =  ((p+1) * progress) / (p+1);
		
		setQuality(g);
		
		AffineTransform origXform = g.getTransform();
		AffineTransform newXform = (AffineTransform)(origXform.clone());
		newXform.scale(ratio, ratio);
		g.setTransform(newXform);
		
		if(alignment == VisualTextBox.CENTER) {
			xOffset = (bounds.width/2) - (tl[p].getAdvance()/2);
		}
		else if(alignment == VisualTextBox.RIGHT) {
			xOffset = bounds.width - tl[p].getAdvance();
		}
		else {xOffset = 0;}
		
		// The y given to draw is the baseline, here bounds.y itself, so the glyphs extend upward
		// from the box's top edge.
		tl[p].draw(g, xOffset + bounds.x, yOffset + bounds.y);
		g.setTransform(origXform);
	}
	
	/**
	 * Reveals or hides the text from one side, with a soft edge one tenth of the image width wide.
	 */
	public void WipeEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		
		Rectangle biBounds = new Rectangle(0,0,bounds.width,bounds.height);

		// The text is painted into an image with its own origin at 0,0, then drawn back at
		// bounds.x, bounds.y.
		BufferedImage bi = generateTextLayoutImage(g, attrString, biBounds, alignment);
		// A 1x1 subimage is taken first so subImage holds an image for the flush at the end even
		// when no branch replaces it.
		BufferedImage subImage = bi.getSubimage(0,0, 1, 1);
		int ny = 0;
		int nx = 0;
		int nh = 0;
		if(bi != null) {	
			// In these two options, nx is the revealed width measured from the left edge. "Left
			// Out" uses 1-progress, so it runs "Right In" backwards.
			if(options == "Right In" || options == "Left Out") {
				
				if(options == "Right In") { nx = (int)(bi.getWidth() * progress); }
				else { nx = (int)(bi.getWidth() * (1-progress)); }

				ny = 0;
				int step = bi.getWidth()/10;
				nh = bi.getHeight();
				int gwidth = bi.getWidth()/10;
				
				// Example: width 200 and progress 0.5 give nx 100 and gwidth 20. The image is
				// drawn solid from 0 to 80, then the 20-pixel band from 80 to 100 fades out toward
				// the right.
				if(nx > gwidth) {
					nx = nx - gwidth;
					subImage = bi.getSubimage(0,0, nx,nh);
                	g.drawImage(subImage, bounds.x,bounds.y,null);
                	// The band is clipped to the image width when it would run past the right
                	// edge.
                	if(nx+gwidth < bi.getWidth()) {
                		subImage = bi.getSubimage(nx,0, gwidth,nh);
                		subImage = gradientAlpha(subImage, "Horizontal", 255, 0);
                		g.drawImage(subImage, bounds.x+nx,bounds.y+ny,null);
                	}
                	else if(nx < bi.getWidth()) {
                		subImage = bi.getSubimage(nx,0, bi.getWidth() - nx,nh);
                		subImage = gradientAlpha(subImage, "Horizontal", 255, 0);
                		g.drawImage(subImage, bounds.x+nx,bounds.y+ny,null);
                	}
				}
				else {
				// While the revealed width is no wider than one band, the whole revealed part is
				// drawn as a fading band.
				if(nx > 0 ) {
        			subImage = bi.getSubimage(0,0, nx, nh);
        			subImage = gradientAlpha(subImage, "Horizontal", 255, 0);
        			g.drawImage(subImage, bounds.x,bounds.y,null);
				}
				}
			}
			else if(options == "Left In" || options == "Right Out") {
				
				// Here nx is the left edge of the revealed region, which grows from the right
				// edge. "Right Out" runs "Left In" backwards.
				if(options == "Left In") { nx = (int)(bi.getWidth() - (bi.getWidth()*progress)); }
				else { nx = (int)(bi.getWidth() - (bi.getWidth()*(1-progress)));  }

				ny = 0;
				int step = bi.getWidth()/10;
				nh = bi.getHeight();
				int gwidth = bi.getWidth()/10;
				
				// Example: width 200 and progress 0.25 give nx 150; 50 exceeds gwidth 20, so nx
				// becomes 130. The image is drawn solid from 130 to 200, with a band fading in
				// from 110 to 130.
				if(bi.getWidth() - nx > gwidth) {
					System.out.println(bi.getWidth() + "," + nx + "," + gwidth);
					nx = nx - gwidth;
					if(nx < 0) { nx = 0; }
					subImage = bi.getSubimage(nx,0, bi.getWidth()-nx, nh);
                	g.drawImage(subImage, bounds.x+nx,bounds.y,null);
                	// When there is no full band of room left of nx, the band is drawn at x 0 and
                	// overlaps the solid part.
                	if(nx >= gwidth) {
	                	subImage = bi.getSubimage(nx-gwidth,0, gwidth, nh);
	                	subImage = gradientAlpha(subImage, "Horizontal", 0, 255);
	                	g.drawImage(subImage, bounds.x+nx-gwidth, bounds.y+ny, null);
                	}
                	else {
                		subImage = bi.getSubimage(0,0, gwidth, nh);
	                	subImage = gradientAlpha(subImage, "Horizontal", 0, 255);
	                	g.drawImage(subImage, bounds.x, bounds.y+ny, null);
                	}
				}
				else {
				if(nx < bi.getWidth() ) {
	                	subImage = bi.getSubimage(nx,0, bi.getWidth() - nx,nh);
	                	subImage = gradientAlpha(subImage, "Horizontal", 0, 255);
	                	g.drawImage(subImage, bounds.x+nx,bounds.y,null);
				}
				}
			}
		
	
		}

		// Flushing releases the cached image resources of both images once drawing is done.
		subImage.flush();
		
		bi.flush();
		
	}
	
	/**
	 * Draws the text image one pixel column at a time, shifting each column vertically along a
	 * sine wave, so the text travels as a wave.
	 */
	public void WaveEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {

		BufferedImage bi = generateTextLayoutImage(g, attrString, new Rectangle(0,0,bounds.width,bounds.height), alignment);
		
		if(bi != null) {	
		
		double PI = Math.PI;
		int ny = 0;
		int nx = 0;
		
		// The amplitude is the box height over 2π: a height of 63 gives about 10.03, and the
		// frequency is about 0.02 radians per pixel.
		float ampl = (float)(bounds.height / (2*PI));
		float freq = ampl/500;

	    // maxy is computed before the amplitude is scaled by progress, so at the end of "Left" or
	    // the default option every column rests at bounds.y plus the full original amplitude.
	    int maxy = (int)(bounds.y + (ampl * Math.sin(PI/2)));
	    
		// Drawn x is column x minus nx. Default ("Right"): progress 0 puts nx at the image width,
		// so the text sits fully off the left. Progress 1 gives nx = -bounds.x, so the text lands
		// at bounds.x. The two "Through" options travel twice the canvas width plus bounds.x, keep
		// full amplitude and halve the frequency.
		if(options == "Right Through") {nx = (int)(bi.getWidth() - ((size.width + (bounds.x)) * 2 * progress)-1);  freq = ampl/1000;}
		else if(options == "Left Through") {nx = (int)(bi.getWidth() - ((size.width + (bounds.x)) * 2 * (1-progress))-1); freq = ampl/1000;}
		else if(options == "Left") {nx = (int)-(bounds.x + ((size.width + (bounds.x)) * (1-progress))); ampl = ampl * (1-progress);}
		else {nx = (int)-(((bi.getWidth() + (bounds.x)) * progress)-bi.getWidth()); ampl = ampl * (1-progress);}		    
		
		
		setQuality(g);
	    
        // Each drawImage copies a one-pixel-wide source column to a one-pixel-wide destination at
        // its shifted position.
        for (int x=0; x<bi.getWidth(); x++){
            ny = (int) (maxy + (ampl * Math.sin((x-nx)*freq )));
            g.drawImage (bi, x-nx, ny, (x-nx)+1, ny+bi.getHeight(), 
            		x,0, x+1,bi.getHeight(), null);
        }
		}
		bi.flush();
			
	}
	
	/**
	 * Scrolls all text across the canvas as one horizontal strip of paragraphs placed end to end.
	 */
	public void TickerTapeEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		
		// The wrap width is so large that each paragraph becomes a single line.
		TextLayout[] tl = getLayouts(g, attrString, 1000000000);
		float yOffset = 0;
		float xOffset = 0;
		float textWidth = 0;
		for (int line=0; line < tl.length; line++){
			textWidth = textWidth + tl[line].getAdvance();
		}
		// Any option other than "Right" runs the same travel backwards, from size.width to
		// -textWidth.
		int amount = 0;
		
		// The strip slides from -textWidth to size.width across progress 0..1; for example,
		// textWidth 300 and width 200 give -300 at the start and 200 at the end. The travel is
		// computed from the width.
		if(options == "Right") {amount = (int)((progress * (size.width + textWidth)) - textWidth); }
		else {amount = (int)(((1-progress) * (size.width + textWidth)) - textWidth);}
		
		setQuality(g);
        
		AffineTransform origXform = g.getTransform();
	    AffineTransform newXform = (AffineTransform)(origXform.clone());
	    // The translation moves the whole strip. Each line is drawn at its own ascent and then
	    // advances xOffset by its width, so later paragraphs follow the earlier ones.
	    newXform.translate((int)amount, bounds.y);

	    g.setTransform(newXform);
	
		for (int line=0; line < tl.length; line++){
			yOffset = tl[line].getAscent();
        	tl[line].draw(g, xOffset, bounds.y+yOffset);
            xOffset += tl[line].getAdvance();
        }
		
		g.setTransform(origXform);
		
	}
	
	/**
	 * Scrolls the wrapped, aligned text block vertically across the whole canvas, like film
	 * credits.
	 */
	public void CreditsEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		
		TextLayout[] tl = getLayouts(g, attrString, bounds.width);
		float yOffset = 0;
		float xOffset = 0;
		float textHeight = 0;
		for (int line=0; line < tl.length; line++){
			textHeight += tl[line].getAscent() + tl[line].getDescent() + tl[line].getLeading();
		}
		int amount = 0;
		
		// "Up" is the default. Example: canvas height 400, text height 100, bounds.y 50. Progress
		// 0 gives 500-150 = 350, placing the block's top at the canvas bottom. Progress 1 gives
		// -150, so the top sits at -100 and the block is fully above. "Down" runs the reverse.
		if(options == "Down") { amount = (int)((progress * (size.height + textHeight)) - (bounds.y+textHeight)); }
		else {amount = (int)(((1-progress) * (size.height + textHeight)) - (bounds.y+textHeight));}
		
		setQuality(g);
        
		AffineTransform origXform = g.getTransform();
	    AffineTransform newXform = (AffineTransform)(origXform.clone());
	    newXform.translate(0, (int)amount);
	    
	    g.setTransform(newXform);
	
		// yOffset steps by ascent before drawing and by descent plus leading after, so each draw
		// call gets that line's baseline.
		for (int line=0; line < tl.length; line++){
			yOffset = yOffset + (float)(tl[line].getAscent());
			if(alignment == VisualTextBox.CENTER) {
				xOffset = (bounds.width/2) - (tl[line].getAdvance()/2);
			}
			else if(alignment == VisualTextBox.RIGHT) {
				xOffset = bounds.width - tl[line].getAdvance();
			}
			else {xOffset = 0;}
			tl[line].draw(g, bounds.x+xOffset, bounds.y+yOffset);
            yOffset += tl[line].getDescent() + tl[line].getLeading();
        }
		
		g.setTransform(origXform);
		
	}
	
	/**
	 * Slides each character horizontally to the box's centre column, then drops it straight down
	 * by up to the canvas height.
	 */
	public void FlushEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
		
		setQuality(g);
        
        int d = 0;
        int dc = 0;
        int db = 0;
        int mid = bounds.x + (bounds.width/2);
        
		for (int i=0; i < temp.size(); i++){
			Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);
			int cx = crect.x;
			int cy = crect.y;
			
			// mid is the x that centres this character, so it varies with the character's width.
			mid = bounds.x + (bounds.width/2) - (crect.width/2);
			if(cx <= mid) {dc = (mid-cx);}
			else {dc = (cx-mid);}
			db = size.height;
			// The path length is the horizontal distance plus the canvas height. Example: dc 60
			// and height 300 give 360. At progress 0.1, d is 36 and the character has moved 36
			// toward the centre. At 0.5, d is 180, so it sits at the centre and has dropped 120.
			d = (int)((dc + db) * progress);
			
			// Once the horizontal leg is used up, the rest of d becomes the fall; a character
			// already at mid falls from the start.
			if(d >= dc) {
				cx = mid; //center
				cy += (d-dc);
			}
			else if(cx <= mid) {
				cx += d;
			}
			else {
				cx -= d;
			}
			
			tl.draw(g, cx, cy);

	
		}
		
		
	}
	
	/**
	 * Characters past a threshold that sweeps leftward are tilted randomly, faded and pushed left,
	 * like leaves in wind.
	 */
	public void LeafBlowerEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
		
		setQuality(g);
        
		AffineTransform origXform = g.getTransform();
	    int bx = 0;
	    
		for (int i=0; i < temp.size(); i++){
			Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			int advance = (int)tl.getAdvance();
			int height = (int)(tl.getAscent() + tl.getBaseline() + tl.getDescent() + 10);
			Rectangle crect = (Rectangle)cvect.get(1);
			
			float angle = 0;
			float fade = 1;
			
			// The threshold is bounds.width*(1-2*progress), compared with crect.x in canvas
			// coordinates. It starts at bounds.width and reaches 0 at progress 0.5, after which
			// every character at a non-negative x qualifies.
			if(crect.x > bounds.width * (1-(progress*2))) {
				// A fresh random value is drawn for every character on every frame, so the tilt
				// changes between frames instead of following a fixed path.
				angle = (float)90 * randomFloat() * progress;
				fade = 1 - (progress);
				bx = (int)-(crect.x*progress);
				// For about half the characters the tilt is mirrored as 360 minus the angle,
				// tipping them the other way.
				if((randomInt()%2) == 0) { 
					angle = 360 - angle;
				}
				if(fade > 1){fade = 1;}
				if(fade < 0){fade = 0;}
			}
			else {
				angle = 0;
				fade = 1;
				bx = 0;
			}
	    	
			
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
			AffineTransform newXform = new AffineTransform();
		    // The rotation is built before the translation, so the glyph is first moved to crect
		    // and then turned about a point half its width right and half its height above its
		    // baseline origin.
		    newXform.rotate(Math.toRadians(angle), crect.x+(int)(tl.getBounds().getWidth()/2), crect.y-(int)(tl.getBounds().getHeight()/2));
		    newXform.translate(crect.x, crect.y);
		    // The effect transform is concatenated onto the caller's transform, so any existing
		    // scaling or offset on g still applies.
		    AffineTransform t = new AffineTransform(origXform);
		    t.concatenate(newXform);
		    g.setTransform(t);
		    tl.draw(g, bx, 0);
		    g.setTransform(origXform);
		}
		
		
	}
	
	/**
	 * Every character is scaled, rotated randomly and slightly faded, peaking halfway through and
	 * settling back at the end.
	 */
	public void ShakerEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
		
		setQuality(g);
        
		AffineTransform origXform = g.getTransform();
	    AffineTransform newXform = (AffineTransform)(origXform.clone());
	    
		for (int i=0; i < temp.size(); i++){
			Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			int advance = (int)tl.getAdvance();
			int height = (int)(tl.getAscent() + tl.getBaseline() + tl.getDescent() + 10);
			Rectangle crect = (Rectangle)cvect.get(1);
			
			// sin(progress*π) is 0 at both ends and 1 at 0.5. The clamps below cannot change it
			// while progress stays within 0..1. At 0.5 the ratio is 2 and the fade is 0.75.
			float sinprogress = (float) Math.sin(progress * Math.PI);

			if(sinprogress > 1) {sinprogress = 1;}
			if(sinprogress < 0) {sinprogress = 0;}
			float angle = (float)33 * randomFloat() * sinprogress;
			// Scale runs from 1 up to 2 and back, and alpha drops to 0.75 at most.
			float ratio = 1+sinprogress;
			float fade = 1 - (sinprogress/4);
			if((randomInt()%2) == 0) { 
				angle = 360 - angle;
			}
			if(fade > 1){fade = 1;}
			if(fade < 0){fade = 0;}
	    	
			
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
			newXform = new AffineTransform();
		    newXform.rotate(Math.toRadians(angle), crect.x+(int)(tl.getBounds().getWidth()/2), crect.y-(int)(tl.getBounds().getHeight()/2));
		    // The float ratio is subtracted from the character's x after the int cast, giving a
		    // small leftward shift of 1 to 2 pixels.
		    newXform.translate((int)(crect.x)-ratio, (int)(crect.y));
		    newXform.scale(ratio, ratio);
		    AffineTransform t = new AffineTransform(origXform);
		    t.concatenate(newXform);
		    g.setTransform(t);
		    tl.draw(g, 0, 0);
		    g.setTransform(origXform);
		}
		
		
	}
	
	/**
	 * Flips each character like a card. The glyph is painted into its own image, squeezed into a
	 * trapezoid that narrows and then widens, and shaded across its width.
	 */
	public void FlipEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
		
		setQuality(g);
        
        float nprogress = 0;
        
		for (int i=0; i < temp.size(); i++){
			Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);

			// Characters with empty visual bounds, such as spaces, are not drawn at all.
			if(crect.width > 0 && crect.height > 0) {
			
			int cw = (int) tl.getAdvance();
			// The image height adds the baseline value and 10 pixels of padding to ascent plus
			// descent.
			int ch = (int)(tl.getAscent() + tl.getBaseline() + tl.getDescent() + 10);
			int cx = crect.x;
			// crect.y is the baseline, so subtracting the ascent gives the glyph image's top.
			int cy = (int)(crect.y - tl.getAscent());
			BufferedImage timg = new BufferedImage(cw,ch,BufferedImage.TYPE_INT_ARGB);
			
			int dw1 = 0; int dw2 = 0;
			int dh1 = 0; int dh2 = 0;
			int brightness = 0;
			int x1 = 0; int x2 = 0;
			int y1 = 0;
			
			// Each character's phase is offset by its index: with 10 characters, character 4 is
			// 0.4 ahead of character 0.
			nprogress = progress + (float)((float)i/(float)temp.size());

			// In the first half the width shrinks to 0 and the right edge's height drops to
			// ch*(1-nprogress). Example: cw 20 and nprogress 0.25 give width 10, a right height of
			// 0.75*ch, and brightness 25.
			if(nprogress <= 0.5) {
				dw1 = (int)(cw*(1-(nprogress*2)));
				dw2 = dw1;
				dh1 = ch;
				dh2 = (int)(ch*(1-(nprogress)));
				brightness = (int) (dim * (nprogress));
			}
			else {
				// In the second half the width grows back from 0, the left height rises with
				// nprogress, and the shading changes sign.
				dw1 = (int)(cw*((nprogress-0.5f)*2));
				dw2 = dw1;
				dh1 = (int)(ch*(nprogress));
				dh2 = ch;
				brightness = -(int) (dim * (1-(nprogress)));
			}
			
			// x1 centres the squeezed width inside the character cell.
			x1 = (cw/2)-(dw1/2);
			x2 = (cw/2)+(dw1/2)+1;
			y1 = 0;
			
			Graphics2D g2 = timg.createGraphics();
			setQuality(g2);
			tl.draw(g2, 0, tl.getAscent());
			g2.dispose();
			// Only the first 2*progress*n characters animate; the rest are drawn flat, so the flip
			// starts at the left and spreads right.
			if(i <= temp.size()*progress*2) {
				
				// Phases at or beyond either end are drawn as the plain image instead of as a
				// trapezoid.
				if(nprogress > 0 && nprogress < 1) {
					timg = gradientBrightness(timg, "Horizontal", -brightness, brightness);
					PaintTrapezoid(g,timg, x1+cx,y1+cy,dw1,dw2,dh1,dh2);
				}
				else {
					if(nprogress <= 0) {
						g.drawImage(timg, cx,cy,null);
					}
					else if(nprogress >= 1) {
						g.drawImage(timg, cx,cy,null);
					}
				}
			}
			else {
				g.drawImage(timg, cx,cy,null);
			}
			}
			
		}
		
		
	}
	
	/**
	 * A radial spotlight sweeps diagonally across the canvas, showing only the text near its
	 * centre.
	 */
	public void SpotlightEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, float progress) {

		BufferedImage bi = generateTextLayoutImage(g, attrString, new Rectangle(0,0,bounds.width,bounds.height), alignment);

		// The radius is half the larger canvas side. For a 400x300 canvas it is 200, and the
		// centre travels from (-200,-200) to (600,500).
		int maxr  = (Math.max(size.width, size.height))/2;
		int radius = maxr;
		int maxw = size.width + radius*2;
		int maxh = size.height + radius*2;
		
		if(bi != null) {	
			
			// At progress 0.5 in that example the centre is (200,150), in the image's own
			// coordinates, which start at bounds.x, bounds.y on the canvas.
			int mx = (int) ((maxw*progress) - radius);
			int my = (int) ((maxh*progress) - radius);
			// Alpha falls off linearly from the centre and is zero beyond the radius.
			bi = radialGradientAlpha(bi, mx, my, radius);
	    	
	    	g.drawImage(bi, bounds.x, bounds.y, null);
		}
		bi.flush();
		
	}
	
	/**
	 * A circular window centred on the text grows from nothing to twice the text's larger side,
	 * then shrinks back.
	 */
	public void StarBurstEffect(Graphics2D g, AttributedString attrString, Rectangle bounds, int alignment, float progress) {

		BufferedImage bi = generateTextLayoutImage(g, attrString, new Rectangle(0,0,bounds.width,bounds.height), alignment);

		// For a 200x50 text image maxr is 400, so progress 0.25 and 0.75 both give radius 100.
		int maxr  =  2*Math.max(bi.getWidth(), bi.getHeight());
		int radius = 0;
		// At progress 0 or 1 the radius is 0, which makes every pixel transparent in
		// radialGradientAlpha.
		if(progress < 0.5) {
			radius = (int) (maxr * (progress));
		}
		else {
			radius = (int) (maxr * (1-progress));
		}

		if(bi != null) {	
	    	bi = radialGradientAlpha(bi, bi.getWidth()/2, bi.getHeight()/2, radius);
	    	
	    	g.drawImage(bi, bounds.x, bounds.y, null);
		}
		bi.flush();
		
	}
	
	
	
	/**
	 * The text scrolls upward through a canvas-sized window that is drawn as a trapezoid, narrow
	 * at the top and full width at the bottom, so the text recedes in perspective.
	 */
	public void GalaxyEffect(Graphics2D g, AttributedString attrString, Dimension size, int alignment, float progress) {

		Rectangle bounds = new Rectangle(0,0,size.width,size.height);
		
		BufferedImage bi_tmp = generateTextLayoutImage(g, attrString, new Rectangle(0,0,size.width,size.height), alignment);
		BufferedImage bi = null;
		
		if(bi_tmp != null) {	
			
			// The text image is padded with one canvas height of transparent space above and
			// below, so the window starts and ends empty.
			bi = new BufferedImage(bi_tmp.getWidth(), bi_tmp.getHeight() + (size.height*2), BufferedImage.TYPE_INT_ARGB);
	    	Graphics2D g2 = bi.createGraphics();
	    	g2.drawImage(bi_tmp, 0, size.height, bi_tmp.getWidth(), bi_tmp.getHeight(), null);
	    	g2.dispose();
	    	
	    	// Progress 0 puts the window over the top padding. Progress 1 puts it at the text
	    	// height plus one canvas height, over the bottom padding, so the text enters from the
	    	// bottom and leaves at the top.
	    	int ty = (int) (((bi.getHeight() - size.height) * progress));
	    	
			BufferedImage subImage = bi.getSubimage(0,ty, bi.getWidth(), size.height);
			// The alpha factor rises from 0 at the top to 255 at the bottom. Only factors below
			// 100 lower alpha, so roughly the top 39% of the window fades out.
			subImage = gradientAlpha(subImage, "Vertical", 0, 255);
			
        	// With w1 the full width and w2 half of it, rows go from half width at the top to full
        	// width at the bottom. For width 400, the top row spans 100..300.
        	PaintTrapezoid(g,subImage,0,0,bi.getWidth(),bi.getWidth()/2,subImage.getHeight(),subImage.getHeight());

        	bi.flush();
			subImage.flush();
		}
			bi_tmp.flush();

	}
	
	/**
	 * Spins and scales the text, either as one block ("In"/"Out") or letter by letter ("Letters
	 * In"/"Letters Out").
	 */
	public void SpinEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {

		
		float angle = 0;
		float fade = 0;
		float ratio = 0;
		
		
		// Both modes turn two full revolutions over the run, 720 degrees at progress 1.
		if(options == "In" || options == "Out") {
			
			if(options == "In") {
				// Example: "In" at progress 0.25 gives 180 degrees and scale 0.25.
				angle = (float)360 * progress * 2;
				ratio = progress;
			}
			else if(options == "Out") {
				angle = (float)360 * progress * 2;
				ratio = (1-progress);
			}
			
			if(angle < 0) {angle = 0;}
			
			TextLayout[] tl = getLayouts(g, attrString, bounds.width);
			float yOffset = 0;
			float xOffset = 0;
			
			
			setQuality(g);
			
			AffineTransform origXform = g.getTransform();
			
			// For a 400x100 box at scale 0.25, nw is 100 and nh is 25, and the translate below
			// shifts by 150 and 37 to keep the shrunken block centred in the box.
			int nw = (int)(bounds.getWidth()*ratio);
			int nh = (int)(bounds.getHeight()*ratio);
			
		    AffineTransform newXform = new AffineTransform();
		    newXform.translate(bounds.x+(int)((bounds.getWidth()-nw)/2),bounds.y+(int)((bounds.getHeight()-nh)/2));
		    newXform.scale(ratio, ratio);
			// The rotate is applied last and so acts first on the drawn coordinates, turning the
			// block about a pivot taken from the box before scaling and centring.
			newXform.rotate(Math.toRadians(angle), -bounds.x+(int)(bounds.getWidth()/2), -bounds.y+(int)(bounds.getHeight()/2));
		    AffineTransform t = (AffineTransform)(origXform.clone());
		    t.concatenate(newXform);
		    g.setTransform(t);
			
			for (int line=0; line < tl.length; line++){

				yOffset += tl[line].getAscent();
				
				if(alignment == VisualTextBox.CENTER) {
					xOffset = (bounds.width/2) - (tl[line].getAdvance()/2);
				}
				else if(alignment == VisualTextBox.RIGHT) {
					xOffset = bounds.width - tl[line].getAdvance();
				}
				else {xOffset = 0;}

				tl[line].draw(g, xOffset, yOffset);
	            yOffset += tl[line].getDescent() + tl[line].getLeading();
	        }
			
			g.setTransform(origXform);
			
		}
		else {
			// Any option outside the four names leaves ratio at 0, so the text is scaled to
			// nothing.
			if(options == "Letters In") {
				angle = (float)360 * progress * 2;
				fade = progress;
				ratio = progress;
			}
			else if(options == "Letters Out") {
				angle = (float)360 * progress * 2;
				fade = (1-progress);
				ratio = (1-progress);
			}
			
			if(angle < 0) {angle = 0;}
			if(fade > 1){fade = 1;}
			if(fade < 0){fade = 0;}
			
			Vector temp = charLayout(g, attrString, bounds, alignment);
			
			
			setQuality(g);
			
			AffineTransform origXform = g.getTransform();
		    
			for (int i=0; i < temp.size(); i++){
				Vector cvect = (Vector)temp.get(i);
				TextLayout tl = (TextLayout)cvect.get(0);
				Rectangle crect = (Rectangle)cvect.get(1);
				
				// The scaled glyph size is used to centre the shrunken glyph on its original spot.
				int nw = (int)(tl.getBounds().getWidth()*ratio);
				int nh = (int)(tl.getBounds().getHeight()*ratio);

			    AffineTransform newXform = new AffineTransform();
			    // The translate, scale and rotate order matches the block mode, with the rotation
			    // pivot half the glyph width right and half its height above the baseline.
			    newXform.translate(crect.x + ((int)((tl.getBounds().getWidth() - nw)/2.0)),crect.y + ((int)((tl.getBounds().getHeight() - nh)/2.0)));
			    newXform.scale(ratio, ratio);
				newXform.rotate(Math.toRadians(angle), (int)(tl.getBounds().getWidth()/2), -(int)(tl.getBounds().getHeight()/2));				    

			    AffineTransform t = (AffineTransform)(origXform.clone());
			    t.concatenate(newXform);
			    g.setTransform(t);
				
			    tl.draw(g, 0, 0);
			    
			    g.setTransform(origXform);
			}
			
		}
		
		
	}
	
	
	/**
	 * Slides the characters in from the left while they bob on a sine wave whose amplitude decays
	 * to zero, ending at their rest positions.
	 */
	public void BounceEffect(Graphics2D g, AttributedString attrString, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
		
		setQuality(g);
        
		AffineTransform origXform = g.getTransform();
	    AffineTransform newXform = (AffineTransform)(origXform.clone());
	    
	    // Every character starts shifted left by the full box width and moves right as progress
	    // rises.
	    int xOffset = (int)(bounds.width * (1-progress));
	    float freq = 0.05f;
	    // Amplitude 20*(1-progress): at 0.5 it is 10, so each character sits between 0 and 20
	    // pixels above its baseline, depending on sin(nx*0.05).
	    float ampl = (float)20 * (1-progress);

	    double PI = Math.PI;
	    int maxy = (int)(ampl * Math.sin(PI/2));
	    
		for (int i=0; i < temp.size(); i++){	
			Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);

			int nx = crect.x - xOffset; 
		    // Since maxy equals ampl, the lift ampl*(1+sin) is never negative, so characters only
		    // rise above their baselines.
		    int ny = (int) (crect.y - (maxy + (ampl * Math.sin(nx*freq))));
			newXform = (AffineTransform)(origXform.clone());
		    newXform.translate(nx, ny);
		    g.setTransform(newXform);
		    tl.draw(g, 0, 0);
		    g.setTransform(origXform); 
		}
	}
	

	
	
	/** Calculates line breaks.
	 * 
	 * @param g The graphics context to render to
	 * @param attrString The attributed string to layout
	 * @param width The width to wrap on
	 * @return The layouts as a TextLayout[]
	 */
	public TextLayout[] getLayouts(Graphics2D g, AttributedString attrString, float width) {
		// Paragraphs split at each '\n' or '\r'. Each paragraph after the first begins with its
		// break character, and "\r\n" yields a paragraph holding only "\r".
		FontRenderContext frc = g.getFontRenderContext();
		AttributedCharacterIterator aci = attrString.getIterator();
		if (aci.getEndIndex() == 0) return new TextLayout[0];
		StringBuffer sb = new StringBuffer();
		Vector paragraphs = new Vector();
		int startIndex = 0;
		char c;
		// iterate through the AttributedString to find paragraphs
		while (aci.getIndex() < aci.getEndIndex()) {
			c = aci.current();
			if (c == '\n' || c == '\r') {
				int i = aci.getIndex();
				paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
				// Constructing an AttributedString from the iterator moves the iterator, so its
				// index is restored before scanning continues.
				aci.setIndex(i);
				startIndex = aci.getIndex();
			}
			sb.append(c);
			aci.next();
		}
		// add the last paragraph
		if (startIndex != aci.getIndex())
			paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
			
		Vector v = new Vector();	// list to hold the newly wrapped lines
		
		// iterate through the paragraphs
		for(int p=0; p<paragraphs.size(); p++){
			LineBreakMeasurer lbm = new LineBreakMeasurer(((AttributedString)paragraphs.get(p)).getIterator(), frc);
			
			boolean done = false;
			
			// wrap the lines
			while(!done){
				// requireNextWord=false means a word that does not fit is split; an empty
				// paragraph yields no layouts, so blank lines vanish.
				TextLayout tl = lbm.nextLayout(width, Integer.MAX_VALUE, false);
				// nextLayout returns null once the measurer has consumed the paragraph, which ends
				// wrapping for it.
				if (tl == null) { done = true; break; }
				v.add(tl);
			}
		}
		return (TextLayout[])v.toArray(new TextLayout[v.size()]);
	}

	/**
	 * Returns a new image that is never null. bounds.width must be positive, because BufferedImage
	 * rejects a zero or negative width.
	 */
	private BufferedImage generateTextLayoutImage(Graphics2D g, AttributedString attrString, Rectangle bounds, int alignment) {
		TextLayout[] tl = getLayouts(g, attrString, bounds.width);
		float yOffset = 0;
		
		for (int line=0; line < tl.length; line++){
			yOffset = yOffset + tl[line].getAscent() + tl[line].getDescent() + tl[line].getLeading();
        }
		// Image height is the summed line heights truncated to int, kept at least 1 so that
		// empty text still gives a valid, transparent image.
		BufferedImage bi = new BufferedImage(bounds.width,  Math.max(1, (int)yOffset), BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g2 = bi.createGraphics();
		setQuality(g2);	
		
		yOffset = 0;
		for (int line=0; line < tl.length; line++){
			yOffset += tl[line].getAscent();
			float xOffset;
			// Example: width 200 and a line advance of 120 centre the line at xOffset 40.
			if(alignment == VisualTextBox.CENTER) {
				xOffset = (bounds.width/2) - (tl[line].getAdvance()/2);
			}
			else if(alignment == VisualTextBox.RIGHT) {
				xOffset = bounds.width - tl[line].getAdvance();
			}
			else {xOffset = 0;}
        	// Callers pass a rectangle at 0,0, so lines start at the image's own origin.
        	tl[line].draw(g2, bounds.x+xOffset, bounds.y+yOffset);
            yOffset += tl[line].getDescent() + tl[line].getLeading();
        }
		g2.dispose();
		
		return bi;
	}
	
	/**
	 * Returns one entry per character: a two-element Vector of that character's TextLayout and a
	 * Rectangle. The Rectangle's x,y is the baseline origin on the canvas and its size is the
	 * glyph's visual bounds. Wrapping is by word, with a new line after each paragraph.
	 */
	public Vector charLayout(Graphics2D g, AttributedString attrString, Rectangle bounds, int alignment) {
		
		FontRenderContext frc = g.getFontRenderContext();
        
		AttributedCharacterIterator aci = attrString.getIterator();
		// Empty text yields an empty Vector, so per-character effects then draw nothing.
		if (aci.getEndIndex() == 0) return new Vector();
        StringBuffer sb = new StringBuffer();
        Vector paragraphs = new Vector();
        int startIndex = 0;
        char c;
        // iterate through the AttributedString to find paragraphs
        while (aci.getIndex() < aci.getEndIndex()) {
            c = aci.current();
            if (c == '\n' || c == '\r') {
                int i = aci.getIndex();
                paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
                aci.setIndex(i);
                startIndex = aci.getIndex();
            }
            sb.append(c);
            aci.next();
        }
        // add the last paragraph
        if (startIndex != aci.getIndex())
            paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
  
        // line_height keeps the largest word height plus descent seen so far and is never reset,
        // so every later line uses at least that spacing.
        int line_height = 0;
        
        int max_x = bounds.x + bounds.width;
        int x = bounds.x;
        int y = bounds.y;
        int cx = bounds.x;
        int cy = bounds.y;
        
        Vector ret = new Vector();
        Vector wordVector = new Vector();
        Vector charVector = new Vector(2); // char/bounds
        TextLayout layout, wlayout;
        int wordIndex = 0;

        // iterate through the paragraphs
        for (int i = 0; i < paragraphs.size(); i++) {
            aci = ((AttributedString)paragraphs.get(i)).getIterator();
            layout = new TextLayout(aci, frc);
            wordVector.clear();
            wordIndex = 0;

            while (aci.getIndex() < aci.getEndIndex()) {
                c = aci.current();
                // Each word starts at its whitespace character, so a separator travels with the
                // word that follows it.
                if (Character.isWhitespace(c)) {
                    int idx = aci.getIndex();
                    wordVector.add(new AttributedString(aci, wordIndex, aci.getIndex()));
                    aci.setIndex(idx);
                    wordIndex = aci.getIndex();
                }
                aci.next();
            }
            if (wordIndex != aci.getIndex())
                wordVector.add(new AttributedString(aci, wordIndex, aci.getIndex()));
            
            AttributedString theWord;
            for (int w = 0; w < wordVector.size(); w++) {
                theWord = (AttributedString)wordVector.get(w);
                // A zero run limit means the word is empty, as when the paragraph starts with
                // whitespace, and such words are skipped.
                if(theWord.getIterator().getRunLimit() != 0) {

                layout = new TextLayout(theWord.getIterator(), frc);
                int word_width = (int) layout.getBounds().getWidth();
                // Word width comes from visual bounds, so a leading space adds nothing to the wrap
                // test.
                line_height = Math.max(line_height, (int) (layout.getBounds().getHeight() + layout.getDescent()));

                // The first word places the first baseline one ascent below the box top.
                if(cy == bounds.y) {
                	cy = (int) (bounds.y + layout.getAscent());
                }
                
                // if the word is too long for the current line,
                // move to a new line
                if (cx + word_width > max_x) {
                    // Wrapping happens before the word is laid out, so a word wider than the box
                    // still goes on a line of its own and overflows it.
                    cx = x;
                    cy += line_height;
                }

                AttributedCharacterIterator waci = theWord.getIterator();
                startIndex = 0;
                waci.setIndex(0);
                while (waci.getIndex() < waci.getEndIndex()) {
                    c = waci.current();
                    int idx = waci.getIndex();
	                
	                // A character is emitted only when the iterator has moved past it, one step
	                // late; the word's final character is handled after the loop.
	                if(startIndex < waci.getIndex()) {
	                	AttributedString theChar = new AttributedString(waci, startIndex, waci.getIndex());                	
	                	wlayout = new TextLayout(theChar.getIterator(), frc);
	                	
	                	Rectangle stringBounds = new Rectangle(cx, cy, (int) wlayout.getBounds().getWidth(), (int) wlayout.getBounds().getHeight());
	        	       	charVector.add(wlayout);
	                	charVector.add(stringBounds);
	                	// charVector is reused and cleared for each character, so the entry stored
	                	// is a copy of it.
	                	ret.add(charVector.clone());
	                	charVector.clear();	                	  			
	    	        	
	                	// At a line start the visible advance is used, so a leading space takes no
	                	// room on a wrapped line.
	                	if(cx == x) {
	                		cx += (int) wlayout.getVisibleAdvance();
	                	}
	                	else {
	                		cx += (int) wlayout.getAdvance();
	                	}
	
	                }
	
	                waci.setIndex(idx);
	                startIndex = waci.getIndex();
                	waci.next();
                }	
               if(startIndex != waci.getIndex()) {
                	AttributedString theChar = new AttributedString(waci, startIndex, waci.getIndex());
                	wlayout = new TextLayout(theChar.getIterator(), frc);
                	  
                	Rectangle stringBounds = new Rectangle(cx, cy, (int) wlayout.getBounds().getWidth(), (int) wlayout.getBounds().getHeight());
	                	charVector.add(wlayout);
	                	charVector.add(stringBounds);
	                	ret.add(charVector.clone());
	                	charVector.clear();	  
	                	cx += (int) wlayout.getVisibleAdvance();
	                }
                
                }
            }
            // move to a new line
            cx = x;
            // Each paragraph ends with a move to a new line, even when its last word did not wrap.
            cy += line_height;
       }
        return ret;
	
	}

	/**
	 * Scales img1 into a tw x th image and draws it as a trapezoid. If w1 and w2 differ, rows are
	 * drawn centred, with widths running from w2 at the top to w1 at the bottom. Otherwise, if h1
	 * and h2 differ, columns run from h2 on the left to h1 on the right. If both pairs are equal,
	 * nothing is drawn.
	 */
	private void PaintTrapezoid(Graphics2D g, BufferedImage img1,int x, int y, int w1, int w2, int h1, int h2) {
	     	   
		int py = 0;
		int px = 0;
		int tw = Math.max(w1, w2);
		int th = Math.max(h1, h2);
		
		// Sizes are forced to at least 1 because BufferedImage rejects zero or negative
		// dimensions.
		if(tw <= 0) {tw = 1;}
		if(th <= 0) {th = 1;}
		BufferedImage tempimg = new BufferedImage(tw,th,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = tempimg.createGraphics();
		setQuality(g2);
		g2.drawImage(img1, 0, 0, tw, th, 0, 0, img1.getWidth(), img1.getHeight(), null );
		g2.dispose();
		setQuality(g);
		
		int rw1 = 0; 
		int rw2 = 0;
		int rh1 = 0;
		int rh2 = 0;
		
		float b;
		
		if(w1 != w2) {
			b =  (float) (w1 - w2) / th;
			int rm = tw/2;
			int dw = w2;
			
			for(py = 0; py < th; py++) {
				// Example: w1 400, w2 200 and th 300 give b of about 0.667. At row 150, rw is
				// (200+100)/2 = 150, so the row spans 50..350 around rm 200.
				int rw = (int)((dw + (py*b)) / 2);
				
				rw1 = (rm-rw);
				rw2 = (rm+rw);
				// Edges at or left of 0 are moved to 1, so the trapezoid never reaches the first
				// pixel column.
				if(rw1 <= 0) {rw1 = 1;}
				if(rw2 <= 0) {rw2 = 1;}

				if(tempimg.getWidth() > 0) {
					g.drawImage(tempimg, rw1+x, py+y, rw2+x,  py+y+1, 0, py, tempimg.getWidth(), py+1, null);
				}
			}
		}
		else if(h1 != h2) {
			b =  (float) (h1 - h2) / tw;
			int rm = th/2;
			int dh = h2;
			
			for(px =0; px < tw; px++) {
				int rh = (int)((dh + (px*b)) / 2);
				
				rh1 = (rm-rh);
				rh2 = (rm+rh);
				if(rh1 <= 0) {rh1 = 1;}
				if(rh2 <= 0) {rh2 = 1;}
				
				if(tempimg.getHeight() > 0) {
					g.drawImage(tempimg, px+x, rh1+y, px+x+1,  rh2+y, px, 0, px+1, tempimg.getHeight(), null);
				}
			}
		}
		
	}
	
	/**
	 * Scales each pixel's colour channels by a brightness percentage that runs linearly from lval
	 * to rval across the image. Alpha is kept unchanged.
	 */
	private BufferedImage gradientBrightness(BufferedImage bi, String direction, int lval, int rval) {		
		int index = 0;
		int brightness = 0;
		int width = bi.getWidth();
		int height = bi.getHeight();
		int size = width*height;
		int [] pixels = new int[size];
		int [] savePixels = new int[size];
		
		// PixelGrabber yields pixels as packed ARGB ints in the default colour model, which the
		// shifts below unpack.
		PixelGrabber pg = new PixelGrabber(bi,0,0,width,height,pixels,0,width);
        try { pg.grabPixels(); } 
        catch(InterruptedException e) { }
		
        for(int py = 0; py < height; py++) {
        	for(int px = 0; px < width; px++) {
        		int pixel = pixels[(py * width) + px];
                // A direction other than "Vertical" or "Horizontal" leaves brightness 0, so pixels
                // pass through unchanged.
                if(direction == "Vertical") { brightness = (int)(lval + (((float)py/(float)height)*(rval-lval))); }
                else if(direction == "Horizontal") { brightness = (int)(lval + (((float)px/(float)width)*(rval-lval))); }
				int alpha = (pixel >> 24) & 0xff;
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >>  8) & 0xff;
				int b = (pixel >>  0) & 0xff;
				// Example: brightness -25 turns red 200 into 200 - 50 = 150. Results are then
				// clamped to 0..255.
				r += (brightness*r)/100;
				g += (brightness*g)/100;
				b += (brightness*b)/100;
				
				r = Math.min(Math.max(0, r), 255);
				g = Math.min(Math.max(0, g), 255);
				b = Math.min(Math.max(0, b), 255);
				
				int rgb = (alpha<<24) | (r<<16) | (g<<8) | (b<<0);
				savePixels[index++] = rgb;
        	}
        }

        BufferedImage img = ImageUtilities.checkoutImage(width,height);
        img.getRaster().setDataElements(0,0,width,height,savePixels);
    	return img;
	}
	
	/**
	 * Scales alpha by a factor that runs linearly from lval to rval across the image, read as a
	 * percentage. Colours are kept unchanged.
	 */
	private BufferedImage gradientAlpha(BufferedImage bi, String direction, int lval, int rval) {
        
		int index = 0;
		int alpha_adjust = 0;
		int width = bi.getWidth();
		int height = bi.getHeight();
		int size = width*height;
		int [] pixels = new int[size];
		int [] savePixels = new int[size];
		
		PixelGrabber pg = new PixelGrabber(bi,0,0,width,height,pixels,0,width);
        try { pg.grabPixels(); } 
        catch(InterruptedException e) { }
		
        for(int py = 0; py < height; py++) {
        	for(int px = 0; px < width; px++) {
        		int pixel = pixels[(py * width) + px];
                if(direction == "Vertical") { alpha_adjust = (int)(lval + (((float)py/(float)height)*(rval-lval))); }
                else if(direction == "Horizontal") { alpha_adjust = (int)(lval + (((float)px/(float)width)*(rval-lval))); }
				int alpha = (pixel >> 24) & 0xff;
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >>  8) & 0xff;
				int b = (pixel >>  0) & 0xff;
				if(alpha > 0){
					// Alpha is only ever lowered, so factors of 100 or more leave it unchanged.
					// Example: a band from 255 to 0 over 20 columns gives factor 51 at column 16,
					// turning alpha 255 into 130.
					int newalpha = (alpha_adjust*alpha)/100;
					if(newalpha < alpha) {
						alpha = Math.min(Math.max(0, newalpha), 255);
					}
				}
				int rgb = (alpha<<24) | (r<<16) | (g<<8) | (b<<0);
				savePixels[index++] = rgb;
        	}
        }

        BufferedImage img = ImageUtilities.checkoutImage(width,height);
        img.getRaster().setDataElements(0,0,width,height,savePixels);
    	return img;
	
	}
	

	/**
	 * Fades alpha linearly with distance from (x, y), reaching zero at the radius.
	 */
	private BufferedImage radialGradientAlpha(BufferedImage bi, int x, int y, int radius) {
        
		int index = 0;
		int alpha = 0;
		int width = bi.getWidth();
		int height = bi.getHeight();
		int size = width*height;
		int [] pixels = new int[size];
		int [] savePixels = new int[size];
		
		PixelGrabber pg = new PixelGrabber(bi,0,0,width,height,pixels,0,width);
        try { pg.grabPixels(); } 
        catch(InterruptedException e) {}
		
        for(int py = 0; py < height; py++) {
        	for(int px = 0; px < width; px++) {
                Point2D mPoint = new Point2D.Double(px,py);
    			// Distance is measured from each pixel's top-left corner, not its centre.
    			float distance = (float) mPoint.distance(x,y);
    			
        		int pixel = pixels[(py * width) + px];
				alpha = (pixel >> 24) & 0xff;
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >>  8) & 0xff;
				int b = (pixel >>  0) & 0xff;

				if(alpha > 0 || distance < radius) {
					// Example: distance 50, radius 200 and alpha 255 give 0.75*255, truncated to
					// 191. Beyond the radius the factor is negative and clamps to 0. A radius of 0
					// makes the float division infinite or NaN, which also ends at 0.
					alpha = (int) ((1 - (distance/radius)) * alpha);
					alpha = Math.min(Math.max(0, alpha), 255);
				}
				else alpha = 0;
				
				int rgb = (alpha<<24) | (r<<16) | (g<<8) | (b<<0);
				savePixels[index++] = rgb;

        	}

        }

        BufferedImage img = ImageUtilities.checkoutImage(width,height);
        img.getRaster().setDataElements(0,0,width,height,savePixels);
    	return img;

	
	}
	
	/**
	 * The seed pair is static, so every instance and every call advances one shared sequence from
	 * these fixed starting values, which repeats from run to run.
	 */
	static int s1 = 1391973145;
	static int s2 = 1848115530;
	
	private int randomInt() {
        int v1 = s1;
        int v2 = s2;

        // Each seed becomes its low 16 bits times a constant plus its high 16 bits.
        s1 = (v1 & 0xFFFF) * 36969 + (v1 >>> 16);
        s2 = (v2 & 0xFFFF) * 30963 + (v2 >>> 16);

        // The two seeds are combined by shifting s1 into the high half and XOR-ing in s2, so the
        // result can be negative; callers test %2 == 0, which is true for even values of either
        // sign.
        return (s1 << 16) ^ s2;
	}
	private long randomLong() { return ((long)randomInt() << 32) + randomInt(); }
    /**
     * Keeps the low 24 bits and scales by 2^-24, giving a float in [0, 1).
     */
    private float randomFloat() {
        final float scale = 1f / ( 1 << 24 );
        return scale * (0xffffff & randomInt());
    }
    /**
     * Keeps the low 52 bits of randomLong and multiplies by the constant.
     */
    private double randomDouble() {
        final double scale = 2.22044604925031e-16;
        return scale * (0xfffffffffffffL & randomLong());
    }
    
    /**
     * Both branches set the same three hints, so each call fully replaces the previous quality
     * setting on g.
     */
    private void setQuality(Graphics2D g) {
		if(highQuality) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,    RenderingHints.VALUE_RENDER_QUALITY);	
			g.setRenderingHint(RenderingHints.KEY_DITHERING,    RenderingHints.VALUE_DITHER_ENABLE);	
		}
		else {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,    RenderingHints.VALUE_RENDER_SPEED);		
			g.setRenderingHint(RenderingHints.KEY_DITHERING,    RenderingHints.VALUE_DITHER_DISABLE);	
		}
    }
    
    /**
     * Copies any AWT Image into a new BufferedImage of the requested type. The image's size must
     * already be known, since getWidth(null) returns -1 otherwise and the constructor then rejects
     * it.
     */
    public static BufferedImage makeBufferedImage(Image image, int imageType) {
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.drawImage(image, null, null);
		return bufferedImage;
	}
    
}
