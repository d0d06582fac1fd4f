/*
 * Runs a model's updates one at a time on the GWT scheduler: queued deferred commands first, then
 * incremental commands, then joins. When nothing is queued, a timer runs the supplied refresh
 * runnable at the configured interval. schedule() chooses the next step, and each step that
 * finishes sets updateRunning back to false and calls schedule() again, which keeps the chain
 * going. The manager starts paused, so nothing runs until start is called. stop deactivates it and
 * drops queued work, while pause only halts scheduling and keeps the queues.
 */
package com.welvitro.ccollab.webclient.common.refresh;

import com.google.common.base.Supplier;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.AsyncContext;
import com.welvitro.ccollab.webclient.common.async.AsyncRunnable;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages asynchronous updates to a Model object wrapped in a {@code IModelRefreshContext} object.
 * <p>
 * A model object is updated on a periodic schedule.  Updates can also be scheduled as a result of
 * an previously
 * returned, asynchronous API call.
 * <p>
 * Asynchronous updates are scheduled into one of two event loops: incremental or deferred.
 */
public class ModelRefreshManager< M >
        extends AsyncContext implements IModelRefreshContext< M >
{
    private final static Logger LOGGER = Logger.getLogger(
            ModelRefreshManager.class.getName() );
    private final Scheduler scheduler;
    private final IErrorHandler errorHandler;

    /**
     * FIFO queues. Scheduling polls from the head, and a command that fires while paused is pushed
     * back to the head so it runs first on resume.
     */
    private final LinkedList< Scheduler.ScheduledCommand > deferredCommands =
            new LinkedList< Scheduler.ScheduledCommand >();
    private final LinkedList< Scheduler.RepeatingCommand > incrementalCommands =
            new LinkedList< Scheduler.RepeatingCommand >();
    private final LinkedList< Runnable > joins = new LinkedList< Runnable >();
    /**
     * A single timer reused for every refresh; schedule cancels and re-arms it, so at most one
     * refresh is pending.
     */
    private final Timer refreshTimer;

    private M model;
    /**
     * Zero means no refresh yet or one was requested through scheduleRefresh; either way the next
     * refresh comes due after 1 ms.
     */
    private long lastRefreshTime = 0;
    /**
     * True while a deferred, incremental, join or refresh step is in flight; schedule returns
     * early while it is set, which runs updates one at a time.
     */
    private boolean updateRunning = false;

    /**
     * Starts paused, so queued work and the refresh timer wait until start is called.
     */
    private boolean paused = true;
    /**
     * Any value not above zero disables the periodic refresh timer.
     */
    private int refreshIntervalMillis = - 1;

    @Inject
    public ModelRefreshManager(
            @Assisted AsyncRunnable< Boolean > refreshRunnable,
            Scheduler scheduler,
            IErrorHandler errorHandler )
    {
        this.scheduler = scheduler;
        this.errorHandler = errorHandler;
        refreshTimer = new RefreshTimer( refreshRunnable );
    }

    public void setRefreshInterval( int refreshIntervalMillis ) {
        this.refreshIntervalMillis = refreshIntervalMillis;
        // Re-arms the timer with the new interval, counted from the last refresh, unless paused,
        // inactive or busy.
        schedule();
    }

    public void setModel( M model )
    {
        this.model = model;
    }

    public void start()
    {
        logState( "Entering start(...)" );
        // Clearing the pause before activating lets the schedule call below go ahead.
        this.paused = false;
        this.setActive( true );

        schedule();
    }

    public void stop()
    {
        logState( "Entering stop()" );
        // stop leaves paused false, so later schedule calls see an inactive manager and cancel
        // newly queued commands instead of holding them.
        this.paused = false;
        this.setActive( false );

        // The queues are cleared here without calling cancelled() on their commands.
        refreshTimer.cancel();
        deferredCommands.clear();
        incrementalCommands.clear();
        joins.clear();
    }

    public void pause() {
        logState( "Entering pause()" );
        // Keeps the active state and the queues; an in-flight deferred or incremental command that
        // fires while paused goes back on its queue.
        this.paused = true;
        refreshTimer.cancel();
    }

    public boolean isPaused()
    {
        return this.paused;
    }

    @Override
    public <T> AsyncCallback< T > refreshAfter( final AsyncCallback<T> callback )
    {
        return ifActive( new AsyncCallbackWrapper< T >( callback )
        {
            @Override
            protected void beforeCallback()
            {
                // This runs before the wrapped callback. Resetting lastRefreshTime sets a 1 ms
                // timer if nothing else is queued or running, so the refresh fires only after the
                // callback returns.
                logState( "API callback returned - scheduling immediate refresh" );
                scheduleRefresh();
            }
        } );
    }

    @Override
    public void scheduleDeferredUpdate(
            Scheduler.ScheduledCommand command )
    {
        // offer appends at the tail, so deferred commands run in the order they were queued.
        deferredCommands.offer( command );
        schedule();
    }

    @Override
    public void scheduleIncrementalUpdate(
            Scheduler.RepeatingCommand command )
    {
        incrementalCommands.offer( command );
        schedule();
    }

    @Override
    public void scheduleJoin( Runnable join )
    {
        joins.offer( join );
        schedule();
    }

    @Override
    public void scheduleRefresh()
    {
        // Zero makes the time since the last refresh exceed any interval, so the next timer is
        // clamped to 1 ms.
        lastRefreshTime = 0;
        schedule();
    }

    @Override
    public M getModel()
    {
        return model;
    }

    /**
     * Schedules an update.
     * <p>
     * Does nothing if the manager is paused; cancels pending commands if it is inactive.
     * <p>
     * If this manager is active and there is no current update running, then schedules one
     * of the following:
     * <ol>
     * <li>Deferred update (if one is present)</li>
     * <li>Incremental update (if one is present)</li>
     * <li>Join (if one is present)</li>
     * </ol>
     * <p>
     * Unless a deferred or incremental update was scheduled, then schedules the next api refresh.
     */
    private void schedule()
    {
        // While paused, queued work is kept but nothing is started.
        if ( paused )
        {
            return;
        }
        if ( ! isActive() )
        {
            // An inactive manager cancels everything queued, including work added after stop.
            cancelPendingCommands();
            return;
        }
        if ( updateRunning )
        {
            return;
        }

        logState( "Entering schedule() - refresh manager running and update not running" );
        // Whichever branch runs below, any pending refresh timer is dropped first.
        refreshTimer.cancel();

        if ( ! deferredCommands.isEmpty() ) {
            logState( "scheduling deferred update" );
            final Scheduler.ScheduledCommand deferredCommand = deferredCommands.poll();
            // Set before the command is handed to the scheduler, so schedule calls made while it
            // waits return early.
            updateRunning = true;
            scheduler.scheduleDeferred( new Scheduler.ScheduledCommand()
            {
                @Override public void execute()
                {
                    try {
                        if ( paused ) {
                            // Pushed back to the head; the finally block still calls schedule,
                            // which returns while paused, so it runs first after resume.
                            deferredCommands.addFirst( deferredCommand );
                            return;
                        }
                        if ( !isActive() ) {
                            // This command was already polled off its queue, so
                            // cancelPendingCommands would not reach it; it is notified here.
                            if ( deferredCommand instanceof ICancellableCommand ) {
                                ( (ICancellableCommand)deferredCommand ).cancelled();
                            }
                            cancelPendingCommands();
                            return;
                        }
                        logState( "running deferred update" );
                        deferredCommand.execute();
                    } finally {
                        // The finally block keeps the chain going even if the command throws.
                        updateRunning = false;
                        schedule();
                    }
                }
            } );
            // Returns without setting the refresh timer; the schedule call after this command
            // finishes will set it.
            return;
        }
        // only one continuous commands supported at a time
        else if ( ! incrementalCommands.isEmpty() ) {
            logState( "scheduling incremental update" );
            final Scheduler.RepeatingCommand
                    incrementalCommand = incrementalCommands.poll();
            updateRunning = true;
            // GWT calls execute again while it returns true, so updateRunning stays set until the
            // command reports it is done.
            scheduler.scheduleIncremental( new Scheduler.RepeatingCommand()
            {
                @Override public boolean execute()
                {
                    boolean repeat = false;
                    try {
                        if ( paused ) {
                            incrementalCommands.addFirst( incrementalCommand );
                            return false;
                        }
                        if ( !isActive() ) {
                            if ( incrementalCommand instanceof ICancellableCommand ) {
                                ( (ICancellableCommand)incrementalCommand ).cancelled();
                            }
                            cancelPendingCommands();
                            return false;
                        }
                        logState( "running incremental update" );
                        repeat = incrementalCommand.execute();
                    } finally {
                        // If the command throws, repeat stays false, so the chain still moves on.
                        if ( !repeat ) {
                            updateRunning = false;
                            schedule();
                        }
                    }

                    return repeat;
                }
            } );
            return;
        }
        else if ( ! joins.isEmpty() ) {
            logState( "running join" );
            updateRunning = true;
            try {
                // A join runs synchronously inside this call, not through the scheduler; the
                // nested schedule call may already start the next queued item.
                joins.poll().run();
            }
            finally {
                updateRunning = false;
                schedule();
            }

        }

        // After a join the code falls through to here, so the refresh timer is armed as well.
        if ( refreshIntervalMillis > 0 ) {
            long currentTime = System.currentTimeMillis();
            long intervalSinceLastRefresh = currentTime - lastRefreshTime;
            // With periodic refresh switched off, Integer.MAX_VALUE pushes the timer about 24.8
            // days out. After scheduleRefresh, though, the elapsed time counted from 0 is larger
            // than Integer.MAX_VALUE, so a refresh still comes due at once.
            int effectiveRefreshIntervalMillis = WebClientUtils.isDisabled("periodicRefresh") ? Integer.MAX_VALUE : refreshIntervalMillis;
            // With an interval of 60000 and the last refresh 45000 ms ago, the timer is set for
            // 15000 ms; an overdue refresh is clamped to 1 ms.
            int timeUntilNextRefresh = (int)Math.max( effectiveRefreshIntervalMillis - intervalSinceLastRefresh, 1 );
            // Integer division, so 1500 ms is logged as 1 second.
            logState( "scheduling model refresh in " + timeUntilNextRefresh / 1000 + " seconds" );
            refreshTimer.schedule( timeUntilNextRefresh );
        } else {
            logState( "periodic model refresh not enabled (refreshIntervalmillis < 0)" );
        }
    }

    private void cancelPendingCommands()
    {
        // Drains the queues lazily. Each get() polls until it finds a cancellable command,
        // dropping others, so cancelled() runs for every cancellable command in the order
        // deferred, incremental, joins.
        Supplier< ICancellableCommand > stuffToCancel = new Supplier< ICancellableCommand >()
        {
            @Override public ICancellableCommand get()
            {
                Object o;
                while ( ( o = deferredCommands.poll() ) != null )
                {
                    if ( o instanceof ICancellableCommand )
                    {
                        return ( (ICancellableCommand)o );
                    }
                }
                while ( ( o = incrementalCommands.poll() ) != null )
                {
                    if ( o instanceof ICancellableCommand )
                    {
                        return ( (ICancellableCommand)o );
                    }
                }
                while ( ( o = joins.poll() ) != null )
                {
                    if ( o instanceof ICancellableCommand )
                    {
                        return ( (ICancellableCommand)o );
                    }
                }

                return null;
            }
        };
        ICancellableCommand cmd;
        // The loop stops only when get() returns null, which means all three queues are empty.
        while ( ( cmd = stuffToCancel.get() ) != null )
        {
            cmd.cancelled();
        }
        deferredCommands.clear();
        incrementalCommands.clear();
        joins.clear();
    }

    private void logState( String message )
    {
        // Skips building the message unless FINER logging is enabled.
        if ( ! LOGGER.isLoggable( Level.FINER ) )
        {
            return;
        }

        StringBuilder logMsg = new StringBuilder( message ).append( '\n' );
        logMsg.append( '\t' ).append( "active = " ).append( isActive() ).append( '\n' );
        logMsg.append( '\t' ).append( "updateRunning = " ).append( updateRunning ).append( '\n' );
        logMsg.append( '\t' ).append( "lastRefreshTime = " ).append( lastRefreshTime ).append( '\n' );
        logMsg.append( '\t' ).append( "num deferred updates queued = " )
              .append( deferredCommands.size() ).append( '\n' );
        logMsg.append( '\t' ).append( "num incremental updates queued = " )
              .append( incrementalCommands.size() ).append( '\n' );
        logMsg.append( '\t' ).append( "num joins queued = " )
              .append( joins.size() ).append( '\n' );

        LOGGER.log( Level.FINER, logMsg.toString() );
    }

    /**
     * Assisted-inject factory: the caller supplies the refresh runnable, and Guice supplies the
     * Scheduler and the error handler.
     */
    public interface IModelRefreshManagerFactory< M >
    {
        ModelRefreshManager< M > create(
                AsyncRunnable< Boolean > refreshRunnable );
    }

    private class RefreshTimer extends Timer
    {
        private final AsyncRunnable< Boolean > refreshRunnable;

        public RefreshTimer(
                AsyncRunnable< Boolean > refreshRunnable )
        {
            this.refreshRunnable = refreshRunnable;
        }

        @Override
        public void run()
        {
            logState( "running model refresh" );
            // Stamped when the refresh starts, so the next interval is counted from the start, not
            // from when the call returned.
            lastRefreshTime = System.currentTimeMillis();
            // Blocks schedule until the refresh callback arrives; queued commands wait for the
            // result.
            updateRunning = true;
            refreshRunnable.run(
                    new AsyncCallback< Boolean >()
                    {
                        @Override
                        public void onSuccess( Boolean shouldSchedule )
                        {
                            updateRunning = false;
                            if ( ! isActive() )
                            {
                                cancelPendingCommands();
                                return;
                            }

                            logState( "model refresh api call returned success" );
                            // A false result leaves the manager idle: no timer is set, and queued
                            // commands wait for a later schedule call.
                            if ( shouldSchedule )
                            {
                                ModelRefreshManager.this.schedule();
                            }
                        }

                        @Override
                        public void onFailure( Throwable caught )
                        {
                            // No reschedule follows a failure, so periodic refresh stops until
                            // something else calls schedule; the error handler gets the cause
                            // wrapped in a user-facing message.
                            updateRunning = false;
                            logState( "model refresh api call returned failure" );
                            if ( ! isActive() )
                            {
                                cancelPendingCommands();
                                return;
                            }
                            errorHandler.onError(
                                    new Exception( "Automatic refresh failed.  Refresh your browser to get the latest updates.",
                                                   caught ) );

                        }
                    }
                         );
        }
    }

}
