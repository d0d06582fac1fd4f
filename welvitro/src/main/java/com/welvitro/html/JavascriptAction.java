/*
 * An action whose URL is always "#" and whose click handler is the given script.
 */
package com.welvitro.html;

public class JavascriptAction extends ActionBase
{
	public JavascriptAction( String title, String tooltip, String script )
	{
		super( title, "#", tooltip, script );
	}
}
