/*
 * Coordinate side model that also reports which page of the paged image it is showing.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.ICoordinateDiffSideModel;

public interface IPagedImageDiffSideModel extends ICoordinateDiffSideModel
{
	public int getPage();
}
