/*
 * Defines the view for one custom field whose value is always passed as a set of strings, with
 * focus, blur, enable and visibility support. Presenters reach the revert control, the update
 * indicator and the error widget through it. An information message is removed with the int key
 * that addInformation returned for it.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.welvitro.ccollab.webclient.common.error.IErrorWidget;

import java.util.Set;

public interface ICustomFieldView extends HasValue<Set<String>>, HasFocusHandlers, HasBlurHandlers,
		HasEnabled, HasVisibility
{
	void removeFromGrid();

	void ensureDebugId(String debugID);

	void setDefaultValue();

	HasClickHandlers getRevertClickHandlers();

	HasVisibility getRevertVisibility();

	HasVisibility getUpdateVisibility();

	IErrorWidget getErrorWidget();

	boolean isKeyboardInput();

	int addInformation(String message);

	void removeInformation(int key);
}
