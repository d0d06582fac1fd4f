/*
 * Fires a value change each time the list closes, even when the same value is chosen again.
 */
package com.welvitro.ccollab.webclient.common.richtextarea;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;

public class StyleListBox<T> extends CustomValueListBox<T>
{
	@Override
	protected void onCloseEvent()
	{
		ValueChangeEvent.fire( this, this.getValue() );
	}
}
