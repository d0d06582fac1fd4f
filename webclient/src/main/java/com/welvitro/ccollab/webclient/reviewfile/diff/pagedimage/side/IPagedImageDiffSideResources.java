/*
 * Client bundle exposing the per-side stylesheet pagedImageDiffSide.css through typed style
 * accessors.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.google.gwt.resources.client.ClientBundle;

public interface IPagedImageDiffSideResources extends ClientBundle
{
	@Source("pagedImageDiffSide.css")
	IPagedImageDiffSideStyle style();
}
