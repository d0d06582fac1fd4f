package com.welvitro.extjs.tab;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;

/**
 * A utility class that allows for simple text content in a tab, useful
 * for such simple things as instruction text or custom forms.
 */
public abstract class FixedContentTab extends AbstractTab
{
	/**
	 * Subclasses supply only printTabContent; registration and wrapping are final.
	 */
	public FixedContentTab(String token, String title, String tooltip)
	{
		super(token, title, tooltip);
	}
	
	public abstract void printTabContent(HtmlWriter out) throws IOException;
	
	/** Registers this tab as an Ext.Panel on the enclosing tab panel. */
    @Override
	final void printJavascriptRegistration(HtmlWriter out, String tabId, String tabContentId) throws IOException
	{
		// The encoded values are inserted without surrounding quotes, so they are complete
		// JavaScript literals.
		String jsConstantTitle = Strings.encodeJsStringInScript( getTitle() );
		String jsConstantTooltip = Strings.encodeJsStringInScript( getTooltip() );

		// the tab must be rendered initially from hidden dom content
		out.print( "var tp = new Ext.Panel({"+
			" id: '"+tabId+"',"+
			" contentEl: '"+tabContentId+"',"+
			" title: "+jsConstantTitle+","+
			" tabTip: "+jsConstantTooltip+","+
			" autoHeight: true"+
			", hideMode: 'offsets' });");
		
		// Relies on a variable named tabs being in scope at the call site.
		out.println("tabs.add(tp);");
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
    final void printExtraHtmlRendering(HtmlWriter out, String uniqueId) throws IOException
	{
		out.println("<div id=\""+uniqueId+"\" >");
		printTabContent( out );
		out.println("</div>");
	}
}
