package com.welvitro.ccollab.html;

import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;

import java.io.IOException;

/**
 * Provides a base class implementation of IHtmlObject HtmlWriter emitter
 * to make it convenient to add chunks of HTML to a page
 *
 */
public abstract class TitleBoxComplete extends TitleBox implements IHtmlObject
{
    protected abstract void printContent( HtmlWriter writer ) throws IOException;

    @Override
    public void emit( HtmlWriter writer ) throws IOException
    {
        // The order is fixed as start, content, end, and subclasses supply only the content.
        printTitleBoxStart( writer );
        printContent( writer );
        printTitleBoxEnd( writer );
    }
}
