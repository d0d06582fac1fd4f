/*
 * Review-table column that selects the review ID and renders each value as a link to that review's
 * page.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.Browser;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.text.AbstractTextDecorator;

public class DbColumnReviewId extends AbstractDbColumnReview
{
	public DbColumnReviewId()
	{
		this("reviewId");
	}
	
	/**
	 * Lets subclasses reuse the same SQL and link rendering under another token.
	 */
	public DbColumnReviewId(String columnName)
	{
		super(columnName);
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnReviewId("ID");
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".review_id";
	}
	
	/*
	 * Data column that prints a link to the review
	 */
	public static final class DataColumnReviewId extends DataColumnNumeric
	{
		public DataColumnReviewId(String name)
		{
			super(name);
		}
		
		@Override
		public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser,
				boolean isCustomfield)
		{
			// Takes the text from getContent and parses it back to an Integer to build the URL, so
			// the content must be a plain integer string. The same text is used as the link label.
			String reviewId = getContent(obj);
			return "<a href=\"" + CollabUtils.reviewGetUrl(Integer.valueOf(reviewId)) + "\">" + reviewId + "</a>";
		}
	}
}
