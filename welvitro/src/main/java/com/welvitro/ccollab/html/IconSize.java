/*
 * Two fixed square icon sizes, each constant carrying its edge length.
 */
package com.welvitro.ccollab.html;

/**
 * Square icon sizes, in pixels.
 */
public enum IconSize
{
	S16( 16 ),
	S32( 32 );

	private final int size;

	IconSize( int size )
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}
}
