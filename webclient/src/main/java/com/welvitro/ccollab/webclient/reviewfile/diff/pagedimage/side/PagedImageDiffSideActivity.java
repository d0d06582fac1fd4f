/*
 * Drives one side of a paged-image diff. On start it shows the current page image and caches the
 * neighbouring pages. It installs a mapper between view coordinates and page-bound locators, and
 * handles comment or defect drops by moving that conversation to the drop point. It also reads
 * three zoom options from the server. Callers push search and diff highlights through it to the
 * view, and onStop clears the view, the content and the drop handler again.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.LocationConverter;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.webclient.common.DragDropEventHandlerAdapter;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewfile.convos.FileLoadEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PagedImageDiffSideActivity<M extends PagedImageDiffSideModel, V extends IPagedImageDiffSideView<V, P>, P extends PagedImageDiffSideActivity<M, V, P>>
      extends CoordinateDiffSideActivity<M, V, P>{
   /**
    * Option keys read in start; each value is a percentage that is divided by 100 before it
    * reaches the view, so "150" becomes a scale of 1.5.
    */
   public static final String DIFFVIEWER_ZOOM_MIN_SCALE = "com.welvitro.web.diffviewer.zoom.scale.min";
   public static final String DIFFVIEWER_ZOOM_MAX_SCALE = "com.welvitro.web.diffviewer.zoom.scale.max";
   public static final String DIFFVIEWER_ZOOM_INCREMENTS_SCALE = "com.welvitro.web.diffviewer.zoom.scale.increments";
   /**
    * Divisor that turns the percentage option values into scale factors.
    */
   private static final int ONE_HUNDRED_PERCENT = 100;
   private final IUnversionedClientApiAsync api;
   private final IErrorHandler errorHandler;
   /**
    * Set to true in start and to false in onStop; nothing else in this class reads it.
    */
   private boolean isNavigationEnabled;
   /**
    * Holds the drop handler registered in start, so that onStop can remove it.
    */
   private MultiHandlerRegistration dropHandlers = new MultiHandlerRegistration();
   /**
    * Remembers the bus given to start; onStop checks it before resetting the view's bus.
    */
   private EventBus sharedEventBus;

   protected PagedImageDiffSideActivity(V view, IUnversionedClientApiAsync api, IErrorHandler errorHandler){
      super(view, api, errorHandler);
      this.api = api;
      this.errorHandler = errorHandler;
   }

   @Override
   public void start(final EventBus eventBus, final IModelRefreshContext<? extends M> context){
      super.start(eventBus, context);
      setNavigationEnabled(true);
      view.setLoading(true);

      setImageContentAndCache();
      sharedEventBus = eventBus;
      view.setEventBus(eventBus);
      // Points are stored as locators tied to model.getPage(), and only locators on that same page
      // map back to a point.
      this.setCoordinateMapper(new CoordinateMapper(){
         @Override
         public CoordinateLocator toLocator(Coordinate coordinate){
            // Math.round turns the float view coordinates into whole-number locator positions, so
            // 12.6 becomes 13; the pin number and id are copied through unchanged.
            CoordinateLocator coordinateLocator = new CoordinateLocator(model.getPage(), Math.round(coordinate.getX()), Math.round(coordinate.getY()), coordinate.getPinNumber());
            coordinateLocator.setId(coordinate.getId());
            return coordinateLocator;
         }

         @Override
         public Coordinate getCoordinate(ILocator locator){
            // Locators of other kinds, or on another page, give null, so markers that belong
            // elsewhere get no point on this image.
            if(!(locator instanceof CoordinateLocator)){
               return null;
            }
            CoordinateLocator coordLocator = (CoordinateLocator)locator;
            if(coordLocator.getPage() != model.getPage()){
               return null;
            }

            return new Coordinate(coordLocator);
         }
      });

      DragDropEventHandlerAdapter handler = new DragDropEventHandlerAdapter(){
         @Override
         public void onDrop(DropEvent event){
            // The default action and propagation are stopped before the data checks, so a drop
            // without usable data is still consumed here.
            event.preventDefault();
            event.stopPropagation();
            String version = event.getData("versionId");
            String comment = event.getData("commentId");
            String defect = event.getData("defectId");

            // A drop counts only when it carries a version id and at least one of a comment id or
            // a defect id.
            boolean isComment = !Strings.isNullOrEmpty(version) && (!Strings.isNullOrEmpty(comment) || !Strings.isNullOrEmpty(defect));

            if(!isComment){
               return;
            }

            // A drop whose position the view cannot map to a coordinate is ignored.
            Coordinate coord = view.getCoordinate(event.getNativeEvent());
            if(coord == null){
               return;
            }

            final int reviewId = context.getModel().getFile().getReviewId();
            final int versionId = context.getModel().getVersion().getId();
            // The drop point becomes a locator on the current page and is then converted into a
            // service Location for this review and version.
            Location location = LocationConverter.convert(reviewId, versionId, coordinateMapper.toLocator(coord));

            // A single callback serves either move call; the context's ifActive and refreshAfter
            // wrappers are applied around the default error handler.
            AsyncCallback<Void> callback = context.ifActive(context.refreshAfter(errorHandler.<Void>defaultError()));

            // When both ids are present, the comment id wins and the defect id is ignored.
            if(!Strings.isNullOrEmpty(comment)){
               final int commentId = Integer.parseInt(comment);
               api.moveConvoByCommentId(reviewId, versionId, commentId, location, callback);
            }else{
               final int defectId = Integer.parseInt(defect);
               api.moveConvoByDefectId(reviewId, versionId, defectId, location, callback);
            }
         }
      };
      dropHandlers.add(view.addDropHandler(handler));

      // The three option reads run independently and their results may arrive in any order; each
      // one updates only its own zoom limit on the view.
      api.getVMOption(DIFFVIEWER_ZOOM_MIN_SCALE, context.ifActive(errorHandler.defaultError(new SuccessCallback<String>(){
         @Override
         public void onSuccess(String minZoomScaleString){
            try{
               float minZoomScale = Float.parseFloat(minZoomScaleString) / ONE_HUNDRED_PERCENT;
               // A value that does not parse as a float is caught below, and the view keeps its
               // current minimum scale.
               view.setMinZoomScale(minZoomScale);
            }catch(NumberFormatException e){
            }
         }
      })));

      api.getVMOption(DIFFVIEWER_ZOOM_MAX_SCALE, context.ifActive(errorHandler.defaultError(new SuccessCallback<String>(){
         @Override
         public void onSuccess(String maxZoomScaleString){
            try{
               float maxZoomScale = Float.parseFloat(maxZoomScaleString) / ONE_HUNDRED_PERCENT;
               view.setMaxZoomScale(maxZoomScale);
            }catch(NumberFormatException e){
            }
         }
      })));

      api.getVMOption(DIFFVIEWER_ZOOM_INCREMENTS_SCALE, context.ifActive(errorHandler.defaultError(new SuccessCallback<String>(){
         @Override
         public void onSuccess(String incrementsZoomScaleString){
            try{
               float incrementsZoomScale = Float.parseFloat(incrementsZoomScaleString) / ONE_HUNDRED_PERCENT;
               view.setIncrementsZoomScale(incrementsZoomScale);
            }catch(NumberFormatException e){
            }
         }
      })));
   }

   /**
    * Builds the page list for the view: the current page comes first and is shown, and the
    * previous and next pages are added only for caching. On page 3 of 5, for example, the view
    * gets offsets 0, -1 and +1, in that order.
    */
   private void setImageContentAndCache(){
      final List<SafeUri> allList = new ArrayList<SafeUri>();
      List<SafeUri> uriList = new ArrayList<SafeUri>();
      List<SafeUri> cacheUriList = new ArrayList<SafeUri>();

      SafeUri uriToLoadPrevious;
      // Page 1 has no previous page, so only pages above 1 cache offset -1.
      if(model.getPage() > 1){
         uriToLoadPrevious = getUri(-1);
         cacheUriList.add(uriToLoadPrevious);
      }

      SafeUri urlToLoadImage = getUri(0);
      uriList.add(urlToLoadImage);

      Integer numPages = model.getVersion().getNumPages();
      // When the page count is unknown (null), the next page is not cached at all.
      if(numPages != null){
         int nextPage = model.getPage() + 1;
         if(nextPage <= numPages){
            SafeUri urlToLoadNext = getUri(1);
            cacheUriList.add(urlToLoadNext);
         }
      }

      allList.addAll(uriList);
      allList.addAll(cacheUriList);

      view.updateImageCache(allList);
      // uriList only ever holds the current page, so index 0 is always that page.
      view.setContent(uriList.get(0));
      for(SafeUri safeUri : cacheUriList){
         view.addImageToCache(safeUri);
      }
   }

   public void setNavigationEnabled(boolean enabled){
      isNavigationEnabled = enabled;
   }

   public boolean isNavigationEnabled(){
      return isNavigationEnabled;
   }

   /**
    * Subclasses return the image URI for the page at the given offset from model.getPage(): -1 for
    * the previous page, 0 for the current one, +1 for the next.
    */
   protected abstract SafeUri getUri(final int pageOffset);

   @Override
   public void onStop(IModelRefreshContext<? extends M> context){
      // Passing an empty set clears every diff box before the view is released.
      view.setDiffHighlights(Collections.<IPagedCoordinateBox>emptySet(), IPagedImageDiffSideView.DiffBoxType.ADD);
      view.clearMarkerPanel();
      if(sharedEventBus != null){
         view.setEventBus(eventBus);
      }
      view.setContent(null);
      view.setLoading(false);
      // Removes the drop handler added in start, so drops stop moving conversations once this side
      // is stopped.
      dropHandlers.removeHandler();
      setNavigationEnabled(false);
      super.onStop(context);
      view.removeMouseHandlers();
      // The event is fired only after the content, the handlers and the mouse handlers have been
      // cleared.
      view.fireEvent(new FileLoadEvent());
   }

   @Override
   protected void onClick(Coordinate coordinate){
      super.onClick(coordinate);
   }

   public void setSearchResultHighlights(Iterable<IPagedCoordinateBox> matches){
      view.setSearchHighlights(matches);
   }

   public void setCurrentSearchResult(Coordinate scrollTo, Iterable<IPagedCoordinateBox> matches){
      view.setCurrentSearchResultHighlights(matches);
      if(scrollTo != null){
         view.scrollToCenter(scrollTo.getX(), scrollTo.getY());
      }
   }

   public void setDiffs(Iterable<IPagedCoordinateBox> diffs){
      final IPagedImageDiffSideView.DiffBoxType boxType;
      //the after version is highlighted as added, the other version as deleted:
      if(model.getAfterVersion() == model.getVersion()){
         boxType = IPagedImageDiffSideView.DiffBoxType.ADD;
      }else{
         boxType = IPagedImageDiffSideView.DiffBoxType.DELETE;
      }
      view.setDiffHighlights(diffs, boxType);
   }
}
