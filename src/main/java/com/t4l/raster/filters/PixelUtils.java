package com.t4l.raster.filters;

/**
 * Pixel helpers for the filters. Hue, saturation and brightness are on a 0 to
 * 255 scale, like the color channels.
 */
public class PixelUtils {

	public static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : v > max ? max : v;
	}

	/** Hue, saturation and brightness (each 0 to 255) of an RGB color. */
	public static float[] RGBtoHSB(int r, int g, int b) {
		float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
		// Scaled from Color's 0 to 1 range, e.g. pure red gives hue 0, saturation 255, brightness
		// 255.
		hsb[0] *= 255f;
		hsb[1] *= 255f;
		hsb[2] *= 255f;
		return hsb;
	}

	/** The red, green and blue (each 0 to 255) of a hue, saturation and brightness (each 0 to 255). */
	public static int[] HSBtoRGB(float h, float s, float b) {
		// Hue is not clamped: Color uses only its fractional part, so it wraps around. Saturation
		// and brightness are clamped to 0 to 1.
		int rgb = java.awt.Color.HSBtoRGB(h / 255f, clamp(s / 255f, 0, 1), clamp(b / 255f, 0, 1));
		return new int[] { (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff };
	}
}
