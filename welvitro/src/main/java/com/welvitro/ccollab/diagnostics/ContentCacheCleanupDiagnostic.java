/*
 * Walks the content cache's two-character subfolders and deletes the ".part" files in them that
 * were last changed more than an hour ago. Each file that cannot be deleted is reported as its own
 * FAILURE. A closing finding then sums up the folders and the deleted pieces, as WARNING if any
 * deletion failed.
 */
package com.welvitro.ccollab.diagnostics;

import java.io.File;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

import com.welvitro.ccollab.datamodel.SystemGlobals;

/**
 * Cleans the content cache's folder of what is no content: the ".part" files of writes that were
 * cut off (an hour old or older, so that no write in progress loses its file).
 */
public class ContentCacheCleanupDiagnostic implements IDiagnostic
{
    /**
     * Only folders named by two lowercase hexadecimal characters are walked; other entries in the
     * cache root are left alone.
     */
    private static final Pattern FOLDER = Pattern.compile( "[0-9a-f]{2}" );
    /**
     * One hour in milliseconds: 3600 * 1000 = 3,600,000.
     */
    private static final long MIN_AGE_MILLIS = 3600 * 1000L;

    public String getTitle()
    {
        return "Content Cache Cleanup";
    }

    public String getDescription()
    {
        return "Deletes the pieces of cut-off writes in the content cache.";
    }

    public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
    {
        final File root = SystemGlobals.getContentCache();
        // listFiles gives null when the root is no folder or cannot be read, which ends the run
        // before any progress is begun.
        final File[] folders = root.listFiles( file -> file.isDirectory() && FOLDER.matcher( file.getName() ).matches() );
        if ( folders == null )
        {
            runner.registerDiagnosticCompletion( "Content cache " + root, IDiagnosticRunner.Result.FAILURE, "is not a readable folder" );
            return;
        }
        monitor.beginTask( getTitle(), folders.length );
        // A piece counts as cut off only when its last change is before now minus one hour, so a
        // write that started half an hour ago keeps its file.
        final long before = System.currentTimeMillis() - MIN_AGE_MILLIS;
        int deleted = 0;
        int failed = 0;
        for ( File folder : folders )
        {
            final File[] parts = folder.listFiles( file -> file.isFile() && file.getName().endsWith( ".part" ) && file.lastModified() < before );
            // A subfolder that cannot be listed is passed over without a finding.
            if ( parts != null )
                for ( File part : parts )
                {
                    if ( part.delete() )
                        deleted++;
                    else
                    {
                        failed++;
                        runner.registerDiagnosticCompletion( "Piece " + part, IDiagnosticRunner.Result.FAILURE, "could not be deleted" );
                    }
                }
            monitor.worked( 1 );
        }
        runner.registerDiagnosticCompletion( folders.length + " folders of the content cache",
            failed == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.WARNING, deleted + " pieces of cut-off writes deleted" );
        monitor.done();
    }
}
