/*
 * Renders a text input as an HTML textarea, or as a read-only block of encoded text.
 * printFormElement uses the submitted value, or the default when that is null. It converts the
 * width and row counts through the writer's browser and adds a resize script to the change, key-up
 * and focus handlers when a larger row limit is set. Row counts and the disabled flag are plain
 * fields that must be set before printing.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/** A FormElement hooked to a textarea.
 *
 */
public class InputTextArea extends InputText {

    /**
     * MetaDataFormGenerator uses this row limit for large-string fields; any limit above numRows
     * makes printFormElement add the readjustTextArea script.
     */
    public static final int SUGGESTED_MAX_ROWS = 15;

    /**
     * The default of 0 means no row limit and no resize script.
     */
    public final int getMaxRows() {
        return maxRowExpansion;
    }

    public final void setMaxRows(final int max) {
        maxRowExpansion = max;
    }

    public final int getNumRows() {
        return numRows;
    }

    public final void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * {@inheritDoc}
     */
    public void printFormElement(final FormContainer container, final HtmlWriter out) throws IOException {
        String output = getValue();
        if (output == null) {
            output = getDefaultValue();
        }
        
        // Read-only mode prints a fixed-width div of HTML-encoded text and no input, so the field
        // is not submitted; a null value prints nothing at all.
        if (isReadOnly()) {
            if (output != null) {
                out.print("<div style=\" width:450px; word-wrap: break-word;\" class=PromptTableText>");
                out.print(ESAPI.encoder().encodeForHTML(output));
                out.println("</div>");
            }
            return;
        }

        int nCols = out.getBrowser().getColumnsForTextArea(getWidth());
        int nRows = out.getBrowser().getRowsForTextArea(getNumRows());
        int nMaxRows = out.getBrowser().getRowsForTextArea(getMaxRows());

        // The script is added only when a limit is set and its converted row count exceeds the
        // starting one. For example, if the browser keeps 60 columns, 3 rows and 15 rows
        // unchanged, the script is readjustTextArea(this,60,3,15);
        String jsUpdateSize = (getMaxRows() > 0 && nMaxRows > nRows) ? "readjustTextArea(this," + nCols + "," + nRows + "," + nMaxRows + ");" : "";
        String onChange = jsUpdateSize + getOnChange();
        String onFocus = jsUpdateSize + getOnFocus();

        out.print("<textarea class=\"PlainText x-form-field\" name=\"" + getName() + "\" placeholder=\"" + getPlaceholder() + "\"" +
                " cols=\"" + nCols + "\" rows=\"" + nRows + "\"" +
                " maxlength=\"" + getMaxLength() + "\"" +
                (disabled ? " disabled" : "")
                );
        if (getOnClick().length() > 0)
            out.print(" onClick=\"" + HtmlWriter.quotedEncode(getOnClick()) + "\"");
        // The same combined handler is also attached to onKeyUp, so typing triggers it as well as
        // change.
        if (onChange.length() > 0) {
            out.print(" onChange=\"" + HtmlWriter.quotedEncode(onChange) + "\"" +
                    " onKeyUp=\"" + HtmlWriter.quotedEncode(onChange) + "\"");
        }
        // onFocus is written only when the caller set a focus handler; the resize script alone
        // does not add the attribute.
        if (getOnFocus().length() > 0)
            out.print(" onFocus=\"" + HtmlWriter.quotedEncode(onFocus) + "\"");
        if (StringUtils.isNotBlank(getStyle()))
            out.print(" style=\"" + getStyle() + "\"");
        out.println(">");
        if (output != null)
            out.print(ESAPI.encoder().encodeForHTML(output));
        out.print("</textarea>");
    }

    /**
     * Three visible rows by default; maxRowExpansion of 0 turns resizing off.
     */
    private int numRows = 3;
    private int maxRowExpansion = 0;
    private boolean disabled;
}
