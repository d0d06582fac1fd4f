/*
 * Renders, for each review participant, a link that either starts creating a JIRA ticket or opens
 * the participant's existing ticket, and creates the ticket when the link is clicked. Both render
 * and onBrowserEvent ask getWhyNotAllowedToPerformAction, so a click is only acted on when the
 * create link would be shown. performAction reads the review's "JIRA Project" custom field from
 * the refresh context's model and calls api.createJiraTicket for that participant's user. On
 * success the returned link is stored on the participant and the subclass hook onJiraTicketSuccess
 * runs, with the context refreshing afterwards.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

import java.util.Set;

abstract class JiraTicketCell extends AbstractCell<IReviewParticipant>
{
	interface Style extends CssResource
	{
		String jiraTicket();
	}

	interface Resources extends ClientBundle
	{
		@ClientBundle.Source("blank.png")
		ImageResource jiraTicketImage();
	}

	interface Templates extends SafeHtmlTemplates
	{
		@Template("<a class=\"{0}\" title=\"{1}\" href=\"javascript:;\">{2}</a>")
		SafeHtml jiraTicketCreate(String style, String title, String text);

		@Template("<a class=\"{0}\" target=\"_blank\" title=\"JIRA ticket Url\" href=\"{1}\">{2}</a>")
		SafeHtml jiraTicketShow(String style, String url, String text);

	}

	private final Style style;
	private final Resources resources;
	private final Templates templates;
	private final String actionName;

	protected final IUnversionedClientApiAsync api;
	protected final IErrorHandler errorHandler;
	protected final IModelRefreshContext<?> context;

	@SuppressWarnings({"AbstractMethodCallInConstructor", "OverriddenMethodCallDuringObjectConstruction"})
	public JiraTicketCell(
		Style style,
		Resources resources,
		Templates templates,
		String actionName,
		IUnversionedClientApiAsync api,
		IErrorHandler errorHandler,
		IModelRefreshContext<?> context)
	{
		// Registers "click" as the only consumed event, so onBrowserEvent is called for clicks and
		// for no other browser event.
		super("click");

		this.style = style;
		this.resources = resources;
		this.templates = templates;
		this.actionName = actionName;
		this.context = context;
		this.errorHandler = errorHandler;
		this.api = api;
	}

	/**
	 * A null or empty result means the action is allowed; any other text is the reason it is not.
	 * Subclasses can override this to gate a different action, and render and onBrowserEvent stay
	 * consistent because both call it.
	 */
	protected String getWhyNotAllowedToPerformAction(IReviewParticipant participant)
	{
		return participant.getWhyNotAllowedToCreateJiraTicket();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void render(Context context, final IReviewParticipant participant, SafeHtmlBuilder sb)
	{
		String jiraTicketStyle = style.jiraTicket();

		String whyNot = getWhyNotAllowedToPerformAction(participant);
		boolean enabled = Strings.isNullOrEmpty(whyNot);

		if (enabled)
		{
			// The href is "javascript:;" so the link does not navigate; the click is picked up by
			// onBrowserEvent instead. actionName becomes the tooltip.
			sb.append(templates.jiraTicketCreate(jiraTicketStyle, actionName, "Create JIRA ticket"));
		}
		else if(participant.getJiraTicketLink() != null)
		{
			// When creation is not allowed but a ticket link exists, the link is used both as href
			// and as visible text and opens in a new tab; with no link, the cell renders nothing.
			sb.append(templates.jiraTicketShow(jiraTicketStyle,participant.getJiraTicketLink(),participant.getJiraTicketLink()));
		}
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, IReviewParticipant participant, NativeEvent event, ValueUpdater<IReviewParticipant> valueUpdater)
	{
		// Block events when the action is disabled.
		String whyNot = getWhyNotAllowedToPerformAction(participant);
		if (!Strings.isNullOrEmpty(whyNot))
		{
			return;
		}

		performAction(participant);
	}

	protected void performAction(final IReviewParticipant participant)
	{
		// The success handler is wrapped first by errorHandler.defaultError, which handles
		// failures, and then by context.refreshAfter. Only the first element of the returned array
		// is used, as the new ticket link.
		AsyncCallback<String[]> callback =  context.refreshAfter(errorHandler.defaultError(new SuccessCallback<String[]>() {
			@Override
			public void onSuccess(String[] param) {
				participant.setJiraTicketLink(param[0]);
				onJiraTicketSuccess(participant);
			}
		}));
		int reviewId = participant.getReviewSummary().getReviewId();
		// A participant with no user gets no ticket and no message.
		if(participant.getUser() != null)
		{
			// The cast requires the refresh context's model to be an IUnversionedReviewSummary.
			IUnversionedReviewSummary reviewSummaryModel = (IUnversionedReviewSummary) context.getModel();

			for(ICustomField customField: reviewSummaryModel.getGeneralInfo().getTemplate().getReviewCustomFields()){
				// Matches the field title exactly; the break stops at the first "JIRA Project"
				// field. If the template has no such field, the loop ends without a request or an
				// error message.
				if("JIRA Project".equals(customField.getTitle())){
					Set<String> values = reviewSummaryModel.getGeneralInfo().getCustomFieldValue(customField);
					if(!values.isEmpty())
					{
						// When the field holds several values, the set's first value from its
						// iterator is sent as the project. The user-id array always holds just
						// this participant.
						api.createJiraTicket(reviewId, values.iterator().next(), new int[]{ participant.getUser().getId() }, callback);
					}
					else
					{
						PopupErrorHandler.popupError("Error", "Unable to create a new JIRA item.\nYou have not specified the JIRA Project in your review's settings.", null);
					}
					break;
				}
			}
		}
	}

	/**
	 * Called after the ticket link has been stored on the participant, so implementations can
	 * update the display from it.
	 */
	protected abstract void onJiraTicketSuccess(IReviewParticipant participant);
}
