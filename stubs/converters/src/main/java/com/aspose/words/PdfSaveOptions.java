package com.aspose.words;

/**
 * Stand-in (stubs/converters) for the PDF save options of the commercial word-processing library.
 */
public class PdfSaveOptions
{
	private boolean updateFields = true;
	private boolean embedFullFonts;

	/**
	 * Whether field results are computed again before saving; the replacement cannot compute
	 * them, so only false (keep the stored results) can be saved.
	 */
	public void setUpdateFields( boolean updateFields )
	{
		this.updateFields = updateFields;
	}

	boolean isUpdateFields()
	{
		return updateFields;
	}

	/**
	 * Whether whole fonts are embedded in the PDF rather than the glyphs used.
	 */
	public void setEmbedFullFonts( boolean embedFullFonts )
	{
		this.embedFullFonts = embedFullFonts;
	}

	boolean isEmbedFullFonts()
	{
		return embedFullFonts;
	}
}
