/*
 * Prints a tab of forms, each wrapped in its own div, after an optional tutorial box. Forms use
 * the long layout by default and the mini layout after setPrintAsLong(false).
 */
package com.welvitro.extjs.tab;

import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;

public class SettingsFormTab extends FormsBasedTab
{
	public SettingsFormTab(String token, String title, String tooltip, Form[] forms, Controller controller)
	{
		super(token, title, tooltip, forms, controller);
	}
	
	/**
	 * Every line after the first is prefixed with "<br>", so {"a","b"} prints "a" and then
	 * "<br>b". An empty tutorial prints nothing at all, not even the box or the trailing break.
	 */
	protected void printTabTutorial(HtmlWriter out) throws IOException
	{
		if(tutorial.length > 0)
		{
			CommonHtml.printTutorialBoxStart(out, false);
	
			for(int i=0;i < tutorial.length; i++)
			{
				if(i == 0)
					out.println(tutorial[i]);
				else
					out.println("<br>" + tutorial[i]);
			}
			
			CommonHtml.printTutorialBoxEnd(out);
			out.println("<br>");
		}

	}
	
    @Override
    public void printTabContent(HtmlWriter out) throws IOException
    {
		printTabTutorial(out);
    	for (Form form : getForms()){
    		out.println("<div>");
    		if(printAsLong){
    	    	form.printAsLongForm(getController(), out);
    		}
    		else{
    			form.printAsMiniForm(getController(), out);
    		}
    		out.println("</div>");
    	}
    }
    
    /**
     * An empty argument is replaced by a new empty array. Otherwise the given array is stored as
     * is, not copied, so later changes to it appear in the tab.
     */
    public void setTutorial(String[] tutorial){
    	if(ArrayUtils.isEmpty(tutorial))
    		this.tutorial = new String[0];
    	else
    		this.tutorial = tutorial;
    }
    
    public void setPrintAsLong(boolean printAsLong){
    	this.printAsLong = printAsLong;
    }
    
    /**
     * The tutorial starts as an empty array, so printTabTutorial can read its length before
     * setTutorial is ever called.
     */
    private String[] tutorial = new String[0];
    private boolean printAsLong = true;
}
