/*
 * Defines one pane of a paged-image diff. A pane shows a page image, overlays search and diff
 * highlight boxes, turns browser events into coordinates, switches mouse tools and accepts drops.
 * Its two nested enums dispatch through visitors, so callers handle each constant without a
 * switch. Adding a constant therefore needs a new method on every visitor. The image-cache methods
 * do nothing by default, so implementations without a cache need not override them.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.HasDropHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.ICoordinateDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;

import java.util.List;

public interface IPagedImageDiffSideView<V extends IPagedImageDiffSideView<V,P>, P extends PagedImageDiffSideActivity<?, V,P>>extends ICoordinateDiffSideView<V,P>, HasDropHandlers
{

	/**
	 * Mouse tool choices. Each constant overrides accept to call the one visitor method that
	 * matches it.
	 */
	public enum ToogleButtonType
	{
		DRAG
		{
			@Override
			public <T> T accept(IToogleButtonTypeVisitor<T> visitor)
			{
				return visitor.visitDrag();
			}
		},
		DRAGLOCK
		{
			@Override
			public <T> T accept(IToogleButtonTypeVisitor<T> visitor)
			{
				return visitor.visitDragLock();
			}
		},
		POINTER
		{
			@Override
			public <T> T accept(IToogleButtonTypeVisitor<T> visitor)
			{
				return visitor.visitPointer();
			}
		};
		public abstract <T> T accept(IToogleButtonTypeVisitor<T> visitor);

		public interface IToogleButtonTypeVisitor<T>
		{
			T visitDrag();
			T visitDragLock();
			T visitPointer();
		}
	}

	void setZoomLevel(PagedImageDiffZoomLevel pagedImageDiffZoomLevel);
	void setLoading(boolean visible);

	default void updateImageCache(List<SafeUri> safeUriList) {
	}

	default void addImageToCache(SafeUri imageResource) {
	}
	
	void setContent(SafeUri imageResource);
	
	void setSearchHighlights(Iterable<IPagedCoordinateBox> searchHighlights);
	
	void setCurrentSearchResultHighlights(Iterable<IPagedCoordinateBox> currentSearchResultHighlights);

	/**
	 * Draws the given boxes as added or deleted regions, depending on the DiffBoxType argument.
	 */
	void setDiffHighlights(Iterable<IPagedCoordinateBox> diffHighlights, DiffBoxType absoluteRanges);
	
	void removeMouseHandlers();
	
	void setEventBus(EventBus eventBus);
	
	/**
	 * Derives a Coordinate from a native browser event.
	 */
	Coordinate getCoordinate(NativeEvent event);
	
	/**
	 * PagedImageDiffActivity.setMouseToolType calls this with the same tool and lock flag on both
	 * sides.
	 */
	void setMouseToolType(ToogleButtonType toogleButtonType, boolean isLock);


	/**
	 * Tells whether a diff box marks an added or a deleted region. Callers reach the matching
	 * visitor method through accept.
	 */
	public enum DiffBoxType
	{
		ADD
		{
			@Override
			public <T> T accept(IDiffBoxTypeVisitor<T> visitor)
			{
				return visitor.visitAdd();
			}
		},
		DELETE
		{
			@Override
			public <T> T accept(IDiffBoxTypeVisitor<T> visitor)
			{
				return visitor.visitDelete();
			}
		};
		public abstract <T> T accept(IDiffBoxTypeVisitor<T> visitor);

		public interface IDiffBoxTypeVisitor<T>
		{
			T visitAdd();
			T visitDelete();
		}
	}

}
