/*
 * A GWT event with no payload: firing it on a bus calls onFileLoadFinishing on each handler
 * registered under TYPE.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the content of the open file has finished loading (or a side of it was taken down),
 * so that the conversation navigation can be used again.
 */
public class FileLoadEvent extends GwtEvent<FileLoadEventHandler>
{
	/**
	 * One shared key: a handler receives the event only if it was registered under this TYPE.
	 */
	public static final Type<FileLoadEventHandler> TYPE = new Type<FileLoadEventHandler>();

	@Override
	public Type<FileLoadEventHandler> getAssociatedType()
	{
		return TYPE;
	}

	@Override
	protected void dispatch(FileLoadEventHandler handler)
	{
		handler.onFileLoadFinishing(this);
	}
}
