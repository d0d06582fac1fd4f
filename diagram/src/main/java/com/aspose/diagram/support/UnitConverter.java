/*
 * Converts lengths between points, pixels, inches, millimetres and EMUs, using 72 points per inch;
 * methods without a dpi argument take it from DpiProvider.
 */
package com.aspose.diagram.support;

public class UnitConverter
{
	public static double pointsToPixels(double points)
	{
		double dpi = DpiProvider.getDpi();
		return pointsToPixelsAtDpi(points, dpi);
	}

	public static double pointsToPixelsAtDpi(double points, double dpi)
	{
		// At 96 dpi, 36 points give 48 pixels.
		return (points / 72.0) * dpi;
	}

	public static int pointsToPixelsCeil(double points)
	{
		return (int) Math.ceil(pointsToPixels(points));
	}

	public static int pointsToPixelsAtLeastOne(double points, double dpi)
	{
		// Rounds up, then clamps, so 0 points still yield 1 pixel.
		return Math.max((int) Math.ceil(pointsToPixelsAtDpi(points, dpi)), 1);
	}

	public static double pointsToMillimetres(double points)
	{
		// 72 points give about 25.4.
		return points / 2.834645669291339;
	}
	
	public static int pointsToMillimetresRounded(double points)
	{
		return RoundingUtil.round(pointsToMillimetres(points));
	}
	
	public static double pixelsToPoints(double pixels)
	{
		double dpi = DpiProvider.getDpi();
		return pixelsToPointsAtDpi(pixels, dpi);
	}

	public static double pixelsToPointsAtDpi(double pixels, double dpi)
	{
		return (pixels / dpi) * 72.0;
	}
	
	public static double inchesToPoints(double inches)
	{
		return inches * 72;
	}

	public static double dpiScaledToPoints(double dpiScaledValue, double bitmapDpi)
	{
		// Scales by the ratio of bitmap dpi to DpiProvider's dpi: at 192 and 96, a value of 1
		// gives 144 points.
		return bitmapDpi / DpiProvider.getDpi() * 72 * dpiScaledValue;
	}

	public static double dpiScaledToPixels(double dpiScaledValue, double bitmapDpi)
	{
		// Converts at bitmapDpi, so the result is value * bitmapDpi squared / DpiProvider's dpi.
		return pointsToPixelsAtDpi(dpiScaledToPoints(dpiScaledValue, bitmapDpi), bitmapDpi);
	}

	public static double pointsToInches(double points)
	{
		return points / 72;
	}

	public static double pointsToPixelsRatio(double points, double bitmapDpi)
	{
		return (points / 72) * DpiProvider.getDpi() / bitmapDpi;
	}

	public static double millimetresToPoints(double millimetres)
	{
		// 2.834645669291339 is 72 / 25.4, the points in one millimetre.
		return millimetres * 2.834645669291339;
	}

	/**
	 * 12,700 EMU per point times 72 gives the 914,400 EMU per inch below.
	 */
	private static final double pointsToEmuRatio = 12_700;
	private static final double inchToEmuRatio = 914_400;

	public static int pointsToEmu(double points)
	{
		return RoundingUtil.round(points * pointsToEmuRatio);
	}

	public static double emuToInches(int emuValue)
	{
		// Floating division, so 457,200 EMU give 0.5 inches.
		return emuValue / inchToEmuRatio;
	}
}
