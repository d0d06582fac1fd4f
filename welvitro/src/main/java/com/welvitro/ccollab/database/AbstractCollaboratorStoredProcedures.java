/*
 * Base for the query classes. It holds the JDBC connection and the database dialect that
 * subclasses use to build and run SQL. It also has a static helper that turns the comment types
 * counted by the metrics into an IN list.
 */
package com.welvitro.ccollab.database;

import java.sql.Connection;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.database.IDatabaseDialect;

/**
 * What the report and search queries share: the connection, its dialect and the SQL fragments
 * several queries use.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    protected final Connection connection;
    protected final IDatabaseDialect dialect;

    protected AbstractCollaboratorStoredProcedures( Connection connection, IDatabaseDialect dialect )
    {
        this.connection = connection;
        this.dialect = dialect;
    }

    @Override
    public IDatabaseDialect getDatabaseDialect()
    {
        return dialect;
    }

    /**
     * The list, as SQL "IN" takes it, of the comment types (as comments store them: their names)
     * that the review metrics count as comments.
     */
    public static String getInClauseForCommentsCountingForMetrics( IDatabaseDialect dialect )
    {
        // While only "(" has been written the separator is empty, so two counted types give "(x,
        // y)", each written as the dialect's string constant; with no type counted the result is
        // "()".
        final StringBuilder in = new StringBuilder( "(" );
        for ( CommentType type : CommentType.values() )
            if ( type.isCountedInMetricsSummary() )
                in.append( in.length() == 1 ? "" : ", " ).append( dialect.getStringConstant( type.name() ) );
        return in.append( ")" ).toString();
    }
}
