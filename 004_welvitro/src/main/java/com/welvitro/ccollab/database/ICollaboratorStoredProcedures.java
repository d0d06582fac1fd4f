package com.welvitro.ccollab.database;

import com.welvitro.database.IDatabaseDialect;

/**
 * The queries of the reports and searches, run against the engine's database.
 */
public interface ICollaboratorStoredProcedures
{
    IDatabaseDialect getDatabaseDialect();

    /**
     * Runs a query the dynamic report builder made (its values quoted by the dialect), giving at
     * most maxNumRows rows (all when 0 or less).
     */
    IQueryResultStream queryDynamicReport( int maxNumRows, String query );

    /** The highest id in the data model's table, null when it has no rows. */
    Number queryMaxId( String table );
}
