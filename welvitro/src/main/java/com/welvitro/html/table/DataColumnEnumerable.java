/*
 * Column for values offered as drop-down items. In text, an IDropDownItem shows its display name.
 * In HTML, that name is wrapped in a span whose tooltip is the first line of the help text. In
 * XML, the item's value is returned and its display name is put in a "text" attribute. Any other
 * object uses its toString, HTML-encoded in the HTML path, while XML for it is handled by
 * DataColumn's data type.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

import org.owasp.esapi.ESAPI;

/**
 * datatype for values that can be represented using ennumerated string values
 *
 */
public class DataColumnEnumerable extends DataColumn {

    public DataColumnEnumerable()
    {
        super();
    }

    public DataColumnEnumerable(String title)
    {
        super(title);
    }

    /**
     * will return human readable value on IDropDownItem
     */
    public String getContent(Object object)
    {
        if (object instanceof IDropDownItem) {
            IDropDownItem en = (IDropDownItem)object;
            return en.getDisplayName();
        }

        // A null value throws NullPointerException here.
        return object.toString();
    }

    /**
     * @return will return human readable value on IDropDownItem
     */
    public String getHtmlContent(Engine engine, Object object, AbstractTextDecorator decorator, Browser browser, boolean customField)
    {
        if (object instanceof IDropDownItem) {
            IDropDownItem en = (IDropDownItem)object;
            String description = en.getHelpText();
            // Only the first line is kept: help text "Short\n  More detail" gives the tooltip
            // "Short". Text with no newline is kept untrimmed, and null help text throws.
            int lineEnding = description.indexOf('\n');
            if (lineEnding >= 0)
                description = description.substring(0, lineEnding).trim();
            return "<span title=\"" + HtmlWriter.quotedEncode(description) + "\">"
                    + ESAPI.encoder().encodeForHTML(en.getDisplayName())
                    + "</span>";
        }

        return ESAPI.encoder().encodeForHTML(getContent(object));
    }

    @Override
    public String getXmlContent(Object object, Properties attributes) {
        if (object instanceof IDropDownItem) {
            IDropDownItem en = (IDropDownItem)object;
            // The caller's attributes object is modified.
            attributes.setProperty("text", en.getDisplayName());
            return HtmlWriter.xmlEncode(en.getValue());
        }

        return super.getXmlContent(object, attributes);
    }
}
