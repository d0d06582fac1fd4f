/*
 * Stores an input's settings in plain fields with getters and setters. It supplies neutral
 * defaults for the behaviour a subclass may change: visible, labelled, not multipart, always
 * valid, and with no validation or initialization script. The form is attached through setForm,
 * and validate routes through validateImpl so every caller gets the subclass checks.
 */
package com.welvitro.html.form;

import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the form inputs: holds the state that every input shares (name, title, value, defaults,
 * texts and script attributes) and leaves the rendering to the subclasses. Text attributes that
 * the form prints when non-empty (name, help, subtext, scripts, handlers) are never null.
 */
public abstract class InputBase implements IFormInput
{
    private String name = "";
    /**
     * Title, value, both defaults, the CSS class and the hint start as null, and their setters
     * store whatever they get, so readers must allow for null.
     */
    private String title;
    private String value;
    private String defaultValue;
    private String generalDefaultValue;
    /**
     * These start empty, and their setters turn null into "", keeping the never-null rule the form
     * relies on when it tests for emptiness.
     */
    private String encodedHelpDoc = "";
    private String encodedSubtext = "";
    private String cssClass;
    private String hint;
    /**
     * The handler scripts follow the same rule: they start empty, and setOnClick and setOnChange
     * store null as "".
     */
    private String onClick = "";
    private String onChange = "";
    private String onFocus = "";
    private boolean readOnly;
    private Form form;
    private InputStream inputStream;

    /**
     * Defaults that subclasses override: the base input reports itself as visible, labelled and
     * not multipart.
     */
    public boolean isVisible()
    {
        return true;
    }

    public boolean isLabeled()
    {
        return true;
    }

    public boolean isMultipart()
    {
        return false;
    }

    /**
     * Returns the problem with the current value, or null when it is acceptable.
     */
    public String validate()
    {
        // Defers to validateImpl, so an override of validateImpl is what every caller of validate
        // gets.
        return validateImpl();
    }

    /**
     * The checks of this input; the base accepts any value.
     */
    public String validateImpl()
    {
        return null;
    }

    /**
     * The base input adds no browser-side check; subclasses print theirs and then call this.
     */
    public void printValidationJavascript( HtmlWriter out ) throws IOException
    {
    }

    public String getValue()
    {
        // Null until setValue is called.
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void setInputStream( InputStream inputStream )
    {
        // Stored as given; nothing in this class reads or closes it.
        this.inputStream = inputStream;
    }

    public Form getForm()
    {
        return form;
    }

    public void setForm( Form form )
    {
        // Null until setForm is called.
        this.form = form;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
    }

    public String getGeneralDefaultValue()
    {
        return generalDefaultValue;
    }

    public void setGeneralDefaultValue( String generalDefaultValue )
    {
        this.generalDefaultValue = generalDefaultValue;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getEncodedHelpDoc()
    {
        return encodedHelpDoc;
    }

    public void setEncodedHelpDoc( String helpDoc )
    {
        this.encodedHelpDoc = helpDoc == null ? "" : helpDoc;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public void setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
    }

    public String getEncodedSubtext()
    {
        return encodedSubtext;
    }

    public void setEncodedSubtext( String encodedSubtext )
    {
        this.encodedSubtext = encodedSubtext == null ? "" : encodedSubtext;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly( boolean readOnly )
    {
        this.readOnly = readOnly;
    }

    public String getOnClick()
    {
        return onClick;
    }

    public void setOnClick( String onClick )
    {
        this.onClick = onClick == null ? "" : onClick;
    }

    public String getOnChange()
    {
        return onChange;
    }

    public void setOnChange( String onChange )
    {
        this.onChange = onChange == null ? "" : onChange;
    }

    public String getOnFocus()
    {
        return onFocus;
    }

    /** The tooltip of the rendered element, if any. */
    public String getHint()
    {
        return hint;
    }

    public void setHint( String hint )
    {
        this.hint = hint;
    }

    /** The base input needs no initialization script. */
    public String getEncodedInitializationScript()
    {
        return "";
    }
}
