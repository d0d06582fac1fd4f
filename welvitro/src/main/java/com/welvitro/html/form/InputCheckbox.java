/*
 * Renders a single HTML checkbox whose value is the checked value when it is checked and null
 * otherwise. Submitted values arrive through setValueArray. Every value change, including one made
 * through setDefaultValue, enables or disables the registered dependent inputs. addDependentInput
 * also appends client-side script that toggles the dependent field's disabled flag in the browser.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputCheckbox extends InputBase implements IInputMultiValued {
    private List<IFormInput> dependentInputs = new ArrayList<IFormInput>();
    private static final String DEFAULT_CHECKED_VALUE = "y";
    private String checkedValue;
    private String style;
    private String onClick;
    private String labelText;
    /**
     * The checked value is what the browser submits and what isChecked compares against, so it
     * must be non-empty; subclasses may choose it, while create uses y.
     */
    protected InputCheckbox(String checkedValue) {
        if (StringUtils.isEmpty(checkedValue)) {
            throw new IllegalArgumentException("checkedValue may not be empty.");
        }
        this.checkedValue = checkedValue;
    }

    public static InputCheckbox create(String name) {
        InputCheckbox checkbox = new InputCheckbox(DEFAULT_CHECKED_VALUE);
        checkbox.setName(name);
        return checkbox;
    }

    /**
     * Encodes the name and the checked value for use inside a double-quoted HTML attribute.
     */
    private static String escapeAttribute(String attrValue) {
        return ESAPI.encoder().encodeForHTMLAttribute(attrValue);
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
    {
        boolean shouldPrintLabel;
        String labelText = getLabelText();
        shouldPrintLabel = StringUtils.isNotBlank(labelText);
        if (shouldPrintLabel) {
            out.print("<label>");
        }
        out.print(String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"",
                escapeAttribute(getName()),
                escapeAttribute(checkedValue)));

        if (StringUtils.isNotBlank(style)) {
            out.print(String.format(" style=\"%s\"", style));
        }
        String onChangeHandler = getOnChange();
        if (StringUtils.isNotBlank(onChangeHandler)) {
            out.print(String.format(" onchange=\"%s\"", onChangeHandler));
        }
        String onClickHandler = getOnClick();
        if (StringUtils.isNotBlank(onClickHandler)) {
            out.print(String.format(" onclick=\"%s\"", onClickHandler));
        }
        if (isChecked()) {
            out.print(" checked");
        }
        // Read-only is rendered as disabled, and browsers do not submit disabled controls.
        if (isReadOnly()) {
            out.print(" disabled ");
        }
        out.print("/>");

        if (shouldPrintLabel) {
            out.print(String.format("%s</label>", labelText));
        }
    }

    /**
     * The box is checked when any submitted value exactly equals the checked value; for example, y
     * among {y, z} checks it and an empty array unchecks it.
     */
    @Override
    public void setValueArray( final String[] values )
    {
        setChecked( Arrays.asList( values ).contains( checkedValue ) );
    }

    public boolean isChecked()
    {
        return  checkedValue.equals( getValue() );
    }

    /**
     * An unchecked box is stored as a null value, not as an empty string.
     */
    public void setChecked( boolean checked )
    {
        if( checked )
            setValue( checkedValue );
        else
            setValue( null );
    }

    @Override
    public void setValue( String item )
    {
        // The value is stored first so that enableDependentInputs sees the new checked state.
        super.setValue( item );
        enableDependentInputs( isChecked() );
    }

    /**
     * The default is always reported as empty, whatever was passed to setDefaultValue.
     */
    @Override
    public String getDefaultValue() {
        return "";
    }

    @Override
    public void setDefaultValue( String value )
    {
        // Rather than storing a default, this sets the current checked state: a value equal to the
        // checked value checks the box, and anything else, including null, unchecks it.
        boolean isChecked = StringUtils.equals(value, checkedValue);
        setChecked( isChecked );
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle( String style )
    {
        this.style = style;
    }

    public String getOnClick()
    {
        return onClick;
    }

    public void setOnClick( String onClick )
    {
        this.onClick = onClick;
    }

    public String getLabelText()
    {
        return labelText;
    }

    public void setLabelText( String labelText )
    {
        this.labelText = labelText;
    }

    private void enableDependentInputs( boolean enabled )
    {
        for( IFormInput dependentInput : dependentInputs )
        {
            // Selects are switched through their disabled flag, and all other inputs through
            // read-only.
            if( dependentInput instanceof InputSelect )
                ((InputSelect) dependentInput).setDisabled( !enabled );
            else
                dependentInput.setReadOnly( !enabled );
        }
    }

    /**
     * Enables dependent inputs if this checkbox is checked
     */
    public void addDependentInput( IFormInput dependentInput )
    {
        String onChange = Strings.nullToEmpty( getOnChange() );
        if( onChange.length() > 0 )
            onChange += " ";
        // For a dependent named notes, this appends notes.disabled=!this.checked; after any
        // existing handler, separated by a space. An input added here keeps its current state
        // until the next value change.
        onChange += dependentInput.getName() + ".disabled=";
        onChange += "!this.checked;";
        setOnChange( onChange );

        dependentInputs.add( dependentInput );
    }
}
