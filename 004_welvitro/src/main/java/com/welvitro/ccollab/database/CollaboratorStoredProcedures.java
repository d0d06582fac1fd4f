package com.welvitro.ccollab.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;

import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.IDatabaseDialect;

/**
 * The report and search queries over a database connection. Time stamps are read in UTC.
 */
public class CollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
    public CollaboratorStoredProcedures( Connection connection, IDatabaseDialect dialect )
    {
        super( connection, dialect );
    }

    @Override
    public IQueryResultStream queryDynamicReport( int maxNumRows, String query )
    {
        try
        {
            final Statement statement = connection.createStatement();
            if ( maxNumRows > 0 )
                statement.setMaxRows( maxNumRows );
            return new ResultSetStream( statement, statement.executeQuery( query ) );
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not run the report query: " + e.getMessage(), e );
        }
    }

    @Override
    public Number queryMaxId( String table )
    {
        if ( !DatabaseEngineImplementation.getDataTables().contains( table ) )
            throw new IllegalArgumentException( "not a table of the data model: " + table );
        final String name = dialect.getNormalizedTableName( table );
        final IQueryResultStream result = queryDynamicReport( 1, "SELECT MAX(" + dialect.getNormalizedFieldName( name, "id" ) + ") FROM " + name );
        try
        {
            return (Number) result.read()[ 0 ];
        }
        finally
        {
            result.close();
        }
    }

    /** A result set read row by row; closing it closes its statement. */
    private static final class ResultSetStream implements IQueryResultStream
    {
        private final Statement statement;
        private final ResultSet rs;
        private final String[] columnNames;
        private final int[] types;

        ResultSetStream( Statement statement, ResultSet rs ) throws SQLException
        {
            this.statement = statement;
            this.rs = rs;
            final ResultSetMetaData meta = rs.getMetaData();
            columnNames = new String[ meta.getColumnCount() ];
            types = new int[ columnNames.length ];
            for ( int i = 0; i < columnNames.length; i++ )
            {
                columnNames[ i ] = meta.getColumnLabel( i + 1 ).toLowerCase( Locale.ROOT );
                types[ i ] = meta.getColumnType( i + 1 );
            }
        }

        @Override
        public String[] getColumnNames()
        {
            return columnNames.clone();
        }

        @Override
        public Object[] read()
        {
            try
            {
                if ( !rs.next() )
                    return null;
                final Object[] row = new Object[ columnNames.length ];
                for ( int i = 0; i < row.length; i++ )
                    row[ i ] = types[ i ] == Types.TIMESTAMP ? rs.getTimestamp( i + 1, DatabaseEngineImplementation.utcCalendar() ) : rs.getObject( i + 1 );
                return row;
            }
            catch ( SQLException e )
            {
                throw new DataModelException( "Could not read the query's rows: " + e.getMessage(), e );
            }
        }

        @Override
        public void close()
        {
            try
            {
                statement.close();
            }
            catch ( SQLException e )
            {
                throw new DataModelException( "Could not close the query: " + e.getMessage(), e );
            }
        }
    }
}
