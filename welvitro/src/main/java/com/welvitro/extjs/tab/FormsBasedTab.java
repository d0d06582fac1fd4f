/*
 * Keeps the forms and controller for a tab whose content a subclass prints, and reports whether
 * any of those forms was submitted.
 */
package com.welvitro.extjs.tab;

import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;

/**
 * A tab whose content is built from a set of forms.
 */
public abstract class FormsBasedTab extends FixedContentTab
{
	public FormsBasedTab(String token, String title, String tooltip, Form[] forms, Controller controller)
	{
		super(token, title, tooltip);
		this.forms = forms;
		this.controller = controller;
	}

	public Form[] getForms()
	{
		return forms;
	}

	public Controller getController()
	{
		return controller;
	}
	
	/**
	 * Returns true at the first form that reports a submission; with no forms the result is false.
	 */
	public boolean wasSubmitted()
	{
		if ( ! ArrayUtils.isEmpty(forms) )
		{
			for (Form form : forms)
			{
				if ( form.wasSubmitted() )
				{
					return true;
				}
			}
		}
		return false;
	}
		
	/**
	 * Stays abstract, so a concrete subclass decides how the forms are printed.
	 */
	@Override
	public abstract void printTabContent(HtmlWriter out) throws IOException;
	
	private Form[] forms;
	private Controller controller;
}
