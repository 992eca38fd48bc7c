/*
 * A colour as hue, saturation and value, each from 0 to 1 as java.awt.Color.RGBtoHSB gives them
 * (hue 0 is red, 1/3 green, 2/3 blue). Built from a Color or from the three parts; getRGB turns it
 * back into an opaque Color. Hue wraps around, while saturation and value are clamped to 0..1.
 */
package dk.talrozo.color;

import java.awt.Color;

public class ColorHSV {
	private double h;
	private double s;
	private double v;

	public ColorHSV(Color color) {
		float[] hsv = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		h = hsv[0];
		s = hsv[1];
		v = hsv[2];
	}

	public ColorHSV(double h, double s, double v) {
		this.h = h - Math.floor(h);
		this.s = Math.min(1.0, Math.max(0.0, s));
		this.v = Math.min(1.0, Math.max(0.0, v));
	}

	public double getH() {
		return h;
	}

	public double getS() {
		return s;
	}

	public double getV() {
		return v;
	}

	public Color getRGB() {
		return new Color(Color.HSBtoRGB((float)h, (float)s, (float)v));
	}
}
