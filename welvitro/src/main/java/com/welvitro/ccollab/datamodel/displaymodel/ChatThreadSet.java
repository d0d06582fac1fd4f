/*
 * Holds the threads built by ChatThreadSetFactory, each at its origin, and answers queries by
 * filtering that list. Where a thread must be shown on another version, it asks the factory to
 * carry it there. Every query builds a new list, and the stored threads are never changed.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.LocatorType;

/**
 * The conversations of a review, or of one file of it, each where it was started; they are shown
 * on another version of their file with their places carried on to it (see
 * ChatThreadSetFactory.mapLocator).
 */
public class ChatThreadSet
{
    /**
     * Carrying goes back through the factory, so the factory's line, difference and page caches
     * apply, together with the options of its latest getThreadSet call.
     */
    private final ChatThreadSetFactory factory;
    private final List<ChatThread> threads;

    ChatThreadSet( ChatThreadSetFactory factory, List<ChatThread> threads )
    {
        this.factory = factory;
        this.threads = threads;
    }

    /**
     * All threads, the review's overall ones too; with atCurrentVersions those about files
     * shown on the latest version of their file (annotations stay on their version), else where
     * they were started.
     */
    public List<ChatThread> getAllThreads( boolean atCurrentVersions )
    {
        final List<ChatThread> result = new ArrayList<ChatThread>();
        // Review-wide threads have no version and annotations belong to one version, so both are
        // returned as they are.
        for ( ChatThread thread : threads )
            result.add( atCurrentVersions && !thread.isOverall() && !thread.isAnnotation()
                        ? factory.carry( thread, thread.getLogicalVersion().getHistory().getCurrent() ) : thread );
        return result;
    }

    /** The threads that were started on the version. */
    public List<ChatThread> getThreadsForVersion( Version version )
    {
        final List<ChatThread> result = new ArrayList<ChatThread>();
        // Matches on the version a thread was started on, never on where it was carried, and
        // returns the threads uncarried.
        for ( ChatThread thread : threads )
            if ( version.equals( thread.getOriginVersion() ) )
                result.add( thread );
        return result;
    }

    /**
     * The threads about the version's file shown on the version: those started on any version of
     * its history with their places carried on to it, and the version's own annotation.
     */
    public List<ChatThread> getThreadsForVersion( LogicalVersion version )
    {
        final List<ChatThread> result = new ArrayList<ChatThread>();
        for ( ChatThread thread : threads )
        {
            // Review-wide threads and threads of other histories are skipped; history equality
            // decides what counts as the same file.
            if ( thread.isOverall() || !thread.getLogicalVersion().getHistory().equals( version.getHistory() ) )
                continue;
            // Every other thread is carried from the version it is shown on to this one; an
            // annotation appears only on the version it belongs to.
            if ( thread.getLocator().getType() != LocatorType.ANNOTATION )
                result.add( factory.carry( thread, version ) );
            else if ( thread.getLogicalVersion().equals( version ) )
                result.add( thread );
        }
        return result;
    }
}
