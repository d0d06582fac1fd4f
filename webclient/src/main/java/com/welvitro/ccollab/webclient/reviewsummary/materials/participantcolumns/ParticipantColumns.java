/*
 * Builds the participant header cells of a changelist table, then lines up the rotated names over
 * their columns. setChangelistView must be called first, because both other methods reach the
 * table through that accessor. setParticipants fills each participant's header cell and resets the
 * shared maxW. setHeaderPositions runs once the browser has laid the cells out: it measures them
 * into maxW and uses that value to shift every name and to pad the files header. In compact mode
 * only initials are written, and no positioning is done.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.participantcolumns;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.IChangelistView;

import java.util.Collection;

public class ParticipantColumns
{
	public static final IParticipantColumnsStyle STYLE = GWT.<IParticipantColumnsResources> create(IParticipantColumnsResources.class).style();
	private static final ParticipantNameTemplate PARTICIPANT_NAME_TEMPLATE = GWT.create(ParticipantNameTemplate.class);

	static
	{
		// Runs once, when the class is first used, so the CSS is in the page before any header
		// cell gets its class name.
		STYLE.ensureInjected();
	}

	protected IChangelistView.IChangelistViewAccessor changelistView;

	// For rotated header names
	static final double ROTATION_CONSTANT = Math.sqrt(0.5);

	/**
	 * Widest measured name in pixels, shared by the two passes of setHeaderPositions;
	 * setParticipants resets it so a new set of participants is measured from scratch.
	 */
	private int maxW = 0;

	/**
	 * Read once per instance, so both methods agree on the mode; compact headers carry no nested
	 * divs for setHeaderPositions to find.
	 */
	protected final boolean compact = WebClientUtils.isCompactView();

	/**
	 * Creates the table_header structure
	 */
	public void setParticipants(Collection<? extends IReviewParticipant> userParticipants)
	{
		final HTMLPanel tablePanel = changelistView.getPanel();
		final TableCellElement filesHeaderCell = changelistView.getFilesHeaderCell();
		// Drops padding that an earlier setHeaderPositions call may have added for a wider name.
		filesHeaderCell.getStyle().clearPaddingTop();
		maxW = 0;

		for (IReviewParticipant participant : userParticipants)
		{
			final IContributor user = participant.getUser();

			final TableCellElement headerCell = changelistView.getParticipantHeaderCell(participant);
			headerCell.addClassName(STYLE.participantHeader());

			if (compact)
			{
				// Compact mode writes the initials as plain text and keeps the full name only in
				// the tooltip.
				final String participantName = user.getInitials();
				headerCell.setInnerText(participantName);
				// no <div><div><span> for compact mode
				headerCell.setTitle(user.getDisplayName());
			}
			else
			{
				final String participantName = user.getDisplayName();
				// The template escapes the name into nested div/div/span markup;
				// setHeaderPositions walks this nesting to find the element it measures and moves.
				final HTML panel = new HTML(PARTICIPANT_NAME_TEMPLATE.getParticipantName(participantName));
				panel.setTitle(user.getDisplayName());
				if (changelistView.getDebugId() != null)
				{
					// Example: debug id "cl" and user id 42 give "cl.participantColumns.user-42".
					panel.ensureDebugId(changelistView.getDebugId() + ".participantColumns.user-" + user.getId());
				}
				tablePanel.add(panel, headerCell);
			}
		}
	}

	/**
	 * Set the positions of the table headers based
	 * on the sizes of the table body.
	 */
	public void setHeaderPositions(Collection<? extends IReviewParticipant> userParticipants)
	{
		// Compact headers hold only text, so there is nothing to measure or move.
		if (compact)
		{
			return;
		}

		for (IReviewParticipant participant : userParticipants)
		{
			final TableCellElement headerCell = changelistView.getParticipantHeaderCell(participant);

			Element panel = headerCell.getFirstChildElement(); //outer div
			// Offset widths are zero until the cells are attached and laid out, so this pass must
			// run after the table is rendered.
			int w = panel.getFirstChildElement().getOffsetWidth(); //inner div
			// The first loop only finds the widest name; the second applies it, so every header
			// gets the same width.
			if (maxW < w)
			{
				maxW = w;
			}
		}

		for (IReviewParticipant participant : userParticipants)
		{
			final TableCellElement headerCell = changelistView.getParticipantHeaderCell(participant);

			final Element panel = headerCell.getFirstChildElement(); //outer div
			final Element div = panel.getFirstChildElement();
			div.getStyle().setWidth(maxW, Style.Unit.PX);
			div.getStyle().setPosition(Style.Position.RELATIVE);
			// Example: a maxW of 120 gives each name a width of 120px and a left of -133px,
			// shifting it left by its full width plus 13px.
			div.getStyle().setLeft(-maxW - 13, Style.Unit.PX);
		}

		TableCellElement filesHeaderCell = changelistView.getFilesHeaderCell();
		// Padding is added only when the header is shorter than the widest name.
		if (filesHeaderCell.getOffsetHeight() < maxW)
		{
			// sqrt(0.5) is the sine of 45 degrees; a maxW of 120 gives 84.85, which the cast
			// truncates to 84px.
			filesHeaderCell.getStyle().setPaddingTop((int)(ROTATION_CONSTANT * maxW), Style.Unit.PX);
		}
	}

	public void setChangelistView(IChangelistView.IChangelistViewAccessor changelistView)
	{
		this.changelistView = changelistView;
	}

	interface ParticipantNameTemplate extends SafeHtmlTemplates
	{
		@Template("<div><div><span>{0}</span></div></div>")
		SafeHtml getParticipantName(String participantName);
	}
}
