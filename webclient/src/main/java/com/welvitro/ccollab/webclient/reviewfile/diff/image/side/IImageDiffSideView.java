/*
 * Ties the paged-image side view contract to image sides and their ImageDiffSideActivity.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image.side;

import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

public interface IImageDiffSideView extends IPagedImageDiffSideView<IImageDiffSideView, ImageDiffSideActivity>
{
}
