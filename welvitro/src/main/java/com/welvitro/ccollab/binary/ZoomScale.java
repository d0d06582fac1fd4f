/*
 * Turns a page-rendering scale into a resolution: scaleDPI multiplies the given DPI by the percent
 * and then divides by 100, so 150 at 100% stays 150.
 */
package com.welvitro.ccollab.binary;

/**
 * The scale at which document pages are rendered, relative to the converter's own resolution.
 */
public enum ZoomScale
{
	ONEHUNDRED_PERCENT( 100 );

	private final int percent;

	ZoomScale( int percent )
	{
		this.percent = percent;
	}

	/**
	 * The resolution to render at for this scale; at 100% that is the given resolution.
	 */
	public int scaleDPI( int dpi )
	{
		return dpi * percent / 100;
	}
}
