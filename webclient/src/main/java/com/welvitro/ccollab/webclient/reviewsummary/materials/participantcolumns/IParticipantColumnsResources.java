/*
 * GWT client bundle exposing the participant header stylesheet, with the classes of
 * IWebclientStyle imported into its scope.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.participantcolumns;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;

public interface IParticipantColumnsResources extends ClientBundle
{
	@CssResource.Import(IWebclientStyle.class)
	IParticipantColumnsStyle style();
}
