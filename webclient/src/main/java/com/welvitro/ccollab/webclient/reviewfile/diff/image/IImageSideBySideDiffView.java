package com.welvitro.ccollab.webclient.reviewfile.diff.image;

import com.google.inject.ImplementedBy;

/**
 * Interface used for the IImageSideBySideDiffView
*/
@ImplementedBy(ImageSideBySideDiffViewImpl.class)
public interface IImageSideBySideDiffView extends IAbstractImageDiffView
{
}
