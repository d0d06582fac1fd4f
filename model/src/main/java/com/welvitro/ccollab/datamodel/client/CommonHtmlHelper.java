/*
 * Builds HTML element ids from titles, using only the characters legal in every id.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * HTML helpers that the web client and the server's pages share.
 */
public final class CommonHtmlHelper
{
	private CommonHtmlHelper()
	{
	}

	/**
	 * An element id made from a title, so that tests and style sheets can find the element: the
	 * title's letters and digits in lower case, each run of other characters turned into one '-',
	 * with none at either end. "Review Overview (optional)" becomes "review-overview-optional". A
	 * title without letters or digits gives null.
	 */
	public static String getElementId(String title)
	{
		if (title == null)
			return null;
		StringBuilder id = new StringBuilder(title.length());
		boolean pendingDash = false;
		for (int i = 0; i < title.length(); i++)
		{
			// Lower-cases first and then tests ASCII ranges only, so accented or other non-ASCII
			// letters count as separators: "Café" gives "caf".
			char c = Character.toLowerCase(title.charAt(i));
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
			{
				// The length check drops a leading dash, and a trailing run never writes one
				// because the dash is only written before the next letter or digit: "  A b!" gives
				// "a-b".
				if (pendingDash && id.length() > 0)
					id.append('-');
				id.append(c);
				pendingDash = false;
			}
			else
				pendingDash = true;
		}
		return id.length() == 0 ? null : id.toString();
	}
}
