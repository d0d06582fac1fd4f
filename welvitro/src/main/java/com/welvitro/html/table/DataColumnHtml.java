/*
 * Column whose HTML is the value's toString unchanged, with no encoding or decoration; its text
 * and XML paths stay those of DataColumn.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.text.AbstractTextDecorator;

/**
 * DataColumn without encoding.  Useful for displaying HTML content.
 *
 */
public class DataColumnHtml extends DataColumn {

	public DataColumnHtml() {
		super();
	}

	public DataColumnHtml(String title)
	{
		super(title);
	}

    public DataColumnHtml(String title, boolean allowWrap)
    {
        super(title);
        wrap = allowWrap;
    }

	/**
	 * The initializer runs before the constructor body, so the value set by the two-argument
	 * constructor is not reset. canWrap reads this field, not the one setWrap sets.
	 */
	private boolean wrap = false;

	/**
	 * Content will be wrapped in the column if allowed
	 * @return true if wrapping was allowed
	 */
	public boolean canWrap() {
        return wrap;
    }

	/**
	 * uses the object's string form without encoding
	 * @return raw HTML
	 */
    @Override
    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customfield) {
        // A null value throws NullPointerException.
        return obj.toString();
    }
}
