/*
 * Read-only placeholder that renders an empty span and reports itself as unlabeled.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

/**
 * Holds metadata-only information like labels and sectional dividers
 */
public class InputSpan extends InputBase
{

	public InputSpan()
	{
		setReadOnly( true );
	}

	@Override
	public boolean isLabeled()
	{
		return false;
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		out.print( "<span/>" );
	}

}
