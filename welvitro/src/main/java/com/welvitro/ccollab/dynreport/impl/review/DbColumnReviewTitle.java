/*
 * Report column giving each review's title: it selects review_title through the table alias from
 * the parent class and builds a formatted data column headed Review Title.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.IDataColumn;

public class DbColumnReviewTitle extends AbstractDbColumnReview
{

    public DbColumnReviewTitle()
    {
        super("reviewTitle");
    }

    @Override
    public IDataColumn getDataColumn()
    {
        return new DataColumnFormatted("Review Title");
    }

    @Override
    public String getFieldSql( IDatabaseDialect dialect )
    {
        return getTable().getAlias() + ".review_title";
    }
}
