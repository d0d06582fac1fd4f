/*
 * Loads all subscriptions from the engine and tests each one with whyInvalid. Every subscription
 * that takes no effect becomes a WARNING finding carrying the reason, and when there are none, one
 * SUCCESS finding gives the total. Progress advances one step per subscription.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds subscriptions that can take no effect: a user's subscription to reviews the user authors,
 * subscriptions in a disabled role and subscriptions to a disabled review template. It changes
 * nothing; the subscribers or group administrators remove or change them.
 */
public class InvalidSubscriptionDiagnostic implements IDiagnostic
{
	public String getTitle()
	{
		return "Invalid Subscriptions";
	}

	public String getDescription()
	{
		return "Finds subscriptions that take no effect: to one's own reviews, in a disabled role or to a disabled review template.";
	}

	public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
	{
		List<Subscription> subscriptions = runner.getEngine().subscriptionsFind();
		monitor.beginTask( getTitle(), subscriptions.size() );
		int invalid = 0;
		for( Subscription subscription : subscriptions )
		{
			String why = whyInvalid( subscription );
			if( why != null )
			{
				invalid++;
				User subscriber = subscription.getSubscriber();
				// A subscription with no subscriber user is labelled as a group's, otherwise by
				// the subscriber's login; its id keeps the titles apart.
				String title = "Subscription " + subscription.getId() + ( subscriber == null ? " of a group" : " of " + subscriber.getLogin() );
				runner.registerDiagnosticCompletion( title, IDiagnosticRunner.Result.WARNING, why );
			}
			monitor.worked( 1 );
		}
		if( invalid == 0 )
			runner.registerDiagnosticCompletion( subscriptions.size() + " subscriptions", IDiagnosticRunner.Result.SUCCESS, null );
		monitor.done();
	}

	/**
	 * @return why the subscription takes no effect, null when it does.
	 */
	private static String whyInvalid( Subscription subscription )
	{
		// The tests run in a fixed order and only the first that matches is given as the reason,
		// so a self-subscription in a disabled role is reported as a self-subscription.
		User subscriber = subscription.getSubscriber();
		if( subscriber != null && subscriber.equals( subscription.getAuthor() ) )
			return "subscribed to the reviews the user authors";
		if( !subscription.getRole().isEnabled() )
			return "the role " + subscription.getRole().getDisplayName() + " is disabled";
		ReviewTemplate template = subscription.getTemplate();
		// A subscription without a template is not checked for one.
		if( template != null && !template.isActive() )
			return "the review template " + template.getName() + " is disabled";
		return null;
	}
}
