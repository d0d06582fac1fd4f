/*
 * Shared registration whose removeHandler does nothing, returned where no handler was attached.
 */
package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.gwt.event.shared.HandlerRegistration;

public enum NoopHandlerRegistration implements HandlerRegistration
{
	INSTANCE;

	@Override
	public void removeHandler()
	{
		// noop
	}
}
