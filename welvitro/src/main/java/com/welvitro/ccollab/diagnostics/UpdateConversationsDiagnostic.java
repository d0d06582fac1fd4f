/*
 * Removes conversations whose review is no longer in the review table, together with the comments
 * and defects inside them, and then counts conversations that hold neither. run takes the
 * connection from the runner's engine and checks each table with
 * DatabaseIntegrityDiagnostic.tableExists before it queries that table. Each step is reported to
 * the runner as its own completion entry. Progress runs over two units: one for the deletion and
 * one for the count.
 */
package com.welvitro.ccollab.diagnostics;

import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Brings the conversations (comment threads) in line with their reviews: it deletes those whose
 * review no longer exists (with their comments and defects), and tells of those that hold neither
 * comments nor defects.
 */
public class UpdateConversationsDiagnostic implements IDiagnostic
{
    public String getTitle()
    {
        return "Update Conversations";
    }

    public String getDescription()
    {
        return "Deletes the conversations of deleted reviews and counts the conversations without comments or defects.";
    }

    public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
    {
        // Two units: one after the orphan deletion and one after the empty-conversation count. The
        // second unit is counted even when the count is skipped.
        monitor.beginTask( getTitle(), 2 );
        final Connection connection = runner.getEngine().getImplData().getConnection();
        try
        {
            // Without a conversation table there is nothing to check, so one success entry is
            // registered and the method returns before any other query runs.
            if ( !DatabaseIntegrityDiagnostic.tableExists( connection, "conversation" ) )
            {
                runner.registerDiagnosticCompletion( "Conversations", IDiagnosticRunner.Result.SUCCESS, "the database holds none" );
                monitor.done();
                return;
            }
            // Comments and defects must go first. Their subquery finds the orphaned conversations
            // through the review id, so once those conversations were deleted it would match
            // nothing and the children would stay behind. A missing comment or defect table is
            // skipped.
            for ( String table : new String[] { "comment", "defect" } )
                if ( DatabaseIntegrityDiagnostic.tableExists( connection, table ) )
                    DatabaseIntegrityDiagnostic.update( connection, "DELETE FROM " + table + " WHERE " + table + "_conversationid IN "
                                                                    + "(SELECT conversation_id FROM conversation WHERE conversation_reviewid NOT IN (SELECT review_id FROM review))" );
            // update returns the number of affected rows, and the report is built from it: 0 gives
            // SUCCESS with no message, while 3 gives WARNING with "3 deleted".
            final int deleted = DatabaseIntegrityDiagnostic.update( connection,
                "DELETE FROM conversation WHERE conversation_reviewid NOT IN (SELECT review_id FROM review)" );
            runner.registerDiagnosticCompletion( "Conversations of deleted reviews", deleted == 0 ? IDiagnosticRunner.Result.SUCCESS
                : IDiagnosticRunner.Result.WARNING, deleted == 0 ? null : deleted + " deleted" );
            monitor.worked( 1 );
            // The count query reads both child tables, so it runs only when both exist. Otherwise
            // no entry is registered for this step.
            if ( DatabaseIntegrityDiagnostic.tableExists( connection, "comment" ) && DatabaseIntegrityDiagnostic.tableExists( connection, "defect" ) )
            {
                // A conversation counts as empty when its id appears in neither
                // comment_conversationid nor defect_conversationid.
                final int empty = DatabaseIntegrityDiagnostic.count( connection, "SELECT COUNT(*) FROM conversation "
                    + "WHERE conversation_id NOT IN (SELECT comment_conversationid FROM comment) "
                    + "AND conversation_id NOT IN (SELECT defect_conversationid FROM defect)" );
                runner.registerDiagnosticCompletion( "Conversations without comments or defects", empty == 0 ? IDiagnosticRunner.Result.SUCCESS
                    : IDiagnosticRunner.Result.WARNING, empty == 0 ? null : empty + " found" );
            }
            monitor.worked( 1 );
        }
        catch ( SQLException e )
        {
            // An SQL failure in any step becomes one FAILURE entry under the title. Entries
            // registered before it stay, and the method still reaches monitor.done().
            runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "could not update the conversations: " + e.getMessage() );
        }
        monitor.done();
    }
}
