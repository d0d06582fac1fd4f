/*
 * Extends the resource interfaces of the poke, take and JIRA cells and adds the review pool's
 * enabled and disabled icons, so one bundle serves the whole section.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.resources.client.ImageResource;

/**
 * Images of the participants section: those of its action cells and the review pool icons.
 */
public interface IParticipantsResources extends PokeCell.Resources, TakeCell.Resources, JiraTicketCell.Resources {

    @Source("icon_pool_16px.png")
    ImageResource pool();

    @Source("icon_pool-disabled_16px.png")
    ImageResource poolDisabled();
}
