/*
 * Reads and replaces the funfact rows as plain strings through the engine's connection, without
 * creating data-model objects or going through Engine.save. Both methods wrap SQL failures in
 * DataModelException.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The administrator's own fun facts (table funfact), which the home page shows in turn with
 * those the server works out itself.
 */
public final class FunFact
{
    private FunFact()
    {
    }

    /** The facts, in the order they were entered. */
    public static String[] getFunFactsPlainText( Engine engine )
    {
        final List<String> facts = new ArrayList<String>();
        try ( Statement statement = engine.getImplData().getConnection().createStatement();
              ResultSet rs = statement.executeQuery( "SELECT funfact_text FROM funfact ORDER BY funfact_id" ) )
        {
            // Rows come back ordered by id; with an empty table nothing is added and an empty
            // array is returned.
            while ( rs.next() )
                facts.add( rs.getString( 1 ) );
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not read the fun facts: " + e.getMessage(), e );
        }
        return facts.toArray( new String[ facts.size() ] );
    }

    /** Replaces all facts with the given ones (null: none), at once. */
    public static void setAllFunFactsPlainText( Engine engine, String[] facts )
    {
        final Connection connection = engine.getImplData().getConnection();
        try
        {
            try ( Statement statement = connection.createStatement() )
            {
                // The delete runs before the null check, so null clears every fact just as an
                // empty array does.
                statement.executeUpdate( "DELETE FROM funfact" );
            }
            if ( facts == null )
                return;
            try ( PreparedStatement insert = connection.prepareStatement( "INSERT INTO funfact (funfact_text) VALUES (?)" ) )
            {
                // One INSERT per fact, in array order; a null element is passed to setString as it
                // is.
                for ( String fact : facts )
                {
                    insert.setString( 1, fact );
                    insert.executeUpdate();
                }
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not save the fun facts: " + e.getMessage(), e );
        }
    }
}
