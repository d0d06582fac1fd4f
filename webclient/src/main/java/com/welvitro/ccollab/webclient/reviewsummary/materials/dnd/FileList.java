package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Wrapper class around the Javascript File API FileList object.
 */
public class FileList extends JavaScriptObject {
    /**
     * Reads through the fl field set by DataTransfer.getFiles, not a bare browser file list.
     */
    protected FileList(){}
    // Implementation of methods to get file objects.
    public final native int getLength()/*-{
	return this.fl.length;
 	}-*/;
	public final native File item(int i)/*-{
	return this.fl.item(i);
	}-*/;
}
