package com.aspose.pdf.devices;

/**
 * Stand-in (stubs/converters) for the resolution of the commercial PDF library's image devices:
 * dots per inch, the same across and down.
 */
public class Resolution
{
	private final int dpi;

	public Resolution( int dpi )
	{
		this.dpi = dpi;
	}

	int getDpi()
	{
		return dpi;
	}
}
