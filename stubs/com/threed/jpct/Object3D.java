/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

import java.util.Vector;

/**
 * A mesh of triangles with a texture, turned about its center and moved. A
 * child also takes on the turns and moves of its parent.
 */
public class Object3D {
	/** Vertices in object space, and their texture coordinates. */
	float[][] vertices;

	float[][] uvs;

	int[][] triangles;

	String name;

	String texture;

	int collisionMode;

	Matrix rotation = new Matrix();

	SimpleVector translation = new SimpleVector();

	SimpleVector center = new SimpleVector();

	Object3D parent;

	Vector children = new Vector();

	Object3D(float[][] vertices, float[][] uvs, int[][] triangles) {
		this.vertices = vertices;
		this.uvs = uvs;
		this.triangles = triangles;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Uses a texture of the TextureManager. */
	public void setTexture(String name) {
		texture = name;
	}

	/** Wraps the texture around the object like a map around a globe. */
	public void calcTextureWrapSpherical() {
		for (int a = 0; a < vertices.length; a++) {
			float x = vertices[a][0] - center.x, y = vertices[a][1] - center.y, z = vertices[a][2] - center.z;
			float r = (float) Math.sqrt(x * x + y * y + z * z);
			uvs[a][0] = (float) (0.5 + Math.atan2(z, x) / (2 * Math.PI));
			uvs[a][1] = r == 0 ? 0.5f : (float) (0.5 + Math.asin(Math.max(-1, Math.min(1, y / r))) / Math.PI);
		}
	}

	/** How other objects collide with this one; kept only. */
	public void setCollisionMode(int mode) {
		collisionMode = mode;
	}

	public Matrix getRotationMatrix() {
		return new Matrix(rotation);
	}

	public void setRotationMatrix(Matrix m) {
		rotation = new Matrix(m);
	}

	/** Finds the center the object turns about. */
	public void build() {
		if (vertices.length == 0)
			return;
		float[] min = (float[]) vertices[0].clone(), max = (float[]) vertices[0].clone();
		for (int a = 1; a < vertices.length; a++)
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], vertices[a][k]);
				max[k] = Math.max(max[k], vertices[a][k]);
			}
		center = new SimpleVector((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
	}

	public void rotateX(float a) {
		rotation.preMultiply(Matrix.rotation(0, a));
	}

	public void rotateY(float a) {
		rotation.preMultiply(Matrix.rotation(1, a));
	}

	public void rotateZ(float a) {
		rotation.preMultiply(Matrix.rotation(2, a));
	}

	public void translate(float x, float y, float z) {
		translation.add(new SimpleVector(x, y, z));
	}

	/** Makes the child follow this object's turns and moves. */
	public void addChild(Object3D child) {
		child.parent = this;
		children.add(child);
	}

	/** Where a point in object space is in the world. */
	SimpleVector toWorld(SimpleVector p) {
		SimpleVector v = rotation.apply(p.minus(center));
		v.add(center);
		v.add(translation);
		return parent == null ? v : parent.toWorld(v);
	}

	/** The direction of a vector of object space in the world. */
	SimpleVector turnToWorld(SimpleVector d) {
		SimpleVector v = rotation.apply(d);
		return parent == null ? v : parent.turnToWorld(v);
	}

	/** The center in the world. */
	public SimpleVector getTransformedCenter() {
		return toWorld(center);
	}
}
