/*
 * Base for columns read from the review table, which fixes their group to "Review" and their table
 * to DbTableReview.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;

public abstract class AbstractDbColumnReview extends AbstractDbColumn
{
	public AbstractDbColumnReview(String token)
	{
		super(token, "Review", DbTableReview.SINGLETON);
	}
}
