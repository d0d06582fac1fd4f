/*
 * Renders a single-scroll text diff as one HTML table in a focus panel inside a scroll panel, with
 * a shared progress indicator shown while loading. setDiff wraps the server's tbody HTML in a
 * table, hides the margin column until a conversation icon is set, and re-registers mouse handlers
 * on each call; null tears the table down. In over/under orientation, row lookups pair an add
 * section with the delete section that follows it. Selection, copy, elided-context and convo-icon
 * work is handed to the base view along with this view's table and panel.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.PagerFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.AbstractTextDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.ITextDiffStyle;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextInfo;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;
import com.welvitro.collections.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

@Singleton
public class SingleScrollTextDiffViewImpl extends AbstractTextDiffViewImpl<ISingleScrollTextDiffView, SingleScrollTextDiffActivity> implements
		ISingleScrollTextDiffView {
	/**
	 * CSS class added to the table only in side-by-side orientation.
	 */
	private static final String SINGLE_SCROLL_TABLE_CLASS = "single-scroll-table";

	private static final Logger LOGGER = Logger.getLogger(SingleScrollTextDiffViewImpl.class.getName());

	/**
	 * Static, so a single indicator is shared by every instance of this view.
	 */
	private static final ProgressIndicator PROGRESS_INDICATOR = new ProgressIndicator();

	private final FlowPanel basePanel = new FlowPanel();

	private final FocusPanel focusPanel = new FocusPanel();
	private final ScrollPanel scrollPanel = new ScrollPanel(focusPanel);

	/**
	 * Current diff table; null before the first diff and after setDiff(null).
	 */
	private TableElement table;

	/**
	 * Line number of the current selection, or null; tracked here instead of read from the DOM,
	 * and returned by getSelectedLine.
	 */
	private Integer selectedLine = null;

	private final PagerFactory.IPager pager = PagerFactory.getScrollPanelPager(scrollPanel);

	private void setElementIds() {
		basePanel.getElement().setId("single-scroll-text-file-diff-viewer-id");
	}

	/**
	 * Builds the widget tree: the progress indicator followed by the scroll panel, which holds the
	 * focus panel that later receives the diff table.
	 */
	public SingleScrollTextDiffViewImpl() {
		ITextDiffStyle diffStyle = RESOURCES.getDiffStyle();
		scrollPanel.addStyleName(diffStyle.scrollPanel());

		focusPanel.addStyleName(diffStyle.hideOutline());
		basePanel.add((Widget) PROGRESS_INDICATOR);
		basePanel.add(scrollPanel);
		initWidget(basePanel);
		setElementIds();
	}

	@Override
	public IReviewFileView.DiffHeaderType getHeaderType() {
		// Header type follows the presenter's current orientation.
		return presenter.getDiffOrientation().accept(new DiffOrientation.IDiffOrientationVisitor<IReviewFileView.DiffHeaderType>() {
			@Override public IReviewFileView.DiffHeaderType visitOverUnder() {return IReviewFileView.DiffHeaderType.OVER_UNDER;}
			@Override public IReviewFileView.DiffHeaderType visitSideBySide() {return IReviewFileView.DiffHeaderType.SIDE_BY_SIDE;}
		});
	}

	@Override
	public void setLoading(boolean loading) {
		// Shows either the progress indicator or the diff, never both.
		PROGRESS_INDICATOR.setVisible(loading);
		scrollPanel.setVisible(!loading);
	}

	/**
	 * Wraps the tbody HTML in an opening table tag from TEMPLATE and a literal closing tag, so the
	 * given HTML must be table content. The class list is the diff table style plus a space and
	 * the orientation class, for example the style followed by "single-scroll-table" in
	 * side-by-side orientation, or by an empty string in over/under.
	 */
	private void buildTableHtml(SafeHtml textDiff) {
		final ITextDiffStyle style = RESOURCES.getDiffStyle();
		final DiffOrientation orientation = presenter.getDiffOrientation();
		final String orientationStyle = orientation.accept(new DiffOrientation.IDiffOrientationVisitor<String>() {
			@Override public String visitSideBySide() {return SINGLE_SCROLL_TABLE_CLASS;}
			@Override public String visitOverUnder()  {return "";}
		});

		final SafeHtmlBuilder tableHtml = new SafeHtmlBuilder();
		tableHtml.append(TEMPLATE.openTable(style.textDiffTable() + " " + orientationStyle));
		tableHtml.append(textDiff);
		tableHtml.appendHtmlConstant("</table>");
		// Each call creates a new HTMLPanel for diffPanel, and the table reference is then taken
		// from it.
		diffPanel = new HTMLPanel(tableHtml.toSafeHtml());
		table = getTableElement(diffPanel);

		// The margin column starts hidden; setConvoIcon reveals it.
		table.addClassName("hide-margin-column");
		setMarginColumnVisibility(table, false);

		addCopyTextListener(table);

		// Setting the panel as the focus panel's widget replaces any previous diff.
		focusPanel.setWidget(diffPanel);
	}

	@Override
	public void setDiff(SafeHtml diff) {
		// Handlers for the previous diff are removed first, so repeated calls do not stack them.
		mouseEventsHandler.removeHandler();

		if (diff == null) {
			focusPanel.clear();
			diffPanel = null;
			table = null;
		} else {
			buildTableHtml(diff);
			
			mouseEventsHandler.add(super.setMouseDownHandlerForPanel(focusPanel));
			// The mouse-up handler needs the new table, so it is registered after buildTableHtml.
			mouseEventsHandler.add(super.setMouseUpHandlerForPanel(focusPanel, table));
		}
	}

	@Override
	protected TableRowElement getCorrespondingAfterRow(TableRowElement beforeRow) {
		if (presenter.getDiffOrientation() != DiffOrientation.OVER_UNDER)
			return super.getCorrespondingAfterRow(beforeRow);

		TableSectionElement section = getSection(beforeRow);
		if (!section.getClassName().contains(RESOURCES.getDiffStyle().deleteSection()))
			return super.getCorrespondingAfterRow(beforeRow);

		TableSectionElement prevSection = getPreviousSection(section);
		if (prevSection == null || !prevSection.getClassName().contains(RESOURCES.getDiffStyle().addSection()))
			return super.getCorrespondingAfterRow(beforeRow);

		int offset = beforeRow.getSectionRowIndex();
		NodeList<TableRowElement> prevRows = prevSection.getRows();
		if (offset > prevRows.getLength() - 1)
			offset = prevRows.getLength() - 1;
		return prevRows.getItem(offset);
	}
	
	@Override
	protected List<TableRowElement> getRowsForLine(TableElement table, int lineNumber) {
		if (presenter.getDiffOrientation() != DiffOrientation.OVER_UNDER)
			return super.getRowsForLine(table, lineNumber);

		TableRowElement row = getRowForLine(table, lineNumber);
		if (row == null)
			return null;
		
		TableSectionElement section = getSection(row);
		if (!section.getClassName().contains(RESOURCES.getDiffStyle().addSection()))
			return super.getRowsForLine(table, lineNumber);

		TableSectionElement nextSection = getNextSection(section);
		if (nextSection == null || !nextSection.getClassName().contains(RESOURCES.getDiffStyle().deleteSection()))
			return Collections.singletonList(row);

		int offset = row.getSectionRowIndex();
		List<TableRowElement> nextRows = WebClientUtils.asList(nextSection.getRows());
		if (section.getRows().getLength() == offset + 1) {
			return Lists.newArrayList(Iterables.concat(Collections.singleton(row),
							offset < nextRows.size() ?
									nextRows.subList(offset, nextRows.size()) : Collections.<TableRowElement>emptyList()));
		}
		
		if (offset < nextRows.size())
			return Arrays.asList(row, nextRows.get(offset));
		
		// A non-last add row past the end of the delete section has no partner.
		return Collections.singletonList(row);
	}


	@Override
	protected void doSetSelectedLine(int lineNumber, boolean reveal) {
		// The selection is applied to the table and also recorded in selectedLine.
		setSelectedLine(scrollPanel, table, lineNumber, reveal);
		selectedLine = lineNumber;
	}

	@Override
	protected void doClearSelectedLine() {
		clearSelectedLine(table);
		selectedLine = null;
	}

	@Override
	protected Integer getSelectedLine(TableElement table) {
		// Ignores the table argument and returns the tracked line.
		return selectedLine;
	}

	@Override public int maxAfterLine() {return getLastIdFromRows(table);}
	
	@Override
	protected SafeHtml getAfterTextContent(int lineNumber) {
		// Valid only side by side; the display order picks text column 2 or 4.
		assert presenter.getDiffOrientation() == DiffOrientation.SIDE_BY_SIDE;
		int textColumn = presenter.getDisplayOrder().getAfter(2, 4);

		return getTextContent(lineNumber, textColumn);
	}
	
	@Override
	protected SafeHtml getBeforeTextContent(int lineNumber) {
		assert presenter.getDiffOrientation() == DiffOrientation.SIDE_BY_SIDE;
		int textColumn = presenter.getDisplayOrder().getBefore(2, 4);

		return getTextContent(lineNumber, textColumn);
	}

	/**
	 * Returns the inner HTML of the text cell in the line's row, or null when no row carries that
	 * line; textColumn must exist in that row.
	 */
	private SafeHtml getTextContent(int lineNumber, int textColumn) {
		TableRowElement row = getRowForLine(table, lineNumber);
		if (row == null)
			return null;
		
		TableCellElement cell = row.getCells().getItem(textColumn);
		// Wrapped without escaping so the cell's markup is kept as HTML.
		return SafeHtmlUtils.fromTrustedString(cell.getInnerHTML());
	}

	@Override
	public void setConvoIcon(int lineNumber, FileConvoState state) {
		// Reveals the margin column that buildTableHtml hid, before placing the icon.
		setMarginColumnVisibility(table, true);
		setConvoIcon(0, table, lineNumber, state);
	}

	@Override
	public void removeConvoIcon(int lineNumber) {
		// Does nothing when no diff is loaded.
		if (table == null)
			return;
		
		removeConvoIcon(table, lineNumber);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<Pair<ElidedContextInfo, IElidedContextView>> createElidedContextWidgets() {
		// The raw List cast converts the base result to this interface's pair element type.
		return (List) super.createElidedContextWidgets(diffPanel, "");
	}

	/**
	 * These delegates cast to ElidedContextViewImpl, so passing any other IElidedContextView type
	 * throws ClassCastException.
	 */
	@Override public void remove(IElidedContextView elidedContextView) {super.remove((ElidedContextViewImpl) elidedContextView, diffPanel);}
	@Override public void replace(IElidedContextView elidedContextView, SafeHtml tbodysHtml) {super.replace((ElidedContextViewImpl) elidedContextView, tbodysHtml);}
	@Override public void insert(IElidedContextView elidedContextView, boolean insertBefore, SafeHtml tbodyHtml) {super.insert((ElidedContextViewImpl) elidedContextView, insertBefore, tbodyHtml);}
	@Override public PagerFactory.IPager getPager() {return pager;}
}
