/*
 * Pairs two date inputs, named lo and hi, into one range filter with a shared time zone, where
 * each side may be left blank. getSubInputs hands both to the multi-input base, and
 * printFormElement lays them out as three inline blocks: low, an ellipsis, then high. getLow and
 * getHigh read each side back as a Date, which is null when that side is blank or does not parse.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class InputDateFilter extends AbstractInputMulti {
	private final InputDate low;
	private final InputDate high;

	public InputDateFilter(TimeZone timezone) {
		low = new InputDate(timezone);
		low.setName("lo");
		low.setBlankAllowed(true);
		low.setDefaultValue("");
		high = new InputDate(timezone);
		high.setName("hi");
		high.setBlankAllowed(true);
		high.setDefaultValue("");
	}

	/**
	 * Both sides are built with the same zone, so reading it from high gives the same result as
	 * reading it from low.
	 */
	public TimeZone getTimeZone() {
		return high.getTimeZone();
	}

	public Date getLow() {
		return low.getValueAsDate();
	}

	public Date getHigh() {
		return high.getValueAsDate();
	}

	@Override
	protected List<IFormInput> getSubInputs() {
		return Arrays.asList(low, high);
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
		out.print("<div class=\"x-block-to-inline\">");
		low.printFormElement(container, out);
		out.print("</div><div class=\"x-block-to-inline\">&nbsp;...&nbsp;</div><div class=\"x-block-to-inline\">");
		high.printFormElement(container, out);
		out.println("</div>");
	}

	/**
	 * Visual nicety during initialization.
	 * 
	 * @param lowDate
	 * @param highDate
	 */
	public void setValues(Date lowDate, Date highDate) {
		// A null bound is written as the empty string, which getLow or getHigh then reads back as
		// null.
		if (lowDate != null)
			low.setValue(lowDate);
		else
			low.setValue("");
		if (highDate != null)
			high.setValue(highDate);
		else
			high.setValue("");
	}
}
