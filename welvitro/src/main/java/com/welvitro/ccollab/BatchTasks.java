/*
 * Holds one process-wide BatchTaskManager, created lazily by initialize from the engine manager
 * and the caller's context class loader, and shut down by stop. All access is synchronized on the
 * class.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.batch.BatchTaskManager;

public final class BatchTasks
{
    private static BatchTaskManager batchManager;


    public static synchronized BatchTaskManager getBatchManager()
    {
        return batchManager;
    }

    public static synchronized void initialize()
    {
        if ( batchManager == null )
        {
            //noinspection ThreadCreatedInContainedClass
            batchManager = new BatchTaskManager( CollabReusable.getEngineManager(), Thread.currentThread().getContextClassLoader() );
        }
    }

    public static synchronized void stop()
    {
        if ( batchManager != null )
        {
            // The field is not cleared, so getBatchManager still returns the stopped manager and a
            // later initialize will not replace it.
            batchManager.shutdown();
        }
    }

}
