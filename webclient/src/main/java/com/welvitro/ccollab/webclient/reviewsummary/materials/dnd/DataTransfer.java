package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay on the browser drag-and-drop DataTransfer object.
 */
public class DataTransfer extends JavaScriptObject {
    protected DataTransfer(){}

    /**
     * Wraps the browser file list in an object's fl field, which FileList reads; returns null
     * without files.
     */
    public final native FileList getFiles()/*-{
	var retVal = null;
	if (this.files) {
		var fl = new Object();
		fl.fl = this.files;
		return fl;
	}
	return retVal;
	}-*/;
    /**
     * A drag carrying only a URI list also counts as having files.
     */
    public final native boolean hasFiles()/*-{
	return this.types.contains("Files") || this.types.contains("application/x-moz-file") || this.types.contains("text/uri-list");
	}-*/;
}
