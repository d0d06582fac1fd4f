/*
 * Column whose cells are IHtmlObject instances that write themselves: each one emits into an
 * HtmlWriter over a StringWriter, and the collected text becomes the cell's HTML.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;
import com.welvitro.text.AbstractTextDecorator;

import java.io.IOException;
import java.io.StringWriter;

/**
 * DataColumnHtmlObject for printing generic objects as HTML
 *
 *
 */
public class DataColumnHtmlObject extends DataColumn {
		
	public DataColumnHtmlObject()
	{
		super();
	}
	
	public DataColumnHtmlObject(String title)
	{
		super(title);
	}
	
	public DataColumnHtmlObject(String title, boolean allowWrap)
	{
		super(title);
		wrap = allowWrap;
	}

    @Override
    public boolean canWrap() {
		return wrap;
	}
	
	/**
	 * As in DataColumnHtml, this is set before the constructor body runs, and canWrap ignores
	 * setWrap.
	 */
	private boolean wrap = false;

    @Override
    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customfield) {
        // A value that is not an IHtmlObject throws ClassCastException here.
        IHtmlObject htmlObject = (IHtmlObject)obj;

        try {
            StringWriter writer = new StringWriter();
            HtmlWriter htmlWriter = new HtmlWriter(writer, browser);
            htmlObject.emit(htmlWriter);
            // Flushing before reading moves anything HtmlWriter still holds into the StringWriter.
            htmlWriter.flush();
            return writer.toString();
        } catch (IOException ioe) {
            // A write failure is logged, and the cell becomes an empty string.
            DataTable.log.warn("Exception occurred writing data to client.", ioe);
        }
        return "";
    }
}
