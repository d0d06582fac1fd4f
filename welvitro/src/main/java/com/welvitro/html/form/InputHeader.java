/*
 * Form element that prints only its title text and carries two layout settings: whether submit
 * buttons are needed and a column count. All constructors chain to the three-argument one, which
 * defaults to submit buttons needed, zero columns and an empty title.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class InputHeader extends InputBase
{
    private boolean submitButtonsNeeded;
    private int numColumns;

    public InputHeader( String title, boolean submitButtonsNeeded )
    {
        this( title, submitButtonsNeeded, 0 );
    }

    public InputHeader( String title, boolean submitButtonsNeeded, int numColumns )
    {
        this.submitButtonsNeeded = submitButtonsNeeded;
        this.numColumns = numColumns;
        setTitle( title );
    }

    public InputHeader( String title, int numColumns )
    {
        this( title, true, numColumns );
    }

    public InputHeader( String title )
    {
        this( title, true, 0 );
    }

    public InputHeader()
    {
        this( "" );
    }

    @Override
    public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
    {
        // The title is written as given, with no HTML encoding.
        out.println( getTitle() );
    }

    public boolean isSubmitButtonsNeeded()
    {
        return submitButtonsNeeded;
    }

    public int getNumColumns()
    {
        return numColumns;
    }
}
