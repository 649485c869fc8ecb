/*
 * Moves pixels between QuickTime graphics worlds (QDGraphics) and Java images. A QTImage wraps one
 * graphics world, made from a Pict frame or a size or supplied by the caller. initialize caches
 * that world's pixel map, format, bytes per pixel and row stride. Each updateImage call copies the
 * raw pixel bytes, converts them to RGBA samples according to format and platform, and writes them
 * into one reused BufferedImage. paintImageInGWorld goes the other way, drawing a BufferedImage
 * into a given world by way of an in-memory JPEG.
 */
package com.obberex.qt;

import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

public class QTImage {

	public static final String RECYCLE_KEY = "recycle";

	/**
	 * Encodes the image as JPEG in memory, and an importer reads those bytes through a
	 * handle-based DataRef. The exporter then draws the image at full size at the origin of gw.
	 * The four QuickTime objects are disposed before gw is returned.
	 */
	public static QDGraphics paintImageInGWorld(BufferedImage i,QDGraphics gw) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageUtilities.writeImage(i,os,"jpg",null);
		os.close();
		
		GraphicsExporter grex = new GraphicsExporter(1246774599/*'JPEG'*/);
		QTHandle handle = new QTHandle(os.toByteArray());
		DataRef dataRef = new DataRef(handle);
		GraphicsImporter importer = new GraphicsImporter(dataRef);
		
		grex.setInputGraphicsImporter(importer);
		QDRect rect = new QDRect(i.getWidth(),i.getHeight());
		grex.drawInputImage(gw,rect,rect);
		handle.disposeQTObject();
		dataRef.disposeQTObject();
		importer.disposeQTObject();
		grex.disposeQTObject();
		os.flush();
		return gw;
	}
	
	/**
	 * A case-insensitive check of os.name, used by updateImage to pick the byte order for formats
	 * other than 32.
	 */
	public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC")!=-1;
	public static BufferedImage getImageFromPict(Pict pict) throws Exception {
		// The temporary QTImage builds and returns its image. Its graphics world is released only
		// when finalize runs.
		QTImage i = new QTImage(pict,null);
		return i.updateImage();
	}
	
	/**
	 * Read through the image's "recycle" property; changed only by setRecycling.
	 */
	boolean recycling = true;
	QDGraphics g;
	/** False when the caller supplied g, which is then the caller's to dispose of. */
	boolean ownsG = true;
	BufferedImage image;
	Dimension d;
	QDRect rect;
	
	/**
	 * Releases the QuickTime graphics world this object made when it is collected; g must be
	 * non-null by then.
	 */
	protected void finalize() {
		if(image!=null) image.flush();
		try {
			if(ownsG) g.disposeQTObject();
		} catch(QTException e) {
			e.printStackTrace();
		}
	}
	
	public QTImage(Pict pict) throws QTException {
		this(pict,null);
		initialize();
	}
	
	/**
	 * This constructor copies the image of a QuickTime (or mac) Pict object.
	 * It is smart to then use the QuickTime Pict object as little as possible from there.
	 */
	private QTImage(Pict pict,QDGraphics g) throws QTException {
		rect = pict.getPictFrame();
		d = new Dimension(rect.getWidth(),rect.getHeight());
		if(g==null) {
			try {
				// A 32-bit world the size of the Pict frame. The BufferedImage itself is created
				// later, on the first updateImage call.
				this.g = new QDGraphics(32,rect);
			} catch(QTException e) {
				System.err.println("QTImage: Could not create a QDGraphics with the dimensions "+rect);
				throw e;
			}
		} else this.g = g;
		drawPict(pict);
		initialize();
	}
	
	/**
	 * Lower bound applied to alpha only on the paths that read alpha from the pixel bytes. The
	 * format-32 and 16-bit paths always use 255.
	 */
	private int minAlpha = 0;
	
	public void setMinimumAlpha(int alpha) {
		minAlpha = alpha;
	}
	
	public void drawPict(Pict pict) throws QTException {
		pict.draw(g,rect);
	}
	
	public QTImage(Dimension size) throws QTException {
		// Non-positive sizes are rejected before any QuickTime object is made.
		if(size.width<=0||size.height<=0) {
			throw new RuntimeException("The dimensions of a QTImage must be positive integers.");
		}
		d = new Dimension(size);
		rect = new QDRect(0,0,size.width,size.height);
		g = new QDGraphics(32,rect);
		image = new RecyclableBufferedImage(this,size.width,size.height,BufferedImage.TYPE_INT_ARGB);
		initialize();
	}
	
	/**
	 * This is an alternate constructor for this class.
	 * @param size  The width and height of the image
	 * @param g  The QDGraphics to use to store pixel data, or null to create a new one.
	 */
	public QTImage(Dimension size,QDGraphics g) throws QTException {
		d = new Dimension(size);
		rect = new QDRect(0,0,size.width,size.height);
		if(g==null) this.g = new QDGraphics(0,rect);
		else {
			this.g = g;
			// A supplied world is marked as not owned, so finalize leaves its disposal to the
			// caller.
			ownsG = false;
		}
		image = new RecyclableBufferedImage(this,size.width,size.height,BufferedImage.TYPE_INT_ARGB);
		initialize();
	}
	
	/**
	 * Must run once g is set. bpp is bits per pixel divided by 8, so 32 gives 4 and 16 gives 2. rl
	 * is the byte length of one row and may exceed width*bpp, which is why rows are addressed
	 * through it.
	 */
	private void initialize() {
		pixMap = g.getPixMap();
		pixelFormat = pixMap.getPixelFormat();
		bpp = pixMap.getPixelSize()/8;
		rl = pixMap.getRowBytes();
	}
	
	public QDGraphics getQDGraphics() {
		return g;
	}
	
	private int x = 0,y = 0;
	private int bpp,offset,rl,qtEnd;
	private int pixel;
	private int javaOffset = 0;
	private int qtOffset = 0;
	private int newArray[];
	private boolean reportedOpaquePixel, copiedQTPixMap;
	private byte qtData[];
	private PixMap pixMap;
	private int pixelFormat;
	public BufferedImage updateImage() throws Exception {
		if(image==null) image = new RecyclableBufferedImage(this,d.width,d.height,BufferedImage.TYPE_INT_ARGB);
		synchronized(image) {
			WritableRaster w = null;
			// Checks out every writable tile. w ends up as the last one and is used only when
			// there is exactly one.
			Point[] pts = image.getWritableTileIndices();
			for(int i = 0;i<pts.length;i++) {
				Point p = pts[i];
				w = image.getWritableTile(p.x,p.y);
			}
			
			copiedQTPixMap = false;
			try {
				// After the first call, the byte array is refilled in place. On the first call, or
				// if that copy fails, a fresh array is fetched.
				if(qtData!=null) {
					pixMap.getPixelData().copyToArray(0,qtData,0,qtData.length);
					copiedQTPixMap = true;
				}
			} catch (Exception e) {
				System.err.println("QTImage: The following error occurred while trying to gather the QT image...");
				e.printStackTrace();
			}
			if(!copiedQTPixMap) qtData = pixMap.getPixelData().getBytes();

			x = 0;
			y = 0;
			reportedOpaquePixel = false;
			offset = qtData.length-(d.width*d.height)*(bpp);

			// Four int samples per pixel (R, G, B, A), allocated once. d never changes after
			// construction, so the size stays valid.
			if(newArray==null) newArray = new int[(d.width*d.height)*4];

			while(y<d.height) {
				// For width 100 and pixel (3,2), javaOffset is (200+3)*4 = 812 and qtOffset is
				// 2*rl + 3*bpp.
				javaOffset    = (d.width*y+x)*4;
				qtOffset = y*rl+x*bpp;
				if(pixelFormat==32) {
					// Format 32 takes bytes 1 to 3 as red, green and blue, skips byte 0, and makes
					// every pixel opaque.
					newArray[javaOffset+0] = qtData[qtOffset+1]&0xff;
					newArray[javaOffset+1] = qtData[qtOffset+2]&0xff;
					newArray[javaOffset+2] = qtData[qtOffset+3]&0xff;
					newArray[javaOffset+3] = 255;
				} else {
					if(usingMac) {
						newArray[javaOffset+0] = qtData[qtOffset+1]&0xff;  //red
						newArray[javaOffset+1] = qtData[qtOffset+2]&0xff;  //green
						newArray[javaOffset+2] = qtData[qtOffset+3]&0xff;  //blue
						newArray[javaOffset+3] = Math.max(minAlpha,qtData[qtOffset+0]&0xff);  //alpha
					} else {
						if(bpp==2) {
							//16-bit pixels are unpacked as 5-6-5 red/green/blue
							int bits = qtData[qtOffset+1]*256+qtData[qtOffset+0];
							newArray[javaOffset+0] = (((bits>>11)&31))*8;
							newArray[javaOffset+1] = (((bits>>5)&63))*4;
							newArray[javaOffset+2] = (((bits>>0)&31))*8;
							//remap the upper four bits of the green channel
							bit8 = ((newArray[javaOffset+1]>>7)&1);
							bit7 = ((newArray[javaOffset+1]>>6)&1);
							bit6 = ((newArray[javaOffset+1]>>5)&1);
							bit5 = ((newArray[javaOffset+1]>>4)&1);
							if(bit6==0&&bit5==0) {
								bit6 = bit5 = 0;
							} else if(bit6==1&&bit5==1) {
								bit6 = 0;
								bit5 = 1;
							} else if(bit6==1&&bit5==0) {
								bit6 = 1;
								bit5 = 0;
							} else {
								bit6 = 1;
								bit5 = 1;
							}
							if(bit6==0&&bit5==1) {
								if(bit7+bit8==1) bit8 = 1;
								else bit8 = 0;
								bit7 = 1-bit7;
							}
							newArray[javaOffset+1] = bit8*128+bit7*64+bit6*32+bit5*16+(newArray[javaOffset+1]&15);
							newArray[javaOffset+1] = newArray[javaOffset+1];
							newArray[javaOffset+3] = 255;
						} else {
						  // The non-Mac four-byte layout stores blue, green, red, alpha in that
						  // byte order.
						  newArray[javaOffset+0] = qtData[qtOffset+2]&0xff;  //red
						  newArray[javaOffset+1] = qtData[qtOffset+1]&0xff;  //green
						  newArray[javaOffset+2] = qtData[qtOffset+0]&0xff;  //blue
						  newArray[javaOffset+3] = Math.max(minAlpha,qtData[qtOffset+3]&0xff);  //alpha
						}
					}
				}
				
				if(newArray[javaOffset+3]>0) reportedOpaquePixel = true;
				
				x++;
				if(x==d.width) {
					x = 0;
					y++;
				}
			}
			
			// If no pixel had non-zero alpha, every pixel is made opaque, so a world without alpha
			// data does not come out fully transparent.
			if(!reportedOpaquePixel) {
				for(int i = 3;i<newArray.length;i+=4) newArray[i] = 255;
			}
			
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0,255,0,40));
			g.fillRect(0,0,image.getWidth(),image.getHeight());
			// A single tile is written through the tile it checked out; otherwise through the
			// whole raster. All checked-out tiles are then released.
			if(pts.length==1) {
				w.setPixels(0,0,d.width,d.height,newArray);
			} else image.getRaster().setPixels(0,0,d.width,d.height,newArray);
			for(int i = 0;i<pts.length;i++) {
				Point p = pts[i];
				image.releaseWritableTile(p.x,p.y);
			}
			// The image is registered with the tracker once, under ID 0, and every update waits on
			// the tracker.
			if(!addedToTracker) {
				tracker.addImage(image,0);
				addedToTracker = true;
			}
			tracker.waitForAll();
		}
		
		return image;
	}
	MediaTracker tracker = new MediaTracker(new JPanel());
	boolean addedToTracker = false;
	int bit8,bit7,bit6,bit5;
	
	public BufferedImage getImage() {
		return image;
	}
	
	/**
	 * getProperty(RECYCLE_KEY) returns the owner's current recycling flag, and other keys go to
	 * BufferedImage. Holding owner keeps the QTImage reachable, and so not finalized, while the
	 * image is reachable.
	 */
	static class RecyclableBufferedImage extends BufferedImage {
		final QTImage owner;
		public RecyclableBufferedImage(QTImage image,int width,int height,int type) {
			super(width,height,type);
			owner = image;
		}
		
		public Object getProperty(String s) {
			if(s.equals(RECYCLE_KEY)) {
				return new Boolean(owner.recycling);
			}
			return super.getProperty(s);
		}
	}
	
	public void setRecycling(boolean b) {
		recycling = b;
	}
}
