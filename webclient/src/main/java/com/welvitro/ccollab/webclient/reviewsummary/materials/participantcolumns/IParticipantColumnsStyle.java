/*
 * CSS resource giving the participant header class name and an integer column width in pixels.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.participantcolumns;

import com.google.gwt.resources.client.CssResource;

public interface IParticipantColumnsStyle extends CssResource
{
	String participantHeader();

	int colWidthPx();
}
