/*
 * Drives one side of the spreadsheet diff. It lists the sheets in the side's tab bar, loads the
 * chosen sheet's diff from the server, renders it, and feeds the selected cell's content to the
 * cell detail view. Choosing a tab clears the side and starts an asynchronous getWorksheetDiff
 * call, and setSheet(IWorksheetDiff) installs the result along with a locator promoter and a
 * coordinate mapper. The fields loadingSheetName, loadingContext and sheet together track whether
 * a sheet is loading or loaded. cancelLoad deactivates an in-flight request so that its late
 * result is dropped. Selection events and every sheet change refresh the cell detail.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractWorksheetPresenter;
import com.welvitro.ccollab.webclient.common.IValueTabBar;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.async.AsyncContext;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;
import com.welvitro.collections.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpreadsheetDiffSideActivity
   extends CoordinateDiffSideActivity<SpreadsheetDiffSideModel, ISpreadsheetDiffSideView, SpreadsheetDiffSideActivity> {
   private static final Logger LOGGER = Logger.getLogger(SpreadsheetDiffSideActivity.class.getName());
   /**
    * Returned whenever no cell content can be shown, giving the detail view empty content and
    * empty alternate content.
    */
   private static final Pair<String, String> EMPTY_CONTENTS_PAIR = Pair.of("", "");
   private final IUnversionedClientApiAsync api;
   private final IErrorHandler errorHandler;
   /**
    * Holds the tab bar handler so onStop can remove it.
    */
   private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
   private final ICellDetailView cellDetailView;
   /**
    * Non-null only while a getWorksheetDiff call is in flight; its ifActive wrapper drops the
    * result once the context is set inactive.
    */
   private AsyncContext loadingContext;
   /**
    * Name of the sheet being requested; set together with loadingContext and cleared by
    * cancelLoad.
    */
   private String loadingSheetName;
   /**
    * The loaded sheet diff, or null while a sheet is loading or when no sheet is chosen.
    */
   private IWorksheetDiff sheet;

   @Inject
   public SpreadsheetDiffSideActivity(@Assisted ISpreadsheetDiffSideView view,
                                      @Assisted ICellDetailView cellDetailView, IUnversionedClientApiAsync api,
                                      IErrorHandler errorHandler) {
      super(view, api, errorHandler);
      this.cellDetailView = cellDetailView;
      this.api = api;
      this.errorHandler = errorHandler;
   }

   @Override
   public void start(EventBus eventBus, final IModelRefreshContext<? extends SpreadsheetDiffSideModel> context) {
      super.start(eventBus, context);

      // Registered on the event bus given to start rather than through handlerRegistration.
      eventBus.addHandler(LocatorSelectedEvent.TYPE, new LocatorSelectedEvent.Handler() {
         @Override
         public void onLocatorSelected(LocatorSelectedEvent event) {
            updateCellDetailView();
            event.afterFinishingProcess();
         }
      });

      //noinspection Convert2Diamond
      handlerRegistration.add(view.getSheetTabBar().addValueChangeHandler(new ValueChangeHandler<String>() {
         @Override
         public void onValueChange(ValueChangeEvent<String> event) {
            String sheetName = event.getValue();
            if (loadingSheetName != null && loadingSheetName.equals(sheetName)) {
               // Duplicate event
               return;
            }

            // The old sheet is cleared before loading so the previous mapper and sheet stop
            // answering for coordinates while the new table loads. The detail view empties because
            // getSelectedCellContent returns the empty pair while sheet is null.
            SpreadsheetDiffSideActivity.this.cancelLoad();
            setCoordinateMapper(null);
            sheet = null;
            loadingSheetName = null;
            view.clearContent();

            updateCellDetailView();

            // A null value means no tab is chosen, which shows empty content at once without a
            // server call.
            if (sheetName != null) {
               loadingSheetName = sheetName;
               loadingContext = new AsyncContext();
               // The callback runs only while the refresh context and this load's context are
               // active; cancelLoad ends the latter when another sheet is chosen or this one loads.
               api.getWorksheetDiff(model.getFile().getReviewId(), model.getAfterVersion().getId(), model.getBeforeVersion().getId(), model.getVersion().getId(), loadingSheetName,
                     model.isIgnoreEmptyCells(), model.isEvaluateFormulas(), context.ifActive(loadingContext.ifActive(new AsyncCallback<IWorksheetDiff>() {
                  @Override
                  public void onSuccess(IWorksheetDiff sheet) {
                     setSheet(sheet);
                  }

                  @Override
                  public void onFailure(Throwable caught) {
                     try {
                        // If the error handler itself throws, the failure is shown in a popup
                        // instead.
                        errorHandler.onError(caught);
                     }
                     catch (Throwable unhandled) {
                        PopupErrorHandler.popupError("Document diff error", "Unexpected error occurred while getting the page diffs", unhandled);
                     }
                  }
               })));
            }
            else {
               setSheet((IWorksheetDiff) null);
            }
         }
      }));
   }

   @Override
   public void onStop(IModelRefreshContext<? extends SpreadsheetDiffSideModel> context) {
      super.onStop(context);
      cancelLoad();
      handlerRegistration.removeHandler();
      // Empties the tab bar so no sheet tabs remain after the activity stops.
      view.getSheetTabBar().setAcceptableValues(Collections.<String>emptyList());
   }

   /**
    * Deactivates the pending load, if any, so its callback never reaches setSheet; does nothing
    * when no load is pending.
    */
   private void cancelLoad() {
      if (loadingContext != null) {
         loadingContext.setActive(false);
         loadingContext = null;
         loadingSheetName = null;
      }
   }

   /**
    * Returns the loaded sheet's name, otherwise the name being loaded, or null when there is
    * neither.
    */
   public String getSheetName() {
      if (sheet != null) {
         return sheet.getName();
      }
      return loadingSheetName;
   }

   /**
    * Replaces the tab list and marks added and deleted sheets with the style's classes; a sheet in
    * both sets gets only the added class. If a sheet is already loaded, its tab is selected again
    * after the values are replaced.
    */
   public void setSheets(List<String> sheets, Set<String> addedSheets, Set<String> deletedSheets) {
      IValueTabBar<String> sheetTabBar = view.getSheetTabBar();
      sheetTabBar.setAcceptableValues(sheets);
      ISpreadsheetDiffSideView.IStyle style = view.getStyle();
      for (String sheet: sheets) {
         if (addedSheets.contains(sheet)) {
            sheetTabBar.setStyleName(sheet, style.addedSheet(), true);
         }
         else if (deletedSheets.contains(sheet)) {
            sheetTabBar.setStyleName(sheet, style.deletedSheet(), true);
         }
      }

      if (this.sheet != null) {
         sheetTabBar.setValue(this.sheet.getName());
      }
   }

   /**
    * Only sets the tab bar value, with the second argument true; loading the sheet is left to the
    * value change handler added in start.
    */
   public void setSheet(String sheetName) {
      view.getSheetTabBar().setValue(sheetName, true);
   }

   /**
    * Installs a loaded sheet, or empties the side when given null. A result for a sheet other than
    * the one being loaded is dropped: if tab "B" was chosen while "A" was loading, a late "A" is
    * ignored. The pending load ends before sheet is assigned, so getSheetName then returns the
    * loaded name.
    */
   public void setSheet(IWorksheetDiff sheet) {
      if (loadingSheetName != null && sheet != null && !loadingSheetName.equals(sheet.getName())) {
         if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning("Ignoring sheet '" + sheet.getName() + "' because we want '" + loadingSheetName + "'");
         }
         return;
      }

      cancelLoad();

      this.sheet = sheet;

      view.getSheetTabBar().setValue(sheet == null ? null : sheet.getName());

      if (sheet != null) {
         //noinspection Convert2Diamond
         setPromoter(new Function<ILocator, ILocator>() {
            @Override
            public ILocator apply(ILocator locator) {
               if (locator.getType() != LocatorType.CELL) {
                  return locator;
               }
               else {
                  CellLocator cellLocator = (CellLocator) locator;
                  if (sheet.getName().equals(cellLocator.getSheet())) {
                     return cellLocator;
                  }
                  else {
                     return AbstractWorksheetPresenter.promote(cellLocator, sheet.getNumCols(), sheet.getDiffs());
                  }
               }
            }
         });
      }

      if (sheet != null) {
         view.setContent(sheet.getTableHtml(), sheet.getRowHeaderTableHtml(), sheet.getColHeaderTableHtml());
      }
      else {
         view.setEmptyContent();
      }

      if (sheet != null) {
         //noinspection Convert2Diamond
         setCoordinateMapper(new CoordinateMapper() {
            @Override
            public ILocator toLocator(Coordinate coordinate) {
               return new CellLocator(SpreadsheetDiffSideActivity.this.sheet.getName(), Math.round(coordinate.getX()), Math.round(coordinate.getY()));
            }

            @Override
            public Coordinate getCoordinate(ILocator locator) {
               if (!(locator instanceof CellLocator)) {
                  return null;
               }
               else {
                  CellLocator cellLocator = (CellLocator) locator;
                  if (!sheet.getName().equals(cellLocator.getSheet())) {
                     return null;
                  }

                  return new Coordinate(cellLocator.getRow(), cellLocator.getColumn());
               }
            }
         });
      }

      // Runs last so the detail view reads the new sheet and the new view content.
      updateCellDetailView();
   }

   @Override
   protected void onClick(Coordinate coordinate) {
      super.onClick(coordinate);
   }

   /**
    * Passes the pair's first string as content and its second as alternate content.
    */
   private void updateCellDetailView() {
      Pair<String, String> selectedCellContent = getSelectedCellContent();
      cellDetailView.setSelectedCellContent(selectedCellContent.getA(), selectedCellContent.getB());
   }

   /**
    * Returns the empty pair when no sheet is loaded, when the selection is not a cell, or when the
    * cell lies on another sheet or outside the sheet. The bounds check rejects any row index at or
    * beyond getNumRows, so with 10 rows, row 10 is refused.
    */
   private Pair<String, String> getSelectedCellContent() {
      if (sheet == null) {
         LOGGER.info("Can't show cell content because sheet not loaded");
         return EMPTY_CONTENTS_PAIR;
      }
      QualifiedLocator qualifiedLocator = model.getSelectedLocator();
      ILocator locator = qualifiedLocator.getLocator();
      if (locator.getType() != LocatorType.CELL) {
         return EMPTY_CONTENTS_PAIR;
      }
      else if (!model.getAfterVersion().equals(model.getVersion())) {
         if (qualifiedLocator.getOriginVersionId() == model.getVersion().getId()) {
            locator = qualifiedLocator.getOriginLocator();
         }
         else {
            locator = promoteLocator(qualifiedLocator.getLocator());
         }
      }

      CellLocator cellLocator = (CellLocator) locator;

      if (!Objects.equal(sheet.getName(), cellLocator.getSheet())) {
         LOGGER.info("Can't show cell content because cell not in this sheet");
         return EMPTY_CONTENTS_PAIR;
      }
      if (cellLocator.getRow() >= sheet.getNumRows() || cellLocator.getColumn() >= sheet.getNumCols()) {
         LOGGER.info("Can't show cell content because cell is out of bounds");
         return EMPTY_CONTENTS_PAIR;
      }
      return view.getCellContents(new Coordinate(cellLocator.getRow(), cellLocator.getColumn()));
   }

   /**
    * Assisted-injection factory: the side view and cell detail view are passed with each call,
    * while the API and error handler come from the injector.
    */
   public interface ISpreadsheetDiffSideActivityFactory {
      SpreadsheetDiffSideActivity create(ISpreadsheetDiffSideView view, ICellDetailView cellDetailView);
   }
}
