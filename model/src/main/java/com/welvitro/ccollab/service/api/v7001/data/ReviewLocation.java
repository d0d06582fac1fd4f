/*
 * Holds a review ID as an Integer, so it reads as null until set; OverallLocation and its
 * subclasses build on it.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * The review as a whole.
 */
public class ReviewLocation extends Location
{
	private static final long serialVersionUID = 1L;

	private Integer reviewID;

	public Integer getReviewID()
	{
		return reviewID;
	}

	public void setReviewID(Integer reviewID)
	{
		this.reviewID = reviewID;
	}
}
