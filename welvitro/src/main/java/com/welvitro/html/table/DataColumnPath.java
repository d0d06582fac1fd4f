/*
 * Wrapping column for file paths: the value's toString is turned into wrappable path HTML for the
 * given browser, which is then decorated with NopContentEncoder instead of HtmlContentEncoder.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.encoders.NopContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.text.AbstractTextDecorator;

public class DataColumnPath extends DataColumnFormatted {

    public DataColumnPath() {
        super();
    }

    public DataColumnPath(String title) {
        super(title);
    }

    @Override
    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customfield) {
        // A null value throws NullPointerException; canWrap and the big string type come from
        // DataColumnFormatted.
        return decorator.decorate(CollabReusable.getWrappablePathHtml(obj.toString(),  browser), NopContentEncoder.INSTANCE);
    }
}
