/*
 * Carries what a user entered to file an issue in an outside tracker for a review, together with
 * the values of the tracker's required fields, as one serializable value. Nothing is checked or
 * copied on the way in or out.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;

/**
 * What the user entered to create an issue for a defect in an outside tracker.
 */
public class ExternalIssueData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * After the GWT-RPC constructor, the ids read 0 and the other fields read null until
	 * deserialization fills them.
	 */
	private int remoteSystemId;
	private int reviewId;
	private String project;
	private String issueType;
	private String summary;
	private String description;
	/**
	 * The list passed in is stored and returned as is, so the caller and this object share it.
	 */
	private List<IExternalIssueRequiredFieldData> requiredFields;

	/** For GWT-RPC. */
	protected ExternalIssueData()
	{
	}

	public ExternalIssueData(int remoteSystemId, int reviewId, String project, String issueType, String summary,
			String description, List<IExternalIssueRequiredFieldData> requiredFields)
	{
		this.remoteSystemId = remoteSystemId;
		this.reviewId = reviewId;
		this.project = project;
		this.issueType = issueType;
		this.summary = summary;
		this.description = description;
		this.requiredFields = requiredFields;
	}

	public int getRemoteSystemId()
	{
		return remoteSystemId;
	}

	public int getReviewId()
	{
		return reviewId;
	}

	public String getProject()
	{
		return project;
	}

	public String getIssueType()
	{
		return issueType;
	}

	public String getSummary()
	{
		return summary;
	}

	public String getDescription()
	{
		return description;
	}

	public List<IExternalIssueRequiredFieldData> getRequiredFields()
	{
		return requiredFields;
	}
}
