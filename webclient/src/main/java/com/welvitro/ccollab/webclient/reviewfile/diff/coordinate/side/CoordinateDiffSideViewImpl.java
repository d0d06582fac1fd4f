/*
 * Base for coordinate side views; reporting side scroll makes the activity scroll this view to
 * selections coming from the other side as well.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side;

import com.google.gwt.user.client.ui.RequiresResize;
import com.welvitro.ccollab.webclient.common.mvp.GenericViewImpl;

public abstract class CoordinateDiffSideViewImpl<V extends ICoordinateDiffSideView<V,P>, P extends CoordinateDiffSideActivity<?, V, P>>
    extends GenericViewImpl<V, P>
    implements ICoordinateDiffSideView<V, P>, RequiresResize
{
    @Override
    public boolean hasSideScroll()
    {
        return true;
    }
}
