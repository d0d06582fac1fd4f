package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;

/**
 * This class implements input fields for buttons, which can be used to
 * trigger submit operations with a different action than the default one.
 */
public class InputButton extends InputBase
{
    public enum BUTTON_TYPE
    {
        UNKNOWN,
        SUBMIT,
        BUTTON
    }

    private String type         = "submit";
    private BUTTON_TYPE buttonType = BUTTON_TYPE.SUBMIT;

    /**
     * Makes sure that this field is never rendered as a labeled form element.
     */
    public boolean isLabeled() { return false; }

    /**
     * Renders the form input as an HTML input element.
     */
    public void printFormElement( final FormContainer container, final HtmlWriter out ) throws IOException
    {
        // Only BUTTON changes the type attribute; SUBMIT and UNKNOWN keep "submit".
        if( buttonType == BUTTON_TYPE.BUTTON )
            type = "button";
        // With no value set, the encoded title serves as the button label.
        String value = Strings.isNullOrEmpty( getValue() ) ? HtmlWriter.quotedEncode( getTitle() ) : HtmlWriter.quotedEncode( getValue() );

        out.print( "<input type=\""+type+"\" name=\""+getName()+"\" value=\""+value+"\"" );
        if( isReadOnly() ) out.print( " disabled" );
        // getOnClick must not return null here; an empty string means no handler is written.
        if( getOnClick().length()>0 )
        {
            out.print( " onClick=\""+HtmlWriter.quotedEncode(getOnClick())+"\"" );
        }
        if( getCssClass()!=null ) out.print( " class=\""+getCssClass()+"\"" );
        if( getHint()!=null ) out.print( " title=\""+ getHint() +"\"" );
        out.println( ">" );
    }

    /**
     * Returns true if this button was clicked, that is, true if this button was
     * the button that submitted the form.
     */
    public boolean wasClicked()
    {
        // A button counts as clicked when the submitted button name equals its title.
        String submittedButton = getForm().getSubmittedButton();

        // first, check whether the submitted button matches this button's title
        if( Strings.equals( submittedButton, getTitle() ) )
            return true;

        // second, check for match to the button's value
        if( getValue() != null && Strings.equals( submittedButton, getValue() ) )
            return true;

        return false;
    }

    /**
     * Sets the HTML input type of this button
     * @param buttonType controls the HTML input type <i>type</i> property for this button
     */
    public void setButtonType(BUTTON_TYPE buttonType)
    {
        this.buttonType = buttonType;
    }
}
