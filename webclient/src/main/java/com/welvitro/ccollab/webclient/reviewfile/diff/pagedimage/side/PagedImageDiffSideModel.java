/*
 * Abstract side model for a paged-image diff; it passes the diff model, the version shown and the
 * after version to its base, and leaves the current page number to subclasses.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideModel;

public abstract class PagedImageDiffSideModel extends CoordinateDiffSideModel implements IPagedImageDiffSideModel{
   public PagedImageDiffSideModel(ICoordinateDiffModel diffModel, IVersion version, final IVersion afterVersion){
      super(diffModel, version, afterVersion);
   }

   @Override
   public abstract int getPage();
}
