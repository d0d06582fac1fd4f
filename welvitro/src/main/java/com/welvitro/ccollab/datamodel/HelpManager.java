/*
 * Builds help page addresses by plain concatenation; the private constructor leaves only the
 * static method for use.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Addresses of the help pages: the manual is served under "manual/", one page a section.
 */
public final class HelpManager
{
	private HelpManager()
	{
	}

	/**
	 * @param base prefix of the address ("" for a link relative to the application)
	 * @param section the help section, e.g. "server-backup"; empty for the manual's first page
	 */
	public static String getUrlToHelpPage( String base, String section )
	{
		// The base is prepended unchanged, with no slash added: base "" and section
		// "server-backup" give "manual/server-backup.html", while null or "" give
		// "manual/index.html".
		if( section == null || section.isEmpty() )
			return base + "manual/index.html";
		return base + "manual/" + section + ".html";
	}
}
