package com.welvitro.ccollab.webclient.common.spinner.impl;

import com.google.gwt.user.client.ui.Anchor;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;

/**
 * AnchorSpinnerBuilder is an implementation offering default spinner style to Anchor's.
 */
public class AnchorSpinnerBuilder implements SpinnerBuilder
{

	/**
	 * Taken once, in the constructor. Restoring always writes this snapshot back, so any HTML
	 * change made to the anchor after construction is lost.
	 */
	private String originalHtml;
	private Anchor anchor;
	/**
	 * Guards getOriginalElement, so restoring without a spinner, or twice, leaves the anchor's
	 * current HTML untouched.
	 */
	private Boolean isApplied=false;

	/**
	 * Constructor which also allows you to specify the passed in anchor
	 *
	 * @param anchor The Anchor this Builder works on.
	 */
	public AnchorSpinnerBuilder(Anchor anchor)
	{
		this.anchor=anchor;
		originalHtml=anchor.getElement().getInnerHTML();
	}

	/**
	 * Constructor that leaves the Anchor unset.
	 */
	public AnchorSpinnerBuilder()
	{
	}

	/**
	 * Adds the spinner to the passed in Anchor and returns the anchor.
	 */
	@Override
	public Anchor applySpinner()
	{
		anchor.setEnabled(false);
		// Only the plain text follows the spinner, so any markup in the label is gone until
		// getOriginalElement puts originalHtml back.
		anchor.getElement().setInnerHTML(SPINNER_HTML + anchor.getElement().getInnerText());
		isApplied=true;
		return anchor;
	}

	/**
	 * Sets the inner HTML back to the original html if the spinner is applied. It then returns the
	 * anchor.
	 */
	@Override
	public Anchor getOriginalElement()
	{
		if(isApplied)
		{
			// This restores the content but does not enable the anchor; callers call enableElement
			// separately when they want that.
			anchor.getElement().setInnerHTML(originalHtml);
			isApplied=false;
		}
		return anchor;
	}

	/**
	 * Enables the anchor that this Builder works on.
	 */
	@Override
	public void enableElement()
	{
		anchor.setEnabled(true);
	}

}
