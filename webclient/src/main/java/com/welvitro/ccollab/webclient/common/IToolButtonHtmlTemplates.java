/*
 * Builds tool button content in pieces: each glyph, image or text element is made on its own. One
 * of the element templates then joins one to three of them between the begin and end spans.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeUri;

/**
 * The HTML of a tool button: an opening and a closing part around one to three elements (icon
 * font glyphs, images or text). Icon classes are given whole, e.g. "fa fa-sync".
 */
public interface IToolButtonHtmlTemplates extends SafeHtmlTemplates
{
	@Template("<span class=\"toolButtonContent\">")
	SafeHtml getBeginHtml();

	@Template("</span>")
	SafeHtml getEndHtml();

	/**
	 * The begin and end parts are passed in, so callers supply getBeginHtml and getEndHtml
	 * themselves.
	 */
	@Template("{0}{1}{2}")
	SafeHtml getOneElementHtml(SafeHtml begin, SafeHtml element, SafeHtml end);

	@Template("{0}{1}{2}{3}")
	SafeHtml getTwoElementsHtml(SafeHtml begin, SafeHtml element1, SafeHtml element2, SafeHtml end);

	@Template("{0}{1}{2}{3}{4}")
	SafeHtml getThreeElementsHtml(SafeHtml begin, SafeHtml element1, SafeHtml element2, SafeHtml element3, SafeHtml end);

	@Template("<i class=\"{0}\"></i>")
	SafeHtml getFaNoMargin(String faClass);

	/**
	 * Margins on both sides set a glyph apart from the elements on either side; the image variant
	 * adds only a right margin.
	 */
	@Template("<i class=\"{0}\" style=\"margin-left: 4px; margin-right: 4px;\"></i>")
	SafeHtml getFaWithMargin(String faClass);

	@Template("<img src=\"{0}\"/>")
	SafeHtml getImageNoMargin(SafeUri image);

	@Template("<img src=\"{0}\" style=\"margin-right: 4px;\"/>")
	SafeHtml getImageWithMargin(SafeUri image);

	@Template("<span>{0}</span>")
	SafeHtml getText(String text);

	/**
	 * Note the order: text comes first and the style class second.
	 */
	@Template("<span class=\"{1}\">{0}</span>")
	SafeHtml getText(String text, String textStyle);
}
