package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>This interface is the base for all HTML form inputs. Each form element must be
 * able to validate itself, and must be able to render itself.</p>
 *
 * @see com.welvitro.ccollab.webframework.FormContainer
 */
public interface IFormInput
{
    /** Called when the form needs to render an HTML element. */
    void printFormElement( FormContainer container, HtmlWriter out ) throws IOException;

    /** Returns true if the form element needs to be rendered. */
    boolean isVisible();

    /**
     * Returns true if the form element should be rendered with a label.
     */
    boolean isLabeled();

    /**
     * Returns true if the form element requires a multi-part container.
     */
    boolean isMultipart();

    /** Returns an error message or null on success. */
    String validate();

    /** Render the input's validation code to the stream. */
    void printValidationJavascript( HtmlWriter out ) throws IOException;


    /** Retrieve the form element's value, if any. */
    String getValue();

    /** Set the form element's value to the given String. */
    void setValue( String value );


    /**
     * Returns the raw InputStream of the form's data if the form is a
     * multi-part form and the input is of a type suitable for those forms.
     */
    InputStream getInputStream();

    /** Sets the InputStream of this form element. */
    void setInputStream( InputStream inputStream );


    /** Retrieves the form to which this element belongs, if any. */
    Form getForm();

    /** Assigns the form to which this element belongs. */
    void setForm( Form form );


    /** Retrieves the form element's default value. */
    String getDefaultValue();

    /** Set the form element's default value to the given String. */
    void setDefaultValue( String defaultValue );

    /**
     * Retrieves the optional general default value this form element might have.
     */
    String getGeneralDefaultValue();

    /**
     * Sets the optional general default returned by getGeneralDefaultValue; it is held apart from
     * the value set through setDefaultValue.
     */
    void setGeneralDefaultValue( String generalDefaultValue );


    /** Retrieves the user-readable title for the form element, if any (usually it gets a label). */
    String getTitle();

    /** Sets the user-readable title for the form element. */
    void setTitle( String displayName );


    /** Retrieves the form element's "Help Documentation" entry, if any. */
    String getEncodedHelpDoc();

    /** Sets the form element's "Help Documentation" entry from a String. */
    void setEncodedHelpDoc( String helpDoc );


    /** Retrieves the field identifier. */
    String getName();

    /** Sets the field identifier. */
    void setName( String name );


    /** Retrieves the CSS class used for rendering, if any (useful mostly for JavaScript). */
    String getCssClass();

    /** Assigns a CSS class used for rendering, if any (useful mostly for JavaScript). */
    void setCssClass( String cssClass );

    /** Retrieves the description, if any - usually shown in the user interface below field name. */
    String getEncodedSubtext();

    /** Sets the description, if any - usually shown in the user interface below field name. */
    void setEncodedSubtext( String encodedSubtext );


    /** Retrieves flag for rendering the form element as read-only, rather than input. */
    boolean isReadOnly();

    /** Sets flag for rendering the form element as read-only, rather than input. */
    void setReadOnly( boolean readOnly );


    /** Retrieves the optional on-click attribute from the element. */
    String getOnClick();

    /** Sets the optional on-click attribute from the element. */
    void setOnClick( String onClick );


    /** Retrieves the optional onChange attribute for the element. */
    String getOnChange();

    /** Sets the optional onChange attribute for the element. */
    void setOnChange( String onChange );

    /** Retrieves the optional initialization JavaScript. */
    String getEncodedInitializationScript();
}
