/*
 * Stacks the two image diff sides inside one scroll panel, with the over layer drawn above the
 * under layer. A slider and a number box set the transparency of the over layer and are kept in
 * step with each other. Left maps to the over layer and right to the under layer. Zoom, resize and
 * mouse tool changes are passed to both layers. The tool type and lock flag choose which
 * drag-and-zoom or scrolling wiring from the base class is applied between the layers. The class
 * is a Guice singleton, so the activity's providers share one instance.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.IImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageOverUnderDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.slider.Slider;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.PagedImageDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

/**
 * View class for the overlay image diff.
 */
@Singleton
public class ImageOverUnderDiffViewImpl extends PagedImageDiffViewImpl<IAbstractImageDiffView, ImageDiffActivity, IImageDiffSideView, ImageDiffSideActivity> implements IImageOverUnderDiffView
{
	interface ImageOverUnderDiffViewImplUiBinder extends UiBinder<Widget, ImageOverUnderDiffViewImpl>
	{
	}

	private static ImageOverUnderDiffViewImplUiBinder uiBinder = GWT.create(ImageOverUnderDiffViewImplUiBinder.class);

	interface IStyle extends CssResource
	{
		String stackedSidePanel();
	}

	@UiField IStyle style;
	@UiField ScrollPanel scrollPanel;
	@UiField FlowPanel displayPanel;

	@UiField Slider transparencySlider;
	@UiField IntegerBox transparencyBox;

	private final ImageOverUnderDiffSideViewImpl over;
	private final ImageOverUnderDiffSideViewImpl under;

	public ImageOverUnderDiffViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));

		// Both layers are given the same scroll panel, so they scroll as one area.
		over = new ImageOverUnderDiffSideViewImpl(scrollPanel);
		under = new ImageOverUnderDiffSideViewImpl(scrollPanel);

		over.addStyleName(style.stackedSidePanel());
		under.addStyleName(style.stackedSidePanel());
		over.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		over.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);

		// Under is added first and over second, so over comes later in the panel and is drawn
		// above under.
		displayPanel.add(under);
		displayPanel.add(over);

		// The slider and the box share one handler, which routes both through setTransparency.
		transparencySlider.addValueChangeHandler(transparencyChangedHandler);
		transparencyBox.addValueChangeHandler(transparencyChangedHandler);

		transparencyBox.addStyleName("gwt-TextBox");
		// The view starts at 50 percent transparency, and this call also sets both controls to 50.
		setTransparency(50);

	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		scrollPanel.ensureDebugId(baseID + ".scrollPanel");
		displayPanel.ensureDebugId(baseID + ".displayPanel");
		over.ensureDebugId(baseID + ".over");
		under.ensureDebugId(baseID + ".under");
		transparencySlider.ensureDebugId(baseID + ".transparencyControl");
	}

	@Override
	public void onResize()
	{
		super.onResize();

		over.onResize();
		under.onResize();
	}

	@Override
	public ImageOverUnderDiffSideViewImpl getLeft()
	{
		return over;
	}

	@Override
	public ImageOverUnderDiffSideViewImpl getRight()
	{
		return under;
	}

	@Override
	public void setLeftVisible(boolean visible)
	{
		// Hiding the left side hides only the over layer; the under layer stays visible.
		getLeft().setVisible(visible);
	}

	private void setTransparency(int transparencyPercent)
	{
		// Only the over layer changes transparency; the under layer shows through it.
		over.setTransparency(transparencyPercent);
		// Passing false suppresses change events, so writing the value back to both controls does
		// not trigger the handler again.
		transparencySlider.setValue(transparencyPercent, false);
		transparencyBox.setValue(transparencyPercent, false);
	}

	private final ValueChangeHandler<Integer> transparencyChangedHandler = new ValueChangeHandler<Integer>()
	{
		public void onValueChange(ValueChangeEvent<Integer> event)
		{
			Integer transparency = event.getValue();
			// A null value, such as an empty or unparsable number box, is ignored and the last
			// transparency stays in effect.
			if (transparency == null)
				return;
			setTransparency(transparency);
		}
	};

	@Override
	public boolean hasDiffOrientation()
	{
		return true;
	}

	@Override
	public IReviewFileView.DiffHeaderType getHeaderType()
	{
		final IReviewFileView.DiffHeaderType headerType = super.getHeaderType();
		// A single-version header from the base class is kept; every other header type becomes
		// OVER_UNDER.
		if (headerType == IReviewFileView.DiffHeaderType.SINGLE_VERSION)
			return IReviewFileView.DiffHeaderType.SINGLE_VERSION;
		return IReviewFileView.DiffHeaderType.OVER_UNDER;
	}

	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock)
	{
		over.setMouseToolType(type, isLock);
		under.setMouseToolType(type, isLock);
		// With DRAG, an unlocked tool wires two-panel drag and zoom in both directions (over to
		// under, and under to over), while a locked tool wires each layer on its own.
		if (type == IPagedImageDiffSideView.ToogleButtonType.DRAG)
		{
			if (!isLock)
			{
				doTwoPanelDragAndZoom(over,under,null,null);
				doTwoPanelDragAndZoom(under,over,null,null);
			}
			else
			{
				doDragAndZoom(over);
				doDragAndZoom(under);
			}
		}
		// With POINTER, the same lock split chooses between two-panel scrolling and one-panel
		// scrolling in each direction; other tool types only reach the layers through the calls
		// above.
		if (type == IPagedImageDiffSideView.ToogleButtonType.POINTER)
		{
			if (!isLock)
			{
				doTwoPanelScrolling(over,under);
				doTwoPanelScrolling(under,over);
			}
			else
			{
				doOnePanelScrolling(over,under);
				doOnePanelScrolling(under,over);
			}


		}
	}

	@Override public void setZoomLevel(PagedImageDiffZoomLevel zoomLevel)
	{
		// Both layers get the same zoom level so that they stay aligned.
		over.setZoomLevel(zoomLevel);
		under.setZoomLevel(zoomLevel);
	}
}
