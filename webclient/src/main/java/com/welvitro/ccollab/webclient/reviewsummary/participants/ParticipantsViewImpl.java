/*
 * Composite view for the review participants section, built by UiBinder and driven by a
 * ParticipantsActivity presenter through the IParticipantsView setters: summary counts, permission
 * messages, errors, the mailto URL and the group-by choice. The presenter calls clearAllTables and
 * then addTable once per group; each call appends an optional heading and a CellTable to
 * tablesPanel and records the table in tables. resizeColumns measures content widths across all
 * recorded tables and gives every table the same percentage column widths, so grouped tables line
 * up; it runs again whenever the section is opened. Button clicks are forwarded to the presenter,
 * and results come back as alerts.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableColElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.ImageButton;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.cell.CellTableWrapper;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.error.ErrorWidget;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.LocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.AddParticipantsViewImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ParticipantsViewImpl extends Composite implements IParticipantsView
{
	private static final Logger LOGGER = Logger.getLogger(ParticipantsViewImpl.class.getName());

	private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
	/**
	 * Settings are scoped to this class; GROUP_BY_SETTING is the key that stores the chosen
	 * grouping.
	 */
	private static final ILocalSettings LOCAL_SETTINGS = LocalSettingsFactory.INSTANCE.getLocalSettings(ParticipantsViewImpl.class);
	private static final String GROUP_BY_SETTING = "Group By";
	private static final String EMPTY_STRING = "";
	private static final String NO_CONFIGURED_EMAIL_BUTTON_HINT = "No participants with configured email addresses";

	static
	{
		// Injected once, when the class loads, so the sectionEditMode and sectionViewMode names
		// used by setEditMode have their CSS on the page.
		COMMON_RESOURCES.style().ensureInjected();
	}

	interface ParticipantsViewImplUiBinder extends UiBinder<Widget, ParticipantsViewImpl>
	{}

	interface Style extends CssResource, IParticipantsView.IStyle
	{
		String errors();
		String error();
		String groupTitle();
		String groupTable();
		String empty();
		String tablesPanel();
		String groupBySelect();

		String role();

		String stateFinished();

		String stateReworked();

		String stateWaiting();

		String stateActive();

		String signatureSigned();

		String signatureDeclined();

		String signatureUnsigned();

		String signatureNotRequired();

		String image();
		String everyoneButton();
	}

	private static ParticipantsViewImplUiBinder uiBinder = GWT.create(ParticipantsViewImplUiBinder.class);

	/**
	 * Kept in the same order as the tables added to tablesPanel; resizeColumns uses it and
	 * clearAllTables empties it.
	 */
	private final List<CellTable> tables = Lists.newArrayList();
	/**
	 * Handler registrations kept here are removed together by clearAllTables.
	 */
	private final MultiHandlerRegistration tableRegistrations = new MultiHandlerRegistration();

	@UiField Section container;
	@UiField Style style;
	@UiField AddParticipantsViewImpl add;
	@UiField Label activeSummaryLabel;
	@UiField Label waitingSummaryLabel;
	@UiField Label approvedSummaryLabel;
	@UiField Label reworkedSummaryLabel;
	@UiField Label signedSummaryLabel;
	@UiField Label declinedSummaryLabel;
	@UiField Label unsignedSummaryLabel;
	/**
	 * Provided rather than created by UiBinder, so that it can be built with a renderer that
	 * prefixes "Group by " and shows an empty string for null.
	 */
	@UiField(provided = true) ValueListBox<GroupBy> groupByListBox = new ValueListBox<GroupBy>(
			new AbstractRenderer<GroupBy>()
			{
				@Override
				public String render(GroupBy groupBy)
				{
					return groupBy == null ? "" : "Group by " + groupBy.getDisplayName();
				}
			});
	@UiField Button editButton;
	@UiField Button jiraTicketEveryoneButton;
	@UiField ImageButton iCalEveryoneButton;
	@UiField ImageButton emailEveryoneButton;
	@UiField ImageButton pokeEveryoneButton;
	@UiField FlowPanel errorsPanel;
	@UiField FlowPanel tablesPanel;

	private ParticipantsActivity presenter;
	/**
	 * Captured in onEnsureDebugId so that tables added later by addTable can get matching ids;
	 * tables added before it is set get no debug ids.
	 */
	private String debugId;
	private String mailToEveryoneUrl;

	public ParticipantsViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));

		// Binds the list box to the stored "Group By" setting, with GroupBy.NONE as the default;
		// every GroupBy constant is then offered as a choice.
		LOCAL_SETTINGS.initValue(groupByListBox, GROUP_BY_SETTING, GroupBy.NONE, GroupBy.class, false);
		groupByListBox.setAcceptableValues(Arrays.asList(GroupBy.values()));

		container.addOpenHandler(new OpenHandler<DisclosurePanel>()
		{
			@Override
			public void onOpen(OpenEvent<DisclosurePanel> event)
			{
				////The section may have been opened before widget resize - we need to resize it again.
				resizeColumns();
			}
		});

	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		add.ensureDebugId(baseID + ".add");
		activeSummaryLabel.ensureDebugId(baseID + ".activeSummary");
		waitingSummaryLabel.ensureDebugId(baseID + ".waitingSummary");
		approvedSummaryLabel.ensureDebugId(baseID + ".approvedSummary");
		signedSummaryLabel.ensureDebugId(baseID + ".signedSummary");
		declinedSummaryLabel.ensureDebugId(baseID + ".declinedSummary");
		unsignedSummaryLabel.ensureDebugId(baseID + ".unsignedSummary");
		groupByListBox.ensureDebugId(baseID + ".groupBy");
		emailEveryoneButton.ensureDebugId(baseID + ".emailEveryone");
		pokeEveryoneButton.ensureDebugId(baseID + ".pokeEveryone");
		editButton.ensureDebugId(baseID + ".editButton");
		jiraTicketEveryoneButton.ensureDebugId(baseID + ".jiraTicketEveryone");
		iCalEveryoneButton.ensureDebugId(baseID + ".iCalEveryone");
		errorsPanel.ensureDebugId(baseID + ".errors");
		tablesPanel.ensureDebugId(baseID + ".tablesPanel");

		// Saved after the fixed children get their ids, for the dynamically created tables and
		// labels.
		this.debugId = baseID;
	}

	@Override
	public void setPresenter(ParticipantsActivity presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public Style getStyle()
	{
		return style;
	}

	@Override
	public void setEditMode(boolean edit)
	{
		// The two style names are set as opposites, so exactly one of edit mode and view mode
		// applies.
		setStyleName(COMMON_RESOURCES.style().sectionEditMode(), edit);
		setStyleName(COMMON_RESOURCES.style().sectionViewMode(), !edit);
	}

	@Override
	public void setErrors(List<String> errors)
	{
		// Replaces the errors rather than adding to them; an empty list leaves the panel empty.
		errorsPanel.clear();
		for (String error : errors)
		{
			ErrorWidget widget = new ErrorWidget();
			widget.setText(error);
			widget.addStyleName(style.error());
			errorsPanel.add(widget);
		}
	}

	@Override
	public AddParticipantsViewImpl getAddView()
	{
		return add;
	}

	@Override
	public void setSummary(int active, int waiting, int approved, int reworked, int signed, int declined, int unsigned)
	{
		setSummaryLabel(activeSummaryLabel, "Active", active);
		setSummaryLabel(waitingSummaryLabel, "Waiting", waiting);
		setSummaryLabel(approvedSummaryLabel, "Approved", approved);
		setSummaryLabel(reworkedSummaryLabel, "Sent to Rework", reworked);
		setSummaryLabel(signedSummaryLabel, "Signed", signed);
		setSummaryLabel(declinedSummaryLabel, "Declined", declined);
		setSummaryLabel(unsignedSummaryLabel, "Pending Signature", unsigned);
	}

	private void setSummaryLabel(Label label, String text, int numParticipants)
	{
		// A label is hidden when its count is zero or less. For example, 3 active participants
		// gives the visible text "Active(3)".
		label.setVisible(numParticipants > 0);
		label.setText(text + "(" + numParticipants + ")");
	}

	@Override
	public ValueListBox<GroupBy> getGroupBy()
	{
		return groupByListBox;
	}

	@Override
	public void setEveryoneMailtoUrl(String url)
	{
		this.mailToEveryoneUrl = url;

		// A null or empty URL disables the button and sets the hint as its tooltip; the click
		// handler checks again before navigating.
		if (Strings.isNullOrEmpty(url))
		{
			emailEveryoneButton.setEnabled(false);
			emailEveryoneButton.setTitle(NO_CONFIGURED_EMAIL_BUTTON_HINT);
		}
		else
		{
			emailEveryoneButton.setEnabled(true);
			emailEveryoneButton.setTitle(EMPTY_STRING);
		}
	}

	@Override
	public void clearAllTables()
	{
		// Handlers are removed first, then the tables are dropped from both the list and the
		// panel, so resizeColumns sees no stale tables.
		tableRegistrations.removeHandler();
		tables.clear();
		tablesPanel.clear();
	}

	@Override
	public void setWhyNotAllowedToModify(String whyNot)
	{
		// A null or empty reason enables the button and clears its tooltip; otherwise the reason
		// becomes the tooltip. The next two setters follow the same rule.
		boolean enabled = Strings.isNullOrEmpty(whyNot);
		editButton.setEnabled(enabled);
		editButton.setTitle(enabled ? EMPTY_STRING : whyNot);
	}

	@Override
	public void setWhyNotAllowedToPokeEveryone(String whyNot)
	{
		boolean enabled = Strings.isNullOrEmpty(whyNot);
		pokeEveryoneButton.setEnabled(enabled);
		pokeEveryoneButton.setTitle(enabled ? EMPTY_STRING : whyNot);
	}

	@Override
	public void setWhyNotAllowedToCreateJiraTicketEveryone(String whyNot)
	{
		boolean enabled = Strings.isNullOrEmpty(whyNot);
		jiraTicketEveryoneButton.setEnabled(enabled);
		jiraTicketEveryoneButton.setTitle(enabled ? EMPTY_STRING : whyNot);
	}

	@Override
	public <P> IsCellTable<P> addTable(String name, String emptyText)
	{
		// Add an optional title to the table
		if (!Strings.isNullOrEmpty(name))
		{
			InlineLabel titleLabel = new InlineLabel(name);
			HTMLPanel titlePanel = new HTMLPanel("h2", EMPTY_STRING);
			titlePanel.addStyleName(style.groupTitle());
			titlePanel.add(titleLabel);
			tablesPanel.add(titlePanel);

			if (!Strings.isNullOrEmpty(debugId))
			{
				// The group name is part of the id, so sanitizeDebugId is applied to it.
				titleLabel.ensureDebugId(WebClientUtils.sanitizeDebugId(debugId + ".groupLabel-" + name));
			}
		}

		// The page size is Integer.MAX_VALUE so all rows are shown on one page, without paging.
		CellTable<P> table = new CellTable<P>(Integer.MAX_VALUE);
		table.addStyleName(style.groupTable());
		if (!Strings.isNullOrEmpty(debugId))
		{
			if (Strings.isNullOrEmpty(name))
			{
				table.ensureDebugId(debugId + ".table");
			}
			else
			{
				table.ensureDebugId(WebClientUtils.sanitizeDebugId(debugId + ".groupTable-" + name));
			}
		}

		Widget emptyWidget = new Label(emptyText);
		emptyWidget.addStyleName(style.empty());
		table.setEmptyTableWidget(emptyWidget);

		tablesPanel.add(table);
		tables.add(table);
		// The raw CellTable stays in tables for resizing; callers get the wrapper.
		return CellTableWrapper.create(table);
	}

	@Override
	public void alert(String message)
	{
		Window.alert(message);
	}

	@UiHandler("emailEveryoneButton")
	void onEmailEveryoneButtonClick(ClickEvent e)
	{
		// Navigates the current window to the mailto URL only when one is set.
		if (!Strings.isNullOrEmpty(mailToEveryoneUrl))
		{
			Window.Location.assign(mailToEveryoneUrl);
		}
	}

	@UiHandler("pokeEveryoneButton")
	void onPokeEveryoneButtonClick(ClickEvent e)
	{
		// The presenter reports the outcome as a message, which is shown in a browser alert.
		presenter.pokeEveryone(new SuccessCallback<String>()
		{
			@Override
			public void onSuccess(String message)
			{
				alert(message);
			}
		});
	}

	@UiHandler("jiraTicketEveryoneButton")
	void onJiraTicketEveryoneButtonClick(ClickEvent e)
	{
		presenter.jiraTicketEveryone(new SuccessCallback<String>(){
			@Override
			public void onSuccess(String message){
				alert(message);
			}
		});
	}

	@UiHandler("iCalEveryoneButton")
	void onICalEveryoneButtonClick(ClickEvent e)
	{
		// No callback here; the presenter handles the iCal export itself.
		presenter.iCalEveryone();
	}

	@UiHandler("editButton")
	void onEditButtonClick(ClickEvent e)
	{
		// The presenter switches to edit mode, and setEditMode on this view is expected to follow
		// from it.
		presenter.setEditMode(true);
	}

	/**
	 * Resize columns to fit their contents. Ensure that all tables have columns sized
	 * proportionately according to their maximum width.
	 */
	@Override
	public void resizeColumns()
	{
		if (tables.isEmpty())
		{
			// nothing to do
			return;
		}

		// The column count of the first table is used for every table, so all tables are expected
		// to have the same columns.
		final int numCols = tables.get(0).getColumnCount();

		// Clean out all of the previous cell widths, so they don't interfere with subsequent measurements
		for (CellTable<?> table : tables)
		{
			// Clear any previously-set inline styles
			for (int col = 0; col < numCols; col++)
			{
				table.clearColumnWidth(col);
			}

			// Clean out extra columns, in case the previous run added them
			NodeList<TableColElement> colElements = getColElements(table);
			while (colElements.getLength() > numCols)
			{
				// The child list is live, so removing the item at index numCols moves the next
				// extra col into that slot until only numCols remain.
				colElements.getItem(numCols).removeFromParent();
			}

			// Reset the overall table style, and flush layout
			table.setWidth("auto");
			// Auto width and a flush make the measurements below reflect each cell's natural
			// content width instead of the previous percentages.
			table.flush();
		}

		int[] maxWidths = new int[numCols];
		// Starting at 1 gives each column a minimum, and keeps totalWidth above zero even when
		// every table is empty.
		Arrays.fill(maxWidths, 1);

		// Resize to fit the tables
		for (int col = 0; col < numCols; col++)
		{
			for (CellTable<?> table : tables)
			{
				if (table.getVisibleItemCount() == 0)
				{
					// Do not consider the widths from empty tables
					continue;
				}

				TableElement tableElement = TableElement.as(table.getElement());

				// Looks at the header section and every body section of the table.
				for (TableSectionElement sectionElement : Iterables.concat(
						Collections.singleton(tableElement.getTHead()),
						WebClientUtils.asList(tableElement.getTBodies())))
				{
					if (sectionElement.equals(table.getTableLoadingSection()))
					{
						// Do not consider the table loading indicator
						continue;
					}

					// Use the widths from the first row of each section
					NodeList<TableRowElement> rows = sectionElement.getRows();
					TableRowElement rowElement = rows.getItem(0);
					TableCellElement cellElement = rowElement.getCells().getItem(col);

					// The widest first-row cell in any section or table decides the column's
					// width.
					maxWidths[col] = Math.max(maxWidths[col], cellElement.getOffsetWidth());
				}
			}
		}

		// Convert everything to relative percentages: this allows the table to change in width later
		int totalWidth = 0;
		for (int col = 0; col < numCols; col++)
		{
			totalWidth += maxWidths[col];
		}

		for (int col = 0; col < numCols; col++)
		{
			// Example: widths 50, 150 and 200 (total 400) become 13, 38 and 50 percent, since 12.5
			// and 37.5 round up.
			maxWidths[col] = Math.round((float) maxWidths[col] / totalWidth * 100);
		}

		// Resize the tables to the computed widths
		for (CellTable<?> table : tables)
		{
			// Removes the "auto" width set during measurement before the percentage widths are
			// applied.
			table.getElement().getStyle().clearWidth();
			for (int col = 0; col < numCols; col++)
			{
				// PCT's type string is "%", so a value of 38 gives "38%".
				table.setColumnWidth(col, maxWidths[col] + com.google.gwt.dom.client.Style.Unit.PCT.getType());
			}
		}
	}

	private NodeList<TableColElement> getColElements(CellTable<?> table)
	{
		// getTagName returns HTML tag names in upper case, so the comparison uses "COLGROUP".
		String colgroupTag = "colgroup".toUpperCase();
		for (Node child : WebClientUtils.asList(TableElement.as(table.getElement())
				.getChildNodes()))
		{
			if (Element.is(child) && colgroupTag.equals(Element.as(child).getTagName()))
			{
				// The double cast reinterprets the colgroup's child nodes as a list of col
				// elements.
				return (NodeList<TableColElement>) (Object) TableColElement.as(Element
						.as(child)).getChildNodes().cast();
			}
		}

		// Thrown when the table has no colgroup child, since the column widths cannot then be
		// cleared.
		throw new RuntimeException("CellTable missing <colgroup>");
	}
}
