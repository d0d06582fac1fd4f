package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay on a browser File object.
 */
public class File extends JavaScriptObject {
    protected File(){}
    // Implementation of methods to get file objects.

    public final native String getName()/*-{
	return this.name;
 	}-*/;
}
