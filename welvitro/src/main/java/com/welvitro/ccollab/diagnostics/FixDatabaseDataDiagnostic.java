/*
 * Deletes the membership, administrator and group-relation rows that name missing users or groups,
 * one statement per entry of REPAIRS, then has the engine rebuild the group ancestry. Each repair
 * reports SUCCESS when it deleted nothing, WARNING with the count when it deleted rows, or FAILURE
 * with the database's message. An error in one repair does not stop the ones after it. Cycles,
 * extra built-in groups and reviews of missing creators are left as they are.
 */
package com.welvitro.ccollab.diagnostics;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Repairs what DatabaseIntegrityDiagnostic finds and can be repaired: it deletes memberships,
 * group administrators and relations of groups that name missing rows, and writes the ancestry
 * of the groups anew.
 */
public class FixDatabaseDataDiagnostic implements IDiagnostic
{
    /**
     * Each entry holds the finding's title and a DELETE; unlike the integrity checks, one
     * statement covers both a missing group and a missing user of a row.
     */
    private static final String[][] REPAIRS = {
        { "Group memberships of missing groups or users", "DELETE FROM groupusers WHERE groupusers_groupid NOT IN (SELECT groupdescription_id FROM groupdescription)"
                                                          + " OR groupusers_userid NOT IN (SELECT user_id FROM user)" },
        { "Group administrators of missing groups or users", "DELETE FROM groupadmins WHERE groupadmins_groupid NOT IN (SELECT groupdescription_id FROM groupdescription)"
                                                             + " OR groupadmins_adminuserid NOT IN (SELECT user_id FROM user)" },
        { "Group relations of missing groups", "DELETE FROM groupgroups WHERE groupgroups_parentid NOT IN (SELECT groupdescription_id FROM groupdescription)"
                                               + " OR groupgroups_childid NOT IN (SELECT groupdescription_id FROM groupdescription)" },
    };

    public String getTitle()
    {
        return "Fix Database Data";
    }

    public String getDescription()
    {
        return "Deletes group memberships, administrators and relations of missing users and groups, and rebuilds the ancestry of the groups.";
    }

    public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
    {
        monitor.beginTask( getTitle(), REPAIRS.length + 1 );
        final Engine engine = runner.getEngine();
        final Connection connection = engine.getImplData().getConnection();
        for ( String[] repair : REPAIRS )
        {
            try ( Statement statement = connection.createStatement() )
            {
                final int deleted = statement.executeUpdate( repair[1] );
                runner.registerDiagnosticCompletion( repair[0], deleted == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.WARNING,
                    deleted == 0 ? null : deleted + " deleted" );
            }
            catch ( SQLException e )
            {
                runner.registerDiagnosticCompletion( repair[0], IDiagnosticRunner.Result.FAILURE, e.getMessage() );
            }
            monitor.worked( 1 );
        }
        // Runs after the deletions, so the ancestry is rebuilt from the relations that remain; its
        // finding is reported as SUCCESS without any check of the outcome.
        engine.groupsRebuildAncestry();
        runner.registerDiagnosticCompletion( "Ancestry of the groups", IDiagnosticRunner.Result.SUCCESS, "written anew" );
        monitor.worked( 1 );
        monitor.done();
    }
}
