/*
 * The handler interface for FileLoadEvent, called through that event's dispatch method.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.gwt.event.shared.EventHandler;

/**
 * Told when the content of the open file has finished loading.
 */
public interface FileLoadEventHandler extends EventHandler
{
	void onFileLoadFinishing(FileLoadEvent event);
}
