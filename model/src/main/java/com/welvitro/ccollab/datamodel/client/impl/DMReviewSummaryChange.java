/*
 * Carries one commit of a changelist: its id, hash, author, date, comment, status and a visibility
 * flag. The constructor fixes all of them and the getters read them back unchanged.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.Date;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;

/**
 * A commit of a changelist.
 */
public class DMReviewSummaryChange implements IReviewSummaryChange, Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String hash;
	private String author;
	private Date date;
	private String comment;
	private String status;
	private boolean visible;

	/** For GWT-RPC. */
	protected DMReviewSummaryChange()
	{
	}

	/**
	 * Keeps the Date object given rather than a copy of it, so later changes made through the
	 * caller's reference show up through getDate.
	 */
	public DMReviewSummaryChange(String id, String hash, String author, Date date, String comment, String status, boolean visible)
	{
		this.id = id;
		this.hash = hash;
		this.author = author;
		this.date = date;
		this.comment = comment;
		this.status = status;
		this.visible = visible;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getHash()
	{
		return hash;
	}

	@Override
	public String getAuthor()
	{
		return author;
	}

	@Override
	public Date getDate()
	{
		return date;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	@Override
	public String getStatus()
	{
		return status;
	}

	@Override
	public boolean isVisible()
	{
		return visible;
	}
}
