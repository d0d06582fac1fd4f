/*
 * Declares no members of its own and only tags coordinate diff models as paged-image ones.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffModel;

public interface IPagedImageDiffModel extends ICoordinateDiffModel
{}
