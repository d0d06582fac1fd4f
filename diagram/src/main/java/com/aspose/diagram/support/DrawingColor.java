/*
 * Holds a colour as one packed 32-bit ARGB int and builds everything else on it: constructors pack
 * four components with masking, the getters unpack them with shift and mask, and equals, hashCode
 * and sameColor compare the int alone. The named constants are public static fields, and fromHtml
 * finds them by name through reflection, so they also serve as its lookup table. blend derives a
 * new opaque colour from two others. getBlack, getWhite, getTransparent, getEmpty and fromHtml
 * read the fields at call time, so if a non-final constant is reassigned, what they return changes
 * with it.
 */
package com.aspose.diagram.support;

/**
 * Colour packed as one int, 0xAARRGGBB. Equality and hash depend on that int alone.
 */
public class DrawingColor
{

	/**
	 * Returns this same object, with no conversion or copy.
	 */
	public DrawingColor toSystemColor()
	{
		return this;
	}

	/**
	 * Hands back the argument itself, so null in gives null out.
	 */
	public static DrawingColor fromSystemColor(DrawingColor value)
	{
		return value;
	}

	@Override public String toString()
	{
		// Shows the packed int in hex.
		return StringHelper.format("DrColor [{0}]", new Object[]{NumberFormatter.toHexString(argb)});
	}

	/**
	 * Null-tolerant: two nulls match, while null and non-null do not.
	 */
	public static boolean sameColor(DrawingColor a, DrawingColor b)
	{
		// Reference equality covers both the same object and two nulls, which is why two nulls
		// count as the same colour.
		if (StringHelper.referenceEquals(a, b)) return true;
		// Past the first check at most one of them can be null, so a single null means they
		// differ.
		if (StringHelper.referenceEquals((null), a)) return false;
		if (StringHelper.referenceEquals((null), b)) return false;

		// Alpha is part of the int, so the same RGB at alpha 255 and at alpha 128 does not match.
		return a.argb == b.argb;
	}

	/**
	 * Draws c1 over c2 using c1's alpha. c2's alpha is ignored and the result is opaque. c1 red
	 * 255 at alpha 128 over red 0 gives red 128.
	 */
	public static DrawingColor blend(DrawingColor c1, DrawingColor c2)
	{
		// p is c1's weight, from 0 to 1: alpha 0 returns c2's RGB unchanged and alpha 255 returns
		// c1's RGB. A null c1 or c2 throws NullPointerException here or on the next lines.
		double p = c1.getAlpha() / 255.0;
		double q = 1.0 - p;

		// Each channel is a weighted average of two values in 0 to 255 with weights summing to 1,
		// so it stays in that range, and the constructor masks it to 8 bits in any case.
		int r = (int) MathUtil.round(c1.getRed() * p + c2.getRed() * q);
		int g = (int) MathUtil.round(c1.getGreen() * p + c2.getGreen() * q);
		int b = (int) MathUtil.round(c1.getBlue() * p + c2.getBlue() * q);

		// Alpha is fixed at 255 whatever either input's alpha was.
		return new DrawingColor(255, r, g, b);
	}

	/**
	 * The only instance state. No method in this class assigns it after construction, so a
	 * colour's value, equality and hash stay fixed.
	 */
	private int argb;

	/**
	 * Packed ARGB as signed ints: an alpha of 0xFF sets the sign bit, so white is -1 and black is
	 * -16777216 (0xFF000000).
	 */
	public static DrawingColor aliceBlue = new DrawingColor(-984833);

	public static DrawingColor antiqueWhite = new DrawingColor(-332841);

	/**
	 * Same value as cyan: equal under equals, though a separate object.
	 */
	public static DrawingColor aqua = new DrawingColor(-16711681);

	public static DrawingColor aquamarine = new DrawingColor(-8388652);

	public static DrawingColor azure = new DrawingColor(-983041);

	public static DrawingColor beige = new DrawingColor(-657956);

	public static DrawingColor bisque = new DrawingColor(-6972);

	public static DrawingColor black = new DrawingColor(-16777216);

	public static DrawingColor blanchedAlmond = new DrawingColor(-5171);

	public static DrawingColor blue = new DrawingColor(-16776961);

	public static DrawingColor blueViolet = new DrawingColor(-7722014);

	public static DrawingColor brown = new DrawingColor(-5952982);

	public static DrawingColor burlyWood = new DrawingColor(-2180985);

	public static DrawingColor cadetBlue = new DrawingColor(-10510688);

	public static DrawingColor chartreuse = new DrawingColor(-8388864);

	public static DrawingColor chocolate = new DrawingColor(-2987746);

	public static DrawingColor coral = new DrawingColor(-32944);

	public static DrawingColor cornflowerBlue = new DrawingColor(-10185235);

	public static DrawingColor cornsilk = new DrawingColor(-1828);

	public static DrawingColor crimson = new DrawingColor(-2354116);

	public static DrawingColor cyan = new DrawingColor(-16711681);

	public static DrawingColor darkBlue = new DrawingColor(-16777077);

	public static DrawingColor darkCyan = new DrawingColor(-16741493);

	public static DrawingColor darkGoldenrod = new DrawingColor(-4684277);

	public static DrawingColor darkGray = new DrawingColor(-5658199);

	public static DrawingColor darkGreen = new DrawingColor(-16751616);

	public static DrawingColor darkKhaki = new DrawingColor(-4343957);

	public static DrawingColor darkMagenta = new DrawingColor(-7667573);

	public static DrawingColor darkOliveGreen = new DrawingColor(-11179217);

	public static DrawingColor darkOrange = new DrawingColor(-29696);

	public static DrawingColor darkOrchid = new DrawingColor(-6737204);

	public static DrawingColor darkRed = new DrawingColor(-7667712);

	public static DrawingColor darkSalmon = new DrawingColor(-1468806);

	public static DrawingColor darkSeaGreen = new DrawingColor(-7357301);

	public static DrawingColor darkSlateBlue = new DrawingColor(-12042869);

	public static DrawingColor darkSlateGray = new DrawingColor(-13676721);

	public static DrawingColor darkTurquoise = new DrawingColor(-16724271);

	public static DrawingColor darkViolet = new DrawingColor(-7077677);

	public static DrawingColor deepPink = new DrawingColor(-60269);

	public static DrawingColor deepSkyBlue = new DrawingColor(-16728065);

	public static DrawingColor dimGray = new DrawingColor(-9868951);

	public static DrawingColor dodgerBlue = new DrawingColor(-14774017);

	public static DrawingColor firebrick = new DrawingColor(-5103070);

	public static DrawingColor floralWhite = new DrawingColor(-1296);

	public static DrawingColor forestGreen = new DrawingColor(-14513374);

	/**
	 * Same value as magenta: equal under equals, though a separate object.
	 */
	public static DrawingColor fuchsia = new DrawingColor(-65281);

	public static DrawingColor gainsboro = new DrawingColor(-2302756);

	public static DrawingColor ghostWhite = new DrawingColor(-460545);

	public static DrawingColor gold = new DrawingColor(-10496);

	public static DrawingColor gray = new DrawingColor(-8355712);

	public static DrawingColor green = new DrawingColor(-16744448);

	public static DrawingColor greenYellow = new DrawingColor(-5374161);

	public static DrawingColor goldenrod = new DrawingColor(-2448096);

	public static DrawingColor honeydew = new DrawingColor(-983056);

	public static DrawingColor hotPink = new DrawingColor(-38476);

	public static DrawingColor indianRed = new DrawingColor(-3318692);

	public static DrawingColor indigo = new DrawingColor(-11861886);

	public static DrawingColor ivory = new DrawingColor(-16);

	public static DrawingColor khaki = new DrawingColor(-989556);

	public static DrawingColor lavender = new DrawingColor(-1644806);

	public static DrawingColor lavenderBlush = new DrawingColor(-3851);

	public static DrawingColor lawnGreen = new DrawingColor(-8586240);

	public static DrawingColor lemonChiffon = new DrawingColor(-1331);

	public static DrawingColor lightBlue = new DrawingColor(-5383962);

	public static DrawingColor lightCoral = new DrawingColor(-1015680);

	public static DrawingColor lightCyan = new DrawingColor(-2031617);

	public static DrawingColor lightGoldenrodYellow = new DrawingColor(-329006);

	public static DrawingColor lightGray = new DrawingColor(-2894893);

	public static DrawingColor lightGreen = new DrawingColor(-7278960);

	public static DrawingColor lightPink = new DrawingColor(-18751);

	public static DrawingColor lightSalmon = new DrawingColor(-24454);

	public static DrawingColor lightSeaGreen = new DrawingColor(-14634326);

	public static DrawingColor lightSkyBlue = new DrawingColor(-7876870);

	public static DrawingColor lightSlateGray = new DrawingColor(-8943463);

	public static DrawingColor lightSteelBlue = new DrawingColor(-5192482);

	public static DrawingColor lightYellow = new DrawingColor(-32);

	public static DrawingColor lime = new DrawingColor(-16711936);

	public static DrawingColor limeGreen = new DrawingColor(-13447886);

	public static DrawingColor linen = new DrawingColor(-331546);

	public static DrawingColor magenta = new DrawingColor(-65281);

	public static DrawingColor maroon = new DrawingColor(-8388608);

	public static DrawingColor mediumAquamarine = new DrawingColor(-10039894);

	public static DrawingColor mediumBlue = new DrawingColor(-16777011);

	public static DrawingColor mediumOrchid = new DrawingColor(-4565549);

	public static DrawingColor mediumPurple = new DrawingColor(-7114533);

	public static DrawingColor mediumSeaGreen = new DrawingColor(-12799119);

	public static DrawingColor mediumSlateBlue = new DrawingColor(-8689426);

	public static DrawingColor mediumSpringGreen = new DrawingColor(-16713062);

	public static DrawingColor mediumTurquoise = new DrawingColor(-12004916);

	public static DrawingColor mediumVioletRed = new DrawingColor(-3730043);

	public static DrawingColor midnightBlue = new DrawingColor(-15132304);

	public static DrawingColor mintCream = new DrawingColor(-655366);

	public static DrawingColor mistyRose = new DrawingColor(-6943);

	public static DrawingColor moccasin = new DrawingColor(-6987);

	public static DrawingColor navajoWhite = new DrawingColor(-8531);

	public static DrawingColor navy = new DrawingColor(-16777088);

	public static DrawingColor oldLace = new DrawingColor(-133658);

	public static DrawingColor olive = new DrawingColor(-8355840);

	public static DrawingColor oliveDrab = new DrawingColor(-9728477);

	public static DrawingColor orange = new DrawingColor(-23296);

	public static DrawingColor orangeRed = new DrawingColor(-47872);

	public static DrawingColor orchid = new DrawingColor(-2461482);

	public static DrawingColor paleGoldenrod = new DrawingColor(-1120086);

	public static DrawingColor paleGreen = new DrawingColor(-6751336);

	public static DrawingColor paleTurquoise = new DrawingColor(-5247250);

	public static DrawingColor paleVioletRed = new DrawingColor(-2396013);

	public static DrawingColor papayaWhip = new DrawingColor(-4139);

	public static DrawingColor peachPuff = new DrawingColor(-9543);

	public static DrawingColor peru = new DrawingColor(-3308225);

	public static DrawingColor pink = new DrawingColor(-16181);

	public static DrawingColor plum = new DrawingColor(-2252579);

	public static DrawingColor powderBlue = new DrawingColor(-5185306);

	public static DrawingColor purple = new DrawingColor(-8388480);

	public static DrawingColor red = new DrawingColor(-65536);

	public static DrawingColor rosyBrown = new DrawingColor(-4419697);

	public static DrawingColor royalBlue = new DrawingColor(-12490271);

	public static DrawingColor saddleBrown = new DrawingColor(-7650029);

	public static DrawingColor salmon = new DrawingColor(-360334);

	public static DrawingColor sandyBrown = new DrawingColor(-744352);

	public static DrawingColor seaGreen = new DrawingColor(-13726889);

	public static DrawingColor seaShell = new DrawingColor(-2578);

	public static DrawingColor sienna = new DrawingColor(-6270419);

	public static DrawingColor silver = new DrawingColor(-4144960);

	public static DrawingColor skyBlue = new DrawingColor(-7876885);

	public static DrawingColor slateBlue = new DrawingColor(-9807155);

	public static DrawingColor slateGray = new DrawingColor(-9404272);

	public static DrawingColor snow = new DrawingColor(-1286);

	public static DrawingColor springGreen = new DrawingColor(-16711809);

	public static DrawingColor steelBlue = new DrawingColor(-12156236);

	public static DrawingColor tan = new DrawingColor(-2968436);

	public static DrawingColor teal = new DrawingColor(-16744320);

	public static DrawingColor thistle = new DrawingColor(-2572328);

	public static DrawingColor tomato = new DrawingColor(-40121);

	public static DrawingColor turquoise = new DrawingColor(-12525360);

	public static DrawingColor violet = new DrawingColor(-1146130);

	public static DrawingColor wheat = new DrawingColor(-663885);

	public static DrawingColor white = new DrawingColor(-1);

	public static DrawingColor whiteSmoke = new DrawingColor(-657931);

	public static DrawingColor yellow = new DrawingColor(-256);

	public static DrawingColor yellowGreen = new DrawingColor(-6632142);

	/**
	 * Alpha 0 with white RGB, so isEmpty is false and it is not equal to empty.
	 */
	public static DrawingColor transparent = new DrawingColor(16777215);

	/**
	 * isEmpty is true for this and for any colour built as 0, 0, 0, 0.
	 */
	public static DrawingColor empty = new DrawingColor(0);

	/**
	 * Points at the same object as transparent when the class loads. Since transparent is not
	 * final, reassigning it later leaves TRANSPARENT on the old object.
	 */
	public static final DrawingColor TRANSPARENT = transparent;

	/**
	 * Same aliasing as TRANSPARENT: fixed to the object that empty held at class load.
	 */
	public static final DrawingColor EMPTY = empty;

	/**
	 * Reads an HTML colour: "#RRGGBB", "#RGB" or a colour name such as "AliceBlue" (any case).
	 */
	public static DrawingColor fromHtml(String html)
	{
		// Surrounding spaces are dropped before matching. A null html throws NullPointerException
		// here.
		String text = html.trim();
		// Only lengths 7 and 4 take the hex path, so "#12345" goes on to the name lookup, matches
		// no field and ends in IllegalArgumentException.
		if (text.startsWith("#") && (text.length() == 7 || text.length() == 4))
		{
			String hex = text.substring(1);
			if (hex.length() == 3)
			{
				// The short form doubles each digit, so "#f0a" becomes "ff00aa".
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			// Six hex digits give at most 0xFFFFFF, and the OR sets alpha to 0xFF, so "#ff0000"
			// yields an opaque colour. Non-hex digits make parseInt throw NumberFormatException.
			return new DrawingColor(0xFF000000 | Integer.parseInt(hex, 16));
		}
		// getFields lists public fields, including the upper-case aliases. Those match by name
		// too, so "transparent", "TRANSPARENT" and "Transparent" all give a transparent colour,
		// and "empty" returns the empty colour.
		for (java.lang.reflect.Field field : DrawingColor.class.getFields())
		{
			// The type and static checks skip any public field that is not a static DrawingColor,
			// so only the colour constants can match.
			if (field.getType() == DrawingColor.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())
					&& field.getName().equalsIgnoreCase(text))
			{
				try
				{
					// The field is static, so get takes null as its instance. What it returns is
					// whatever the field holds at this moment.
					return (DrawingColor) field.get(null);
				}
				catch (IllegalAccessException e)
				{
					// The checked reflection exception is wrapped as unchecked, so callers of
					// fromHtml need not declare it.
					throw new IllegalStateException(e);
				}
			}
		}
		// The message carries the input as passed, before trimming.
		throw new IllegalArgumentException(html + " is not a valid HTML colour.");
	}

	public static DrawingColor getBlack()
	{
		return black;
	}

	public static DrawingColor getWhite()
	{
		return white;
	}

	public static DrawingColor getTransparent()
	{
		return transparent;
	}

	public static DrawingColor getEmpty()
	{
		return empty;
	}

	public static DrawingColor fromArgb(int alpha, DrawingColor baseColor)
	{
		// Keeps baseColor's red, green and blue and sets the given alpha, masked to 8 bits like
		// the four-component form.
		return new DrawingColor(alpha, baseColor);
	}

	public static DrawingColor fromArgb(int a, int r, int g, int b)
	{
		return new DrawingColor(a, r, g, b);
	}

	/**
	 * Any int is taken as is, so a value read from toArgb rebuilds an equal colour.
	 */
	public DrawingColor(int argb)
	{
		this.argb = argb;
	}

	/**
	 * Each component is masked to 8 bits, so 256 becomes 0 and -1 becomes 255.
	 */
	public DrawingColor(int a, int r, int g, int b)
	{
		// Example: 128, 255, 0, 0 packs to 0x80FF0000, which is negative as an int because the top
		// bit is set.
		argb =
			  (((a) & 0xFF) << 24) | (((r) & 0xFF) << 16)
				| (((g) & 0xFF) << 8) | (((b) & 0xFF) << 0);
	}

	/**
	 * Keeps baseColor's RGB and replaces its alpha.
	 */
	public DrawingColor(int alpha, DrawingColor baseColor)
	{
		// A null baseColor throws NullPointerException before anything is packed.
		this(alpha, baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue());
	}

	public DrawingColor(int r, int g, int b)
	{
		// Always opaque.
		this(255, r, g, b);
	}

	public int getAlpha()
	{
		// >> keeps the sign, so the mask is needed: -1 >> 24 is -1, and masked it is 255.
		return (argb >> 24) & 0xFF;
	}

	public int getRed()
	{
		// Red sits in bits 16 to 23, green in 8 to 15 and blue in 0 to 7, and each is masked to
		// give 0 to 255.
		return (argb >> 16) & 0xFF;
	}

	public int getGreen()
	{
		return (argb >> 8) & 0xFF;
	}

	public int getBlue()
	{
		return (argb >> 0) & 0xFF;
	}

	public int getR()
	{
		// Short aliases that return the same values as getRed, getGreen and getBlue.
		return getRed();
	}

	public int getG()
	{
		return getGreen();
	}

	public int getB()
	{
		return getBlue();
	}

	public boolean isEmpty()
	{
		// Only the value counts: a new DrawingColor(0) is empty though it is a separate object,
		// while transparent, with alpha 0 and non-zero RGB, is not.
		return argb == 0;
	}

	public int toArgb()
	{
		// Returns the packed int unchanged, so black gives -16777216.
		return argb;
	}

	/**
	 * Consistent with equals, which also compares argb only.
	 */
	@Override public int hashCode()
	{
		return argb;
	}

	/**
	 * False for null and for other types.
	 */
	@Override public boolean equals(Object obj)
	{
		// The instanceof test rejects null and other types before sameColor runs, so sameColor
		// never sees a null here.
		return obj instanceof DrawingColor && sameColor(this, (DrawingColor) obj);
	}
}
