/*
 * Shows one side of a paged-image diff: a page image loaded as base64 PNG data, with diff, search
 * and current-result highlight overlays, draggable comment markers and a drop target, all inside a
 * zoomable, scrollable panel. setContent fetches the image (or reuses the URI cache), and its load
 * handler records the natural size, applies the zoom, fires a FileLoadEvent and runs any scroll
 * request that arrived before the size was known. Zoom changes from the wheel, setZoomLevel or
 * applyCurrentZoomLevel all end in applyCurrentZoomScale, which rescales the panel, the focus
 * panel's pixel size, markers and highlights. Event coordinates are divided by the scale to get
 * image coordinates, which are passed to the presenter for clicks and pushpin moves.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.google.common.collect.Maps;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragEndEvent;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnknownHtmlElementBuilder;
import com.welvitro.ccollab.webclient.CcollabWebclient;
import com.welvitro.ccollab.webclient.common.DragDropEventHandlerAdapter;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;
import com.welvitro.ccollab.webclient.reviewfile.convos.FileLoadEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.IMarker;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageResources;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.PagedImageDiffViewImpl;
import com.welvitro.collections.ClosureReturn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PagedImageDiffSideViewImpl<V extends IPagedImageDiffSideView<V, P>, P extends PagedImageDiffSideActivity<?, V, P>>
    extends CoordinateDiffSideViewImpl<V, P>
    implements IPagedImageDiffSideView<V, P>, RequiresResize
{
    /**
     * Receives the errors from failed image requests and non-positive zoom scales.
     */
    private static final Logger LOGGER = Logger.getLogger(PagedImageDiffSideViewImpl.class.getName());
    protected static final IPagedImageResources COORDINATE_RESOURCES = GWT.create(IPagedImageResources.class);
    protected static final IPagedImageDiffSideResources COORDINATE_SIDE_RESOURCES = GWT.create(IPagedImageDiffSideResources.class);
    protected static final ScaleManager SCALE_MANAGER = GWT.create(ScaleManager.class);
    /**
     * Injects both style sheets once, when the class loads, so the style class names used by the
     * constructor already refer to live CSS.
     */
    static
    {
        COORDINATE_RESOURCES.style().ensureInjected();
        COORDINATE_SIDE_RESOURCES.style().ensureInjected();
    }

    protected final ScrollPanel scrollPanel;
    protected final FocusPanel focusPanel;
    protected final FlowPanel panel;
    protected final Image image;
    protected final ProgressIndicator progressIndicator;
    private final HTML diffHighlightsPanel;
    private final HTML searchHighlightsPanel;
    private final HTML currentSearchResultHighlightsPanel;
    private final FlowPanel markersPanel;
    private final HTML dropTarget;
    /**
     * Current zoom factor; -1 means no scale has been computed yet, and applyCurrentZoomScale
     * replaces it with the page-width scale.
     */
    private float scale = -1f;
    /**
     * Maps each page URI to the response text of its GET request, which is used as base64 PNG
     * data; filled by setContent and addImageToCache and trimmed by updateImageCache.
     */
    private Map<SafeUri, String> imageCacheMap = new HashMap<>();
    private PagedImageDiffZoomLevel currentZoomLevel = PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL;
    /**
     * Natural image width and height, taken from the first load with non-zero dimensions; null
     * until then and again after setPresenter(null), and most zoom and scroll work is skipped
     * while it is null.
     */
    private Coordinate size;
    /**
     * Scroll request received before the size was known; the image load handler replays it and
     * clears it.
     */
    private Coordinate deferredScrollToCenter;
    /**
     * Markers whose debug ids still have to be applied; onEnsureDebugId applies the stored suffix
     * to each and then empties the map.
     */
    private final Map<PagedImageDiffViewImpl.MarkerWidget, String> markerIds = Maps.newHashMap();
    /**
     * Base debug id received by onEnsureDebugId, used to give markers created afterwards their
     * debug ids right away.
     */
    protected String debugId;

    /**
     * Builds a self-contained view: the private constructor creates a new scroll panel, which
     * becomes the root widget and wraps the focus panel.
     */
    protected PagedImageDiffSideViewImpl()
    {
        this(new ScrollPanel(), null);

        scrollPanel.setWidget(focusPanel);
        initWidget(scrollPanel);
    }

    /**
     * Builds a view around a scroll panel supplied by the caller; the focus panel becomes the root
     * widget, so the caller is the one placing it inside that scroll panel.
     */
    protected PagedImageDiffSideViewImpl(ScrollPanel scrollPanel)
    {
        this(scrollPanel, null);

        initWidget(focusPanel);
    }

    /**
     * Shared construction step; the unused Void argument only gives it a signature distinct from
     * the public constructors. It creates all widgets and the tree but leaves initWidget to the
     * public constructors, whose overridden initWidget wires the drag-and-drop handlers.
     */
    private PagedImageDiffSideViewImpl(ScrollPanel scrollPanel, Void dummy)
    {
        this.scrollPanel = scrollPanel;
        focusPanel = new FocusPanel();
        panel = new FlowPanel();
        image = new Image();
        FlowPanel highlightsPanel = new FlowPanel();
        progressIndicator = new ProgressIndicator();
        diffHighlightsPanel = new HTML();
        searchHighlightsPanel = new HTML();
        currentSearchResultHighlightsPanel = new HTML();
        markersPanel = new FlowPanel();
        dropTarget = new HTML();

        IPagedImageDiffSideStyle style = COORDINATE_SIDE_RESOURCES.style();
        focusPanel.addStyleName(style.focusPanel());
        panel.addStyleName(style.panel());

        // Every overlay layer and the progress indicator share the overlay style so they sit over
        // the image area.
        String overlayPanelStyle = style.overlayPanel();
        highlightsPanel.addStyleName(overlayPanelStyle);
        diffHighlightsPanel.addStyleName(overlayPanelStyle);
        searchHighlightsPanel.addStyleName(overlayPanelStyle);
        currentSearchResultHighlightsPanel.addStyleName(overlayPanelStyle);
        markersPanel.addStyleName(overlayPanelStyle);
        progressIndicator.addStyleName(overlayPanelStyle);

        diffHighlightsPanel.addStyleName(style.highlightPanel());
        searchHighlightsPanel.addStyleName(style.highlightPanel());
        currentSearchResultHighlightsPanel.addStyleName(style.highlightPanel());
        highlightsPanel.addStyleName(style.highlightsPanel());

        dropTarget.addStyleName(style.dropTarget());
        // The drop target starts with the drag style already applied; initWidget then hides it,
        // and only the drag handlers show it.
        dropTarget.addStyleName(style.dragOn());

        // Children are added in this order: image, highlight layers, markers, progress indicator,
        // drop target.
        focusPanel.setWidget(panel);
        panel.add(image);
        panel.add(highlightsPanel);
        highlightsPanel.add(diffHighlightsPanel);
        highlightsPanel.add(searchHighlightsPanel);
        highlightsPanel.add(currentSearchResultHighlightsPanel);
        panel.add(markersPanel);
        panel.add(progressIndicator);
        panel.add(dropTarget);
    }

    @Override
    public CoordinateDiffSideActivity.CoordinateMapper getCoordinateMapper()
    {
        // Delegates to the presenter, so this needs setPresenter to have been called with a
        // non-null presenter.
        return this.presenter.getCoordinateMapper();
    }

    @Override
    public float getCurrentZoomScale()
    {
        return this.scale;
    }

    @Override
    public void setCurrentZoomScale( float currentZoomScale )
    {
        this.scale = currentZoomScale;
    }

    public FlowPanel getFlowPanel()
    {
        return panel;
    }

    public ScrollPanel getScrollPanel()
    {
        return scrollPanel;
    }

    public FocusPanel getFocusPanel()
    {
        return focusPanel;
    }

    @Override
    public void clearMarkerPanel()
    {
        markersPanel.clear();
    }

    /**
     * Reports the flag stored by setMouseMove; nothing else in this class changes it.
     */
    public boolean isMouseOver()
    {
        return mouseOver;
    }

    public void setMouseMove( boolean mouseMove )
    {
        mouseOver = mouseMove;
    }

    @Override
    public void setMinZoomScale( float zoomLevel_scale_min )
    {
        this.zoomLevel_scale_min = zoomLevel_scale_min;
    }

    @Override
    public void setMaxZoomScale( float zoomLevel_scale_max )
    {
        this.zoomLevel_scale_max = zoomLevel_scale_max;
    }

    @Override
    public void setIncrementsZoomScale( float zoomLevel_scale_increment )
    {
        this.zoomLevel_scale_increment = zoomLevel_scale_increment;
    }

    /**
     * Only stores the registration so removeScrollHandler can detach it later; adding again
     * without removing drops the earlier reference.
     */
    public void addScrollHandler( HandlerRegistration scrollMouseWheelHandler )
    {
        this.scrollMouseWheelHandler = scrollMouseWheelHandler;
    }

    public void removeScrollHandler()
    {
        if (scrollMouseWheelHandler != null)
            scrollMouseWheelHandler.removeHandler();
    }

    public void removeClickHandler()
    {
        if (clickHandler != null)
            clickHandler.removeHandler();
    }

    /**
     * Detaches each stored mouse handler registration that is set; the references are kept, so
     * calling this twice calls removeHandler twice on the same registrations.
     */
    @Override
    public void removeMouseHandlers()
    {
        if (mouseDownHandler != null)
            mouseDownHandler.removeHandler();
        if (mouseUpHandler != null)
            mouseUpHandler.removeHandler();
        if (mouseMoveHandler != null)
            mouseMoveHandler.removeHandler();
        if (mouseWheelHandler != null)
            mouseWheelHandler.removeHandler();
        if (mouseOverHandler != null)
            mouseOverHandler.removeHandler();
        if (mouseOutHandler != null)
            mouseOutHandler.removeHandler();
    }

    /**
     * Stores registrations created elsewhere so removeMouseHandlers can detach them, for example
     * when setMouseToolType switches to pointer mode.
     */
    public void addMouseHandlers( HandlerRegistration mouseDownHandler,
        HandlerRegistration mouseUpHandler,
        HandlerRegistration mouseMoveHandler,
        HandlerRegistration mouseWheelHandler,
        HandlerRegistration mouseOverHandler,
        HandlerRegistration mouseOutHandler )
    {
        this.mouseDownHandler = mouseDownHandler;
        this.mouseUpHandler = mouseUpHandler;
        this.mouseMoveHandler = mouseMoveHandler;
        this.mouseWheelHandler = mouseWheelHandler;
        this.mouseOverHandler = mouseOverHandler;
        this.mouseOutHandler = mouseOutHandler;
    }

    public void mouseClick( Coordinate selectCoordinate )
    {
        presenter.onClick( selectCoordinate );
    }

    /**
     * Forwards a pushpin drop to the presenter together with the conversation ids of the marker
     * being dragged.
     */
    public void movePushpin( com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate pushpinCoordinate,
        Integer commentId,
        Integer defectId )
    {
        presenter.movePushpin( pushpinCoordinate, commentId,defectId );
    }

    /**
     * Pans only while a press recorded by mouseDown is active: the scroll position moves against
     * the distance from the press point times the scale, so with xoffset 100, x 110 and scale 2
     * the horizontal position drops by 20 pixels.
     */
    public void moveHorizontially( Coordinate coordinate )
    {
        if (isMouseDown) {
            float x = coordinate.getX();
            scrollPanel.setHorizontalScrollPosition( scrollPanel.getHorizontalScrollPosition() - (int) ( ( x - xoffset ) * scale ) );
        }
    }

    /**
     * Vertical counterpart of moveHorizontially, using yoffset and the current scale the same way.
     */
    public void moveVertically( Coordinate coordinate )
    {
        if (isMouseDown) {
            float y = coordinate.getY();
            scrollPanel.setVerticalScrollPosition( scrollPanel.getVerticalScrollPosition() - (int) ( ( y - yoffset ) * scale ) );
        }
    }

    private void actualMove( Coordinate coordinate )
    {
        moveVertically( coordinate );
        moveHorizontially( coordinate );
    }

    /**
     * Starts a drag pan: remembers the press coordinate and captures the mouse on the focus panel
     * so moves and the release still arrive when the pointer leaves it; preventDefault stops the
     * browser's own image drag or text selection.
     */
    public void mouseDown( MouseDownEvent event, Coordinate coordinate )
    {
        isMouseDown = true;
        event.preventDefault();
        xoffset = coordinate.getX();
        yoffset = coordinate.getY();
        Event.setCapture( focusPanel.getElement() );
    }

    /**
     * Releases capture only if mouseDown set it, so a stray mouse-up does nothing.
     */
    public void mouseUp( MouseUpEvent event, Coordinate coordinate )
    {
        if (isMouseDown) {
            Event.releaseCapture( focusPanel.getElement() );
            isMouseDown = false;
        }
    }

    public void mouseMove( Coordinate coordinate )
    {
        if (isMouseDown)
            actualMove( coordinate );
    }

    /**
     * Steps the zoom level one notch per wheel event and then scrolls so the point under the
     * cursor stays near the same place on screen. preventDefault runs first, so the page does not
     * scroll even when the size is still unknown and the method returns.
     */
    public void mouseWheel( MouseWheelEvent event, float absoluteLeft, float absoluteTop )
    {
        event.preventDefault();
        if (size == null)
            return;

        // Previous scale, needed to turn the cursor position into the new scroll offset after
        // rescaling.
        float last_zoomLevel_scale = scale;
        if (event.isSouth()) {
            currentZoomLevel = PagedImageDiffZoomLevel.getNext(currentZoomLevel);
            scale = this.calculateScale();
            updateZoomLevelOption( currentZoomLevel.getLabel() );
            updateZoomLevelInLocalStorage( currentZoomLevel.getLabel() );
        }
        else if (event.isNorth()) {
            currentZoomLevel = PagedImageDiffZoomLevel.getPrevious(currentZoomLevel);
            scale = this.calculateScale();
            updateZoomLevelOption( currentZoomLevel.getLabel() );
            updateZoomLevelInLocalStorage( currentZoomLevel.getLabel() );
        }


        // The offset is the cursor position rescaled minus the cursor position: with absoluteLeft
        // 100, old scale 1 and new scale 1.25 it is 100 / 1 * 1.25 - 100 = 25 pixels. If adding it
        // stays within the scroll range it is added, otherwise it is subtracted.
        applyCurrentZoomScale();
        float scrollX = absoluteLeft / last_zoomLevel_scale * scale - absoluteLeft;
        float scrollY = absoluteTop / last_zoomLevel_scale * scale - absoluteTop;
        if (scrollPanel.getHorizontalScrollPosition() + (int) scrollX <= scrollPanel.getMaximumHorizontalScrollPosition()
            && scrollPanel.getHorizontalScrollPosition() + (int) scrollX >= scrollPanel.getMinimumHorizontalScrollPosition())
            scrollPanel.setHorizontalScrollPosition( scrollPanel.getHorizontalScrollPosition() + (int) scrollX );
        else
            scrollPanel.setHorizontalScrollPosition( scrollPanel.getHorizontalScrollPosition() - (int) scrollX );

        if (scrollPanel.getVerticalScrollPosition() + (int) scrollY <= scrollPanel.getMaximumVerticalScrollPosition()
            && scrollPanel.getVerticalScrollPosition() + (int) scrollY >= scrollPanel.getMinimumVerticalScrollPosition())
            scrollPanel.setVerticalScrollPosition( scrollPanel.getVerticalScrollPosition() + (int) scrollY );
        else
            scrollPanel.setVerticalScrollPosition( scrollPanel.getVerticalScrollPosition() - (int) scrollY );
    }

    /**
     * Calls the host page's updateZoomDropDown function on the window, so the page must define it
     * before this runs.
     */
    public native void updateZoomLevelOption( String zoomLevel )/*-{
        $wnd.updateZoomDropDown( zoomLevel );
    }-*/;

    /**
     * Calls the host page's updateZoomlevelInLocalStorage function on the window with the zoom
     * level label.
     */
    public native void updateZoomLevelInLocalStorage( String label )/*-{
        $wnd.updateZoomlevelInLocalStorage( label );
    }-*/;

    public int getActivityPage()
    {
        return activityPage;
    }

    public void setActivityPage( int activityPage )
    {
        this.activityPage = activityPage;
    }

    /**
     * Runs after the widget tree exists, from either public constructor. The drop target stays
     * hidden until a drag enters the focus panel; leaving, ending or dropping on the drop target
     * hides it again, and drag-over keeps the drop effect set to copy.
     */
    @Override
    protected void initWidget( Widget widget )
    {
        super.initWidget( widget );

        dropTarget.setVisible( false );

        DragDropEventHandlerAdapter handler = new DragDropEventHandlerAdapter() {
            @Override
            public void onDragEnter( DragEnterEvent event )
            {
                dropTarget.setVisible( true );
                setDropEffect( event.getDataTransfer() );
            }

            @Override
            public void onDragLeave( DragLeaveEvent event )
            {
                dropTarget.setVisible( false );
            }

            @Override
            public void onDragEnd( DragEndEvent event )
            {
                dropTarget.setVisible( false );
            }

            @Override
            public void onDrop( DropEvent event )
            {
                dropTarget.setVisible( false );
            }

            @Override
            public void onDragOver( DragOverEvent event )
            {
                // The adapter's own drag-over handling runs before the drop effect is set.
                super.onDragOver( event );

                setDropEffect( event.getDataTransfer() );
            }
        };
        dropTarget.addDragOverHandler( handler );
        focusPanel.addDragOverHandler( handler );
        focusPanel.addDragEnterHandler( handler );
        dropTarget.addDragLeaveHandler( handler );
        dropTarget.addDragEndHandler( handler );
        dropTarget.addDropHandler( handler );
        focusPanel.addDragEndHandler( handler );
        focusPanel.addDropHandler( handler );
    }

    /**
     * Sets the drop effect shown to the user to copy during drag enter and drag over.
     */
    private native void setDropEffect( DataTransfer dataTransfer ) /*-{
        dataTransfer.dropEffect = "copy";
    }-*/;

    /**
     * Applies debug ids to the inner widgets and to every marker created before a base id was
     * known, then stores the base id so addMarker can assign ids at once from now on.
     */
    @Override
    protected void onEnsureDebugId( String baseId )
    {
        super.onEnsureDebugId( baseId );

        focusPanel.ensureDebugId( baseId + ".focusPanel" );
        panel.ensureDebugId( baseId + ".panel" );
        image.ensureDebugId( baseId + ".image" );

        for (Map.Entry<PagedImageDiffViewImpl.MarkerWidget, String> entry : markerIds.entrySet())
        {
            entry.getKey().ensureDebugId( baseId + "." + entry.getValue() );
        }

        markerIds.clear();

        this.debugId = baseId;
    }

    @Override
    public void onResize()
    {
        super.onResize();
    }

    /**
     * Scrolls so the image point (x, y) is centred. Before the size is known the request is stored
     * and replayed by the load handler. Example: point (400, 300) at scale 2 becomes (800, 600); a
     * 600 by 400 panel shifts it by (-300, -200) to (500, 400), which is then clamped to the
     * scroll range and rounded.
     */
    @Override
    public void scrollToCenter( float x, float y )
    {
        Coordinate center = new Coordinate(x, y);

        if (size == null)
        {
            deferredScrollToCenter = center;
            return;
        }

        Coordinate center_ = center;
        center_ = center_.scale(scale);

        center_ = center_.offset( (float) (-scrollPanel.getOffsetWidth() / 2.0), (float) (-scrollPanel.getOffsetHeight() / 2.0) );

        center_ = center_.constrain(new Coordinate(scrollPanel.getMinimumHorizontalScrollPosition(), scrollPanel.getMinimumVerticalScrollPosition()),
            new Coordinate(scrollPanel.getMaximumHorizontalScrollPosition(), scrollPanel.getMaximumVerticalScrollPosition()));

        scrollPanel.setHorizontalScrollPosition( Math.round( center_.getX() ) );
        scrollPanel.setVerticalScrollPosition( Math.round( center_.getY() ) );
    }

    /**
     * Creates a pushpin marker at the unscaled image coordinate, wires its click and drag
     * handlers, scales it and adds it to the marker layer. The coordinate and conversation ids are
     * also stored in fields, which the click and drag handlers read.
     */
    @Override
    public IMarker addMarker( Coordinate coordinate, String convoDebugId, Integer convoCommentId,
        Integer convoDefectId )
    {
        this.selectCoordinate = coordinate;
        this.commentId = convoCommentId;
        this.defectId = convoDefectId;

        // Holders let the marker's remove override reach registrations that are only created after
        // the marker object exists.
        final ClosureReturn<HandlerRegistration> clickHandlerRegistration = ClosureReturn.create();
        final ClosureReturn<HandlerRegistration> mouseDownHandlerRegistration = ClosureReturn.create();
        final ClosureReturn<HandlerRegistration> mouseMoveHandlerRegistration = ClosureReturn.create();
        final ClosureReturn<HandlerRegistration> mouseUpHandlerRegistration = ClosureReturn.create();

        final PagedImageDiffViewImpl.MarkerWidget marker = new PagedImageDiffViewImpl.MarkerWidget(coordinate.getPinNumber()) {
            @Override
            public void remove()
            {
                // Removing the marker also removes its click, mouse-down and mouse-up
                // registrations.
                super.remove();
                clickHandlerRegistration.get().removeHandler();
                mouseDownHandlerRegistration.get().removeHandler();
                mouseUpHandlerRegistration.get().removeHandler();
            }
        };

        // Pressing a marker makes it the current one, marks a drag as started and captures the
        // mouse on the marker's label and image, then registers a move handler that records that
        // the pointer moved during the drag.
        mouseDownHandlerRegistration.set( marker.addMouseDownHandler(new MouseDownHandler() {

            @Override
            public void onMouseDown( MouseDownEvent event )
            {
                PagedImageDiffSideViewImpl.this.selectCoordinate = coordinate;
                PagedImageDiffSideViewImpl.this.commentId = convoCommentId;
                PagedImageDiffSideViewImpl.this.defectId = convoDefectId;
                dragged = true;

                DOM.setCapture( marker.getMyLabel().getElement() );
                DOM.setCapture( marker.getImage().getElement() );
                mouseMoveHandlerRegistration.set( marker.addMouseMoveHandler(new MouseMoveHandler() {

                    @Override
                    public void onMouseMove( MouseMoveEvent e )
                    {
                        if (dragged)
                            mouseMove = true;
                    }
                }) );
            }
        }) );
        // On release the capture is dropped; only if the pointer moved is the release point
        // converted to image coordinates, sent to the presenter as the pushpin's new place and as
        // a click, and the move handler removed. The drag flags are reset either way.
        mouseUpHandlerRegistration.set( marker.addMouseUpHandler(new MouseUpHandler() {

            @Override
            public void onMouseUp( MouseUpEvent event )
            {
                DOM.releaseCapture( marker.getMyLabel().getElement() );
                DOM.releaseCapture( marker.getImage().getElement() );
                if (mouseMove)
                {
                    Coordinate newPushpin = getCoordinate( event.getNativeEvent() );

                    movePushpin( newPushpin, commentId, defectId );
                    mouseClick( newPushpin );
                    mouseMoveHandlerRegistration.get().removeHandler();
                }
                dragged = false;
                mouseMove = false;
            }
        }) );
        // stopPropagation keeps the focus panel's click handler, installed in pointer mode, from
        // also treating this click as a click on the image.
        clickHandlerRegistration.set( marker.addClickHandler(new ClickHandler() {
            @Override
            public void onClick( ClickEvent event )
            {
                presenter.onClick( selectCoordinate );
                event.stopPropagation();
            }
        }) );
        marker.addStyleName( COORDINATE_RESOURCES.style().marker() );

        // Position is set in unscaled image pixels; scaling comes from SCALE_MANAGER, via the
        // panel or per marker.
        Style markerStyle = marker.getElement().getStyle();
        markerStyle.setLeft( coordinate.getX(), Style.Unit.PX );
        markerStyle.setTop( coordinate.getY(), Style.Unit.PX );

        // Scaling may wait for a deferred command, so the marker is hidden until then when zoom is
        // not inherited.
        scaleMarkerDeferred( marker );

        markersPanel.add( marker );

        // The id is recorded in markerIds whether or not it was applied here, so a later
        // onEnsureDebugId call sets it again with the new base id.
        String markerId = "marker-" + convoDebugId;
        if (null != this.debugId)
            marker.ensureDebugId( WebClientUtils.sanitizeDebugId(this.debugId + "." + markerId) );

        markerIds.put( marker, markerId );

        return marker;
    }


    /**
     * Switches the cursor image to match the tool type, using the icon's URL in a CSS cursor with
     * auto as fallback. Only the pointer type changes handlers: it detaches the stored mouse
     * handlers and the old click handler, then installs a click handler that turns the click
     * position into an image coordinate for the presenter.
     */
    @Override
    public void setMouseToolType( IPagedImageDiffSideView.ToogleButtonType type, boolean mouseOver )
    {
        Image newImage = type.accept(new IPagedImageDiffSideView.ToogleButtonType.IToogleButtonTypeVisitor<Image>() {
            @Override
            public Image visitDrag()
            {
                return new Image(PagedImageDiffSideViewImpl.COORDINATE_RESOURCES.pointerIconDragZoomCursor());
            }

            @Override
            public Image visitDragLock()
            {
                return new Image(PagedImageDiffSideViewImpl.COORDINATE_RESOURCES.pointerIconDragLockCursor());
            }

            @Override
            public Image visitPointer()
            {
                return new Image(PagedImageDiffSideViewImpl.COORDINATE_RESOURCES.pointerIconPointerCursor());
            }
        });

        panel.getElement().getStyle().setProperty("cursor", "url(" + newImage.getUrl() + "), auto");

          if( type == IPagedImageDiffSideView.ToogleButtonType.POINTER )
          {
               removeMouseHandlers();
               removeClickHandler();

               clickHandler = focusPanel.addClickHandler(new ClickHandler()
               {
                    @Override
                    public void onClick( ClickEvent event )
                    {
                         Coordinate newPushpin = getCoordinate( event.getX(), event.getY() );
                         mouseClick( newPushpin );

                    }
               });
           }


    }

    /**
     * Recomputes the scale for the current zoom level and applies it. Nothing happens before the
     * image size is known, and a non-positive result, such as one from a panel that has no width
     * yet, is logged and leaves the old scale in place.
     */
    @Override
    public void applyCurrentZoomLevel()
    {
        if (null == currentZoomLevel || null == size)
            return;

        float newScale = this.calculateScale();
        if (newScale <= 0)
        {
            LOGGER.fine("Ignoring invalid scale value of " + newScale);
            return;
        }
        scale = newScale;

        applyCurrentZoomScale();
    }

    /**
     * Fit levels derive the scale from the visible area minus the native scrollbar; fixed levels
     * return set factors. Example: an 817-pixel-wide panel with a 17-pixel scrollbar and an
     * 800-pixel image gives page width 1.0; if the panel is 617 high and the image 1200, full page
     * gives min(600 / 1200, 1.0) = 0.5.
     */
    private float calculateScale()
    {
        return currentZoomLevel.accept( new PagedImageDiffZoomLevel.IDocumentDiffZoomLevelVisitor<Float>() {
            @Override public Float visitPageWidth()
            {
                return (scrollPanel.getOffsetWidth() - AbstractNativeScrollbar.getNativeScrollbarWidth()) / size.getX();
            }

            @Override public Float visitFullPage()
            {
                float scaleHeight = (scrollPanel.getOffsetHeight() - AbstractNativeScrollbar.getNativeScrollbarHeight()) / size.getY();
                float scaleWidth = visitPageWidth();
                return Math.min(scaleHeight, scaleWidth);
            }

            @Override public Float visitOneThousand() { return 10f; }
            @Override public Float visitFiveHundred() { return 5f; }
            @Override public Float visitThreeHundred() { return 3f; }
            @Override public Float visitTwoHundred() { return 2f; }
            @Override public Float visitOneHundredSeventyFive() { return 1.75f; }
            @Override public Float visitOneHundredFifty() { return 1.5f; }
            @Override public Float visitOneHundredTwentyFive() { return 1.25f; }
            @Override public Float visitOneHundred() { return 1f; }
            @Override public Float visitSeventyFive() { return 0.75f; }
            @Override public Float visitSixtySix() { return 0.66f; }
            @Override public Float visitFifty() { return 0.5f; }
            @Override public Float visitThirtyThree() { return 0.33f; }
            @Override public Float visitTwentyFive() { return 0.25f; }
            @Override public Float visitTen() { return 0.1f; }
        }
        );
    }

    /**
     * Applies the current scale to the whole view. The -1 sentinel falls back to the page-width
     * scale. The focus panel is sized to the scaled image, rounded up, so the scroll range matches
     * the content: 800 by 600 at 1.25 gives 1000 by 750.
     */
    @Override
    public void applyCurrentZoomScale()
    {
        if (scale == -1)
            scale = (scrollPanel.getOffsetWidth() - AbstractNativeScrollbar.getNativeScrollbarWidth()) / size.getX();
        SCALE_MANAGER.setScale(panel, scale);
        if (size != null)
            focusPanel.setPixelSize( (int) Math.ceil( size.getX() * scale ), (int) Math.ceil( size.getY() * scale ) );
        // Each marker is clamped to the image bounds and rescaled so it keeps its size at any
        // zoom.
        for (Widget marker : markersPanel)
            scaleMarker(marker);
        if (!SCALE_MANAGER.isZoomInherited())
        {
            // the zoom is not inherited, so scale each highlight element individually
            scalePanelElements(diffHighlightsPanel, scale);
            scalePanelElements(searchHighlightsPanel, scale);
            scalePanelElements(currentSearchResultHighlightsPanel, scale);
            // When zoom is not inherited, each highlight box gets the scale and the marker layer
            // gets the inverse, as individual markers carry their own scale.
            SCALE_MANAGER.setScale(markersPanel, 1 / scale);
        }
    }

    /**
     * Applies one scale to every direct child element of the widget; children are cast to Element,
     * so the panel is expected to hold only elements.
     */
    private void scalePanelElements(Widget panel, float scale)
    {
        NodeList<Node> nodes = panel.getElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
            SCALE_MANAGER.setScale( (Element) nodes.getItem( i ), scale );
    }

    /**
     * Reads the marker's left and top in pixels by stripping the two-character unit suffix, so
     * "123px" gives 123, then clamps them to between 20 and the image width and between 30 and the
     * image height minus 10. The maximum is applied last, so on very small images the lower bound
     * wins.
     */
    private void scaleMarker(Widget marker)
    {
        if (size != null)
        {
            Style markerStyle = marker.getElement().getStyle();
            String leftStyle = markerStyle.getLeft();
            String topStyle = markerStyle.getTop();
            double left = Double.parseDouble( leftStyle.substring( 0, leftStyle.length() - 2 ) );
            double top = Double.parseDouble( topStyle.substring( 0, topStyle.length() - 2 ) );
            left = Math.min( left, size.getX() );
            top = Math.min( top, size.getY() - 10 );
            left = Math.max( left, 20 );
            top = Math.max( top, 30 );
            markerStyle.setLeft( left, Style.Unit.PX ); // keep the marker within the image bounds
            markerStyle.setTop( top, Style.Unit.PX );
        }
        if (SCALE_MANAGER.isZoomInherited())
        {
            // counteract the inherited zoom so the marker keeps its size
            SCALE_MANAGER.setScale(marker, 1 / scale);
        }
        else
        {
            SCALE_MANAGER.setScale(marker, scale);
            // apply the inverse scale to the marker's child elements
            scalePanelElements(marker, 1 / scale);
        }
    }

    /**
     * With inherited zoom the marker is scaled at once. Otherwise it is hidden and scaled in a
     * deferred command, which runs after the current event and then restores the visibility it had
     * before.
     */
    private void scaleMarkerDeferred(final Widget marker)
    {
        if (SCALE_MANAGER.isZoomInherited())
            scaleMarker(marker);
        else
        {
            final boolean isVisible = marker.isVisible();
            marker.setVisible(false);
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override public void execute()
                {
                    scaleMarker(marker);
                    marker.setVisible( isVisible );
                }
            });
        }
    }

    /**
     * Stores the level and applies it; the level label is written to storage even when
     * applyCurrentZoomLevel returns early because the size is unknown.
     */
    @Override
    public void setZoomLevel( PagedImageDiffZoomLevel zoomLevel )
    {
        currentZoomLevel = zoomLevel;
        applyCurrentZoomLevel();
        updateZoomLevelInLocalStorage( currentZoomLevel.getLabel() );
    }

    /**
     * Drops cached entries whose URI is not in the list; it adds nothing, so missing pages are
     * only fetched by addImageToCache or setContent.
     */
    @Override
    public void updateImageCache( List<SafeUri> safeUriList )
    {
        imageCacheMap.entrySet().removeIf( entry -> !safeUriList.contains( entry.getKey() ) );
    }

    /**
     * Prefetches a page into the cache with a GET request; only a 200 response is stored, other
     * status codes are ignored and transport errors are logged.
     */
    @Override
    public void addImageToCache( SafeUri uri )
    {
        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, uri.asString());
        try
        {
            builder.sendRequest(null, new RequestCallback() {
            @Override public void onResponseReceived(
                Request request, Response response )
            {
                if (200 == response.getStatusCode())
                {
                    imageCacheMap.put( uri, response.getText() );
                    return;
                }
            }

            @Override public void onError( Request request, Throwable exception )
            {
                LOGGER.log(Level.SEVERE, "Error while validating image url", exception);
            }
        });
        }
        catch (RequestException e)
        {
            LOGGER.log(Level.SEVERE, "Error while validating image url", e);
        }
    }

    /**
     * Shows the page at the URI. The load handler is registered before the image URL changes so
     * the load cannot be missed; it ignores loads with zero width or height and removes itself
     * after the first real one. A null URI only registers the handler.
     */
    @Override public void setContent( final SafeUri uri )
    {
        final ClosureReturn<HandlerRegistration> handlerReg = ClosureReturn.create();
        handlerReg.set( image.addLoadHandler(new LoadHandler() {
            @Override public void onLoad( LoadEvent event )
            {
                if (!(PagedImageDiffSideViewImpl.this.image.getWidth() == 0) && !(PagedImageDiffSideViewImpl.this.image.getHeight() == 0))
                {
                    handlerReg.get().removeHandler();

                    // The size is kept from the first load, so later pages reuse it until
                    // setPresenter(null) clears it.
                    if (size == null)
                        size = new Coordinate(PagedImageDiffSideViewImpl.this.image.getWidth(), PagedImageDiffSideViewImpl.this.image.getHeight());
                    applyCurrentZoomLevel();
                    setLoading( false );
                    // The load event fires only after the zoom is applied and the progress
                    // indicator hidden.
                    PagedImageDiffSideViewImpl.this.eventBus.fireEvent( new FileLoadEvent() );
                    setImageVisibility( true );
                    // Replays a scroll request that arrived before the size was known, now that
                    // the scale can be computed.
                    if (deferredScrollToCenter != null)
                    {
                        scrollToCenter( deferredScrollToCenter.getX(), deferredScrollToCenter.getY() );
                        deferredScrollToCenter = null;
                    }
                }
            }
        }) );

        if( uri != null )
        {
            // Uncached pages are fetched as text and shown as base64 PNG data; the image stays
            // hidden until the load handler or an error path shows it.
            if( !imageCacheMap.containsKey( uri ) )
            {
                setImageVisibility(false);
                RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, uri.asString());
                try
                {
                    builder.sendRequest(null,new RequestCallback()
                    {
                        @Override public void onError( Request request, Throwable exception )
                        {
                            LOGGER.log( Level.SEVERE, "Error while validating image url", exception );
                            image.setUrl("");
                            setImageVisibility( true );

                            PopupErrorHandler.popupError("Error while getting image data", "There was an error requesting page or image data.", exception);
                        }

                        @Override
                        public void onResponseReceived( final Request request, final Response response )
                        {
                            // A 200 body is both shown and cached, so reopening the page skips the
                            // request.
                            if ( 200 == response.getStatusCode() )
                            {
                                image.setUrl( "data:image/png;base64," +  response.getText() );
                                imageCacheMap.put( uri, response.getText() );
                            }
                            else if( 501 == response.getStatusCode() )
                            {
                                image.setUrl( uri );
                                setImageVisibility( true );
                                String productName = response.getHeader( "DOCUMENT_NOT_SUPPORTED_VERSION" );
                                CcollabWebclient.showSupportMessageForVersion( productName, "Documentation" );
                            }
                            else if( 417 == response.getStatusCode() )
                            {
                                image.setUrl( uri );
                                setImageVisibility( true );
                                String productName = "Collaborator  Community";
                                CcollabWebclient.showSupportMessageForVersion( productName, "Image" );
                            }
                            else
                            {
                                // Any other status clears the image and shows it again without a
                                // popup, unlike a transport error.
                                LOGGER.log( Level.SEVERE, "Error while validating image url. Status: " + response.getStatusCode() );
                                image.setUrl("");
                                setImageVisibility( true );
                            }
                        }
                    });
                }
                catch (RequestException e)
                {
                    LOGGER.log(Level.SEVERE, "Error while validating image url", e);
                    image.setUrl("");
                    setImageVisibility( true );

                    PopupErrorHandler.popupError("Error while getting image data", "There was an error requesting page or image data.", e);
                }
            }
            else
               image.setUrl( "data:image/png;base64," +  imageCacheMap.get( uri ) );
        }
    }

    @Override
    public void setLoading( boolean loading )
    {
        progressIndicator.setVisible(loading);
    }

    /**
     * Outside IE the widget's visibility is toggled; in IE a negative z-index is used instead.
     */
    private void setImageVisibility( boolean visible )
    {
        if (WebClientUtils.isIE())
        {
            // in IE the image is hidden by sending it behind other elements via 'zIndex'
            // instead of changing its visibility
            if (visible)
                image.getElement().getStyle().clearZIndex();
            else
                image.getElement().getStyle().setZIndex( -100 );
        }
        else
        {
            image.setVisible( visible );
        }
    }

    /**
     * Reports the image widget's visibility, which setImageVisibility toggles only outside IE.
     */
    public boolean isLoadComplete()
    {
        return image.isVisible();
    }

    /**
     * A null presenter resets the view: the image URL is cleared, the size is forgotten so the
     * next load measures again, the panel scale returns to 1 and the focus panel loses its
     * explicit size.
     */
    @Override
    public void setPresenter( P presenter )
    {
        super.setPresenter(presenter);
        if (presenter == null)
        {
            image.setUrl("");
            size = null;

            SCALE_MANAGER.setScale(panel, 1.0f);
            focusPanel.getElement().getStyle().clearWidth();
            focusPanel.getElement().getStyle().clearHeight();
        }
    }

    /**
     * Replaces the panel's content with one absolutely placed div per box, in unscaled image
     * pixels with the given style class; an empty iterable clears the layer. Without inherited
     * zoom each new div is scaled right away with the current scale.
     */
    private void setHighlights( HTML highlightsPanel, Iterable<IPagedCoordinateBox> boxes,
        String highlightClass )
    {
        UnknownHtmlElementBuilder builder = UnknownHtmlElementBuilder.create(HtmlBuilderFactory.get());
        for (IPagedCoordinateBox box : boxes)
        {
            builder.startDiv()
                .className(highlightClass)
                .style()
                .left(box.getX(), Style.Unit.PX)
                .top(box.getY(), Style.Unit.PX)
                .width(box.getWidth(), Style.Unit.PX)
                .height(box.getHeight(), Style.Unit.PX);
            builder.endDiv();
        }
        highlightsPanel.setHTML(builder.asSafeHtml());
        // the zoom is not inherited, so scale each highlight element individually
        if (!SCALE_MANAGER.isZoomInherited())
            scalePanelElements(highlightsPanel, scale);
    }

    @Override
    public void setSearchHighlights( Iterable<IPagedCoordinateBox> boxes )
    {
        setHighlights(searchHighlightsPanel, boxes, COORDINATE_SIDE_RESOURCES.style().searchHighlightBox());
    }

    @Override
    public void setCurrentSearchResultHighlights( Iterable<IPagedCoordinateBox> boxes )
    {
        setHighlights(currentSearchResultHighlightsPanel, boxes, COORDINATE_SIDE_RESOURCES.style().currentSearchResultHighlightBox());
    }

    /**
     * The box type picks the add or delete highlight style for the whole batch.
     */
    @Override
    public void setDiffHighlights( Iterable<IPagedCoordinateBox> boxes, IPagedImageDiffSideView.DiffBoxType boxType )
    {
        String highlightClass = boxType.accept( new IPagedImageDiffSideView.DiffBoxType.IDiffBoxTypeVisitor<String>() {
            @Override
            public String visitAdd()
            {
                return PagedImageDiffSideViewImpl.COORDINATE_SIDE_RESOURCES.style().addHighlightBox();
            }

            @Override
            public String visitDelete()
            {
                return PagedImageDiffSideViewImpl.COORDINATE_SIDE_RESOURCES.style().deleteHighlightBox();
            }
        } );
        setHighlights(diffHighlightsPanel, boxes, highlightClass);
    }

    /**
     * Drops are handled on the drop target, the overlay shown while a drag is over the view.
     */
    @Override
    public HandlerRegistration addDropHandler( DropHandler dropHandler )
    {
        return dropTarget.addDropHandler( dropHandler );
    }

    /**
     * Converts a browser event position to image coordinates by taking it relative to the image's
     * top-left corner on the page and dividing by the scale.
     */
    @Override
    public Coordinate getCoordinate(NativeEvent event)
    {
        int x = event.getClientX() - image.getAbsoluteLeft();
        int y = event.getClientY() - image.getAbsoluteTop();

        return getCoordinate(x, y);
    }

    /**
     * Divides view pixels by the current scale: x 300 at scale 1.5 gives 200. Before a scale
     * exists it is -1, which flips the sign.
     */
    public Coordinate getCoordinate( int x, int y )
    {
        Coordinate point = new Coordinate(x, y);
        point = point.scale(1.0f / scale);
        return point;
    }

    /**
     * True when duplicate checking is on and the mode, page and vertical position all match the
     * last values stored through the setters below.
     */
    public boolean isDuplScrollEvent(int scrollToPageMode, int beforeActivityPage, int currentVertPos) {
        return (!isDuplScrollIgnored && (scrollToPageMode == lastBeforeScrollToPageMode) && (beforeActivityPage == lastBeforePage) && (lastBeforePosition == currentVertPos));
    }

    @Override
    public void setEventBus( EventBus eventBus )
    {
        this.eventBus = eventBus;
    }
    public int getLastBeforePage() {
        return lastBeforePage;
    }

    public void setLastBeforePage(int lastBeforePage) {
        this.lastBeforePage = lastBeforePage;
    }

    public int getLastBeforePosition() {
        return lastBeforePosition;
    }

    public void setLastBeforePosition(int lastBeforePosition) {
        this.lastBeforePosition = lastBeforePosition;
    }

    public int getLastBeforeScrollToPageMode() {
        return lastBeforeScrollToPageMode;
    }

    public void setLastBeforeScrollToPageMode(int lastBeforeScrollToPageMode) {
        this.lastBeforeScrollToPageMode = lastBeforeScrollToPageMode;
    }

    public boolean isDuplScrollIgnored() {
        return isDuplScrollIgnored;
    }

    public void setDuplScrollIgnored(boolean duplScrollIgnored) {
        isDuplScrollIgnored = duplScrollIgnored;
    }

    /**
     * Set by mouseDown and cleared by mouseUp; panning only moves the scroll position while it is
     * true.
     */
    private boolean isMouseDown = false;
    private HandlerRegistration mouseDownHandler;
    private HandlerRegistration mouseUpHandler;
    private HandlerRegistration mouseMoveHandler;
    private HandlerRegistration mouseWheelHandler;
    private HandlerRegistration clickHandler;
    private HandlerRegistration mouseOverHandler;
    private HandlerRegistration mouseOutHandler;
    private HandlerRegistration scrollMouseWheelHandler;
    private int activityPage = -1;
    /**
     * Press coordinate from mouseDown that pan distances are measured from.
     */
    float xoffset;
    float yoffset;
    private boolean mouseOver = false;
    /**
     * Zoom limits and step stored by their setters; the wheel and zoom levels here step through
     * PagedImageDiffZoomLevel instead.
     */
    private float zoomLevel_scale_min = 0.1f;
    private float zoomLevel_scale_increment = 0.1f;
    private float zoomLevel_scale_max = 5.0f;
    private EventBus eventBus;
    /**
     * Coordinate and conversation ids of the marker last added or pressed, read by the marker
     * click and drag handlers.
     */
    private Coordinate selectCoordinate;
    private Integer commentId;
    private Integer defectId;

    /**
     * dragged is set on a marker press, mouseMove on any move during that press; both are cleared
     * on release.
     */
    private boolean dragged = false;
    private boolean mouseMove = false;

    /**
     * Last page, vertical position and scroll mode recorded by the caller, compared by
     * isDuplScrollEvent.
     */
    private int lastBeforePage = 0;
    private int lastBeforePosition = 0;
    private int lastBeforeScrollToPageMode = 0;

    /**
     * When true, isDuplScrollEvent always reports no duplicate.
     */
    private boolean isDuplScrollIgnored = false;
}
