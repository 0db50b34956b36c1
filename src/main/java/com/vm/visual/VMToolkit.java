package com.vm.visual;

import com.vm.visual.objects.VM3DReference;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * Static helpers of the visual classes: colours as text, images from addresses, sorting.
 */
public class VMToolkit {

	protected static boolean is_in_application = false;

	/** the colour names that VMDialog offers */
	static final String[] COLOR_NAMES = { "black", "blue", "cyan", "darkGray", "gray", "green",
		"lightGray", "magenta", "orange", "pink", "red", "white", "yellow" };
	/**
	 * Must stay index for index with COLOR_NAMES.
	 */
	static final Color[] COLORS = { Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray,
		Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red,
		Color.white, Color.yellow };

	public static void setIsInApplication(boolean in_application) {
		is_in_application = in_application;
	}

	/** whether both addresses name the same host and port */
	public static boolean isTheSameServer(String base, String url) {
		try {
			URL b = new URL(base), u = new URL(url);
			return b.getHost().equalsIgnoreCase(u.getHost()) && b.getPort() == u.getPort();
		} catch (Exception e) {
			return false;
		}
	}

	/** an image from an address, through the page in an applet; null when it can't be had */
	public static Image getImage(VMSpace space, String url) {
		try {
			// An applet loads through its page; an application reads the address directly. Any
			// failure is reported and gives null.
			if (space.vmw_container.isApplet())
				return ((Applet) space.vmw_container).getImage(new URL(url));
			return ImageIO.read(new URL(url));
		} catch (Exception e) {
			space.message("VMToolkit.getImage(" + url + ") : " + e);
			return null;
		}
	}

	/** a colour name of the list, else "#rrggbb"; null for no colour */
	public static String stringFromColor(Color color) {
		return color == null ? null : stringFromColor(color.getRGB());
	}

	public static String stringFromColor(int color) {
		// 0 means no colour. Opaque black is 0xFF000000, not 0, so it still gets the name "black".
		if (color == 0) return null;
		for (int i = 0; i < COLORS.length; i++)
			if (COLORS[i].getRGB() == color) return COLOR_NAMES[i];
		// Alpha is dropped and the hex is padded to six digits. For example, 0xFF001234 gives
		// "1234", then "#001234".
		String hex = Integer.toHexString(color & 0xFFFFFF);
		return "#" + "000000".substring(hex.length()) + hex;
	}

	/** the colour a name or "#rrggbb" gives, else the default */
	public static Color colorFromString(String string, Color color) {
		int c = intColorFromString(string);
		// An unknown, malformed or null string keeps the default.
		return c == 0 ? color : makeColor(c);
	}

	/** the RGB value of a colour name or "#rrggbb"; 0 for none or unknown */
	public static int intColorFromString(String string) {
		if (string == null) return 0;
		for (int i = 0; i < COLORS.length; i++)
			if (COLOR_NAMES[i].equalsIgnoreCase(string)) return COLORS[i].getRGB();
		try {
			if (string.startsWith("#"))
				return 0xFF000000 | Integer.parseInt(string.substring(1), 16);
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	/** null for 0, no colour */
	public static Color makeColor(int color) {
		// new Color(int) ignores the alpha bits and makes an opaque colour.
		return color == 0 ? null : new Color(color);
	}

	public static Color makeColor(int r, int g, int b, int a) {
		return new Color(r, g, b, a);
	}

	/** sorts VM3DReferences by their compareTo */
	public static void sort(Vector references) {
		// Collections.sort is stable, so references that compare equal keep their order.
		Collections.sort(references, (a, b) -> ((VM3DReference) a).compareTo(b));
	}

	/** sorts strings alphabetically */
	public static void sortStrings(Object[] strings) {
		// Case is ignored. Arrays.sort on objects is stable, so names equal but for case keep
		// their order.
		Arrays.sort(strings, (a, b) -> ((String) a).compareToIgnoreCase((String) b));
	}
}
