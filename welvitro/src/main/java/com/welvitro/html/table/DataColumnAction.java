/*
 * Renders a cell holding actions as a run of HTML links. A Collection is first converted to an
 * IAction array. Each non-null action becomes either its encoded title as plain text or an anchor
 * with href, title and onclick attributes, and the pieces are joined with no separator. Any value
 * that is not an action array falls back to DataColumn's rendering with customField forced to
 * false. The isTitleInBrackets flag, true by default, decides whether link text is wrapped in
 * square brackets.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class DataColumnAction extends DataColumn {

	private boolean isTitleInBrackets = true;
	
	public DataColumnAction() {
		super(); 
	}
	
	public DataColumnAction(String title) {
		super(title);
	}

	@Override
	public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customfield) {
        if (obj instanceof Collection) {
            Collection c = (Collection)obj;
            // toArray into an IAction[] throws ArrayStoreException if any element is not an
            // IAction.
            obj = (IAction[]) c.toArray(new IAction[c.size()]);
        }

		if (obj instanceof IAction[])
        {
			IAction[] actions = (IAction[])obj;

			// 60 characters per action is only the starting capacity; the builder grows as needed.
			StringBuilder result = new StringBuilder(actions.length * 60);
		
			for (int k = 0; k < actions.length; k++) 
			{
				if (actions[k] == null) continue;

				// An action with neither a URL nor a tooltip renders as its encoded title only,
				// without brackets and without a link.
				if (actions[k].getUrl() == null && actions[k].getTooltip() == null)
				{
					result.append(ESAPI.encoder().encodeForHTML(actions[k].getTitle()));
					continue;
				}

				result.append("<a class=\"gridHyperlink\""); 

				if (StringUtils.isNotBlank(actions[k].getUrl()))
				{
					result.append(" href=\"");
                    result.append(HtmlWriter.quotedEncode(actions[k].getUrl()));
					result.append('"');
					if (actions[k].getUrl().startsWith("http://"))
						result.append(" target=\"_blank\"");
				}

				if (StringUtils.isNotBlank(actions[k].getTooltip()))
				{
					result.append(" title=\"");
					result.append(HtmlWriter.quotedEncode(actions[k].getTooltip()));	
					result.append('"');
				}

                if (StringUtils.isNotBlank(actions[k].getOnClick())) {
                    result.append(" onclick=\"");
                    result.append(HtmlWriter.quotedEncode(actions[k].getOnClick()));
                    result.append('"');
                }


                // Example: an action with URL "/x", no tooltip or onclick, and title "Edit" yields
                // an anchor with class gridHyperlink, an href holding the quoted-encoded "/x", and
                // the text [Edit].
                result.append(">");
					
					if (isTitleInBrackets) result.append("["); 
					result.append(ESAPI.encoder().encodeForHTML(actions[k].getTitle())); 
					if (isTitleInBrackets) result.append("]"); 
					
				result.append("</a>"); 	
			}
			
			return result.toString();
		}

		// Values that are not actions, null included, go to DataColumn with customField set to
		// false, whatever the caller passed.
		return super.getHtmlContent(engine, obj, decorator, browser, false);
	}

	public boolean isTitleInBrackets() {
		return isTitleInBrackets;
	}

	public void setTitleInBrackets(boolean titleInBrackets) {
		this.isTitleInBrackets = titleInBrackets;
	}
	
	
}
