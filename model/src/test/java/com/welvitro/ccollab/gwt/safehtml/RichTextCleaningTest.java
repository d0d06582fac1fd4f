/*
 * Pins the exact output of ExtendedHtmlSanitizer, ExtendedSafeHtmlUtils and the two container
 * cleaners for given HTML and plain text.
 */
package com.welvitro.ccollab.gwt.safehtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.CommentContainerCleaner;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;

class RichTextCleaningTest
{
	@Test
	void sanitizerKeepsFormattingTagsAndEscapesEverythingElse()
	{
		// Formatting tags survive lower-cased and without their attributes, and br/ becomes br.
		// Script and img tags, stray less-than signs and bare ampersands are escaped, while an
		// existing entity such as &amp; is kept rather than doubled.
		assertEquals("<b>bold</b> &lt;script&gt;alert(1)&lt;/script&gt;<br>"
				+ "&lt;img src=x onerror=alert(1)&gt; a &lt; b &amp;&amp; c &amp; d",
				ExtendedHtmlSanitizer.sanitizeHtml("<B onclick=\"x()\">bold</b> <script>alert(1)</script><br/>"
						+ "<img src=x onerror=alert(1)> a < b && c &amp; d").asString());
		assertEquals("&lt; <i>x</i>", ExtendedHtmlSanitizer.sanitizeHtml("< <i>x</i>").asString());
		// Null input gives an empty string.
		assertEquals("", ExtendedHtmlSanitizer.sanitizeHtml(null).asString());
		assertTrue(ExtendedHtmlSanitizer.isTextContainHtmlTags("one<div>two</div>"));
		// Only known tags count; angle brackets around words or an unknown tag do not.
		assertFalse(ExtendedHtmlSanitizer.isTextContainHtmlTags("a < b and c > d <unknown>"));
	}

	@Test
	void formatIsRemovedLineByLineAndSymbolsDecodedOnlyOnRequest()
	{
		String html = "<div>Fish &amp; chips</div><div>a&lt;b&nbsp;&#39;c&#x27;</div><p></p>";
		// Each div becomes its own line, the empty paragraph adds nothing, and entities stay
		// encoded unless removeFormatWithSpecSymbols is used, which decodes them.
		assertEquals("Fish &amp; chips\na&lt;b&nbsp;&#39;c&#x27;", ExtendedSafeHtmlUtils.removeFormat(html));
		assertEquals("Fish & chips\na<b 'c'", ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols(html));
		assertEquals("x < y", ExtendedSafeHtmlUtils.removeFormat("x < y"));
		// Empty divs, br and &nbsp; count as empty content.
		assertTrue(ExtendedSafeHtmlUtils.isNullOrEmpty(SafeHtmlUtils.fromTrustedString("<div><br></div>&nbsp;")));
		assertFalse(ExtendedSafeHtmlUtils.isNullOrEmpty(SafeHtmlUtils.fromTrustedString("<div>.</div>")));
		assertEquals("AT&amp;T &lt;", ExtendedSafeHtmlUtils.replaceAmpersand("AT&T &lt;"));
		assertEquals("bi", ExtendedSafeHtmlUtils.removeTagBrackets("<b>i"));
	}

	@Test
	void plainTextIsEscapedAndFormattedCommentsKeepTheirFormatting()
	{
		// Plain-text containers escape all markup, while comment containers keep formatting tags
		// such as u but escape links. Both turn newlines into br.
		assertEquals("a&lt;b&gt;<br>c", new TextContainerCleaner("a<b>\nc").getCleanedText().asString());
		assertEquals("x &amp; y<br>z", new CommentContainerCleaner("x & y\nz").getCleanedText().asString());
		assertEquals("<u>x</u>&lt;a href=&quot;j&quot;&gt;",
				new CommentContainerCleaner("<u>x</u><a href=\"j\">").getCleanedText().asString());
	}
}
