/*
 * GWT client bundle supplying the paged-image stylesheet, a pin pointer image and three mouse-tool
 * cursor images. Each @Source file is looked up relative to this interface's package.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface IPagedImageResources extends ClientBundle
{
	@Source("pagedImage.css")
	IPagedImageStyle style();

	@Source("pin_pointer.png")
	ImageResource pinPointer();

	@Source("pointer_icon_dragzoom.png")
	ImageResource pointerIconDragZoomCursor();

	@Source("pointer_icon_drag_lock.png")
	ImageResource pointerIconDragLockCursor();

	@Source("pointer_icon_pointer.png")
	ImageResource pointerIconPointerCursor();

}
