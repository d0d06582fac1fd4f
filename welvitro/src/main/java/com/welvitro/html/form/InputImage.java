/*
 * Image button with two renderings. When read-only it prints a plain img, using the disabled image
 * if one was given. Otherwise it prints an input of type image that submits under the input's
 * name, with the title as value, alt and title, plus an optional onClick handler and CSS class.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class InputImage extends InputButton
{
    private String src;
    /**
     * Optional; when null, the read-only rendering falls back to src.
     */
    private String disabledSrc;

    public InputImage( String src )
    {
        this.src = src;
    }

    public InputImage( String src, String disabledSrc )
    {
        this.src = src;
        this.disabledSrc = disabledSrc;
    }

    @Override
    public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
    {
        if ( isReadOnly() )
        {
            String src = this.disabledSrc == null ? this.src : this.disabledSrc;
            out.println( "<img src=\"" + src + "\" alt=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\" title=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\">" );
        }
        else
        {
            out.print( "<input type=\"image\" src=\"" + this.src +
                    "\" name=\"" + getName() +
                    "\" value=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\" alt=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\" title=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"" );

            // The onClick attribute is added only for a non-empty script. This relies on
            // getOnClick returning a non-null string.
            if ( getOnClick().length() > 0 )
                out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );

            if ( getCssClass() != null )
                out.print( " class=\"" + getCssClass() + "\"" );

            out.println(">");
        }
    }
}
