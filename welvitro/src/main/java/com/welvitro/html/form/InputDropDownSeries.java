/*
 * Renders a cascade of linked select elements, one for each '|'-separated part of the name, all
 * fed from one shared set of value strings. The constructor fills that set from the items' display
 * names. printFormElement may add the review's stored value to the set, emits the set as a JSON
 * array under SmartBear.util.HCF.values, and builds the selects. It then calls client-side helpers
 * to fill the first level and restore a selection. Only the last select carries the form name, so
 * its choice is what gets submitted, and getSelectItem maps that value back to an item by display
 * name.
 */
package com.welvitro.html.form;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.impl.CustomFieldServerDMFactory;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.Separator;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * Encapsulates a series of matched drop-down elements.
 */
public class InputDropDownSeries extends InputBase implements IFormInput {
	/**
	 * Splits the input name into one title per drop-down level; e.g. the name "Region|Country"
	 * yields two titles and two selects.
	 */
	private static final Splitter splitter = Splitter.on('|');
	String name;
	/**
	 * A set, so a repeated display name is kept once, and the emitted array follows the hash set's
	 * order rather than the item order.
	 */
	Set<String> values;

	List<? extends IDropDownItem> items;
	private boolean valueRequired = false;

	private boolean includeNullItem = false;

	/**
	 * Items are fetched once, with getDropDownItems(true), and the value set built from their
	 * display names is reused by every render of this input.
	 */
	public InputDropDownSeries(String name, MetaDataDescription treeSelect) {
		this.name = name;
		items = treeSelect.getDropDownItems(true);
		values = Sets.newHashSet();
		for (IDropDownItem item : items) {
			String title = item.getDisplayName();
			values.add(title);
		}
	}

	/**
	 * Compares the current value with each display name by exact equality and returns the first
	 * match; it returns null when nothing is selected or no name matches.
	 */
	public IDropDownItem getSelectItem() {
		String selected = getValue();
		if (selected == null)
			return null;

		for (IDropDownItem item : items) {
			if (selected.equals(item.getDisplayName()))
				return item;
		}

		return null;
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
		Review review = container.getReview();
		String cValue = getDefaultValue();
		// When a review is present, the stored default is replaced by the review's custom-field
		// values for this name, joined with '|'. Only the user-visible field descriptions of the
		// review's template are passed to the factory. A non-empty result is added to the value
		// set, so the emitted array includes it.
		if (review != null) {
			HashMap<String, HashSet<String>> customFieldValues = new CustomFieldServerDMFactory(
					Product.current.getProductBuild()).getValues(
					Iterables.filter(review.getTemplate().getReviewFieldDescriptions(true),
							MetaDataUtilities.USER_VISIBLE_PREDICATE), review.getUserDefinedFields(), null);
			HashSet<String> customFieldValue = customFieldValues.get(name);
			cValue = StringUtils.join(customFieldValue.iterator(), '|');
			if (cValue != null && !cValue.isEmpty())
				values.add(cValue);
		}

		Encoder encoder = ESAPI.encoder();
		// one title part for each drop-down level
		List<String> titleParts = Lists.newArrayList(splitter.split(name));
		// bang out the data
		out.printJavaScriptStart();
		// The name is JavaScript-encoded before it is used as the key. The same reference string
		// is reused in the onchange handlers and in the initialization script, so every select
		// reads one array.
		String valueSetName = encoder.encodeForJavaScript(name);
		String valueSetReference = "SmartBear.util.HCF.values['" + valueSetName + "']";
		out.print(valueSetReference).print(" = ");
		JsonWriter jsw = new JsonWriter(out.getWriter());
		jsw.printArray(values.toArray());
		out.println();
		out.printJavaScriptEnd();
		// set up one drop down for each element

		out.println("<table>").println("<tr>"); // title row
		for (String titlePart : titleParts)
			out.print("<td>").print(encoder.encodeForHTML(titlePart)).print("</td>");
		out.println("</tr>\n<tr>"); // drop downs
		// Every select but the last gets an onchange handler that passes resetDropDowns its own
		// id, the ids of all later levels and the shared array. With three levels, select 0 lists
		// 1 and 2, select 1 lists 2, and select 2 gets the form name instead.
		for (int i = 0; i < titleParts.size(); i++) {
			out.print("<td>");
			String attrEncodedId = encoder.encodeForHTMLAttribute(selectId(i));
			out.print("<select id='" + attrEncodedId + "'");
			if (i < titleParts.size() - 1) {
				// select sets all following selects
				out.print(" onchange=\"SmartBear.util.HCF.resetDropDowns('" + attrEncodedId + "',[");
				Separator comma = new Separator(",");
				for (int j = i + 1; j < titleParts.size(); j++) {
					String id = encoder.encodeForHTMLAttribute(selectId(j));
					out.print(comma + "'" + id + "'");
				}
				// Double quotes in the reference become single quotes, because the handler sits
				// inside a double-quoted attribute.
				out.print("]," + valueSetReference.replace('"', '\'') + ")\"");
			} else { // hot field, so put name here
				out.println(" name='" + Strings.toJavaIdentifier(name) + "'");
			}
			out.println(" /></td>");
		}
		// Closes the select row and adds an empty row before ending the table.
		out.println("</tr>").println("<tr>");
		out.println("</tr>").println("</table>");
		// fill in initial selection
		out.printJavaScriptStart();
		out.println("(function(){");
		// The first level gets its options from nextFilterSet with an empty prefix.
		// setSelectedValue then restores choices across all levels, but only when the default or
		// review value is not blank. A submitted value, if present, wins over that default.
		out.println("var initialOpts = SmartBear.util.HCF.nextFilterSet('',"
				+ valueSetReference
				+ ");");
		out.println("SmartBear.util.HCF.setOptions('" + encoder.encodeForJavaScript(selectId(0)) + "', initialOpts);");

		String defaultValue = cValue;
		if (StringUtils.isNotBlank(defaultValue)) {
			out.print("var idList = [");
			Separator comma = new Separator(",");
			for (int i = 0; i < titleParts.size(); i++)
				out.print(comma + "'" + encoder.encodeForJavaScript(selectId(i)) + "'");
			out.println("];");
			String value = getValue();
			if (value == null) {
				value = defaultValue;
			}
			out.println("SmartBear.util.HCF.setSelectedValue(idList,'" + encoder.encodeForJavaScript(value) + "',"
					+ valueSetReference + ");");
		}
		out.println("})();");
		out.printJavaScriptEnd();
	}

	public boolean isValueRequired() {
		return valueRequired;
	}

	/**
	 * When set "true" the value must be selected.
	 * 
	 * @param valueRequired
	 */
	public void setValueRequired(boolean valueRequired) {
		this.valueRequired = valueRequired;
	}

	public void setIncludeNullItem(boolean include) {
		includeNullItem = include;
	}

	protected boolean includesNullItem() {
		return includeNullItem;
	}

	@Override
	public void printValidationJavascript(HtmlWriter out) throws IOException {
		if (isValueRequired()) {
			// Required-value checks are emitted only when the first item has an empty value or a
			// null item is included. The two checks then reject select index -1 and index 0.
			if (items.get(0) != null && (items.get(0).getValue().length() == 0 || includesNullItem())) {
				String quotedName = '"' + getName() + '"';
				String quotedTitle = "\\\"" + HtmlWriter.quotedEncode(getTitle()) + "\\\""; // twice backslashed,
																							// since this is used
																							// inside and out of
																							// a double-quoted
																							// string
				out.println("if ( validateSelectNotIndex( " + "form" + ", " + quotedName + ", " + "-1"
						+ ", \"Must select something for " + quotedTitle + ".\" ) ) return false;");

				out.println("if ( validateSelectNotIndex( " + "form" + ", " + quotedName + ", " + "0"
						+ ", \"Must select something for " + quotedTitle + ".\" ) ) return false;");
			}
		}
		// Base-class validation is appended after these select checks.
		super.printValidationJavascript(out);
	}

	/**
	 * Ids take the form index, dash, name, so level 1 of "A|B" gets "1-A|B", and each level of one
	 * series has its own id.
	 */
	private String selectId(int n) {
		return "" + n + '-' + name;
	}
}
