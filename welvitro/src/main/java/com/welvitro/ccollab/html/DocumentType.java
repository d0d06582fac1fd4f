/*
 * Document type declarations a page may start with. Each constant holds the exact text written
 * before the html element, and the XHTML one ends in a newline.
 */
package com.welvitro.ccollab.html;

/**
 * The document type declaration a page starts with.
 */
public enum DocumentType
{
	/** No declaration: browsers render the page in quirks mode. */
	QUIRKS( "" ),
	XHTML_TRANSITIONAL( "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" );

	private final String declaration;

	DocumentType( String declaration )
	{
		this.declaration = declaration;
	}

	public String getDeclaration()
	{
		return declaration;
	}
}
