/*
 * Bundles the three edition diamond images, each compiled from the PNG named in its annotation.
 */
package com.welvitro.ccollab.webclient.starterPage;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface IStarterPageImages extends ClientBundle {

	@Source("collaborator_enterprise_diamond.png")
	ImageResource EnterpriseDiamond();

	@Source("collaborator_community_diamond.png")
	ImageResource CommunityDiamond();

	@Source("collaborator_team_diamond.png")
	ImageResource TeamDiamond();

}
