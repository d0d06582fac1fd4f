/*
 * Contract for objects that render themselves as markup into an HtmlWriter.
 */
package com.welvitro.html;

import java.io.IOException;

public interface IHtmlObject
{
	void emit(HtmlWriter dst) throws IOException;
}
