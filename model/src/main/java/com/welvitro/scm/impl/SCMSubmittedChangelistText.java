/*
 * Each constant carries only the lower-case plural phrase that prompts insert for its version
 * control system; nothing else differs between the constants.
 */
package com.welvitro.scm.impl;

/**
 * How each version control system names the submitted changes that a user can attach to a review,
 * for prompts such as "Enter the revision numbers you wish to attach".
 */
public enum SCMSubmittedChangelistText
{
	PERFORCE("changelist numbers"),
	SUBVERSION("revision numbers"),
	GIT("commit IDs"),
	CLEARCASE("activity names");

	/** The name of several submitted changes, in lower case. */
	public final String plural;

	private SCMSubmittedChangelistText(String plural)
	{
		this.plural = plural;
	}
}
