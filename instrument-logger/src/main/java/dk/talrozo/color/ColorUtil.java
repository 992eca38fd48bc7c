/*
 * Static colour helpers: nameToColor and colorToName convert between colours and the text that
 * scripts, settings and generated setup scripts hold, and blend mixes two colours. A colour with a
 * name in the table is written as that name, any other as "(r,g,b)", or "(r,g,b,a)" when it is not
 * opaque; this text has no spaces, so it stays one token on a command line, and nameToColor reads
 * every form back.
 */
package dk.talrozo.color;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColorUtil {

	/**
	 * Names in the order colorToName prefers them; the first name of a colour wins, so gray is
	 * written as "gray" and "grey" is only read.
	 */
	private static final Map<String, Color> names = new LinkedHashMap<String, Color>();
	static {
		names.put("black", Color.BLACK);
		names.put("white", Color.WHITE);
		names.put("red", Color.RED);
		names.put("green", Color.GREEN);
		names.put("blue", Color.BLUE);
		names.put("yellow", Color.YELLOW);
		names.put("cyan", Color.CYAN);
		names.put("magenta", Color.MAGENTA);
		names.put("orange", Color.ORANGE);
		names.put("pink", Color.PINK);
		names.put("gray", Color.GRAY);
		names.put("grey", Color.GRAY);
		names.put("darkGray", Color.DARK_GRAY);
		names.put("darkGrey", Color.DARK_GRAY);
		names.put("lightGray", Color.LIGHT_GRAY);
		names.put("lightGrey", Color.LIGHT_GRAY);
		names.put("darkRed", new Color(139, 0, 0));
		names.put("darkGreen", new Color(0, 100, 0));
		names.put("darkBlue", new Color(0, 0, 139));
		names.put("lightBlue", new Color(173, 216, 230));
		names.put("lightGreen", new Color(144, 238, 144));
		names.put("brown", new Color(165, 42, 42));
		names.put("purple", new Color(128, 0, 128));
		names.put("violet", new Color(238, 130, 238));
		names.put("navy", new Color(0, 0, 128));
	}

	/**
	 * Reads a colour name (any letter case, spaces and '_' ignored, so "Dark gray" and "DARK_GRAY"
	 * both work), "(r,g,b)" or "(r,g,b,a)" with or without the brackets, "#RRGGBB", "#AARRGGBB"
	 * or "0xRRGGBB". Components are 0 to 255. Text that is none of these throws
	 * IllegalArgumentException, as does a component out of range.
	 */
	public static Color nameToColor(String name) {
		if (name == null)
			throw new IllegalArgumentException("No color name");
		String s = name.trim();
		String key = s.replace(" ", "").replace("_", "");
		for (Map.Entry<String, Color> e : names.entrySet()) {
			if (e.getKey().equalsIgnoreCase(key))
				return e.getValue();
		}
		if (s.startsWith("(") && s.endsWith(")"))
			s = s.substring(1, s.length() - 1);
		if (s.matches(" *[0-9]+ *, *[0-9]+ *, *[0-9]+ *(, *[0-9]+ *)?")) {
			String[] p = s.split(",");
			int r = Integer.parseInt(p[0].trim());
			int g = Integer.parseInt(p[1].trim());
			int b = Integer.parseInt(p[2].trim());
			int a = p.length > 3 ? Integer.parseInt(p[3].trim()) : 255;
			return new Color(r, g, b, a);
		}
		String hex = null;
		if (s.startsWith("#"))
			hex = s.substring(1);
		else if (s.startsWith("0x") || s.startsWith("0X"))
			hex = s.substring(2);
		if (hex != null && hex.matches("[0-9a-fA-F]{6}"))
			return new Color(Integer.parseInt(hex, 16));
		if (hex != null && hex.matches("[0-9a-fA-F]{8}"))
			return new Color((int)Long.parseLong(hex, 16), true);
		throw new IllegalArgumentException("Unknown color <" + name + ">");
	}

	/**
	 * The table name of an opaque colour with the same RGB, otherwise "(r,g,b)", or "(r,g,b,a)"
	 * when alpha is below 255.
	 */
	public static String colorToName(Color color) {
		if (color.getAlpha() == 255) {
			for (Map.Entry<String, Color> e : names.entrySet()) {
				if (e.getValue().getRGB() == color.getRGB())
					return e.getKey();
			}
			return "(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
		}
		return "(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha() + ")";
	}

	/**
	 * Mixes the colours component by component, alpha included: part 0 gives from, part 1 gives
	 * to and 0.25 is a quarter of the way to to. part is clamped to 0..1.
	 */
	public static Color blend(Color from, Color to, double part) {
		if (part < 0.0) part = 0.0;
		if (part > 1.0) part = 1.0;
		double p = 1.0 - part;
		return new Color((int)Math.round(from.getRed() * p + to.getRed() * part),
				(int)Math.round(from.getGreen() * p + to.getGreen() * part),
				(int)Math.round(from.getBlue() * p + to.getBlue() * part),
				(int)Math.round(from.getAlpha() * p + to.getAlpha() * part));
	}
}
