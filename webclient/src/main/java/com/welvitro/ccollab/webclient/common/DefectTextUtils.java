/*
 * Shortens defect comment text to a first line with an ellipsis and formats defect ids for
 * display.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.annotations.IsSafeHtml;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.utils.CommentUtils;

public final class DefectTextUtils
{
	public static final String ELLIPSIS = "...";
	public static final int DEFECT_TEXT_TRUNCATION_LENGTH = 120;

	private DefectTextUtils() {/*utils class*/}

	public static String truncateToFirstLine(SafeHtml text, int truncateLen)
	{
		String summaryText = text.asString();
		// The first line is taken before truncation, so the length limit applies to that line
		// only.
		summaryText = CommentUtils.getFirstLineUserComment(summaryText);
		return truncate(summaryText, truncateLen);
	}

	public static String truncateToFirstLine(@IsSafeHtml String text, int truncateLen)
	{
		// Wraps the string as SafeHtml without escaping it.
		return truncateToFirstLine(SafeHtmlUtils.fromTrustedString(text), truncateLen);
	}

	public static String truncate(String text, int truncateLen)
	{
		// With truncateLen 120, text longer than 117 characters keeps its first 117, trimmed, plus
		// "...", so the result is at most 120 characters; a truncateLen of 3 or less returns the
		// text unchanged.
		if (truncateLen > ELLIPSIS.length() && text.length() > truncateLen - ELLIPSIS.length())
		{
			return text.substring(0, truncateLen - ELLIPSIS.length()).trim() + ELLIPSIS;
		}
		return text;
	}

	public static String getDefectId(IDefect defect)
	{
		// For example, id 42 gives "D42".
		return "D" + defect.getId();
	}
}
