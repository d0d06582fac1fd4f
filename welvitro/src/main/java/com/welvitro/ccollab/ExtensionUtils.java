package com.welvitro.ccollab;

/*
 * Current class stores methods that can get required extensions for files.
 */
public class ExtensionUtils
{
	private static final String SEPARATOR = ".";
	private static final String HTML = "html";
	private static final String PDF = "pdf";
	private static final String PNG = "png";

	/**
	 * Get html extension.
	 *
	 * @return html extension.
	 */
	public static String getHtml()
	{
		return HTML;
	}

	/**
	 * Get html extension with separator.
	 *
	 * @return html extension with separator.
	 */
	public static String getHtmlWithSeparator()
	{
		return getSeparator() + getHtml();
	}

	/**
	 * Get pdf extension.
	 *
	 * @return pdf extension.
	 */
	public static String getPdf()
	{
		return PDF;
	}

	/**
	 * Get pdf extension with separator.
	 *
	 * @return pdf extension with separator.
	 */
	public static String getPdfWithSeparator()
	{
		// Returns ".pdf".
		return getSeparator() + getPdf();
	}

	/**
	 * Get png extension.
	 *
	 * @return png extension.
	 */
	public static String getPng()
	{
		return PNG;
	}

	/**
	 * Get png extension with separator
	 *
	 * @return png extension with separator was return.
	 */
	public static String getPngWithSeparator()
	{
		return getSeparator() + getPng();
	}


	/**
	 * Get separator.
	 *
	 * @return found separator.
	 */
	public static String getSeparator()
	{
		return SEPARATOR;
	}
}
