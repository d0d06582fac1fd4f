package com.welvitro.ccollab.diagnostics;

import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes the subscriptions that can never apply: those of a group that no longer exists (groups
 * are deleted without their subscriptions) and those that name neither a user nor a group.
 */
public class InvalidSubscriptionDiagnostic implements IDiagnostic
{
    public String getTitle()
    {
        return "Invalid Subscriptions";
    }

    public String getDescription()
    {
        return "Deletes the subscriptions of deleted groups and those without a subscriber.";
    }

    public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
    {
        monitor.beginTask( getTitle(), 1 );
        final Connection connection = runner.getEngine().getImplData().getConnection();
        try
        {
            if ( !DatabaseIntegrityDiagnostic.tableExists( connection, "subscription" ) )
            {
                runner.registerDiagnosticCompletion( "Subscriptions", IDiagnosticRunner.Result.SUCCESS, "the database holds none" );
            }
            else
            {
                final int deleted = DatabaseIntegrityDiagnostic.update( connection, "DELETE FROM subscription WHERE "
                    + "( subscription_groupid IS NOT NULL AND subscription_groupid NOT IN (SELECT groupdescription_id FROM groupdescription) ) "
                    + "OR ( subscription_groupid IS NULL AND subscription_userid IS NULL )" );
                runner.registerDiagnosticCompletion( "Subscriptions of deleted groups or of nobody", deleted == 0 ? IDiagnosticRunner.Result.SUCCESS
                    : IDiagnosticRunner.Result.WARNING, deleted == 0 ? null : deleted + " deleted" );
            }
        }
        catch ( SQLException e )
        {
            runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "could not check the subscriptions: " + e.getMessage() );
        }
        monitor.worked( 1 );
        monitor.done();
    }
}
