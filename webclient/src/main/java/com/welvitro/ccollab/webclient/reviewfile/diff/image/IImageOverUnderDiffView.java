package com.welvitro.ccollab.webclient.reviewfile.diff.image;

import com.google.inject.ImplementedBy;

/**
 * Image diff view that displays the images stacked over one another.
 */
@ImplementedBy(ImageOverUnderDiffViewImpl.class)
public interface IImageOverUnderDiffView extends IAbstractImageDiffView
{

}
