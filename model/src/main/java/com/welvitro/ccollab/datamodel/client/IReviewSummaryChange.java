package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.Date;

/**
 * A commit of a changelist.
 */
public interface IReviewSummaryChange extends Serializable
{
	String getId();

	String getHash();

	String getAuthor();

	Date getDate();

	String getComment();

	boolean isVisible();
}
