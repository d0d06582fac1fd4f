/*
 * Describes a rule that finds text in comments and turns it into a link with a tooltip.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A rule that turns matching text in comments into a link, such as a ticket number into a link to
 * the ticket.
 */
public interface IAutomaticLink extends Serializable
{
	/** The regular expression (JavaScript syntax) that finds the text. */
	String getRegex();

	/**
	 * Whether the regular expression matches case-sensitively.
	 */
	boolean isCaseSensitive();

	/** The URL of the link; $0, $1 and so on stand for the match and its groups. */
	String getUrlFormat();

	String getTooltip();
}
