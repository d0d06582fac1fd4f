/*
 * Builds a GET form for paging through a list. It has an optional items-per-page select that
 * submits on change, a previous button, a page-number field limited to 1..maxPageNumber, and a
 * next button. The two buttons never submit the form. Their click handlers go to the current URL
 * with its pageNumber parameter rewritten to the neighbouring page, clamped at the first and last
 * page. calculateMaxPageNumber works out the page count that the constructor takes as
 * maxPageNumber.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public class PaginatorForm extends Form
{
	private final InputSelect<IDropDownItem> itemsPerPage;
	private final InputButton prevButton;
	private final InputButton nextButton;
	private final InputInteger pageNumber;

	public static class Fields
	{
		public static final String ITEMS_PER_PAGE = "itemsPerPage";
		public static final String PAGE_NUMBER = "pageNumber";
		public static final String PREVIOUS_PAGE_BUTTON = "previousPageButton";
		public static final String NEXT_PAGE_BUTTON = "nextPageButton";
	}

	public PaginatorForm(String name, Integer currentPage, Integer maxPageNumber, Integer itemsPerPageValue, Integer itemsTotalNumber, boolean includeItemsPerPage, String currentURL)
	{
		super(name);
		setMethod("GET");
		setHasRevert(false);
		setHasSubmit(false);
		setScrollPreserved(true);

		itemsPerPage = new InputSelect<>();
		itemsPerPage.setName(Fields.ITEMS_PER_PAGE);
		itemsPerPage.setTitle("Items per page");
		itemsPerPage.addItem(new DropDownItem("10", "10"));
		itemsPerPage.addItem(new DropDownItem("50", "50"));
		itemsPerPage.addItem(new DropDownItem("100", "100"));
		itemsPerPage.addItem(new DropDownItem("500", "500"));
		itemsPerPage.addItem(new DropDownItem("1000", "1000"));
		// The "Show all" option's value is the total item count, so choosing it makes one page
		// hold every item.
		itemsPerPage.addItem(new DropDownItem(itemsTotalNumber.toString(), "Show all"));
		itemsPerPage.setDefaultValue(itemsPerPageValue.toString());
		itemsPerPage.setSubmitOnChange(true);
		if (includeItemsPerPage)
			addInput(itemsPerPage);

		prevButton = new InputButton();
		prevButton.setName(Fields.PREVIOUS_PAGE_BUTTON);
		prevButton.setTitle("Prev");
		prevButton.setCssClass("Button");
		// The target URL is escaped before it goes inside the single-quoted JavaScript literal, so
		// quotes or angle brackets in it cannot end the string or the attribute.
		prevButton.setOnClick("location.href='" + escapeJavaScriptString(changePageNumberParam(currentURL, getDecrementedPageNumber(currentPage))) + "'; return false;");
		prevButton.setButtonType(InputButton.BUTTON_TYPE.BUTTON);
		prevButton.setValue("<");
		addInput(prevButton);

		pageNumber = new InputInteger();
		pageNumber.setName(Fields.PAGE_NUMBER);
		pageNumber.setTitle("Pages 1..." + maxPageNumber);
		pageNumber.setMinLength(1);
		pageNumber.setMaxLength(5);
		pageNumber.setMinValue(1);
		pageNumber.setMaxValue(maxPageNumber);
		pageNumber.setWidth(4);
		pageNumber.setValue(currentPage.toString());
		addInput(pageNumber);

		nextButton = new InputButton();
		nextButton.setName(Fields.NEXT_PAGE_BUTTON);
		nextButton.setTitle("Next");
		nextButton.setCssClass("Button");
		// On the last page the next target is the current page itself: currentPage 5 with
		// maxPageNumber 5 gives pageNumber=5. equals is used because both values are Integer
		// objects.
		nextButton.setOnClick("location.href='" + escapeJavaScriptString(changePageNumberParam(currentURL, getIncrementedPageNumber(currentPage, currentPage.equals(maxPageNumber)))) + "'; return false;");
		nextButton.setButtonType(InputButton.BUTTON_TYPE.BUTTON);
		nextButton.setValue(">");
		addInput(nextButton);
	}

	/**
	 * Ceiling division: 25 items at 10 per page gives 2 + 1 = 3 pages, while 20 items gives
	 * exactly 2. Zero items still yields one page, so the page field's range 1..max stays
	 * non-empty. An itemsPerPage of zero with a non-zero total throws ArithmeticException.
	 */
	public static Integer calculateMaxPageNumber(int itemsPerPage, int usersTotal)
	{
		if (usersTotal == 0)
			return 1;
		return (usersTotal / itemsPerPage) + (usersTotal % itemsPerPage > 0 ? 1 : 0);
	}

	private String changePageNumberParam(String url, Integer newPageNumberValue)
	{
		// Rewrites every pageNumber=<digits> match. A URL without that parameter is returned
		// unchanged, so the buttons then reload the same address.
		return url.replaceAll("pageNumber=\\d+", "pageNumber="+newPageNumberValue);
	}

	private static String escapeJavaScriptString(String value)
	{
		// Control characters, backslash, both quotes, angle brackets, ampersand and the two
		// Unicode line and paragraph separators become four-digit hex escapes; for example, a
		// single quote becomes the escape for 0027. Every other character is copied as is.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private Integer getIncrementedPageNumber(Integer currentPageNumber, boolean currentPageEqualsMaxPage)
	{
		return currentPageEqualsMaxPage ? currentPageNumber : currentPageNumber + 1;
	}

	private Integer getDecrementedPageNumber(Integer currentPageNumber)
	{
		// Clamps at page 1: current page 3 gives 2, and page 1 or any non-positive page gives 1.
		return currentPageNumber - 1 > 0 ? currentPageNumber - 1 : 1;
	}

}
