package com.welvitro.ccollab.webclient.common.error;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasVisibility;

/**
 * Widget that can be used to indicate an error found by various form editing and validation processes.
 */
public interface IErrorWidget extends HasVisibility, HasText {
	/**
	 * Both setters replace the text. ErrorWidget hides itself when given null or empty input.
	 */
	void setError(String error);

	void setWarning(String warning);
}
