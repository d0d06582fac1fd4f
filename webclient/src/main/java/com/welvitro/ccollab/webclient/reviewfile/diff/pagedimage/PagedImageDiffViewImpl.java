/*
 * Base view for comparing two paged images (the left side shows the before version, the right side
 * the after version), plus the pin marker widget drawn over them. Subclasses pick an interaction
 * by calling one of the do* methods. Each of these first removes the left side view's earlier
 * mouse and scroll handlers, then registers new ones with that side, so one interaction replaces
 * another instead of stacking on it. The page-iterating scroll methods read nextPageScrollMode
 * when they run. They also store duplicate-scroll bookkeeping on the side views, and later wheel
 * events read it back. Drag-and-zoom in two panels treats the left side as master and copies its
 * zoom and scroll onto the right.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.webclient.common.SettableResourceImage;
import com.welvitro.ccollab.webclient.reviewfile.diff.DiffSide;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.CoordinateDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.IMarker;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.DocumentDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;

public abstract class PagedImageDiffViewImpl<V extends IPagedImageDiffView<V,P,SV,SP>,
                                             P extends PagedImageDiffActivity<?,V,P,?,SV,SP>,
                                             SV extends IPagedImageDiffSideView<SV,SP>,
                                             SP extends PagedImageDiffSideActivity<?,SV,SP>>
    extends CoordinateDiffViewImpl<V,P,SV,SP>
    implements IPagedImageDiffView<V,P,SV,SP>
{
    /**
     * Resource bundle created through GWT deferred binding; the markers use its pin image and its
     * CSS class names.
     */
    public static final IPagedImageResources COORDINATE_RESOURCES = GWT.<IPagedImageResources> create(IPagedImageResources.class);

    /**
     * Template created through deferred binding; onLoad passes this view to it once the widget is
     * attached.
     */
    private OnLoadTemplate onload = GWT.create(OnLoadTemplate.class);

    static
    {
        // Injects the stylesheet when the class is first loaded, so that every class name from
        // COORDINATE_RESOURCES.style() has rules in the page before a marker or view uses it.
        COORDINATE_RESOURCES.style().ensureInjected();

    }

    /**
     * CSS color names that set the marker label's background: blue means selected, and the others
     * follow the thread state chosen by IMAGE_VISITOR.
     */
    public static final String COLOR_GRAY = "gray";
    public static final String COLOR_GREEN = "green";
    public static final String COLOR_RED = "red";
    public static final String COLOR_BLUE = "blue";

    /**
     * Results of getScrollToPageMode; 0 means the wheel event should not change the page.
     */
    private static int SCROLL_NEXT_PAGE = 1;
    private static int SCROLL_PREV_PAGE = 2;

    /**
     * Share of the scroll range that counts as the page edge. With a maximum of 1000, a downward
     * wheel turn at position 990 or more asks for the next page; with a minimum of 0 the upward
     * limit is 0, so only the very top asks for the previous page.
     */
    double bufferPosition = 0.99;

    /**
     * Pin marker: a number label stacked above a pointer image in a vertical panel, colored by
     * thread state and selection. Handlers added through this class go to both the label and the
     * image, so a click on either part reaches the same handler.
     */
    public static class MarkerWidget extends Composite implements IMarker,
        HasClickHandlers
    {
        /**
         * Maps a thread state to a label color: an open defect is red, a fixed or externalized
         * defect is green, and no comment, accepted or chatting is gray.
         */
        private final static UserThreadState.IUserThreadStateVisitor<String> IMAGE_VISITOR =
            new UserThreadState.IUserThreadStateVisitor<String>()
            {
                @Override
                public String visitNoComment()
                {
                    return COLOR_GRAY;
                }

                @Override
                public String visitAccepted()
                {
                    return COLOR_GRAY;
                }

                @Override
                public String visitChatting()
                {
                    return COLOR_GRAY;
                }

                @Override
                public String visitDefectFixed()
                {
                    return COLOR_GREEN;
                }

                @Override
                public String visitDefectExternalized()
                {
                    return COLOR_GREEN;
                }

                @Override
                public String visitDefectOpen()
                {
                    return COLOR_RED;
                }
            };

        private final VerticalPanel panel;
        private Label myLabel;
        private final SettableResourceImage image;
        /**
         * Last state and selection passed to set; setState and setSelected each change one of them
         * and reuse the other.
         */
        private UserThreadState state = UserThreadState.NO_COMMENT;
        private boolean selected = false;

        public MarkerWidget(int pinNumber)
        {
            image = new SettableResourceImage();
            myLabel = new Label();
            // A pin number of zero or less gives an empty label, so the marker shows only the
            // pointer image.
            myLabel.setText(pinNumber > 0 ? Integer.toString(pinNumber) : "");
            myLabel.addStyleName(COORDINATE_RESOURCES.style().labelInfo());
            // Starts blue, the selected color, until the first setState or setSelected call
            // recolors it from the state.
            myLabel.getElement().getStyle().setBackgroundColor(COLOR_BLUE);
            panel = new VerticalPanel();
            panel.insert(myLabel, 0);
            panel.insert(image, 1);
            initWidget(panel);
            image.addStyleName(COORDINATE_RESOURCES.style().markerOffset());
        }

        @Override
        protected void onEnsureDebugId(String baseID)
        {
            super.onEnsureDebugId(baseID);
            // Gives the image its own debug id under the marker's, for example "pin.image" when
            // the base is "pin".
            image.ensureDebugId(baseID + ".image");

        }

        @Override
        public void setState(UserThreadState state)
        {
            set(state, selected);
        }

        @Override
        public void setSelected(boolean selected)
        {
            set(state, selected);
        }

        /**
         * Applies both values together. Selection overrides the state color with blue and adds the
         * selectedMarker class; otherwise the visitor picks the color and the class is removed.
         * The alt text joins the state with "(selected)" when selected, for example
         * DEFECT_OPEN(selected) if toString gives the constant name. The fields are stored last,
         * so later single-value setters build on these values.
         */
        private void set(UserThreadState state, boolean selected)
        {
            // The pointer resource is set again on every call, so the image is there even before
            // any state was applied.
            image.setResource(COORDINATE_RESOURCES.pinPointer());
            if(selected)
            {
                myLabel.getElement().getStyle().setBackgroundColor(COLOR_BLUE);
                addStyleName(COORDINATE_RESOURCES.style().selectedMarker());
            }
            else
            {
                myLabel.getElement().getStyle().setBackgroundColor(state.accept(IMAGE_VISITOR));
                removeStyleName(COORDINATE_RESOURCES.style().selectedMarker());
            }
            image.setAltText(state.toString() + (selected ? "(selected)" : ""));
            this.selected = selected;
            this.state = state;
        }

        @Override
        public void remove()
        {
            removeFromParent();
        }

        @Override
        public HandlerRegistration addClickHandler(ClickHandler handler)
        {
            // The handler is added to both label and image, but only the image's registration is
            // returned; removing that registration leaves the label's handler in place.
            myLabel.addClickHandler(handler);
            return image.addClickHandler(handler);
        }

        public Label getMyLabel()
        {
            return myLabel;
        }

        public SettableResourceImage getImage()
        {
            return image;
        }

        public HandlerRegistration addMouseDownHandler(MouseDownHandler handler)
        {
            myLabel.addMouseDownHandler(handler);
            return image.addMouseDownHandler(handler);
        }

        public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler)
        {
            myLabel.addMouseMoveHandler(handler);
            return image.addMouseMoveHandler(handler);
        }

        public HandlerRegistration addMouseUpHandler(MouseUpHandler handler)
        {
            myLabel.addMouseUpHandler(handler);
            return image.addMouseUpHandler(handler);
        }

    }

    @Override
    protected void initWidget(Widget widget)
    {
        super.initWidget(widget);
    }

    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);
    }

    @Override
    public void addOptions(IFileOptionsView options)
    {
        super.addOptions(options);
    }

    @Override
    public void setMarkersVisible(boolean visible)
    {
        // Hiding adds the hideMarkers class to this view's element and showing removes it; the
        // markers themselves are left unchanged.
        setStyleName(COORDINATE_RESOURCES.style().hideMarkers(), !visible);
    }

    /**
     * Read only while doOnePanelScrollingAndIteratePages or doTwoPanelScrollingAndIteratePages
     * runs, so a change takes effect the next time one of them is called.
     */
    @Override
    public void setNextPageScrollMode(boolean mode) {
    	nextPageScrollMode = mode;
    }

    private boolean nextPageScrollMode;

    @Override
    protected void onLoad()
    {
        // Lets the superclass finish its attach work first, then passes this view to the onload
        // template.
        super.onLoad();

        onload.doOnload(this);
    }

    /**
     * Links vertical scrolling from the left panel to the right one. The right panel follows only
     * while the pointer is over the left panel, as tracked by the mouse over and out handlers
     * below, so scroll events not caused by the user there are not copied.
     */
    protected void doTwoPanelScrolling(final PagedImageDiffSideViewImpl leftSide,
    		final PagedImageDiffSideViewImpl rightSide)
    {
    	final ScrollPanel scrollPanelLeft = leftSide.getScrollPanel();
    	final ScrollPanel scrollPanelRight = rightSide.getScrollPanel();

    	leftSide.removeMouseHandlers();
    	leftSide.removeScrollHandler();

    	scrollPanelLeft.addScrollHandler(new ScrollHandler() {
			@Override
			public void onScroll(final ScrollEvent event) {
				if (leftSide.isMouseOver()) {
					scrollPanelRight.setVerticalScrollPosition(
							scrollPanelLeft.getVerticalScrollPosition());
				}
			}
    	});

    	HandlerRegistration mouseOverHandler = scrollPanelLeft.addDomHandler(new MouseOverHandler() {
		    public void onMouseOver(MouseOverEvent event) {
		    	leftSide.setMouseMove(true);
		    }
		}, MouseOverEvent.getType());
    	HandlerRegistration mouseOutHandler = scrollPanelLeft.addDomHandler(new MouseOutHandler() {
			public void onMouseOut(MouseOutEvent event) {
				leftSide.setMouseMove(false);
			}
		}, MouseOutEvent.getType());

    	// The over/out registrations are given to the side so its next removeMouseHandlers call
    	// can detach them; the empty slots are the down, up, move and wheel handlers this mode
    	// doesn't use.
    	leftSide.addMouseHandlers(null,null,null,null,mouseOverHandler,mouseOutHandler);

    }

    /**
     * Clears the left side's linked-scroll and drag handlers so each panel scrolls on its own;
     * rightSide is not used.
     */
    protected void doOnePanelScrolling(PagedImageDiffSideViewImpl leftSide,
    		PagedImageDiffSideViewImpl rightSide)
    {
    	final ScrollPanel scrollPanelLeft = leftSide.getScrollPanel();

    	leftSide.removeMouseHandlers();
    	leftSide.removeScrollHandler();

    	// a no-op wheel handler on the left panel, kept as the side's scroll handler
    	HandlerRegistration mouseWheelScrollHandler = scrollPanelLeft.addDomHandler(new MouseWheelHandler() {
			public void onMouseWheel(MouseWheelEvent event) {
			}
		}, MouseWheelEvent.getType());

    	leftSide.addScrollHandler(mouseWheelScrollHandler);
    }

    /**
     * Returns true, and sets the side's ignored flag, when the side reports that this mode, page
     * and position repeat its recorded values. Otherwise it records the three values as the new
     * comparison point and clears the flag. Values are recorded only when the event is not a
     * duplicate.
     */
    private boolean checkDuplicateScroll(int currentVertPos, int beforeActivityPage, int scrollToPageMode,
    		  PagedImageDiffSideViewImpl side) {
    	if (side.isDuplScrollEvent(scrollToPageMode, beforeActivityPage, currentVertPos)) {
    		side.setDuplScrollIgnored(true);
    		return true;
    	}
    	side.setLastBeforeScrollToPageMode(scrollToPageMode);
    	side.setLastBeforePage(beforeActivityPage);
    	side.setLastBeforePosition(currentVertPos);
    	side.setDuplScrollIgnored(false);
    	return false;
    }

    /**
     * Picks next page only for a downward turn at or past bufferPosition of the maximum, and
     * previous page only for an upward turn at or below bufferPosition of the minimum. Any other
     * event, including a sideways one, gives 0.
     */
    private int getScrollToPageMode(MouseWheelEvent event, int currentVertPos, ScrollPanel scrollPanel) {
    	if (event.isSouth() && currentVertPos >= +
    			(double)scrollPanel.getMaximumVerticalScrollPosition()*bufferPosition) {
    		return SCROLL_NEXT_PAGE;
    	} else if (event.isNorth() && currentVertPos <=
    			(double)scrollPanel.getMinimumVerticalScrollPosition()*bufferPosition) {
    		return SCROLL_PREV_PAGE;
    	}
    	return 0;
    }

    private void gotoNextPage(DiffSide side, PagedImageDiffSideViewImpl sideImpl,
    		  int page, DocumentDiffActivity presenter) {
    	// Asks the presenter for the next page at coordinate (0,0) with the side's current zoom.
    	// The side's page counter goes up by one only when the presenter reports success, so a
    	// refused move leaves the counter matching the shown page.
    	boolean result = presenter.showNextPage(side, new Coordinate(0,0),
    			                                        sideImpl.getCurrentZoomScale());
	    if (result) {
	    	sideImpl.setActivityPage(page+1);
	    }
    }

    private void gotoPrevPage(DiffSide side, PagedImageDiffSideViewImpl sideImpl,
    		                  int page, DocumentDiffActivity presenter) {
    	// Same as gotoNextPage but one page back, passing the largest int as y instead of 0; the
    	// counter goes down only on success.
    	boolean result = presenter.showPrevPage(side, new Coordinate(0,Integer.MAX_VALUE),
    			                                       sideImpl.getCurrentZoomScale());
	    if (result) {
	    	sideImpl.setActivityPage(page-1);
	    }
    }

    /**
     * Lets the wheel on the left panel step through the before version's pages, while the right
     * side keeps its own page. Pages count from 1 here: next needs a page above 0 and below the
     * version's page count, and previous needs a page above 1.
     */
    protected void doOnePanelScrollingAndIteratePages(final PagedImageDiffSideViewImpl leftSide,
    		final PagedImageDiffSideViewImpl rightSide,
    		final IVersion afterVersion, final IVersion beforeVersion,
    		final int afterActivityPage, final int beforeActivityPage,
    		final DiffSide afterSide, final DiffSide beforeSide,
    		final DocumentDiffActivity presenter)
    {
    	final ScrollPanel scrollPanelLeft = leftSide.getScrollPanel();

    	leftSide.removeMouseHandlers();
    	leftSide.removeScrollHandler();

    	// Seeds both sides' page counters from the given pages; the wheel handler later reads and
    	// updates them.
    	leftSide.setActivityPage(beforeActivityPage);
    	rightSide.setActivityPage(afterActivityPage);

    	leftSide.removeMouseHandlers();
    	leftSide.removeScrollHandler();

    	// Sets the first comparison point for checkDuplicateScroll from the current page and
    	// position, so the first real wheel event is judged against the current view.
    	leftSide.setLastBeforePage(beforeActivityPage);
    	leftSide.setLastBeforePosition(scrollPanelLeft.getVerticalScrollPosition());
    	leftSide.setDuplScrollIgnored(false);

    	if (nextPageScrollMode) {
    		HandlerRegistration mouseWheelScrollHandler =
    		scrollPanelLeft.addDomHandler(new MouseWheelHandler() {
			public void onMouseWheel(MouseWheelEvent event) {

				// Events that arrive before the side finishes loading are dropped, so they can't
				// trigger a page change while one is still loading.
				if (!leftSide.isLoadComplete())
					return;

				int currentVertPos = scrollPanelLeft.getVerticalScrollPosition();
				int beforeActivityPage = leftSide.getActivityPage();
				int scrollToPageMode = getScrollToPageMode(event, currentVertPos,
 						                                   scrollPanelLeft);

				boolean duplicateScrollEvent = checkDuplicateScroll(currentVertPos,
						                                     beforeActivityPage,
						                                     scrollToPageMode,
						                                     leftSide);

				if (duplicateScrollEvent) {
					return;
				}

			    // Example: page 3 of a 3-page version asks for next and nothing happens. A version
			    // with no known page count (null) never moves forward.
			    if (scrollToPageMode == SCROLL_NEXT_PAGE &&
			        beforeActivityPage > 0 &&
			    	beforeVersion.getNumPages() != null &&
					beforeActivityPage < beforeVersion.getNumPages().intValue()
			    	) {
			    	gotoNextPage(beforeSide, leftSide, beforeActivityPage, presenter);
			    } else if (scrollToPageMode == SCROLL_PREV_PAGE &&
			    		   beforeActivityPage > 1) {
			    	gotoPrevPage(beforeSide, leftSide, beforeActivityPage, presenter);
			    }
			}
		}, MouseWheelEvent.getType());

    	// Stored as the side's scroll handler so the next removeScrollHandler detaches it.
    	leftSide.addScrollHandler(mouseWheelScrollHandler);
    	}
    }

    /**
     * Two-panel form of the page iteration. The left panel's scrolling carries the right panel
     * along, and a wheel turn at an edge moves each side that has a page in that direction, using
     * each side's own version, page counter and duplicate bookkeeping.
     */
    protected void doTwoPanelScrollingAndIteratePages(final PagedImageDiffSideViewImpl leftSide,
    		final PagedImageDiffSideViewImpl rightSide,
    		final IVersion afterVersion, final IVersion beforeVersion,
    		final int afterActivityPage, final int beforeActivityPage,
    		final DiffSide afterSide, final DiffSide beforeSide,
    		final DocumentDiffActivity presenter)
    {
    	final ScrollPanel scrollPanelLeft = leftSide.getScrollPanel();
    	final ScrollPanel scrollPanelRight = rightSide.getScrollPanel();

    	leftSide.removeMouseHandlers();
    	leftSide.removeScrollHandler();

    	leftSide.setActivityPage(beforeActivityPage);
    	rightSide.setActivityPage(afterActivityPage);

    	// Each side gets its own comparison point because the wheel handler checks duplicates per
    	// side.
    	leftSide.setLastBeforePage(beforeActivityPage);
    	leftSide.setLastBeforePosition(scrollPanelLeft.getVerticalScrollPosition());
    	leftSide.setDuplScrollIgnored(false);

    	rightSide.setLastBeforePage(afterActivityPage);
    	rightSide.setLastBeforePosition(scrollPanelRight.getVerticalScrollPosition());
    	rightSide.setDuplScrollIgnored(false);

    	scrollPanelLeft.addScrollHandler(new ScrollHandler() {
			@Override
			public void onScroll(final ScrollEvent event) {
				int currentVertPos = scrollPanelLeft.getVerticalScrollPosition();
				// Copies the position only while the pointer is over the left panel, the flag set
				// by the over and out handlers below.
				if (leftSide.isMouseOver()) {
					scrollPanelRight.setVerticalScrollPosition(currentVertPos);
				}
			}
    	});

    	HandlerRegistration mouseOverHandler = scrollPanelLeft.addDomHandler(new MouseOverHandler() {
		    public void onMouseOver(MouseOverEvent event) {
		    	leftSide.setMouseMove(true);
		    }
		}, MouseOverEvent.getType());
    	HandlerRegistration mouseOutHandler = scrollPanelLeft.addDomHandler(new MouseOutHandler() {
			public void onMouseOut(MouseOutEvent event) {
				leftSide.setMouseMove(false);
			}
		}, MouseOutEvent.getType());

    	leftSide.addMouseHandlers(null,null,null,null,mouseOverHandler,mouseOutHandler);

    	if (nextPageScrollMode) {
    		HandlerRegistration mouseWheelScrollHandler =
    		scrollPanelLeft.addDomHandler(new MouseWheelHandler() {
			public void onMouseWheel(MouseWheelEvent event) {

				if (!leftSide.isLoadComplete())
					return;

				int currentVertPos = scrollPanelLeft.getVerticalScrollPosition();
				int beforeActivityPage = leftSide.getActivityPage();
				int afterActivityPage = rightSide.getActivityPage();

				// Mirrors the left position on every wheel event. When the left panel is at its
				// bottom, the right one is sent to its own bottom, because the two maximums can
				// differ.
				scrollPanelRight.setVerticalScrollPosition(currentVertPos);
				if (currentVertPos == scrollPanelLeft.getMaximumVerticalScrollPosition()) {
					scrollPanelRight.setVerticalScrollPosition(scrollPanelRight.getMaximumVerticalScrollPosition());
				}

				int scrollToPageValueMode = getScrollToPageMode(event, currentVertPos,
						                                        scrollPanelLeft);

				// For next page the after side moves first, then the before side. A duplicate on
				// either side returns at once, so a side not yet handled is skipped for this
				// event.
				if (scrollToPageValueMode == SCROLL_NEXT_PAGE) {
					if (afterActivityPage > 0 &&
						afterVersion.getNumPages() != null &&
						afterActivityPage < afterVersion.getNumPages().intValue()) {
						if (checkDuplicateScroll(currentVertPos, afterActivityPage,
								                 scrollToPageValueMode, rightSide)) {
							return;
						}
						gotoNextPage(afterSide, rightSide, afterActivityPage, presenter);
					}
					if (beforeActivityPage > 0 &&
						beforeVersion.getNumPages() != null &&
						beforeActivityPage < beforeVersion.getNumPages().intValue()) {
						if (checkDuplicateScroll(currentVertPos, beforeActivityPage,
								                 scrollToPageValueMode, leftSide)) {
							return;
						}
						gotoNextPage(beforeSide, leftSide, beforeActivityPage, presenter);
					}
				} else if (scrollToPageValueMode == SCROLL_PREV_PAGE) {
					if (beforeActivityPage > 1) {
						if (checkDuplicateScroll(currentVertPos, beforeActivityPage,
								                 scrollToPageValueMode, leftSide)) {
							return;
						}
						gotoPrevPage(beforeSide, leftSide, beforeActivityPage, presenter);
					}
					if (afterActivityPage > 1) {
						if (checkDuplicateScroll(currentVertPos, afterActivityPage,
								                 scrollToPageValueMode, rightSide)) {
							return;
						}
						gotoPrevPage(afterSide, rightSide, afterActivityPage, presenter);
					}
				}
			}
		}, MouseWheelEvent.getType());

    	leftSide.addScrollHandler(mouseWheelScrollHandler);
    	}
    }

	/**
	 * Keeps the point's offset inside its box and moves it into the matching box. Example: point
	 * (150,240) in a box at (100,200) gives offset (50,40); with the target box at (300,10) the
	 * result is (350,50). The result's page and pin number come from the target box, and x and y
	 * are raised to at least 20 and 30, so a target box at (0,-20) gives (50,30).
	 */
	private static CoordinateLocator toCoordWithShifting(IPagedCoordinateBox originBox,
			IPagedCoordinateBox targetBox, CoordinateLocator locator)
	{
		int shiftX = locator.getX() - originBox.getX();
		int shiftY = locator.getY() - originBox.getY();
		int targetX = targetBox.getX() + shiftX;
		int targetY = targetBox.getY() + shiftY;
		if (targetX < 20) {
			targetX = 20;
		}
		if (targetY < 30) {
			targetY = 30;
		}
		return new CoordinateLocator(targetBox.getPage(), targetX, targetY, targetBox.getPinNumber());
	}

	/**
	 * Maps a locator to the matching spot on the other side. A locator that is not a
	 * CoordinateLocator gives null. A point on a page other than beforeDiff's page, or outside
	 * every box on that page, comes back unchanged. Only a point inside a box is shifted into its
	 * matching box.
	 */
	private CoordinateLocator getOtherSide(ILocator inputLocator, IDocumentPageDiff beforeDiff,
			IDocumentPageDiff afterDiff)
	{
		if (!(inputLocator instanceof CoordinateLocator))
			return null;
		CoordinateLocator input = (CoordinateLocator) inputLocator;
		if (beforeDiff != null && input.getPage() == beforeDiff.getPage()) {
			IPagedCoordinateBox originBox = beforeDiff.boxForCoordinate(
					input.getX(), input.getY(), input.getPinNumber());
			if (originBox == null) {
				return input;
			}
			IPagedCoordinateBox targetBox = beforeDiff.getOtherSideBox(originBox);
			return toCoordWithShifting(originBox, targetBox, input);
		} else {
			return input;
		}
	}

    /**
     * One-panel drag and zoom. The focus panel's down, up and move events are turned into side
     * coordinates for dragging, and the scroll panel's wheel events go to the side's zoom
     * handling. All four registrations are passed to the side so a later removeMouseHandlers
     * detaches them.
     */
    protected void doDragAndZoom(final PagedImageDiffSideViewImpl leftSide)
    {

    	final ScrollPanel scrollPanel = leftSide.getScrollPanel();
    	final FocusPanel panel = leftSide.getFocusPanel();

    	// The click handler is removed as well, so clicks during a drag don't reach it.
    	leftSide.removeMouseHandlers();
    	leftSide.removeClickHandler();
    	leftSide.removeScrollHandler();
    	// drag
    	HandlerRegistration mouseDownHandler = panel.addMouseDownHandler(new MouseDownHandler() {
			public void onMouseDown(MouseDownEvent event) {
				Coordinate point = leftSide.getCoordinate(event.getX(), event.getY());
				leftSide.mouseDown(event, point);
			}
		});

    	HandlerRegistration mouseUpHandler = panel.addMouseUpHandler(new MouseUpHandler() {
			public void onMouseUp(MouseUpEvent event) {
				Coordinate point = leftSide.getCoordinate(event.getX(), event.getY());
				leftSide.mouseUp(event, point);
			}
		});

    	HandlerRegistration mouseMoveHandler = panel.addMouseMoveHandler(new MouseMoveHandler() {
			public void onMouseMove(MouseMoveEvent event) {
				Coordinate point = leftSide.getCoordinate(event.getX(), event.getY());
				leftSide.mouseMove(point);
			}
		});

    	// zoom
    	HandlerRegistration mouseWheelHandler = scrollPanel.addDomHandler(new MouseWheelHandler() {
			public void onMouseWheel(MouseWheelEvent event) {
				leftSide.mouseWheel(event,event.getX(), event.getY());
			}
		}, MouseWheelEvent.getType());

    	leftSide.addMouseHandlers(mouseDownHandler,mouseUpHandler,mouseMoveHandler,mouseWheelHandler,null,null);

    }

    /**
     * Drag and zoom across two panels, driven by events on the left side's focus and scroll
     * panels. When both page diffs are present, a point is mapped through the diff's boxes before
     * the other side gets it; otherwise both sides get the same point. Only the left side's scroll
     * handler is removed before the panels are synced.
     */
    protected void doTwoPanelDragAndZoom(final PagedImageDiffSideViewImpl leftSide,
    		final PagedImageDiffSideViewImpl rightSide, final IDocumentPageDiff beforeDiff,
    		final IDocumentPageDiff afterDiff)
    {
    	final ScrollPanel scrollPanel = leftSide.getScrollPanel();
    	final FocusPanel panel = leftSide.getFocusPanel();

    	leftSide.removeMouseHandlers();
    	leftSide.removeClickHandler();
    	leftSide.removeScrollHandler();
    	rightSide.removeScrollHandler();
    	// drag
    	checkTwoPanelZoomAndScroll(leftSide, rightSide);

    	HandlerRegistration mouseDownHandler = panel.addMouseDownHandler(new MouseDownHandler() {
			public void onMouseDown(final MouseDownEvent event) {
				// Syncs again on every press, since either side may have zoomed or scrolled since
				// the last one.
				checkTwoPanelZoomAndScroll(leftSide, rightSide);

				// The event point is turned into a coordinate by the right side. That point is
				// mapped to a locator and through getOtherSide, and the left side gets the result.
				Coordinate point = rightSide.getCoordinate(event.getX(), event.getY());
				rightSide.mouseDown(event, point);
				if (beforeDiff != null && afterDiff != null) {
					ILocator leftSidePoint = rightSide.getCoordinateMapper().toLocator(point);

					ILocator rightSideLocator = getOtherSide(leftSidePoint, beforeDiff, afterDiff);
					Coordinate rightSidePoint = rightSide.getCoordinateMapper().getCoordinate(rightSideLocator);
					leftSide.mouseDown(event, rightSidePoint);
				} else {
					leftSide.mouseDown(event, point);
				}
			}
		});

    	HandlerRegistration mouseUpHandler = panel.addMouseUpHandler(new MouseUpHandler() {
			public void onMouseUp(MouseUpEvent event) {
				Coordinate point = rightSide.getCoordinate(event.getX(), event.getY());
				rightSide.mouseUp(event, point);
				if (beforeDiff != null && afterDiff != null) {
					ILocator leftSidePoint = rightSide.getCoordinateMapper().toLocator(point);

					ILocator rightSideLocator = getOtherSide(leftSidePoint, beforeDiff, afterDiff);
					Coordinate rightSidePoint = rightSide.getCoordinateMapper().getCoordinate(rightSideLocator);
					leftSide.mouseUp(event, rightSidePoint);
				} else {
					leftSide.mouseUp(event, point);
				}

			}
		});

    	HandlerRegistration mouseMoveHandler = panel.addMouseMoveHandler(new MouseMoveHandler() {
			public void onMouseMove(MouseMoveEvent event) {
				Coordinate point = rightSide.getCoordinate(event.getX(), event.getY());
				// Horizontal movement starts from the right side's coordinate, and vertical
				// movement below starts from the left side's. Each value is mapped through
				// getOtherSide before the other side gets it.
				rightSide.moveHorizontially(point);

				if (beforeDiff != null && afterDiff != null) {
					ILocator leftSidePoint = rightSide.getCoordinateMapper().toLocator(point);

					ILocator rightSideLocator = getOtherSide(leftSidePoint, beforeDiff, afterDiff);
					Coordinate rightSidePoint = rightSide.getCoordinateMapper().getCoordinate(rightSideLocator);
					leftSide.moveHorizontially(rightSidePoint);
				} else {
					leftSide.moveHorizontially(point);
				}

				point = leftSide.getCoordinate(event.getX(), event.getY());
				leftSide.moveVertically(point);

				if (beforeDiff != null && afterDiff != null) {
					ILocator leftSidePoint = leftSide.getCoordinateMapper().toLocator(point);

					ILocator rightSideLocator = getOtherSide(leftSidePoint, beforeDiff, afterDiff);
					Coordinate rightSidePoint = leftSide.getCoordinateMapper().getCoordinate(rightSideLocator);
					rightSide.moveVertically(rightSidePoint);
				} else {
					rightSide.moveVertically(point);
				}
			}
		});


    	// zoom

    	HandlerRegistration mouseWheelHandler = scrollPanel.addDomHandler(new MouseWheelHandler() {
			public void onMouseWheel(MouseWheelEvent event) {

				float x = event.getX();
				float y = event.getY();

				// Both sides zoom with the same event and position, so they keep the same scale.
				leftSide.mouseWheel(event, x, y);

				rightSide.mouseWheel(event, x, y);

			}
		}, MouseWheelEvent.getType());

    	leftSide.addMouseHandlers(mouseDownHandler,mouseUpHandler,mouseMoveHandler,mouseWheelHandler,null,null);
    }

	/**
	 * Makes the right side match the left. A different zoom scale is copied over, and the right
	 * side's zoom option and level are set to the ONE_HUNDRED entry. The horizontal and vertical
	 * scroll positions are then copied one at a time, and only when they differ.
	 */
	private void checkTwoPanelZoomAndScroll(final PagedImageDiffSideViewImpl leftSide, final PagedImageDiffSideViewImpl rightSide) {

		if (leftSide.getCurrentZoomScale() != rightSide.getCurrentZoomScale()) {
			rightSide.setCurrentZoomScale(leftSide.getCurrentZoomScale());
			rightSide.updateZoomLevelOption(PagedImageDiffZoomLevel.ONE_HUNDRED.getLabel());
			rightSide.setZoomLevel(PagedImageDiffZoomLevel.ONE_HUNDRED);
		}

		if (leftSide.getScrollPanel().getHorizontalScrollPosition() != rightSide.getScrollPanel().getHorizontalScrollPosition()) {
			rightSide.getScrollPanel().setHorizontalScrollPosition(leftSide.getScrollPanel().getHorizontalScrollPosition());
		}
		if (leftSide.getScrollPanel().getVerticalScrollPosition() != rightSide.getScrollPanel().getVerticalScrollPosition()) {
			rightSide.getScrollPanel().setVerticalScrollPosition(leftSide.getScrollPanel().getVerticalScrollPosition());
		}
 	}

}
