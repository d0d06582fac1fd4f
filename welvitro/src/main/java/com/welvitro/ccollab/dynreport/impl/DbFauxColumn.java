/*
 * Provides a column that only carries a title and a visibility flag and has no SQL of its own.
 * getFieldSql throws, the group is null, the table is always the review table, and the token comes
 * from the title. Filters that write their own SQL, such as DbFilterByUser, wrap it so they still
 * have a column for title and token.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.review.DbTableReview;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.Strings;

import java.util.Collection;
import java.util.Collections;

/**
 * This is a column that is never used in the select clause.
 */
class DbFauxColumn implements IDbColumn
{
    /**
     * Built once from the title given to the constructor; both the header and the token come from
     * this object.
     */
    private DataColumn dataColumn;

    private boolean visible = true;

    DbFauxColumn( String title)
    {
        this.dataColumn = new DataColumn( title);
    }

    /**
     * @see IDbColumn#getDataColumn()
     */
    @Override
    public IDataColumn getDataColumn()
    {
        return dataColumn;
    }

    /**
     * @see IDbColumn#getFieldSql(com.welvitro.database.IDatabaseDialect)
     */
    @Override
    public String getFieldSql(IDatabaseDialect dialect)
    {
        // Throws instead of returning SQL, so callers must never put this column in a select
        // clause or ask it for field SQL.
        throw new UnsupportedOperationException( "getFieldSql() is unsupported.");
    }

    /**
     * @see IDbColumn#getGroup()
     */
    @Override
    public String getGroup()
    {
        return null;
    }

    /**
     * The table this column belongs to, always the review table.
     */
    public IDbTable getTable()
    {
        return DbTableReview.SINGLETON;
    }

    /**
     * @see IDbColumn#getTables()
     */
    @Override
    public Collection<? extends IDbTable> getTables()
    {
        return Collections.singleton( getTable());
    }

    /**
     * @see IDbColumn#getToken()
     */
    @Override
    public String getToken()
    {
        // Recomputed from the title on each call, so two faux columns with the same title get the
        // same token.
        return Strings.toJavaIdentifier( dataColumn.getTitle());
    }

    /**
     * @see IDbColumn#postProcess(Object)
     */
    @Override
    public Object postProcess(Object data)
    {
        return data;
    }

    /**
     * @see IDbColumn#isVisible()
     */
    @Override
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * @see IDbColumn#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        visible = isVisible;
    }
}
