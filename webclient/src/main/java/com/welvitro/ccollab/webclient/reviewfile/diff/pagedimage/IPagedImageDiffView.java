/*
 * Adds two switches to the coordinate diff view for paged-image diffs: showing or hiding markers
 * and turning next-page scroll mode on or off.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideActivity;

/**
 * The self-referencing type parameters bind this view, its activity and the side view and side
 * activity types to each other.
 */
public interface IPagedImageDiffView<V extends IPagedImageDiffView<V,P,SV,SP>, P extends PagedImageDiffActivity<?,V,P,?,SV,SP>, SV extends IPagedImageDiffSideView<SV,SP>, SP extends PagedImageDiffSideActivity<?,SV, SP>>  extends ICoordinateDiffView<V,P,SV,SP>
{

	void setMarkersVisible(boolean showMarker);

	void setNextPageScrollMode(boolean scrollMode);

}
