package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.resources.client.ClientBundle;

/**
 * Resource bundle for the views of conversations associated with a file
 */
public interface ICommonFileConvoResources extends ClientBundle
{
	/**
	 * Styles for the conversation header, its image, focus, selection and unread state.
	 */
	ICommonFileConvoStyle style();
}
