/*
 * Renders a two-list multi-select form element. The left list holds paged, optionally filtered
 * available items, the middle column holds add and remove buttons, and the right list holds paged,
 * optionally filtered current items. Each page and total comes from the caller-supplied functions,
 * which are fed the offsets, filter strings and hide-disabled flag kept in the fields, so setters
 * and moveToPage calls must run before printing to affect the output. printFormElement lays out
 * the three columns, and printAvailableItems and printCurrentItems each build a filter block, a
 * select and a pagination bar through printOptions and printPagination. All interaction goes
 * through inline handlers that call client-side script functions with ids derived from getName(),
 * an Action value and the url.
 */
package com.welvitro.html.form;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.collections.Pair;
import com.welvitro.collections.Triplet;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.InputMultiSelectTwoPaginationModel.Action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputMultiSelectTwoPaginationPanel<I extends IDropDownItem> extends InputMultiSelect<I> {
	protected static final String DEFAULT_HEIGHT = "150px";
	protected static final String DEFAULT_WIDTH = "500px";

	private final String pluralItemLabel;
	private boolean showAvailableFilter = false;
	private boolean showCurrentFilter = false;
	private boolean showHideDisabledFilter = false;
	/**
	 * Returns one page of available items for (offset, filter text, hide-disabled flag); the
	 * offset is an item index, not a page number.
	 */
	private final Function<Triplet<Integer, String, Boolean>, List<I>> availableListFunc;
	/**
	 * Returns one page of current items for (offset, filter text); the current side has no
	 * hide-disabled input.
	 */
	private final Function<Pair<Integer, String>, List<I>> currentListFunc;
	/**
	 * Total available items for (filter text, hide-disabled flag); printPagination uses it for the
	 * page count and the "of N" label, so it should agree with what availableListFunc pages
	 * through.
	 */
	private final Function<Pair<String, Boolean>, Integer> availableCountFunc;
	private final Function<String, Integer> currentCountFunc;
	private final Supplier<String> addItemsToCurrent;
	private final Supplier<String> removeItemsFromCurrent;
	/**
	 * Index of the first item shown in each list, set by moveToPageAvailable and
	 * moveToPageCurrent; both start at 0.
	 */
	private int availableOffset;
	private int currentOffset;
	private String availableFilterStr;
	private String currentFilterStr;
	private boolean hideDisabled;
	private String url;
	/**
	 * Page size used to turn page numbers into offsets here and offsets back into pages in
	 * printPagination; it must be positive, since zero makes those divisions throw
	 * ArithmeticException.
	 */
	private int itemsPerPage;

	public void setAvailableFilterStr(String availableFilterStr) {
		this.availableFilterStr = availableFilterStr;
	}

	public void setCurrentFilterStr(String currentFilterStr) {
		this.currentFilterStr = currentFilterStr;
	}

	public void setHideDisabled(boolean hideDisabled) {
		this.hideDisabled = hideDisabled;
	}

	public void moveToPageAvailable(int pageNumber) {
		// Negative page numbers clamp to the first page, and no upper bound is applied; for
		// example, page 2 at 25 per page gives offset 50.
		this.availableOffset = pageNumber < 0 ? 0 : pageNumber * itemsPerPage;
	}

	public void moveToPageCurrent(int pageNumber) {
		this.currentOffset = pageNumber < 0 ? 0 : pageNumber * itemsPerPage;
	}


	public InputMultiSelectTwoPaginationPanel(String pluralItemLabel,
			final Function<Triplet<Integer, String, Boolean>, List<I>> availableListFunc,
			final Function<Pair<Integer, String>, List<I>> currentListFunc,
			final Function<Pair<String, Boolean>, Integer> availableCountFunc,
			final Function<String, Integer> currentCountFunc, final Supplier<String> addItemsToCurrent,
			final Supplier<String> removeItemsFromCurrent, String url, int itemsPerPage) {
		this.pluralItemLabel = pluralItemLabel;
		this.availableListFunc = availableListFunc;
		this.availableCountFunc = availableCountFunc;
		this.currentCountFunc = currentCountFunc;
		this.currentListFunc = currentListFunc;
		this.url = url;
		this.itemsPerPage = itemsPerPage;
		this.addItemsToCurrent = addItemsToCurrent;
		this.removeItemsFromCurrent = removeItemsFromCurrent;

	}

	/**
	 * Delegates to the supplier given to the constructor and returns whatever string it produces.
	 */
	public String addItemsToCurrent() {

		return addItemsToCurrent.get();
	}

	public String removeItemsFromCurrent() {
		return removeItemsFromCurrent.get();
	}

	public void setShowAvailableFilter(boolean show) {
		this.showAvailableFilter = show;
	}

	public void setShowCurrentFilter(boolean show) {
		this.showCurrentFilter = show;
	}

	public void setShowHideDisabledfilter(boolean show) {
		this.showHideDisabledFilter = show;
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
		// Lays out one header row and one content row: the available list in a div whose id is the
		// available select id plus "_container", the move buttons, and then the current list in
		// its own container.
		out.println("<table class=\"Layout x-multi-select\">");
		{
			out.println("<tr>");
			{
				out.println("<td>Available " + pluralItemLabel + "</td><td>&nbsp;</td><td>Current " + pluralItemLabel
						+ "</td>");
			}
			out.println("</tr>");
			out.println("<tr>");

			out.println("<td>");
			out.print("<div id=\"" + getAvailableItemsSelectId() + "_container\">");
			printAvailableItems(out);
			out.print("</div>");
			out.println("</td>");
			out.println("<td>");
			{
				printButtons(out);
			}
			out.println("</td>");
			out.println("<td>");
			out.print("<div id=\"" + getCurrentItemsSelectId() + "_container\">");
			printCurrentItems(out);
			out.print("</div>");

			out.println("</td>");
			out.println("</tr>");
		}
		out.println("</table>");
	}

	/**
	 * Every element id derives from getName(). The current select uses the bare name, the
	 * available select adds "_available", and the filter and checkbox ids build on those, so the
	 * ids passed to client handlers match the rendered elements.
	 */
	private final String getAddButtonId() {
		return getName() + "_add";
	}

	private final String getAddAllButtonId() {
		return getName() + "_addAll";
	}

	private final String getRemoveButtonId() {
		return getName() + "_remove";
	}

	private final String getRemoveAllButtonId() {
		return getName() + "_removeAll";
	}

	private final String getOptionIdPrefix() {
		return getName() + "Option";
	}

	private final String getCurrentItemsSelectId() {
		return getName();
	}

	private final String getAvailableItemsSelectId() {
		return getName() + "_available";
	}

	private final String getAvailableItemsFilterId() {
		return getAvailableItemsSelectId() + "_filter";
	}

	private final String getCurrentItemsFilterId() {
		return getCurrentItemsSelectId() + "_filter";
	}

	private final String getHideDisabledFilterId() {
		return getAvailableItemsSelectId() + "_disabled_filter";
	}

	public void printAvailableItems(HtmlWriter out) throws IOException {
		StringBuilder availableItemsBuilder = new StringBuilder();
		// The filter block appears only when showAvailableFilter is on, and the hide-disabled
		// checkbox is nested inside it, so showHideDisabledFilter alone renders nothing.
		if (this.showAvailableFilter) {
			availableItemsBuilder.append("<div class='multi-select-filter'>");
			// filter input for available items
			availableItemsBuilder.append("<div class='filter-input'>");
			availableItemsBuilder
					.append("<input type='text' class='x-form-text x-form-field' placeholder='<Type to filter>' ");
			availableItemsBuilder.append(" id='" + getAvailableItemsFilterId() + "' ");
			availableItemsBuilder
					.append(" onkeyup=\"return filterOptions(event, '"
							+ getName()
							+ "', '"
							+ getAvailableItemsSelectId()
							+ "', '"
							+ Action.FILTER_AVAILABLE
							+ "' , "
							+ "'"
							+ getAvailableItemsFilterId()
							+ "', '"
							+ getHideDisabledFilterId()
							+ "', '"
							+ this.url
							+ "');\" ");
			// Returning false for Enter (key code 13) cancels that keypress, so the text field
			// does not submit the surrounding form; filtering is driven from onkeyup instead.
			availableItemsBuilder.append(" onkeypress='return event.keyCode != 13;' ");
			// The stored filter text is written back, attribute-encoded, only when it is
			// non-empty; StringUtils.isEmpty treats null and "" alike.
			availableItemsBuilder
					.append(StringUtils.isEmpty(this.availableFilterStr) ? "" : " value='"
							+ ESAPI.encoder().encodeForHTMLAttribute(this.availableFilterStr) + "'");
			availableItemsBuilder.append(">");
			availableItemsBuilder.append("</input>");
			availableItemsBuilder.append("</div>");

			// Checkbox, hide disabled items
			if (this.showHideDisabledFilter) {
				availableItemsBuilder.append("<div class='hide-input'>");

				availableItemsBuilder.append("<input type='checkbox'  id='" + getHideDisabledFilterId() + "' ");
				// The checkbox reflects the server-side hideDisabled value, which is also passed
				// to the list and count functions below.
				availableItemsBuilder.append(this.hideDisabled ? " checked='checked' " : "");
				availableItemsBuilder
						.append(" onChange=\"return hideDisabled('" + getName() + "', '" + getAvailableItemsSelectId()
								+ "', '" + Action.HIDE_DISABLED + "', '" + getAvailableItemsFilterId() + "', '"
								+ getHideDisabledFilterId() + "', '" + this.url + "');\" ");
				availableItemsBuilder.append(" >");
				availableItemsBuilder.append("Hide Disabled " + this.pluralItemLabel);
				availableItemsBuilder.append("</input>");
				availableItemsBuilder.append("</div>");

			}
			availableItemsBuilder.append("</div>");
		}
		// The same offset, filter and hide-disabled values feed both this page fetch and the count
		// passed to printPagination, so the list and its pagination bar describe one result set.
		List<I> availableItems = new ArrayList<I>(this.availableListFunc.apply(new Triplet<Integer, String, Boolean>(
				this.availableOffset, this.availableFilterStr, this.hideDisabled)));
		availableItemsBuilder
				.append("<select multiple class='x-form-field' style='height: 150px; width: 500px' ");
		availableItemsBuilder.append(" id='" + getAvailableItemsSelectId() + "' ");
		// Read-only mode disables the select itself; the move buttons are disabled separately in
		// printMoveButtonRow.
		if (isReadOnly()) {
			availableItemsBuilder.append(" disabled ");
		}
		availableItemsBuilder.append(">");

		printOptions(availableItemsBuilder, availableItems);
		availableItemsBuilder.append("</select>");
		printPagination(availableItemsBuilder, this.availableOffset, this.availableCountFunc.apply(new Pair<String,Boolean>(this.availableFilterStr, this.hideDisabled)),
				Action.MOVETOPAGE_AVAILABLE, getAvailableItemsSelectId());

		out.print(availableItemsBuilder.toString());
	}

	public void printCurrentItems(HtmlWriter out) throws IOException {
		// The current list is fetched before its filter block is built and is filtered by text
		// only.
		List<I> currentItems = new ArrayList<I>(this.currentListFunc.apply(new Pair<Integer, String>(
				this.currentOffset, this.currentFilterStr)));
		StringBuilder currentItemsBuilder = new StringBuilder();
		if (this.showCurrentFilter) {
			currentItemsBuilder.append("<div class='multi-select-filter'>");
			// filter input for current items
			currentItemsBuilder.append("<div class='filter-input'>");
			currentItemsBuilder
					.append("<input type='text' class='x-form-text x-form-field' placeholder='<Type to filter>' ");
			currentItemsBuilder.append(" id='" + getCurrentItemsFilterId() + "' ");
			currentItemsBuilder
					.append(" onkeyup=\"return filterOptions(event, '"
							+ getName()
							+ "', '"
							+ getCurrentItemsSelectId()
							+ "', '"
							+ Action.FILTER_CURRENT
							+ "' , "
							+ "'"
							+ getCurrentItemsFilterId()
							+ "', '"
							+ getHideDisabledFilterId()
							+ "', '"
							+ this.url
							+ "');\" ");
			currentItemsBuilder.append(" onkeypress='return event.keyCode != 13;' ");
			currentItemsBuilder
					.append(StringUtils.isEmpty(this.currentFilterStr) ? "" : " value='"
							+ ESAPI.encoder().encodeForHTMLAttribute(this.currentFilterStr) + "'");
			currentItemsBuilder.append(">");
			currentItemsBuilder.append("</input>");
			currentItemsBuilder.append("</div>");
			// End filter for current items
			currentItemsBuilder.append("</div>");
		}

		// The select id is getName() itself, the same value getCurrentItemsSelectId returns and
		// passes to the handlers.
		currentItemsBuilder.append("<select class='x-form-field' ");

		currentItemsBuilder.append(" id='" + getName() + "' ");
		currentItemsBuilder.append(" multiple ");
		// These constants hold the same height and width that are written literally into the
		// available select's style.
		currentItemsBuilder.append(" style='height:" + DEFAULT_HEIGHT + "; width: " + DEFAULT_WIDTH + "; '");
		if (isReadOnly()) {
			currentItemsBuilder.append(" disabled ");
		}
		currentItemsBuilder.append(">");
		printOptions(currentItemsBuilder, currentItems);
		currentItemsBuilder.append("</select>");
		printPagination(currentItemsBuilder, this.currentOffset,
				this.currentCountFunc.apply(this.currentFilterStr), Action.MOVETOPAGE_CURRENT,
				getCurrentItemsSelectId());
		out.print(currentItemsBuilder.toString());

	}

	private void printPagination(StringBuilder builder, int offset, int countItems, Action action, String srcId)
			throws IOException {
		// Pages are zero-based. With 25 items per page, offset 50 and 60 items give curPage 2 and
		// maxPage (60 - 1) / 25 = 2, so prevPage is 1 and nextPage is -1, which marks Next as
		// unavailable.
		int curPage = offset / this.itemsPerPage;
		int maxPage = (countItems - 1) / this.itemsPerPage;
		int prevPage = curPage > 0 ? curPage - 1 : -1;
		int nextPage = curPage < maxPage ? curPage + 1 : -1;

		builder.append("<div class='pagination'>");
		// When everything fits on one page (maxPage 0), no hidden inputs or page buttons are
		// written, only the count info. An empty list also lands here, because (0 - 1) / n
		// truncates to 0.
		if (maxPage > 0) {
			// Hidden inputs keyed by srcId carry the zero-based current and last page numbers for
			// client script.
			builder.append("<input type='hidden' id='" + srcId + "_curPage" + "' value='" + curPage + "' />");
			builder.append("<input type='hidden' id='" + srcId + "_maxPage" + "' value='" + maxPage + "' />");

			builder.append("<div class='pagination_left'>");

			// pagination buttons
			addPaginationBtn(builder, srcId, action, "Prev", prevPage, prevPage >= 0, false);
			// With up to 10 pages, every page gets a button; labels are one-based while pageNumber
			// stays zero-based.
			if (maxPage < 10) {
				for (int i = 0; i <= maxPage; i++) {
					addPaginationBtn(builder, srcId, action, String.valueOf(i + 1), i, true, curPage == i);
				}
			} else {
				// Near the start, the bar shows pages 1 to 5, an ellipsis and the last page; for
				// example, curPage 2 with maxPage 20 shows 1 2 3 4 5 … 21.
				if (curPage < 5) {
					for (int i = 0; i < 5; i++) {
						addPaginationBtn(builder, srcId, action, String.valueOf(i + 1), i, true, curPage == i);
					}
					builder.append("<span class='paginationBtn'>...</span>");
					addPaginationBtn(builder, srcId, action, String.valueOf(maxPage + 1), maxPage, true, curPage == maxPage);
				} else if (curPage > maxPage - 5) {
					addPaginationBtn(builder, srcId, action, String.valueOf(1), 0, true, curPage == 0);
					builder.append("<span class='paginationBtn'>...</span>");
					for (int i = maxPage - 5; i <= maxPage; i++) {
						addPaginationBtn(builder, srcId, action, String.valueOf(i + 1), i, true, curPage == i);
					}
				} else {
					// In the middle, the bar shows the first page, the previous, current and next
					// pages, and the last page, with ellipses between; for example, curPage 10
					// with maxPage 20 shows 1 … 10 11 12 … 21, with 11 selected.
					addPaginationBtn(builder, srcId, action, String.valueOf(1), 0, true, curPage == 0);
					builder.append("<span class='paginationBtn'>...</span>");
					addPaginationBtn(builder, srcId, action, String.valueOf(curPage), curPage - 1, true,	false);
					addPaginationBtn(builder, srcId, action, String.valueOf(curPage + 1), curPage, true, true);
					addPaginationBtn(builder, srcId, action, String.valueOf(curPage + 2), curPage + 1, true, false);
					builder.append("<span class='paginationBtn'>...</span>");
					addPaginationBtn(builder, srcId, action, String.valueOf(maxPage + 1), maxPage, true, curPage == maxPage);
					}
			}

			// On the last page nextPage is -1, so the Next button is rendered with the disabled
			// class.
			addPaginationBtn(builder, srcId, action, "Next", nextPage, nextPage >= 0, curPage == nextPage);
			builder.append("</div>");
		}

		// items count info
		builder.append("<div class='pagination_right'>");
		// The range is one-based and capped at the total; for example, offset 50, 25 per page and
		// 60 items show "51 - 60 of 60".
		if (countItems > 0) {
			String itemInfo = offset + 1 + " - "
					+ Math.min(offset + this.itemsPerPage, countItems) + " of " + countItems;
			builder.append("<span>" + itemInfo + "</span>");
		}
		builder.append("</div>");

		builder.append("</div>");
	}

	private void addPaginationBtn(StringBuilder builder, String srcId, Action action, String value, int pageNumber,
			boolean enabled, boolean selected) throws IOException {

		builder.append("<span ");
		// The handler receives the zero-based page number as a quoted string, along with the
		// available filter and hide-disabled checkbox ids whichever list srcId names.
		builder.append(" onclick=\"moveToPage(this,'" + getName() + "', '" + srcId + "', '" + action + "', " + "'"
				+ pageNumber + "', '" + getAvailableItemsFilterId() + "', '" + getHideDisabledFilterId() + "', '"
				+ this.url + "');\" ");
		// The CSS classes mark state: disabled when the target page does not exist, selected for
		// the current page, and next or prev chosen by the label text.
		builder.append(" class='paginationBtn ");
		if (!enabled) {
			builder.append(" disabled ");
		}
		if (selected) {
			builder.append(" selected ");
		}
		if ("Next".equals(value)) {
			builder.append(" next ");
		}
		if ("Prev".equals(value)) {
			builder.append(" prev ");
		}
		builder.append("' >");
		builder.append(value);
		builder.append("</span>");

	}

	private void printOptions(StringBuilder builder, List<I> items) {
		for (I item : items) {
			// The option id uses the item's position in getItems() rather than its position on the
			// page, so ids stay stable across pages only as long as that list keeps its order.
			String id = getOptionIdPrefix() + getItems().indexOf(item);
			builder.append("<option ");
			builder.append(" id=\"" + id + "\" ");
			// Both the value and the visible text are HTML-encoded before being written into the
			// option.
			builder.append(" value=\"" + ESAPI.encoder().encodeForHTML(item.getValue()) + "\" ");
			builder.append(">");
			builder.append(ESAPI.encoder().encodeForHTML(getDisplayName(item)));
			builder.append("</option>");
		}
	}

	@Override
	protected int getSelectTagHeight() {
		// Reports a select height of at least 10, whatever the superclass returns.
		return Math.max(super.getSelectTagHeight(), 10);
	}

	private void printButtons(HtmlWriter out) throws IOException {

		String available = getAvailableItemsSelectId();
		String current = getCurrentItemsSelectId();

		StringBuilder buttonsBuilder = new StringBuilder();
		buttonsBuilder.append("<table class=\"Layout\">");
		// Add and Add All both send Action.ADD with the available select as the source, and the
		// moveAll flag tells them apart; the remove pair mirrors this on the current select.
		printMoveButtonRow(buttonsBuilder, getAddButtonId(), "Add >", available, Action.ADD, false);
		printMoveButtonRow(buttonsBuilder, getAddAllButtonId(), "Add All >>", available, Action.ADD, true);
		buttonsBuilder.append("<tr><td>&nbsp;</td></tr>");
		printMoveButtonRow(buttonsBuilder, getRemoveButtonId(), "< Remove", current, Action.REMOVE, false);
		printMoveButtonRow(buttonsBuilder, getRemoveAllButtonId(), "<< Remove All", current, Action.REMOVE, true);
		buttonsBuilder.append("</table>");
		out.print(buttonsBuilder.toString());
	}

	private void printMoveButtonRow(StringBuilder buttonsBuilder, String name, String label, String srcId, Action action,
			boolean moveAll) {

		buttonsBuilder.append("<tr><td><div class='buttonContainer'>");
		buttonsBuilder
				.append("<input type='button' class='Button' type='button' style='width:100%;' id='" + name + "' ");
		if (isReadOnly()) {
			buttonsBuilder.append(" disabled ");
		}
		buttonsBuilder.append(" onClick=\"");
		// The moveAll boolean is concatenated into the script as the string 'true' or 'false'.
		buttonsBuilder.append("moveSelectedOptions('" + getName() + "', '" + srcId + "', '" + action + "', '" + moveAll
				+ "' , " + "'" + this.url + "');");
		buttonsBuilder.append("\"");

		// The button label is HTML-encoded because labels such as "Add >" contain angle brackets.
		buttonsBuilder.append(" value='" + ESAPI.encoder().encodeForHTML(label) + "' >");
		buttonsBuilder.append("</div></td></tr>");

	}
}
