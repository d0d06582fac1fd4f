/*
 * Renders a participant's phone number as text wrapped in the phone style through the styledText
 * template, and renders nothing when the number is null or empty.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;

class PhoneCell extends AbstractCell<IReviewParticipant>
{
	interface Style extends CssResource
	{
		String phone();
	}

	interface Templates extends SafeHtmlTemplates
	{
		SafeHtml styledText(String style, String text);
	}

	private final Style style;
	private final Templates templates;

	public PhoneCell(Style style, Templates templates)
	{
		// Passes no event names, so the cell consumes no browser events and only displays.
		super();
		this.style = style;
		this.templates = templates;
	}

	@Override
	public void render(Context context, IReviewParticipant participant, SafeHtmlBuilder sb)
	{
		String phone = participant.getPhoneNumber();
		// A null or empty phone number leaves the cell blank rather than showing an empty styled
		// element.
		if (!Strings.isNullOrEmpty(phone))
		{
			sb.append(templates.styledText(style.phone(), phone));
		}
	}
}
