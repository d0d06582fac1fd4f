/*
 * Client bundle that GWT.create turns into the source of the error widget's CSS.
 */
package com.welvitro.ccollab.webclient.common.error;

import com.google.gwt.resources.client.ClientBundle;

interface IErrorResources extends ClientBundle {
	IErrorWidgetStyle errorWidgetStyle();
}
