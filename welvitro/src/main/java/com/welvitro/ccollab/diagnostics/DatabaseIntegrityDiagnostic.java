/*
 * Runs each counting query of ORPHAN_CHECKS and reports it as SUCCESS when it counts zero rows,
 * else as FAILURE with the count. It then reads all group ids, the parent relations and the stored
 * ancestry table, and works out each group's ancestors in memory. The expected ancestry rows are
 * compared with the stored ones in both directions. Cycles and ancestry mismatches get one finding
 * each, and any SQLException stops the run with a single FAILURE. The static helpers count, update
 * and tableExists are shared with PushPinNumbers.
 */
package com.welvitro.ccollab.diagnostics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks the references between the tables of users, groups and reviews: memberships, group
 * administrators and relations of groups that name missing rows, groups that are their own
 * ancestors, an ancestry table that disagrees with the relations, more than one built-in group,
 * and reviews whose creator is missing. FixDatabaseDataDiagnostic repairs what can be repaired.
 */
public class DatabaseIntegrityDiagnostic implements IDiagnostic
{
    /** Each check: what it looks at, a query counting the rows that break it, and the query's parameters. */
    static final String[][] ORPHAN_CHECKS = {
        { "Group memberships of missing groups", "SELECT COUNT(*) FROM groupusers WHERE groupusers_groupid NOT IN (SELECT groupdescription_id FROM groupdescription)" },
        { "Group memberships of missing users", "SELECT COUNT(*) FROM groupusers WHERE groupusers_userid NOT IN (SELECT user_id FROM user)" },
        { "Group administrators of missing groups", "SELECT COUNT(*) FROM groupadmins WHERE groupadmins_groupid NOT IN (SELECT groupdescription_id FROM groupdescription)" },
        { "Group administrators who are missing users", "SELECT COUNT(*) FROM groupadmins WHERE groupadmins_adminuserid NOT IN (SELECT user_id FROM user)" },
        { "Group relations of missing groups", "SELECT COUNT(*) FROM groupgroups WHERE groupgroups_parentid NOT IN (SELECT groupdescription_id FROM groupdescription)"
                                               + " OR groupgroups_childid NOT IN (SELECT groupdescription_id FROM groupdescription)" },
        { "Reviews of missing creators", "SELECT COUNT(*) FROM review WHERE review_creatorid NOT IN (SELECT user_id FROM user)" },
        { "Built-in groups beyond the first", "SELECT CASE WHEN COUNT(*) > 1 THEN COUNT(*) - 1 ELSE 0 END FROM groupdescription WHERE groupdescription_type = ?",
          com.welvitro.ccollab.datamodel.GroupDescription.GroupType.ALL_USERS.name() },
    };

    public String getTitle()
    {
        return "Database Integrity";
    }

    public String getDescription()
    {
        return "Checks the references between users, groups and reviews and the ancestry of the groups.";
    }

    public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
    {
        // Progress has one step per orphan check plus two for the cycle and ancestry findings, and
        // each step is worked after its finding.
        monitor.beginTask( getTitle(), ORPHAN_CHECKS.length + 2 );
        final Connection connection = runner.getEngine().getImplData().getConnection();
        try
        {
            for ( String[] check : ORPHAN_CHECKS )
            {
                // Elements after the first two are the query's parameters; for checks with none,
                // copyOfRange gives an empty array and nothing is bound. The built-in group check
                // counts only the extra rows, so three ALL_USERS groups give 2.
                final int count = count( connection, check[1], (Object[]) java.util.Arrays.copyOfRange( check, 2, check.length ) );
                runner.registerDiagnosticCompletion( check[0], count == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
                    count == 0 ? null : count + " found" );
                monitor.worked( 1 );
            }
            // Keyed by child group, with that child's parent groups as the value.
            final Map<Integer, Set<Integer>> parents = groupParents( connection );
            final List<Integer> cyclic = new ArrayList<Integer>();
            int wrongAncestry = 0;
            final Set<List<Integer>> stored = storedAncestry( connection );
            final Set<List<Integer>> expected = new LinkedHashSet<List<Integer>>();
            // Each group's ancestor set includes the group itself, so the expected rows hold (g,
            // g) for every group as well as (ancestor, g) for each real ancestor.
            for ( Integer group : groupIds( connection ) )
            {
                final Set<Integer> ancestors = ancestors( group, parents );
                // ancestors marks a cycle by adding the negated id; the >= 0 filter below keeps
                // that marker out of the expected rows.
                if ( ancestors.contains( -group ) )
                    cyclic.add( group );
                for ( Integer ancestor : ancestors )
                    if ( ancestor >= 0 )
                        expected.add( java.util.Arrays.asList( ancestor, group ) );
            }
            // Rows expected but not stored and rows stored but not expected both count. With group
            // 2 a child of group 1, the expected rows are (1,1), (2,2) and (1,2); a stored table
            // lacking (1,2) but holding (2,1) gives 2.
            for ( List<Integer> row : expected )
                if ( !stored.contains( row ) )
                    wrongAncestry++;
            for ( List<Integer> row : stored )
                if ( !expected.contains( row ) )
                    wrongAncestry++;
            runner.registerDiagnosticCompletion( "Groups that are their own ancestors", cyclic.isEmpty() ? IDiagnosticRunner.Result.SUCCESS
                : IDiagnosticRunner.Result.FAILURE, cyclic.isEmpty() ? null : "groups " + cyclic );
            monitor.worked( 1 );
            runner.registerDiagnosticCompletion( "Ancestry of the groups", wrongAncestry == 0 ? IDiagnosticRunner.Result.SUCCESS
                : IDiagnosticRunner.Result.FAILURE, wrongAncestry == 0 ? null : wrongAncestry + " rows missing or wrong" );
            monitor.worked( 1 );
        }
        catch ( SQLException e )
        {
            runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "could not read the database: " + e.getMessage() );
        }
        monitor.done();
    }

    /** The number the counting query (with its parameters) gives. */
    static int count( Connection connection, String sql, Object... values ) throws SQLException
    {
        // Parameters are bound by position starting at 1, as JDBC counts them; the statement and
        // result are closed by try-with-resources.
        try ( java.sql.PreparedStatement query = connection.prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                // A COUNT query without grouping yields exactly one row, and its first column is
                // read.
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    private static List<Integer> groupIds( Connection connection ) throws SQLException
    {
        final List<Integer> ids = new ArrayList<Integer>();
        try ( Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery( "SELECT groupdescription_id FROM groupdescription" ) )
        {
            while ( rs.next() )
                ids.add( rs.getInt( 1 ) );
        }
        return ids;
    }

    private static Map<Integer, Set<Integer>> groupParents( Connection connection ) throws SQLException
    {
        final Map<Integer, Set<Integer>> parents = new HashMap<Integer, Set<Integer>>();
        try ( Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery( "SELECT groupgroups_parentid, groupgroups_childid FROM groupgroups" ) )
        {
            while ( rs.next() )
            {
                // The relation's child is the key and its parent is added to the child's set, so a
                // child with several parents collects them all in reading order.
                if ( !parents.containsKey( rs.getInt( 2 ) ) )
                    parents.put( rs.getInt( 2 ), new LinkedHashSet<Integer>() );
                parents.get( rs.getInt( 2 ) ).add( rs.getInt( 1 ) );
            }
        }
        return parents;
    }

    private static Set<List<Integer>> storedAncestry( Connection connection ) throws SQLException
    {
        final Set<List<Integer>> rows = new LinkedHashSet<List<Integer>>();
        try ( Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery( "SELECT groupancestry_ancestorid, groupancestry_descendantid FROM groupancestry" ) )
        {
            while ( rs.next() )
                rows.add( java.util.Arrays.asList( rs.getInt( 1 ), rs.getInt( 2 ) ) );
        }
        return rows;
    }

    /** The group and every ancestor of it; the negated id of the group is added when it is its own ancestor. */
    private static Set<Integer> ancestors( Integer group, Map<Integer, Set<Integer>> parents )
    {
        // pending is used as a stack, so the parents are followed depth first.
        final Set<Integer> result = new LinkedHashSet<Integer>();
        result.add( group );
        final List<Integer> pending = new ArrayList<Integer>();
        if ( parents.containsKey( group ) )
            pending.addAll( parents.get( group ) );
        while ( !pending.isEmpty() )
        {
            final Integer id = pending.remove( pending.size() - 1 );
            // Reaching the group again from its own parents means a cycle. With 1 a parent of 2
            // and 2 a parent of 1, ancestors(1) visits 2, then 1 again, and returns {1, 2, -1}.
            if ( id.equals( group ) )
                result.add( -group );
            // add answers false for an id already in the set, which stops revisits and so ends the
            // walk even when the groups form a cycle.
            if ( !result.add( id ) )
                continue;
            if ( parents.containsKey( id ) )
                pending.addAll( parents.get( id ) );
        }
        return result;
    }

    /** Whether the database has the table (any case of its name). */
    static boolean tableExists( Connection connection, String table ) throws SQLException
    {
        // The name is tried as given and in upper case, since databases may store unquoted table
        // names in either form.
        for ( String name : new String[] { table, table.toUpperCase( java.util.Locale.ROOT ) } )
            try ( ResultSet rs = connection.getMetaData().getTables( null, null, name, new String[] { "TABLE" } ) )
            {
                if ( rs.next() )
                    return true;
            }
        return false;
    }

    /** Runs the update with the parameters and returns the number of rows it changed. */
    static int update( Connection connection, String sql, Object... values ) throws SQLException
    {
        try ( java.sql.PreparedStatement statement = connection.prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                statement.setObject( i + 1, values[i] );
            return statement.executeUpdate();
        }
    }
}
