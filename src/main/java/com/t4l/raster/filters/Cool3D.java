/*
 * Renders the source image as a texture wrapped around a 3D solid using the jPCT engine, then
 * replaces the image with that rendering on a transparent background. filter drives everything
 * under one lock. It builds the world through init when needed, and rebuilds the object through
 * setupTexture and make_cube whenever the chosen shape differs from the one last built. It then
 * applies and zeroes the pending static rotations and renders into the frame buffer. The render is
 * copied into an ARGB image from ImageUtilities, flood-filled from the corners, and drawn scaled
 * back over the input. The world, buffer, camera and object persist between calls, so each frame's
 * rotation adds to the last.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.Cool3DEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.paint.FloodFiller;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Cool3D extends ImageFilter {

	transient FloodFiller filler;

	/**
	 * filler is set up as a solid fill with a fully transparent colour, while filter itself uses
	 * the static quickFill.
	 */
	public Cool3D() {
        filler = new FloodFiller();
        filler.setFillType(FloodFiller.FILL_TYPE_SOLID);
        filler.setFillColor(new Color(0,0,0,0));
	}

	public String getName() {
		return "fxCool3D";
	}

	transient Cool3DEditor editor;

	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new Cool3DEditor(this);
		}
		return editor;
	}

	/**
	 * Any editor that is not a Cool3DEditor is ignored and replaced by a fresh Cool3DEditor bound
	 * to this filter.
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof Cool3DEditor) {
			this.editor = (Cool3DEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new Cool3DEditor(this);
		}
	}

	/**
	 * filter compares shape against these constants by reference, so only these same instances
	 * select a non-cube shape; any other string builds the cube.
	 */
	private static String CUBE = "Cube";
	private static String SPHERE = "Sphere";
	private static String CONE = "Cone";
	private static String PYRAMID = "Pyramid";
	private static String DOUBLECONE = "Double Cone";
	private static String GEM = "Gem";
	private static String CYLINDER = "Cylinder";

	/**
	 * Pending rotations in radians, shared by every instance because they are static; filter
	 * applies them once and then zeroes them, so each setter affects only the next frame. CAM_LOC
	 * is the camera's distance along x from the object's centre.
	 */
	public static float X_ROT = 00f;
	public static float Y_ROT = .5f;
	public static float Z_ROT = -.4f;
	public static int CAM_LOC = 100;

	private FrameBuffer buffer = null;
	private World theWorld = null;

	private com.threed.jpct.Texture object_texture = null;
	private com.threed.jpct.Texture backdrop_texture = null;
	private TextureManager texMan = null;
	private Camera camera = null;
	private Object3D obj = null;
	private Object3D face1 = null;
	private Object3D face2 = null;
	private Object3D face3 = null;
	private Object3D face4 = null;
	private Object3D face5 = null;
	private Object3D face6 = null;
	/**
	 * Shape the current scene was built for; null forces a rebuild on the next filter call.
	 */
	private String current_shape = null;

	String shape = null;
	private int width;
	private int height;
	private Color bgcolor = Color.white;
	/**
	 * Scales render and texture size: at 0.5 a 640x480 image renders at 320x240 with a 128x128
	 * texture, and the frame is scaled back up when drawn onto the image.
	 */
	float sampleSize = 1.0f;

	/**
	 * Creates a new world, textures, lights and frame buffer sized to the sampled image, dropping
	 * any earlier scene. The Config values are jPCT-wide statics. Clearing current_shape makes the
	 * next filter pass rebuild the object in the new world.
	 */
	public void init(BufferedImage source) {
		System.out.println("Building world..");
		width = (int)(source.getWidth() * sampleSize);
		height = (int)(source.getHeight() * sampleSize);
		Config.maxPolysVisible = 10000;
		Config.tuneForOutdoor();
		theWorld = new World();

		// TEXTURE HANDLING
		setupTexture(source);

		// SETUP THE WORLD
		Config.fadeoutLight = false;
		theWorld.getLights().setOverbrightLighting(255);
		theWorld.addLight(new SimpleVector(1000, -150, -1000), Color.white);
		theWorld.addLight(new SimpleVector(1000, 0, 0), Color.white);

		// INSTANCE THE FRAME BUFFER
		buffer = new FrameBuffer(width, height, 0);
		buffer.enableRenderer(1);
		buffer.setBoundingBoxMode(false);
		buffer.optimizeBufferAccess();

		current_shape = null;
	}

	/**
	 * TextureManager is a singleton, so both names are shared by every instance; an existing entry
	 * is replaced rather than added again, which lets a changed source image take effect on each
	 * rebuild.
	 */
	private void setupTexture(BufferedImage source) {
		texMan = TextureManager.getInstance();
		object_texture = imageToTexture(source);
		backdrop_texture = colorToTexture(bgcolor,2,2);
		if(texMan.containsTexture("object_texture")) texMan.replaceTexture("object_texture",object_texture);
		else texMan.addTexture("object_texture",object_texture);
		if(texMan.containsTexture("backdrop_texture")) texMan.replaceTexture("backdrop_texture",backdrop_texture);
		else texMan.addTexture("backdrop_texture",backdrop_texture);
	}

	public static int getCAM_LOC() {
		return CAM_LOC;
	}

	public static void setCAM_LOC(int cam_loc) {
		CAM_LOC = cam_loc;
	}

	public static void setX_ROT(float x_rot) {
		X_ROT = x_rot;
	}

	public static void setY_ROT(float y_rot) {
		Y_ROT = y_rot;
	}

	public static void setZ_ROT(float z_rot) {
		Z_ROT = z_rot;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double magnification) {
        // run the filter synchronously on the calling thread
        synchronized (syncLock) {
            filter(bi);
        }
        return false;
	}
	
	/**
	 * Orientation and camera position saved from the old world before a possible init, so a shape
	 * change or resize keeps the current view.
	 */
	Matrix cacheRotationMatrix = null;
	SimpleVector cacheCameraVector = null;
	Object synchLock = new Object();
	
	public void filter(BufferedImage bi) {
		System.currentTimeMillis();

		synchronized (synchLock) {
			cacheRotationMatrix = null;
			cacheCameraVector = null;
			if (theWorld != null) {
				Object3D cobj = theWorld.getObjectByName("main_object");
				if (cobj != null) {
					cacheRotationMatrix = cobj.getRotationMatrix();
				}
				camera = theWorld.getCamera();
				cacheCameraVector = camera.getPosition();
			}
			
			if (shape == null) {
				shape = CUBE;
			}

			// if world not set up (via gui not called to set shape), or image size has changed, (re)init world
			if (theWorld == null || (int)(bi.getWidth() * sampleSize) != width || (int)(bi.getHeight() * sampleSize) != height) {
				init(bi);
			}

			// IF CHANGED SHAPE, REBUILD THE SCENE GRAPH
			if (shape != current_shape) {
				// Also reached right after init, because init clears current_shape.
				current_shape = shape;

				// re-establish the texture - it's possible that the image
				// changed, in which case, this will reload it.
				setupTexture(bi);

				theWorld.removeAllObjects();
				// GEM reuses the double cone with 4 faces instead of 20, giving a faceted solid.
				if (shape == SPHERE) {
					obj = Primitives.getSphere(20, 35f);
				} else if (shape == CONE) {
					obj = Primitives.getCone(20, 35f);
				} else if (shape == PYRAMID) {
					obj = Primitives.getPyramide(35f);
				} else if (shape == DOUBLECONE) {
					obj = Primitives.getDoubleCone(20, 35f);
				} else if (shape == GEM) {
					obj = Primitives.getDoubleCone(4, 35f);
				} else if (shape == CYLINDER) {
					obj = Primitives.getCylinder(20, 35f);
				} else { // default is box
					// For the cube, a size-0 plane acts as an invisible parent and make_cube hangs
					// six textured planes from it, so rotating obj turns the whole box.
					obj = Primitives.getPlane(1, 0f);
					make_cube(35f);
				}
				obj.setName("main_object");
				obj.setTexture("object_texture");
				obj.calcTextureWrapSpherical();
				obj.setCollisionMode(2);
				/* Add the object to the world */
				theWorld.addObject(obj);
				// Restored before build so the new object keeps the previous orientation.
				if (cacheRotationMatrix != null) {
					obj.setRotationMatrix(cacheRotationMatrix);
				}
				obj.build();

				camera = theWorld.getCamera();
				if (cacheCameraVector != null) {
					camera.setPosition(cacheCameraVector);
				}
				// The camera sits CAM_LOC units along +x from the centre, e.g. centre (0,0,0) with
				// CAM_LOC 100 gives (100,0,0), and is turned to face the object.
				SimpleVector camPos = obj.getTransformedCenter();
				SimpleVector xOffset = new SimpleVector(CAM_LOC, 0, 0);
				camPos.add(xOffset);
				camera.setPosition(camPos);
				camera.lookAt(obj.getTransformedCenter());
			}

			/* ROTATE THE OBJECT, then consume the pending rotation */
			obj.rotateX(X_ROT);
			obj.rotateY(Y_ROT);
			obj.rotateZ(Z_ROT);

			// Zeroing means each setX_ROT call rotates by its amount once; without it the object
			// would keep turning by the same step every frame.
			X_ROT = 0;
			Y_ROT = 0;
			Z_ROT = 0;

			/* SET CAMERA LOCATION */
			camera = theWorld.getCamera();
			// Recomputed every frame so a CAM_LOC change takes effect without a rebuild.
			SimpleVector camPos = obj.getTransformedCenter();
			SimpleVector xOffset = new SimpleVector(CAM_LOC, 0, 0);
			camPos.add(xOffset);
			camera.setPosition(camPos);

			// CLEAR THE FRAMEBUFFER
			buffer.clear(bgcolor);

			// RENDER THE SCENE GRAPH
			theWorld.renderScene(buffer);
			theWorld.draw(buffer);

			// FLUSH THE SCENE
			buffer.update();

			// An ARGB copy is needed so the corner fills can write transparent pixels; they only
			// reach background that touches a corner.
			BufferedImage frameimage = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)frameimage.createGraphics();
			buffer.display(g2);
			g2.dispose();

			// flood-fill from each corner to clear the background, leaving
			// only the pixels of the rendered 3D object.
            FloodFiller.quickFill(frameimage, 0, 0, 0);
            FloodFiller.quickFill(frameimage, width-1, 0, 0);
            FloodFiller.quickFill(frameimage, 0, height-1, 0);
            FloodFiller.quickFill(frameimage, width-1, height-1, 0);            

			Graphics2D g = (Graphics2D)bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			// Clearing first leaves every old pixel outside the object transparent; SrcOver then
			// draws the frame scaled from width x height up to the image size.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.setComposite(AlphaComposite.SrcOver);
			g.drawImage(frameimage, 0, 0, bi.getWidth(), bi.getHeight(), 0, 0, width, height, null);
			g.dispose();

			// Handed back only after drawImage has finished reading it.
			ImageUtilities.checkinImage(frameimage);
		}
	}

	// clear filter results between frames, so that successive frames
	// are re-processed instead of getting cached images from previous
	// frames.
	public void reset() {
		// The next filter call then rebuilds the object and reloads the texture from the frame it
		// is given.
		current_shape = null;
		super.reset();
	}

	/** Initialize the box-shaped object */
	private void make_cube(float fsize) {
		// Half the edge, 17.5 for size 35: each face is turned by about pi/2 or pi and moved that
		// far from the centre so the six planes close into a cube.
		float hfsize = fsize * .5f;

		/* top */
		face1 = Primitives.getPlane(1, fsize);
		face1.setTexture("object_texture");
		face1.translate(0, 0, -hfsize);

		/* bottom */
		face2 = Primitives.getPlane(1, fsize);
		face2.setTexture("object_texture");
		face2.rotateX(1.57f);
		face2.translate(0, -hfsize, 0);

		/* front */
		face3 = Primitives.getPlane(1, fsize);
		face3.setTexture("object_texture");
		face3.rotateX(3.14f);
		face3.translate(0, 0, hfsize);

		/* back */
		face4 = Primitives.getPlane(1, fsize);
		face4.setTexture("object_texture");
		face4.rotateX(-1.57f);
		face4.translate(0, hfsize, 0);

		/* right */
		face5 = Primitives.getPlane(1, fsize);
		face5.setTexture("object_texture");
		face5.rotateY(-1.57f);
		face5.translate(hfsize, 0, 0);

		/* left */
		face6 = Primitives.getPlane(1, fsize);
		face6.setTexture("object_texture");
		face6.rotateY(1.57f);
		face6.translate(-hfsize, 0, 0);

		/* Add children to parent object */
		obj.addChild(face1);
		obj.addChild(face2);
		obj.addChild(face3);
		obj.addChild(face4);
		obj.addChild(face5);
		obj.addChild(face6);

		// Each face is also added to the world and built one by one; the child link is what makes
		// them follow obj's rotations.
		theWorld.addObject(face1);
		face1.build();

		theWorld.addObject(face2);
		face2.build();

		theWorld.addObject(face3);
		face3.build();

		theWorld.addObject(face4);
		face4.build();

		theWorld.addObject(face5);
		face5.build();

		theWorld.addObject(face6);
		face6.build();
	}

	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	/**
	 * Squeezes the image onto a white 256x256 RGB texture (times sampleSize), so transparent
	 * pixels turn white. It goes through a temporary JPEG because the Texture is loaded from a
	 * file name; if the write fails the trace is printed and null is returned.
	 */
	private com.threed.jpct.Texture imageToTexture(BufferedImage image) {
		com.threed.jpct.Texture texture = null;
		int texwidth = (int)(256 * sampleSize);
		int texheight = (int)(256 * sampleSize);
		BufferedImage tex = new BufferedImage(texwidth, texheight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)tex.getGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, texwidth, texheight);
		g.drawImage(image, 0, 0, texwidth, texheight, 0, 0, image.getWidth(), image.getHeight(), null);
		g.dispose();
		try {
			File temp = File.createTempFile("texture", ".jpg");
			temp.deleteOnExit();
			ImageIO.write(tex, "jpg", temp);
			System.out.println("wrote temp:" + temp.toString());

			texture = new com.threed.jpct.Texture(temp.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		tex.flush();
		return texture;
	}

	/**
	 * Same temporary-file route for a solid texwidth x texheight tile; setupTexture uses it for
	 * the 2x2 backdrop in bgcolor.
	 */
	private com.threed.jpct.Texture colorToTexture(Color c, int texwidth, int texheight) {
		com.threed.jpct.Texture texture = null;
		BufferedImage tex = new BufferedImage(texwidth, texheight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)tex.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, texwidth, texheight);
		g.dispose();
		try {
			File temp = File.createTempFile("texture", ".jpg");
			temp.deleteOnExit();
			ImageIO.write(tex, "jpg", temp);
			System.out.println("wrote temp:" + temp.toString());

			texture = new com.threed.jpct.Texture(temp.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		tex.flush();
		return texture;
	}
}
