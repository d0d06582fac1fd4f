package com.welvitro.ccollab.webclient.common.spinner;

/**
 * The SpinnerBuilder interface defines methods for applying the spinner
 * style to a HasText Widget, and being able to revert it back to
 * the original state.
 */
public interface SpinnerBuilder
{
	/**
	 * Disables the Widget and adds the spinner before the text of the Widget,
	 * where it then returns the Widget specified as <T>(IE - Anchor, Button).
	 */
	public <T> T applySpinner();

	/**
	 * If a spinner has been applied, it restores the original content of the Widget.
	 * It then returns the Widget specified as <T>(IE - Anchor, Button).
	 */
	public <T> T getOriginalElement();

	/**
	 * Enables the element specified.
	 */
	public void enableElement();
	
	/**
	 * Markup put in front of the widget text while a spinner is shown. Interface fields are
	 * implicitly public static final, so every implementation shares this value.
	 */
	final String SPINNER_HTML="<i class=\"fa fa-refresh fa-lg fa-spin\"></i>";	
}
