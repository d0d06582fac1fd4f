/*
 * GWT image bundle holding the icons that the action-item review column chooses from, each loaded
 * from the PNG named in its Source annotation.
 */
package com.welvitro.ccollab.webclient.dashboard.actionitems;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

interface IActionItemsImages extends ClientBundle {
    @Source("icon_arrow_down.png")
    ImageResource getIconArrowDown();

    @Source("icon_arrow_down_waiting.png")
    ImageResource getIconArrowDownWaiting();

    @Source("icon_arrow_up.png")
    ImageResource getIconArrowUp();

    @Source("icon_arrow_up_action.png")
    ImageResource getIconArrowUpAction();

    /**
     * Backed by the check image that is shown for closed items.
     */
    @Source("icon_check.png")
    ImageResource getIconArrowCheck();
}
