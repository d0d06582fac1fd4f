package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates an editable combo-box.
 * 
 */
public class InputCombo<I extends IDropDownItem> extends InputSelect<I> {
	/** a symbol that can be used with {@link #setBeforeQuery(String)} */
	public static final String COMPLETE_ON_SUBSTRING = "SmartBear.util.comboQuerySubstringOnBreak";

	private boolean editable = true;
	private boolean local = true;

	/**
	 * All java and javascript components of this class use the same integer ID.
	 */
	private final String jsid = generateJavascriptId();

	private String store, displayField, valueField;
	private String beforeQuery;

	private static int counter = 0;

	/**
	 * The counter is shared by every combo, and the lock keeps two combos built at once from
	 * getting the same ID. After passing Integer.MAX_VALUE the counter wraps negative and restarts
	 * at 1, so "sbcombo1" can come back after 2^31 combos.
	 */
	private static synchronized String generateJavascriptId() {
		counter++;
		// protect against rollovers
		if (counter < 0)
			counter = 1;
		return "sbcombo" + counter;
	}

	/**
	 * @return the javascript name of this combo
	 */
	public String getJavascriptId() {
		return jsid;
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
		if (isReadOnly())
			super.printFormElement(container, out);
		else {
			if (StringUtils.isNotBlank(store)) {
				// The "sb-" prefix must match the applyToMarkup call in
				// getEncodedInitializationScript, which turns this plain input into the combo.
				out.print("<input name=\"").print(getName()).print("\" id=\"sb-").print(getName()).println("\" />");
				// this will be applyToMarkup()-ed at runtime from javascript
			} else
				super.printFormElement(container, out);
		}
	}

	@Override
	public String getEncodedInitializationScript() {
		if (isReadOnly())
			return super.getEncodedInitializationScript();

		StringBuilder buf = new StringBuilder(300);

		// With no store, "transform" converts the select printed by the superclass, so that
		// select's id must equal getName().
		if (StringUtils.isEmpty(store)) {
			// add the component to the document
			buf.append("document.").append(jsid).append(" = new Ext.form.ComboBox({");
			buf.append(" typeAhead: false,");
			buf.append(" triggerAction: 'all',");
			buf.append(" transform: '").append(getName()).append("',");
			buf.append("id: '").append(getName()).append("', ");
			if (!editable)
				buf.append(" editable: false,");
			buf.append("  forceSelection: true ");
			buf.append("});");

		} else {
			String selectionText = getSelectionText();

			// add the component to the document
			buf.append("document.").append(jsid).append(" = new Ext.form.ComboBox({");
			// The store is inserted as a raw JavaScript expression, while displayField and
			// valueField are written inside quotes.
			buf.append(" store: ").append(store).append(',');
			buf.append(" displayField: '").append(displayField).append("',");
			buf.append(" valueField: '").append(valueField).append("',");
			if (isLocal())
				buf.append(" mode: 'local',");
			else {
				// In remote mode, a query is sent only after 3 characters and 250 ms of idle
				// typing, with the text passed as parameter "q".
				buf.append(" queryDelay: 250,");
				buf.append(" queryParam: 'q',");
				buf.append(" mode: 'remote',");
				buf.append(" minChars: 3,");
			}
			buf.append(" name: '").append(getName()).append("',");
			buf.append(" id: '").append(getName()).append("',");
			buf.append(" hiddenName: '").append(getName()).append("',");
			buf.append("hiddenId: Ext.id(),");
			buf.append(" valueNotFoundText: '',");
			if (StringUtils.isNotBlank(selectionText))
				buf.append(" value: ").append(Strings.encodeJsStringInScript(selectionText)).append(",");
			if (!editable)
				buf.append(" editable: false,");
			buf.append("  forceSelection: true, ");
			buf.append(" triggerAction: 'all'");
			buf.append("});");

			// apply to markup
			buf.append("document.").append(jsid).append(".applyToMarkup('sb-").append(getName()).append("');");
		}

		// beforeQuery is appended unquoted, so it must be a JavaScript expression such as a
		// function or the COMPLETE_ON_SUBSTRING name.
		if (StringUtils.isNotBlank(beforeQuery))
			buf.append("document.").append(jsid).append(".on('beforequery', ").append(beforeQuery).append(");");

		return buf.toString();
	}

	/**
	 * @return the text selection for this combo-box.
	 */
	private String getSelectionText() {
		if (StringUtils.isNotBlank(getValue()))
			return getValue();
		return getDefaultValue();
	}

	public void setDataStoreName(String store, String displayField, String valueField) {
		this.store = store;
		this.displayField = displayField;
		this.valueField = valueField;
	}

	/**
	 * Sets a function to be invoked on the beforeQuery event for this component, or the value
	 * {@link #COMPLETE_ON_SUBSTRING} to invoke the standard handler.
	 */
	public void setBeforeQuery(String encodedBeforeQuery) {
		beforeQuery = encodedBeforeQuery;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

}
