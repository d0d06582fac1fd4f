/*
 * Adds nothing to the paged-image side view; it fills the leftSide and rightSide panes of the
 * side-by-side image diff.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image.side;

import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideViewImpl;

public class ImageSideBySideDiffSideViewImpl extends PagedImageDiffSideViewImpl<IImageDiffSideView, ImageDiffSideActivity> implements IImageDiffSideView
{

}
