package com.aspose.slides;

/**
 * Stand-in (stubs/converters) for the PDF save options of the commercial presentation library.
 */
public class PdfOptions
{
	private IWarningCallback warningCallback;
	private boolean showHiddenSlides;

	public void setWarningCallback( IWarningCallback warningCallback )
	{
		this.warningCallback = warningCallback;
	}

	IWarningCallback getWarningCallback()
	{
		return warningCallback;
	}

	/**
	 * Whether slides hidden in the slide show get pages too; they do not by default.
	 */
	public void setShowHiddenSlides( boolean showHiddenSlides )
	{
		this.showHiddenSlides = showHiddenSlides;
	}

	boolean isShowHiddenSlides()
	{
		return showHiddenSlides;
	}
}
