package com.welvitro.ccollab.webclient.common.spinner.impl;

import com.google.gwt.user.client.ui.Button;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;

/**
 * Button counterpart of AnchorSpinnerBuilder, with the same snapshot and restore rules.
 */
public class ButtonSpinnerBuilder implements SpinnerBuilder
{
	private String originalHtml;
	private Button button;
	private boolean isApplied;

	public ButtonSpinnerBuilder(Button button)
	{
		this.button=button;
		// Snapshot taken at construction. It is what getOriginalElement writes back, even if the
		// button HTML changes later.
		originalHtml=button.getElement().getInnerHTML();
	}

	public ButtonSpinnerBuilder()
	{
	}

	/**
	 * Adds the spinner to the given button and returns the button.
	 */
	@Override
	public Button applySpinner()
	{
		button.setEnabled(false);
		// The label keeps only its plain text after the spinner. The full HTML comes back from
		// originalHtml on restore.
		button.getElement().setInnerHTML(SPINNER_HTML + button.getElement().getInnerText());
		isApplied=true;
		return button;
	}

	/**
	 * Sets the inner HTML back to the original html if the spinner is applied. It then returns
	 * the button.
	 */
	@Override
	public Button getOriginalElement()
	{
		if(isApplied)
		{
			// The button stays disabled here. enableElement is a separate step.
			button.getElement().setInnerHTML(originalHtml);
			isApplied=false;
		}
		return button;
	}

	/**
	 * Enables the button this builder works on.
	 */
	@Override
	public void enableElement()
	{
		button.setEnabled(true);
	}
}
