package com.welvitro.ccollab.webclient.common.refresh;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;

public interface IModelRefreshContext< M > extends IAsyncContext
{
    M getModel();

    /**
     * Will cause a full model refresh after the {@code AsyncCallback} returned from the async API
     * call returns.
     * <p>
     * Note that the model refresh is guaranteed to happen after the {@code AsyncCallback
     * } completes,
     * even if it is in a wrapper.
     */
    < T > AsyncCallback< T > refreshAfter( final AsyncCallback< T > callback );

    /**
     * The command runs once, when the scheduler next gets to it.
     */
    void scheduleDeferredUpdate( Scheduler.ScheduledCommand command );

    /**
     * The command is called again for as long as it returns true.
     */
    void scheduleIncrementalUpdate( Scheduler.RepeatingCommand command );

    /**
     * Asks for a model refresh as soon as possible instead of waiting for the next interval.
     */
    void scheduleRefresh();

    /**
     * Will schedule a {@code Runnable} to run in the main event loop after all other queued
     * commands have completed.
     * <p>
     * Joins should be used to merge various asynchronous workflows after they have completed.
     *
     * @param join
     */
    void scheduleJoin( Runnable join );

    /**
     * Queued commands that implement this get cancelled() instead of running once the manager is
     * inactive.
     */
    public interface ICancellableCommand
    {
        /**
         * Called when the parent {@code ModelRefreshManager} is found inactive before the
         * command has run.
         * <p>
         * All commands should implement this interface if there is some clean up operation that
         * needs to be run.
         */
        void cancelled();
    }

}
