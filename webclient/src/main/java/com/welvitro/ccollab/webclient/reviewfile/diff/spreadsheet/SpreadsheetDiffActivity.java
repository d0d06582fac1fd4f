/*
 * Presents a spreadsheet comparison: it loads the workbook's sheet lists and the diffs for one
 * sheet from the server, and feeds them to an after-side and an optional before-side activity. Two
 * requests run at once after start: the workbook diff fills the sheet lists, and the sheet diffs
 * fill the cells. A load trace ends only when both have returned. Option widgets, selected-locator
 * events and the pager switch sheets on the sides. The sheet names in use are saved on stop so
 * that a later spreadsheet activity can reopen the same sheets.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.webclient.CcollabWebclient;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.DiffSide;
import com.welvitro.ccollab.webclient.reviewfile.diff.PagerFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.CoordinateDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.ICellDetailView;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.ISpreadsheetDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideModel;
import com.welvitro.collections.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Presenter for spreadsheet diffs.
 */
public class SpreadsheetDiffActivity extends CoordinateDiffActivity<ICoordinateDiffModel,
                                                                    ISpreadsheetDiffView,
                                                                    SpreadsheetDiffActivity,
                                                                    SpreadsheetDiffSideModel,
                                                                    ISpreadsheetDiffSideView,
                                                                    SpreadsheetDiffSideActivity> {

  /**
   * Used only to log, at fine level, saved sheet names that cannot be restored because the sheet
   * is missing.
   */
  private static final Logger LOGGER = Logger.getLogger(SpreadsheetDiffActivity.class.getName());

  // Metrics traces
  public static final String TRACE_SUBSYSTEM = "SpreadsheetDiff";
  /**
   * Event group shared by both loads; its trace is ended once by traceDiffLoadComplete.
   */
  public static final String TRACE_EVENTGROUP_LOAD_DIFFS = "loadDiffs";
  
  private final SpreadsheetDiffSideActivity.ISpreadsheetDiffSideActivityFactory sideFactory;
  private final IUnversionedClientApiAsync api;
  private final IErrorHandler errorHandler;
  private final IMetrics metrics;
  private final ILocalSettings localSettings;
  /**
   * Moves both sides to the sheet of a newly selected cell locator. Selections made before the
   * workbook diff arrives are ignored, and so are selections of locators that are not cells.
   */
  private final LocatorSelectedEvent.Handler locatorSelectedHandler = new LocatorSelectedEvent.Handler() {
    @Override
    public void onLocatorSelected(final LocatorSelectedEvent event) {
      if (diff == null) {
        return;
      }
      final QualifiedLocator selected = event.getSelectedLocator();
      if (!(selected.getOriginLocator() instanceof CellLocator)) {
        return;
      }
      final String sheetName = ((CellLocator)selected.getOriginLocator()).getSheet();
      changeSheetIfNecessary(afterSide, sheetName);
      if (beforeSide != null) {
        changeSheetIfNecessary(beforeSide, sheetName);
      }
    }

    // A side whose own sheet list lacks the sheet is set to the null sheet rather than left on its
    // old one. For example, a sheet added in the after version shows on the after side and clears
    // the before side.
    private void changeSheetIfNecessary(final DiffSide side, final String sheetName) {
      final SpreadsheetDiffSideActivity sideActivity = side == afterSide ? afterActivity : beforeActivity;
      final List<String> sideSheets = side == afterSide ? diff.getAfterSheets() : diff.getBeforeSheets();
      if (!sideSheets.contains(sheetName)) {
        sideActivity.setSheet((String)null);
      } else {
        sideActivity.setSheet(sheetName);
      }
    }
  };

  /**
   * Collects the option-setting and value-change registrations so that onStop can remove them all
   * in one call.
   */
  private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
  /**
   * Null until the workbook diff arrives, and null again after onStop. Every method that reads
   * sheet lists checks it first.
   */
  private IWorkbookDiff diff = null;
  /**
   * Sheet names and before version saved by onStop; initDiffState of the next spreadsheet activity
   * reads them.
   */
  private String afterSheetNameOnStop;
  private String beforeSheetNameOnStop;
  private IVersion beforeVersionOnStop;

  /**
   * Set while the sheet-diff request is in flight, so the load trace is not ended when only the
   * workbook diff has arrived.
   */
  private boolean loadingSheetDiffs;

  @Inject
  public SpreadsheetDiffActivity(final ISpreadsheetDiffView view,
                                 final ILocalSettingsFactory localSettingsFactory,
                                 final SpreadsheetDiffSideActivity.ISpreadsheetDiffSideActivityFactory sideFactory,
                                 final IUnversionedClientApiAsync api,
                                 final IErrorHandler errorHandler,
                                 final IMetrics metrics) {
    super(view, localSettingsFactory);

    this.sideFactory = sideFactory;
    this.api = api;
    this.errorHandler = errorHandler;
    this.metrics = metrics;
    this.localSettings = localSettingsFactory.getLocalSettings(SpreadsheetDiffActivity.class);
  }

  @Override
  public void start(final EventBus eventBus,
                    final IModelRefreshContext<? extends ICoordinateDiffModel> context) {
    // Options must be initialised before super.start and before the requests below, because
    // side-model creation and both requests read their values.
    initOption("ignoreEmptyCells", view.getIgnoreEmptyCellsOption(), false);
    initOption("evaluateFormulas", view.getEvaluateFormulasOption(), true);

    // The cell-detail toggle is stored in local settings but has no change handler, unlike the two
    // options; it only affects which content the cell detail shows first.
    handlerRegistration.add(localSettings.initValue(view.getCellDetailEvaluateFormulasToggle(),
                                                    "cellDetailEvaluateFormulas",
                                                    true,
                                                    false));

    super.start(eventBus, context);

    metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "start");
    metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "loading workbook diff");
    // First of two concurrent requests. It returns the sheet lists plus the added and deleted sets
    // for the current and before versions.
    api.getWorkbookDiff(model.getFile().getReviewId(), model.getVersion().getId(),
                        model.getBeforeVersion().getId(), context.ifActive(new AsyncCallback<IWorkbookDiff>() {

                          @Override
                          public void onSuccess(final IWorkbookDiff result) {
                            metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "downloaded workbook diff");
        
                            diff = result;

                            final List<String> afterSheets = result.getAfterSheets();
                            final Set<String> addedSheets = result.getAddedSheets();
                            final Set<String> deletedSheets = result.getDeletedSheets();
                            afterActivity.setSheets(afterSheets, addedSheets, deletedSheets);

                            if (beforeSide != null) {
                              final List<String> beforeSheets = result.getBeforeSheets();
                              beforeActivity.setSheets(beforeSheets, addedSheets, deletedSheets);
                            }
                            // Restores sheets saved from a previous activity now that the sheet
                            // lists exist; initDiffState may already have called it while diff was
                            // still null.
                            initFromPreviousDiffState();
        
                            metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "workbook diff loaded");
                            traceDiffLoadComplete();
                          }

                          @Override
                          public void onFailure(final Throwable caught) {
                            // Errors that handleApiError reports itself, or deliberately drops,
                            // are not passed to the generic error handler.
                            if (!handleApiError(caught)) {
                              errorHandler.onError(caught);
                            }
                          }
                        }));

    // Issued after the workbook request without waiting for it, so either response may arrive
    // first.
    initSides();

    // Keep the side activities on the sheet that contains the currently selected locator.
    eventBus.addHandler(LocatorSelectedEvent.TYPE, locatorSelectedHandler);
  }

  /**
   * Requests the diff of one sheet for each side, using the current option values. It runs at
   * start and again each time an option changes.
   */
  private void initSides() {
    metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "loading sheet diffs");
    loadingSheetDiffs = true;

    // When the selected locator is a cell, its sheet is requested; otherwise null is passed as the
    // sheet name.
    String initialSheetName = null;
    final ILocator locator = model.getSelectedLocator().getLocator();
    if (locator.getType() == LocatorType.CELL) {
      initialSheetName = ((CellLocator)locator).getSheet();
    }

    api.getWorksheetDiffs(model.getFile().getReviewId(), model.getVersion().getId(), model.getBeforeVersion().getId(),
                          initialSheetName, view.getIgnoreEmptyCellsOption().getValue(),
                          view.getEvaluateFormulasOption().getValue(),
                          context.ifActive(new AsyncCallback<Pair<IWorksheetDiff, IWorksheetDiff>>() {

                            @Override
                            public void onSuccess(final Pair<IWorksheetDiff, IWorksheetDiff> result) {
                              metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "sheet diffs downloaded");

                              // The first element of the pair belongs to the after side, the
                              // second to the before side.
                              afterActivity.setSheet(result.getA());
                              if (beforeSide != null) {
                                beforeActivity.setSheet(result.getB());
                              }

                              metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS, "loaded sheet diffs");

                              loadingSheetDiffs = false;
                              traceDiffLoadComplete();
                            }

                            @Override
                            public void onFailure(final Throwable caught) {
                              errorHandler.onError(caught);
                            }
                          }));
  }
  
  /**
   * Rethrows the failure so that the catch clauses sort it by type. Returns true when the failure
   * has been dealt with here.
   */
  private boolean handleApiError(final Throwable caught) {
    try {
      throw caught;
    } catch (final ServiceRuntimeException e1) {
      final String VERSION_ERROR_PREFIX = "SPREADSHEET_NOT_SUPPORTED_VERSION";
      String message = e1.getMessage();
      // A message carrying the version marker shows a support message built from the text after
      // the marker's length, instead of a generic error.
      if (message != null && message.contains(VERSION_ERROR_PREFIX)) {
        message = message.substring(VERSION_ERROR_PREFIX.length());
        CcollabWebclient.showSupportMessageForVersion(message, "Spreadsheet");
        return true;
      }
    } catch (final VersionContentNotAvailableException e2) {
      // swallow
      return true;
    } catch (final Throwable t) {
    }
    return false;
  }
  
  /**
   * Called by both success callbacks; only the second to finish passes both checks and ends the
   * trace.
   */
  private void traceDiffLoadComplete() {
    if (diff == null) {
      return;
    }
    if (loadingSheetDiffs) {
      return;
    }
    metrics.traceEnd(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD_DIFFS);
  }

  /**
   * Binds the widget to a stored setting with the given default. Any change then stops and
   * restarts both sides and reloads the sheet diffs, so the new value reaches the side models and
   * the server request.
   */
  private void initOption(final String name, final HasValue<Boolean> optionWidget, final boolean defaultValue) {
    handlerRegistration.add(localSettings.initValue(optionWidget, name, defaultValue, false));
    handlerRegistration.add(optionWidget.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

      @Override
      public void onValueChange(final ValueChangeEvent<Boolean> event) {
        stopAfterSide();
        if (beforeSide != null) {
          stopBeforeSide();
        }

        startAfterSide();
        if (beforeSide != null) {
          startBeforeSide();
        }

        initSides();
      }
    }));
  }

  /**
   * Saves the current sheets and before version for initDiffState, and empties the sides' sheet
   * lists while a diff is loaded. It then stops the superclass, drops the option handlers and
   * clears diff, so later events and pager calls do nothing.
   */
  @Override
  public void onStop(final IModelRefreshContext<? extends ICoordinateDiffModel> context) {
    beforeVersionOnStop = model.getBeforeVersion();
    afterSheetNameOnStop = afterActivity.getSheetName();
    beforeSheetNameOnStop = beforeSide != null ? beforeActivity.getSheetName() : null;
    if (diff != null) {
      afterActivity.setSheets(Collections.<String> emptyList(), Collections.<String> emptySet(),
                              Collections.<String> emptySet());
      if (beforeSide != null) {
        beforeActivity.setSheets(Collections.<String> emptyList(), Collections.<String> emptySet(),
                                 Collections.<String> emptySet());
      }
    }
    super.onStop(context);
    handlerRegistration.removeHandler();
    diff = null;
  }

  /**
   * A restarted side has no sheet list of its own, so the one from the loaded workbook diff is
   * given back. Before that diff arrives, the start callback supplies it instead.
   */
  @Override
  protected void startAfterSide() {
    super.startAfterSide();
    if (diff != null) {
      afterActivity.setSheets(diff.getAfterSheets(), diff.getAddedSheets(), diff.getDeletedSheets());
    }
  }

  @Override
  protected void startBeforeSide() {
    super.startBeforeSide();
    if (diff != null) {
      beforeActivity.setSheets(diff.getBeforeSheets(), diff.getAddedSheets(), diff.getDeletedSheets());
    }
  }

  @Override
  protected SpreadsheetDiffSideModel createSideModel(final IVersion version) {
    return new SpreadsheetDiffSideModel(model, version, model.getVersion(), model.getBeforeVersion(),
                                        view.getIgnoreEmptyCellsOption().getValue(), view.getEvaluateFormulasOption()
                                                                                         .getValue());
  }

  @Override
  protected SpreadsheetDiffSideActivity createSideActivity(final ISpreadsheetDiffSideView sideView,
                                                           final DiffSide side) {
    // Routes the selected cell's content to one of the two detail slots on the shared view.
    final ICellDetailView cellDetailView = new ICellDetailView() {

      @Override
      public void setSelectedCellContent(String cellDetailContent, String alternateCellDetailContent) {
        // Contents are swapped when the cell-detail toggle differs from the evaluate-formulas
        // option. For example, with the option true and the toggle false, the alternate content
        // becomes the main content.
        if (!(view.getEvaluateFormulasOption().getValue()).equals(view.getCellDetailEvaluateFormulasToggle()
                                                                       .getValue())) {
          String swap = cellDetailContent;
          cellDetailContent = alternateCellDetailContent;
          alternateCellDetailContent = swap;
        }
        final boolean afterOnLeft = DisplayOrder.AFTER_ON_LEFT.equals(model.getDisplayOrder());
        final boolean after = side == afterSide;
        // The side displayed on the left gets the over slot: the after side when the after version
        // is on the left, otherwise the before side.
        if (after && afterOnLeft || !after && !afterOnLeft) {
          view.setCellDetailOver(cellDetailContent, alternateCellDetailContent);
        } else {
          view.setCellDetailUnder(cellDetailContent, alternateCellDetailContent);
        }
      }
    };

    return sideFactory.create(sideView, cellDetailView);
  }

  @Override
  public void initDiffState(final AbstractDiffActivity<?, ?, ?> previousDiffActivity) {
    super.initDiffState(previousDiffActivity);
    if (previousDiffActivity instanceof SpreadsheetDiffActivity) {
      final SpreadsheetDiffActivity previousSpreadsheetDiffActivity = (SpreadsheetDiffActivity)previousDiffActivity;
      afterSheetNameOnStop = previousSpreadsheetDiffActivity.afterSheetNameOnStop;
      beforeSheetNameOnStop = previousSpreadsheetDiffActivity.beforeSheetNameOnStop;
      // With a single side whose version was the previous before version, the after side reopens
      // the previous before sheet instead.
      if (beforeSide == null && model.getVersion().equals(previousSpreadsheetDiffActivity.beforeVersionOnStop)) {
        afterSheetNameOnStop = previousSpreadsheetDiffActivity.beforeSheetNameOnStop;
      }
      initFromPreviousDiffState();
    }
  }

  /**
   * Switches each side to its saved sheet, but only if that sheet exists in this version's list.
   * It may run twice, once from initDiffState and once from the workbook callback, and only the
   * run made after the diff has arrived has any effect.
   */
  private void initFromPreviousDiffState() {
    if (diff == null) {
      // diff load hasn't finished yet (or failed)
      return;
    }
    if (afterSheetNameOnStop != null) {
      if (!diff.getAfterSheets().contains(afterSheetNameOnStop)) {
        LOGGER.fine("Not switching after version to sheet '" + afterSheetNameOnStop + "' because it does not exist in this version");
      } else {
        afterActivity.setSheet(afterSheetNameOnStop);
      }
    }
    if (beforeSheetNameOnStop != null && beforeSide != null) {
      if (!diff.getBeforeSheets().contains(beforeSheetNameOnStop)) {
        LOGGER.fine("Not switching before version to sheet '" + beforeSheetNameOnStop + "' because it does not exist in this version");
      } else {
        beforeActivity.setSheet(beforeSheetNameOnStop);
      }
    }
  }

  @Override
  public void getDiffRelativeTo(final QualifiedLocator relativeTo,
                                final QualifiedLocator bound,
                                final boolean forward,
                                final AsyncCallback<QualifiedLocator> callback) {
    api.findNextWorkbookDiff(model.getFile().getReviewId(), model.getVersion().getId(),
                             model.getBeforeVersion().getId(), view.getIgnoreEmptyCellsOption().getValue(),
                             view.getEvaluateFormulasOption().getValue(), relativeTo, bound, forward,
                             context.ifActive(callback));
  }

  /**
   * Pages both sides together; a single-sided view pairs the after pager with the null pager.
   */
  PagerFactory.IPager getPager() {
    final SidePager afterPager = new SidePager(afterSide);
    final PagerFactory.IPager beforePager = beforeSide == null ? PagerFactory.getNullPager() : new SidePager(beforeSide);
    return PagerFactory.compose(afterPager, beforePager);
  }

  /**
   * Pages through one side's sheets in that side's own sheet order.
   */
  private class SidePager implements PagerFactory.IPager {
    private final DiffSide side;

    private SidePager(final DiffSide side) {
      this.side = side;
    }

    private List<String> getSheets() {
      // Dereferences diff without a check, so callers must check it first.
      return side == afterSide ? diff.getAfterSheets() : diff.getBeforeSheets();
    }

    /**
     * Returns -1 when no diff is loaded or when the current sheet is not in the list; paging from
     * -1 then lands on the first sheet.
     */
    private int getPageIndex() {
      if (diff == null) {
        return -1;
      }
      final String sheetName =
          side == afterSide ? afterActivity.getSheetName() : beforeActivity.getSheetName();
      final List<String> sheets = getSheets();
      return sheets.indexOf(sheetName);
    }

    private void setPage(int i) {
      if (diff == null) {
        return;
      }

      final List<String> sheets = getSheets();
      // The index is clamped to the list. For example, with 3 sheets, paging down from index 2
      // asks for 3 and stays on 2, and paging up from 0 asks for -1 and stays on 0.
      i = Math.max(i, 0);
      i = Math.min(i, sheets.size() - 1);
      final SpreadsheetDiffSideActivity sideActivity = side == afterSide ? afterActivity : beforeActivity;
      sideActivity.setSheet(sheets.get(i));
    }

    @Override
    public void pageDown() {
      setPage(getPageIndex() + 1);
    }

    @Override
    public void pageUp() {
      setPage(getPageIndex() - 1);
    }

    @Override
    public void firstPage() {
      setPage(0);
    }

    @Override
    public void lastPage() {
      // Checked here because getSheets is called before setPage gets its own null check.
      if (diff == null) {
        return;
      }
      setPage(getSheets().size() - 1);
    }
  }
}
