/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

import java.awt.Color;
import java.util.Vector;

/** Objects, lights and a camera. */
public class World {
	Vector objects = new Vector();

	Vector lightPositions = new Vector();

	Vector lightColors = new Vector();

	Lights lights = new Lights();

	Camera camera = new Camera();

	/** The triangles of the last renderScene, ready to draw. */
	Vector projected = new Vector();

	public Lights getLights() {
		return lights;
	}

	public void addLight(SimpleVector position, Color color) {
		lightPositions.add(new SimpleVector(position));
		lightColors.add(color);
	}

	public Object3D getObjectByName(String name) {
		for (int a = 0; a < objects.size(); a++) {
			Object3D o = (Object3D) objects.get(a);
			if (name != null && name.equals(o.getName()))
				return o;
		}
		return null;
	}

	public Camera getCamera() {
		return camera;
	}

	public void removeAllObjects() {
		objects.clear();
	}

	public void addObject(Object3D o) {
		if (!objects.contains(o))
			objects.add(o);
	}

	/** One triangle on the screen. */
	static class Triangle {
		float[] x = new float[3], y = new float[3], z = new float[3], u = new float[3], v = new float[3];

		float light;

		Texture texture;
	}

	/** Transforms, lights and projects every triangle for the frame buffer. */
	public void renderScene(FrameBuffer fb) {
		projected.clear();
		SimpleVector[] basis = camera.basis();
		float focal = fb.width / 1.25f;
		TextureManager tm = TextureManager.getInstance();
		for (int a = 0; a < objects.size() && projected.size() < Config.maxPolysVisible; a++) {
			Object3D o = (Object3D) objects.get(a);
			Texture tex = tm.getTexture(o.texture);
			SimpleVector[] world = new SimpleVector[o.vertices.length];
			for (int i = 0; i < world.length; i++)
				world[i] = o.toWorld(new SimpleVector(o.vertices[i][0], o.vertices[i][1], o.vertices[i][2]));
			for (int k = 0; k < o.triangles.length; k++) {
				int[] tri = o.triangles[k];
				SimpleVector p0 = world[tri[0]], p1 = world[tri[1]], p2 = world[tri[2]];
				SimpleVector n = p1.minus(p0).cross(p2.minus(p0));
				if (n.length() < 1e-6)
					continue;
				n = n.normalize();
				Triangle t = new Triangle();
				t.texture = tex;
				boolean visible = true;
				for (int i = 0; i < 3; i++) {
					SimpleVector d = world[tri[i]].minus(camera.position);
					float zc = d.dot(basis[2]);
					if (zc < 1) {
						visible = false;
						break;
					}
					t.x[i] = fb.width / 2f + d.dot(basis[0]) * focal / zc;
					t.y[i] = fb.height / 2f + d.dot(basis[1]) * focal / zc;
					t.z[i] = zc;
					t.u[i] = o.uvs[tri[i]][0];
					t.v[i] = o.uvs[tri[i]][1];
				}
				if (!visible)
					continue;
				// both sides are lit alike
				SimpleVector c = new SimpleVector((p0.x + p1.x + p2.x) / 3, (p0.y + p1.y + p2.y) / 3,
						(p0.z + p1.z + p2.z) / 3);
				float diffuse = 0;
				for (int l = 0; l < lightPositions.size(); l++) {
					SimpleVector dir = ((SimpleVector) lightPositions.get(l)).minus(c).normalize();
					diffuse += Math.abs(n.dot(dir));
				}
				float max = 1 + lights.overbright / 255f * 0.25f;
				t.light = Math.min(max, Config.ambient + (1 - Config.ambient) * diffuse);
				projected.add(t);
			}
		}
	}

	/** Draws the triangles of the last renderScene into the frame buffer. */
	public void draw(FrameBuffer fb) {
		for (int a = 0; a < projected.size(); a++)
			fb.drawTriangle((Triangle) projected.get(a));
	}
}
