/*
 * The same review ID column under the token "reviewIdSecret", also implementing
 * IDbColumnInvisible.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;

public class DbColumnReviewIdSecret extends DbColumnReviewId implements IDbColumnInvisible
{
	public DbColumnReviewIdSecret()
	{
		super("reviewIdSecret");
	}
}
