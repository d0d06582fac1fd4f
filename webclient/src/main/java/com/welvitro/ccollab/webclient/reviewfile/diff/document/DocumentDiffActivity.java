/*
 * Extends the paged image diff with a page for each side: afterPage and beforePage say which page
 * each side model is built for. start picks both pages from the selected locator, and
 * createSideModel hands each side its page. A page change stores the new page, then stops and
 * starts that side so a new side model is made. Selecting a conversation, or calling showNextPage
 * or showPrevPage, all turn pages through showPage.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.document;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.DiffSide;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.IDocumentDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.PagedImageDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideViewImpl;

/**
 * Controls a document diff: the two versions of a document (or one, where there is no other),
 * each shown one page at a time. Each side turns its pages on its own; turning a page shows the
 * new page at the same zoom, at the given place.
 */
public class DocumentDiffActivity extends PagedImageDiffActivity<IPagedImageDiffModel, IDocumentDiffView, DocumentDiffActivity, DocumentDiffSideModel, IDocumentDiffSideView, DocumentDiffSideActivity>
{
	/**
	 * Pages are counted from 1.
	 */
	private static final int FIRST_PAGE = 1;

	/**
	 * Makes the side activities; the side argument of createSideActivity is not passed on, so both
	 * sides are made alike.
	 */
	private final DocumentDiffSideActivity.IDocumentDiffSideActivityFactory sideFactory;
	/**
	 * Both pages start at 1 and are overwritten in start.
	 */
	private int afterPage = FIRST_PAGE;
	private int beforePage = FIRST_PAGE;
	private final LocatorSelectedEvent.Handler locatorSelectedHandler = new LocatorSelectedEvent.Handler()
	{
		@Override
		public void onLocatorSelected(LocatorSelectedEvent event)
		{
			// Each side turns to the page of the selected conversation's place in its version; a side
			// where it has no place, or a selection of no conversation (a new place), stays.
			IConversation convo = getConversation(model, event.getSelectedLocator());
			// A null conversation means the selected place has none, so neither side turns.
			if (convo != null)
			{
				showPageIfNecessary(afterSide, convo.getLocator(model.getVersion()));
				// A document with only one version has no before side, so that side is skipped.
				if (beforeSide != null)
				{
					showPageIfNecessary(beforeSide, convo.getLocator(model.getBeforeVersion()));
				}
			}
		}

		private void showPageIfNecessary(DiffSide side, ILocator locator)
		{
			// Only a coordinate locator carries a page, so any other locator, or one on the page
			// already shown, leaves the side as it is. The side view's current zoom is passed on
			// so the new page keeps it.
			if (locator instanceof CoordinateLocator && ((CoordinateLocator) locator).getPage() != getPage(side))
			{
				showPage(side, ((CoordinateLocator) locator).getPage(), new Coordinate((CoordinateLocator) locator),
						getSideView(side).getCurrentZoomScale());
			}
		}
	};

	@Inject
	public DocumentDiffActivity(IDocumentDiffView view, ILocalSettingsFactory localSettingsFactory,
	                            DocumentDiffSideActivity.IDocumentDiffSideActivityFactory sideFactory)
	{
		super(view, localSettingsFactory);
		this.sideFactory = sideFactory;
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IPagedImageDiffModel> context)
	{
		// Each side opens at the page of the selected place, as its side activity picks the place:
		// the selected conversation's place in that side's version.
		QualifiedLocator selected = context.getModel().getSelectedLocator();
		// For beforePage with no conversation at the selected place: where the place's origin
		// version is the before version, its origin locator's page is used, and otherwise the
		// selected locator's page.
		IConversation convo = getConversation(context.getModel(), selected);
		afterPage = getPage(convo != null ? convo.getLocator(context.getModel().getVersion()) : selected.getLocator());
		beforePage = getPage(convo != null ? convo.getLocator(context.getModel().getBeforeVersion())
				: context.getModel().getBeforeVersion() != null
				&& selected.getOriginVersionId() == context.getModel().getBeforeVersion().getId()
				? selected.getOriginLocator() : selected.getLocator());
		// Scrolling past the end of a page turns to the next one.
		view.setNextPageScrollMode(true);
		// The pages are set before super.start because createSideModel reads them.
		super.start(eventBus, context);
		eventBus.addHandler(LocatorSelectedEvent.TYPE, locatorSelectedHandler);
	}

	@Override
	protected DocumentDiffSideActivity createSideActivity(IDocumentDiffSideView view, DiffSide side)
	{
		return sideFactory.create(view);
	}

	/**
	 * The side of the diff's current version shows the after page; the other side the before
	 * page.
	 */
	@Override
	protected DocumentDiffSideModel createSideModel(IVersion version)
	{
		// Any version other than the diff's current one is treated as the before version.
		int page = version.equals(model.getVersion()) ? afterPage : beforePage;
		return new DocumentDiffSideModel(model, version, model.getVersion(), page);
	}

	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock, DisplayOrder displayOrder)
	{
		view.setMouseToolType(type, isLock, displayOrder);
	}

	public void setZoomLevel(PagedImageDiffZoomLevel zoomLevel)
	{
		view.setZoomLevel(zoomLevel);
	}

	/**
	 * Shows the next page on the given side, at the given place and zoom.
	 *
	 * @return false where the side already shows the last page (or no page count is known)
	 */
	public boolean showNextPage(DiffSide side, Coordinate coordinate, float zoomScale)
	{
		IVersion version = getVersion(side);
		int page = getPage(side);
		// Example: with 10 pages, page 3 turns to page 4 and page 10 returns false; a version
		// whose page count is null also returns false.
		if (version == null || version.getNumPages() == null || page >= version.getNumPages())
		{
			return false;
		}
		showPage(side, page + 1, coordinate, zoomScale);
		return true;
	}

	/**
	 * Shows the previous page on the given side, at the given place and zoom.
	 *
	 * @return false where the side already shows the first page
	 */
	public boolean showPrevPage(DiffSide side, Coordinate coordinate, float zoomScale)
	{
		// Page 1 or lower returns false without turning, and so does a side with no version.
		if (getVersion(side) == null || getPage(side) <= FIRST_PAGE)
		{
			return false;
		}
		showPage(side, getPage(side) - 1, coordinate, zoomScale);
		return true;
	}

	public boolean hasBeforeSide()
	{
		return beforeSide != null;
	}

	public IVersion getAfterVersion()
	{
		return model.getVersion();
	}

	public IVersion getBeforeVersion()
	{
		return model.getBeforeVersion();
	}

	public int getAfterPage()
	{
		return afterPage;
	}

	public int getBeforePage()
	{
		return beforePage;
	}

	private IVersion getVersion(DiffSide side)
	{
		// A side that is neither the after side nor the before side has no version.
		if (side == afterSide)
		{
			return model.getVersion();
		}
		return side == beforeSide ? model.getBeforeVersion() : null;
	}

	private int getPage(DiffSide side)
	{
		// Every side other than the after side reads the before page.
		return side == afterSide ? afterPage : beforePage;
	}

	private static IConversation getConversation(IPagedImageDiffModel model, QualifiedLocator selected)
	{
		// Returns the first conversation the selected locator lies on, or null where none does.
		for (IConversation convo : model.getFile().getConversations())
		{
			if (selected.isLocated(convo))
			{
				return convo;
			}
		}
		return null;
	}

	private static int getPage(ILocator locator)
	{
		// A null or non-coordinate locator gives page 1.
		return locator instanceof CoordinateLocator ? ((CoordinateLocator) locator).getPage() : FIRST_PAGE;
	}

	/**
	 * Restarts the side's activity on the new page; the side's view keeps the zoom and centres on
	 * the place once the page has loaded.
	 */
	private void showPage(DiffSide side, int page, Coordinate coordinate, float zoomScale)
	{
		if (side == afterSide)
		{
			// The page is stored before the restart because the new side model reads it in
			// createSideModel.
			afterPage = page;
			stopAfterSide();
			startAfterSide();
		}
		else
		{
			beforePage = page;
			stopBeforeSide();
			startBeforeSide();
		}
		IDocumentDiffSideView sideView = getSideView(side);
		// Only the concrete paged image side view takes the zoom and the page; any other view only
		// scrolls.
		if (sideView instanceof PagedImageDiffSideViewImpl)
		{
			PagedImageDiffSideViewImpl<?, ?> sideViewImpl = (PagedImageDiffSideViewImpl<?, ?>) sideView;
			sideViewImpl.setCurrentZoomScale(zoomScale);
			sideViewImpl.applyCurrentZoomScale();
			sideViewImpl.setActivityPage(page);
		}
		sideView.scrollToCenter(coordinate.getX(), coordinate.getY());
	}
}
