/*
 * Declares what the gap presenter needs from its view: a back-reference to the presenter for the
 * links, the count text, removal from the page, and a wrapper that keeps the scroll position
 * during DOM changes.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext;

/**
 * A gap of unchanged lines left out of a text diff, with the controls that show more of them.
 */
public interface IElidedContextView
{
	/**
	 * Null when the presenter is unbound; the controls then do nothing.
	 */
	void setPresenter(ElidedContextPresenter presenter);

	void setSkippingMessage(String message);

	/**
	 * This matches the GWT widget method, so a Composite implementation already has it.
	 */
	void removeFromParent();

	/**
	 * Runs the DOM change so that the diff does not move under the user.
	 */
	void preserveScroll(Runnable domUpdate);
}
