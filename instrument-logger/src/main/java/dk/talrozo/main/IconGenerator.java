/*
 * Draws the small images the program uses on buttons, labels and table cells, and the window
 * icon, with Java2D into a BufferedImage, so no image files are needed. Each IconType has its own
 * drawing and a size that fits where it is shown: 12 pixels for the state circles next to button
 * text, 16 pixels for button and table cell icons, 32 pixels for the adjust pads and 64 pixels for
 * the window icon. makeImage draws a new image on every call; makeIcon wraps it for Swing.
 */
package dk.talrozo.main;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class IconGenerator {

	/**
	 * Selects which image makeImage draws.
	 */
	public enum IconType {
		X,
		SmallClearCircle,
		SmallGreenCircle,
		FieldChange,
		AdjustPadLow,
		AdjustPadMedium,
		AdjustPadHigh,
		FoldUp,
		FoldDown,
		GetButton,
		SetButton,
		ReadButton,
		ViewButton,
		ProgramIcon
	}

	/**
	 * Side length in pixels for each type; every image is square.
	 */
	private static int getSize(IconType iconType) {
		switch (iconType) {
			case SmallClearCircle :
			case SmallGreenCircle :
				return 12;
			case AdjustPadLow :
			case AdjustPadMedium :
			case AdjustPadHigh :
				return 32;
			case ProgramIcon :
				return 64;
			default :
				return 16;
		}
	}

	/**
	 * Draws the image for the type on a transparent background.
	 */
	public static BufferedImage makeImage(IconType iconType) {
		int s = getSize(iconType);
		BufferedImage image = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		switch (iconType) {
			case X :
				// A red cross, used on buttons that are disabled while commands are collected.
				g.setColor(new Color(200, 0, 0));
				g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(3, 3, s - 4, s - 4);
				g.drawLine(3, s - 4, s - 4, 3);
				break;
			case SmallClearCircle :
				// Empty ring: no commands defined.
				g.setColor(Color.gray);
				g.setStroke(new BasicStroke(1.2f));
				g.draw(new Ellipse2D.Double(1.5, 1.5, s - 3, s - 3));
				break;
			case SmallGreenCircle :
				// Filled green dot: commands defined.
				g.setColor(new Color(0, 180, 0));
				g.fill(new Ellipse2D.Double(1, 1, s - 2, s - 2));
				g.setColor(new Color(0, 100, 0));
				g.setStroke(new BasicStroke(1.2f));
				g.draw(new Ellipse2D.Double(1.5, 1.5, s - 3, s - 3));
				break;
			case FieldChange :
				// Two opposite arrows: switch between input formats.
				g.setColor(new Color(0, 90, 170));
				g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(2, 5, 12, 5);
				g.fillPolygon(new Polygon(new int[] { 10, 15, 10 }, new int[] { 1, 5, 9 }, 3));
				g.drawLine(4, 11, 14, 11);
				g.fillPolygon(new Polygon(new int[] { 6, 1, 6 }, new int[] { 7, 11, 15 }, 3));
				break;
			case AdjustPadLow :
				drawAdjustPad(g, s, 6);
				break;
			case AdjustPadMedium :
				drawAdjustPad(g, s, 12);
				break;
			case AdjustPadHigh :
				drawAdjustPad(g, s, 24);
				break;
			case FoldUp :
				g.setColor(Color.darkGray);
				g.fillPolygon(new Polygon(new int[] { 2, 8, 14 }, new int[] { 11, 4, 11 }, 3));
				break;
			case FoldDown :
				g.setColor(Color.darkGray);
				g.fillPolygon(new Polygon(new int[] { 2, 8, 14 }, new int[] { 5, 12, 5 }, 3));
				break;
			case SetButton :
				// Arrow into the device (to the right).
				drawButtonFrame(g, s);
				drawArrow(g, new Color(0, 140, 0), true);
				break;
			case GetButton :
				// Arrow out of the device (to the left).
				drawButtonFrame(g, s);
				drawArrow(g, new Color(0, 70, 200), false);
				break;
			case ReadButton :
				// Round "refresh" arrow: read the value again.
				drawButtonFrame(g, s);
				g.setColor(new Color(200, 110, 0));
				g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawArc(4, 4, 8, 8, 90, 270);
				g.fillPolygon(new Polygon(new int[] { 7, 11, 7 }, new int[] { 2, 4, 7 }, 3));
				break;
			case ViewButton :
				// A page with text lines.
				g.setColor(Color.white);
				g.fillRect(3, 1, 10, 14);
				g.setColor(Color.darkGray);
				g.setStroke(new BasicStroke(1f));
				g.drawRect(3, 1, 10, 14);
				g.setColor(new Color(0, 70, 200));
				for (int y = 4; y < 14; y += 3) {
					g.drawLine(5, y, 11, y);
				}
				break;
			case ProgramIcon :
				drawProgramIcon(g, s);
				break;
		}
		g.dispose();
		return image;
	}

	/**
	 * Wraps makeImage's result in an ImageIcon for buttons, labels and table cells.
	 */
	public static ImageIcon makeIcon(IconType iconType) {
		return new ImageIcon(makeImage(iconType));
	}

	/**
	 * Round pad with radial grooves; more grooves show a finer adjustment step.
	 */
	private static void drawAdjustPad(Graphics2D g, int s, int grooves) {
		double c = s / 2.0;
		double r = s / 2.0 - 1.5;
		g.setColor(new Color(215, 215, 215));
		g.fill(new Ellipse2D.Double(c - r, c - r, 2 * r, 2 * r));
		g.setColor(Color.darkGray);
		g.setStroke(new BasicStroke(1.2f));
		g.draw(new Ellipse2D.Double(c - r, c - r, 2 * r, 2 * r));
		g.setStroke(new BasicStroke(1f));
		g.setColor(Color.gray);
		for (int i = 0; i < grooves; i++) {
			double a = 2 * Math.PI * i / grooves;
			double x1 = c + Math.cos(a) * r * 0.55;
			double y1 = c + Math.sin(a) * r * 0.55;
			double x2 = c + Math.cos(a) * r * 0.9;
			double y2 = c + Math.sin(a) * r * 0.9;
			g.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
		}
		g.setColor(Color.darkGray);
		g.fill(new Ellipse2D.Double(c - 3, c - 3, 6, 6));
	}

	/**
	 * Light rounded frame that makes a table cell icon look like a button.
	 */
	private static void drawButtonFrame(Graphics2D g, int s) {
		g.setColor(new Color(235, 235, 235));
		g.fillRoundRect(0, 0, s - 1, s - 1, 5, 5);
		g.setColor(Color.gray);
		g.setStroke(new BasicStroke(1f));
		g.drawRoundRect(0, 0, s - 1, s - 1, 5, 5);
	}

	/**
	 * Horizontal arrow across a 16 pixel image, pointing right when right is true.
	 */
	private static void drawArrow(Graphics2D g, Color color, boolean right) {
		g.setColor(color);
		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(3, 8, 12, 8);
		if (right) {
			g.fillPolygon(new Polygon(new int[] { 9, 14, 9 }, new int[] { 4, 8, 12 }, 3));
		} else {
			g.fillPolygon(new Polygon(new int[] { 7, 2, 7 }, new int[] { 4, 8, 12 }, 3));
		}
	}

	/**
	 * Window icon: a dark instrument screen with a grid and a measured curve.
	 */
	private static void drawProgramIcon(Graphics2D g, int s) {
		g.setColor(new Color(60, 60, 70));
		g.fillRoundRect(1, 1, s - 2, s - 2, 12, 12);
		g.setColor(new Color(20, 30, 40));
		g.fillRect(7, 7, s - 14, s - 14);
		g.setColor(new Color(60, 90, 90));
		g.setStroke(new BasicStroke(1f));
		for (int i = 1; i < 4; i++) {
			int p = 7 + i * (s - 14) / 4;
			g.drawLine(p, 7, p, s - 8);
			g.drawLine(7, p, s - 8, p);
		}
		Path2D.Double curve = new Path2D.Double();
		for (int x = 0; x <= s - 14; x++) {
			double y = s / 2.0 - Math.sin(x * 2 * Math.PI / (s - 14) * 1.5) * (s - 14) * 0.3;
			if (x == 0) {
				curve.moveTo(7 + x, y);
			} else {
				curve.lineTo(7 + x, y);
			}
		}
		g.setColor(new Color(80, 255, 80));
		g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(curve);
	}
}
