/*
 * Wraps a parent refresh context so that work for one sub-model goes ahead only while both this
 * context and its parent are active. Callbacks and runnables are wrapped by the parent first and
 * then by this context's own AsyncContext guard. Scheduled commands, refreshes and joins are
 * handed to the parent, with a wrapper that re-checks this context's own state when they actually
 * run. A command that comes due after this context went inactive is not executed; if it implements
 * ICancellableCommand it is told it was cancelled instead.
 */
package com.welvitro.ccollab.webclient.common.refresh;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.webclient.common.async.AsyncContext;
import com.welvitro.ccollab.webclient.common.async.AsyncRunnable;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;

public class SubModelRefreshContext<M> extends AsyncContext implements IModelRefreshContext<M>
{
	/**
	 * Context this one is nested in; its activity gates this one, and it does all the actual
	 * scheduling.
	 */
	private final IModelRefreshContext<?> parent;
	private final M subModel;

	public SubModelRefreshContext( IModelRefreshContext<?> parent, M subModel )
	{
		this.parent = parent;
		this.subModel = subModel;
	}

	/**
	 * Uses the parent's own model as the sub-model, so the parent's model type must already be M.
	 */
	public SubModelRefreshContext( IModelRefreshContext<? extends M> parent )
	{
		this( parent, parent.getModel() );
	}

	@Override
	public M getModel()
	{
		return subModel;
	}

	@Override
	public boolean isActive()
	{
		// Deactivating either this context or the parent stops everything routed through here.
		return super.isActive() && parent.isActive();
	}

	@Override
	public <T> AsyncCallback<T> ifActive( AsyncCallback<T> callback )
	{
		return super.ifActive( parent.ifActive( callback ) );
	}

	@Override
	public <T> SuccessCallback<T> ifActive( SuccessCallback<T> callback )
	{
		return super.ifActive( parent.ifActive( callback ) );
	}

	@Override
	public <T> AsyncRunnable<T> ifActive( final AsyncRunnable<T> runnable )
	{
		// implemented in terms of AsyncContext, while parent implements it, must be run last!
		return super.ifActive( parent.ifActive( runnable ) );
	}

	@Override
	public <T> AsyncCallback<T> refreshAfter( final AsyncCallback<T> callback )
	{
		// implemented in terms of AsyncContext, while parent implements it, must be run last!
		return super.ifActive( parent.refreshAfter( callback ) );
	}

	@Override
	public void scheduleDeferredUpdate( final Scheduler.ScheduledCommand command )
	{
		// The wrapper checks only this context's own state (super.isActive), not the parent's, at
		// the moment the parent runs it.
		parent.scheduleDeferredUpdate( new CancellableScheduledCommand()
		{
			@Override
			public void cancelled()
			{
				// Cancellation is forwarded only to commands that can receive it; plain commands
				// are simply dropped.
				if( command instanceof ICancellableCommand )
					( ( ICancellableCommand )command ).cancelled();
			}

			@Override
			public void execute()
			{
				if( SubModelRefreshContext.super.isActive() )
					command.execute();
				else
					cancelled();
			}
		} );
	}

	@Override
	public void scheduleIncrementalUpdate( final Scheduler.RepeatingCommand command )
	{
		parent.scheduleIncrementalUpdate( new CancellableRepeatingCommand()
		{
			@Override
			public void cancelled()
			{
				if( command instanceof ICancellableCommand )
					( ( ICancellableCommand )command ).cancelled();
			}

			@Override
			public boolean execute()
			{
				// Returning false after cancelling ends the repetition, so an incremental update
				// stops at its next step once this context is inactive.
				if( SubModelRefreshContext.super.isActive() )
					return command.execute();

				cancelled();
				return false;
			}
		} );
	}

	@Override
	public void scheduleRefresh()
	{
		// A refresh request from an inactive sub-context is dropped instead of being forwarded.
		if( super.isActive() )
			parent.scheduleRefresh();
	}

	@Override
	public void scheduleJoin( final Runnable join )
	{
		parent.scheduleJoin( new Runnable()
		{
			@Override
			public void run()
			{
				// An inactive context skips the join silently; unlike the commands, no
				// cancellation is reported.
				if( SubModelRefreshContext.super.isActive() )
					join.run();
			}
		} );
	}

	/**
	 * Lets one anonymous class be both a scheduler command and an ICancellableCommand.
	 */
	private interface CancellableScheduledCommand extends Scheduler.ScheduledCommand, ICancellableCommand
	{
	}

	private interface CancellableRepeatingCommand extends Scheduler.RepeatingCommand, ICancellableCommand
	{
	}
}
