/*
 * Shows a text diff as two side-by-side columns, each in its own scroll panel, with the two sides
 * held in a resizable split layout. setDiffs wraps each side's row HTML in a styled table and
 * fills the left and right panel and table fields, which most line operations then read.
 * Selection, conversation icons and elided-context widgets are always applied to both tables
 * together. The presenter's display order decides which side counts as "after" (current, ids "cl")
 * and which as "before" (previous, ids "pl"). When the sync option is checked, this view handles
 * scroll events from both panels and mirrors each one onto the other side.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.PagerFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.AbstractTextDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.ITextDiffStyle;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextInfo;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;
import com.welvitro.collections.Pair;

import java.util.List;
import java.util.logging.Logger;

/**
 * Bound as a singleton, so the injector reuses one instance, with its panels and selection fields,
 * for every request of this view.
 */
@Singleton
public class DualScrollTextDiffViewImpl extends AbstractTextDiffViewImpl<IDualScrollTextDiffView, DualScrollTextDiffActivity>
        implements IDualScrollTextDiffView, ScrollHandler // implementing ScrollHandler
{

  private static final Logger LOGGER = Logger.getLogger(DualScrollTextDiffViewImpl.class.getName());

  /**
   * Static, so every instance shares these two indicators; each sits above one side's scroll panel
   * and is toggled by setLoading.
   */
  private static final ProgressIndicator LEFT_PROGRESS_INDICATOR = new ProgressIndicator();
  private static final ProgressIndicator RIGHT_PROGRESS_INDICATOR = new ProgressIndicator();


  private static final String CURRENT_LINE_ID_PREFIX = "cl";
  private static final String PREVIOUS_LINE_ID_PREFIX = "pl";
  /**
   * Group 1 captures the digits after the prefix, so "cl42" yields "42".
   */
  private static final RegExp CURRENT_LINE_REGEXP = RegExp.compile(CURRENT_LINE_ID_PREFIX + "(\\d+)");
  private static final RegExp PREVIOUS_LINE_REGEXP = RegExp.compile(PREVIOUS_LINE_ID_PREFIX + "(\\d+)");

  /**
   * Gives the splitter's DOM element a fixed id.
   */
  private void setElementIds() {
    splitter.getElement().setId( "dual-scroll-text-file-diff-viewer-id");
  }

  /**
   * The argument is the width of the splitter bar, which onLoad subtracts before halving the
   * width.
   */
  private final SplitLayoutPanel splitter = new SplitLayoutPanel(4);

  private final FocusPanel leftFocusPanel = new FocusPanel();
  private final FocusPanel rightFocusPanel = new FocusPanel();

  /**
   * Each scroll panel wraps the focus panel that holds the diff table, so the table scrolls inside
   * it and the pager can move both panels.
   */
  private final ScrollPanel leftScrollPanel = new ScrollPanel(leftFocusPanel);
  private final ScrollPanel rightScrollPanel = new ScrollPanel(rightFocusPanel);

  /**
   * Each base panel stacks the progress indicator above the scroll panel; setLoading shows one and
   * hides the other.
   */
  private final FlowPanel leftBasePanel = new FlowPanel();
 private final FlowPanel rightBasePanel = new FlowPanel();

  /**
   * Listed under the "Text" file options; checking it adds this view as scroll handler on both
   * panels, and unchecking removes both handlers.
   */
  private final CheckBox syncScrollingOption = new CheckBox("Synchronize Scrolling");
  /**
   * Both registrations are null while sync scrolling is off; they are kept so the handlers can be
   * removed later.
   */
  private HandlerRegistration leftSyncScrollHandlerReg;
  private HandlerRegistration rightSyncScrollHandlerReg;

  /**
   * Filled by setDiffs and null when that side's diff was null.
   */
  private HTMLPanel leftDiffPanel;
  private HTMLPanel rightDiffPanel;
  private TableElement leftTable;
  private TableElement rightTable;

  /**
   * The line number last selected on each side, or null after clearing; getSelectedLine picks one
   * of them by table identity.
   */
  Integer leftSelectedLine;
  Integer rightSelectedLine;

  private final PagerFactory.IPager pager = PagerFactory.getScrollPanelPager(leftScrollPanel, rightScrollPanel);

  /**
   * Builds the widget tree with the left base panel docked west at an initial size of 50, which
   * onLoad replaces with half the width; the right base panel fills the remaining space.
   */
  public DualScrollTextDiffViewImpl() {
    ITextDiffStyle diffStyle = RESOURCES.getDiffStyle();
    leftScrollPanel.addStyleName(diffStyle.scrollPanel());
    rightScrollPanel.addStyleName(diffStyle.scrollPanel());

    leftBasePanel.add((Widget) LEFT_PROGRESS_INDICATOR);
    leftBasePanel.add(leftScrollPanel);

    rightBasePanel.add((Widget) RIGHT_PROGRESS_INDICATOR);
    rightBasePanel.add(rightScrollPanel);

    splitter.addWest(leftBasePanel, 50);
    splitter.add(rightBasePanel);
    initWidget(splitter);

    setElementIds();

    setElementIds();

    // On check, both panels get this view as their scroll handler; on uncheck, each existing
    // registration is removed and its field reset to null.
    syncScrollingOption.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event)
      {
        boolean syncScrolling = event.getValue();
        if (syncScrolling) {
          leftSyncScrollHandlerReg = leftScrollPanel.addScrollHandler(DualScrollTextDiffViewImpl.this);
          rightSyncScrollHandlerReg = rightScrollPanel.addScrollHandler(DualScrollTextDiffViewImpl.this);
        }
        else {
          if (leftSyncScrollHandlerReg != null) {
            leftSyncScrollHandlerReg.removeHandler();
          }
          leftSyncScrollHandlerReg = null;
          if (rightSyncScrollHandlerReg != null) {
            rightSyncScrollHandlerReg.removeHandler();
          }
          rightSyncScrollHandlerReg = null;
        }
      }
    });
  }

  @Override
  protected void onLoad()
  {
    // The layout splitter panel does not really know the true width of its child widgets until this view
    // has been loaded. So we must defer the code that sets the splitter position below otherwise it will be
    // unsuccessful.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
    {
      @Override
      public void execute()
      {
        // Set the splitter position to 50% of the overall panel.
        int width = splitter.getOffsetWidth() - splitter.getSplitterSize();
        // Example: an offset width of 1004 minus a splitter size of 4 gives 1000, so the left side
        // gets 500.
        splitter.setWidgetSize(leftBasePanel, width / 2.0f);
      }
    });
  }

  @Override
  public IReviewFileView.DiffHeaderType getHeaderType()
  {
    return IReviewFileView.DiffHeaderType.SIDE_BY_SIDE;
  }

  @Override
  public void addOptions(IFileOptionsView options)
  {
    super.addOptions(options);
    // The base class adds its own options first; the sync checkbox then goes into the "Text"
    // group.
    options.addOption("Text", syncScrollingOption);
  }

  @Override
  public CheckBox getSynchronizeScrollingOption() {
    return syncScrollingOption;
  }

  @Override
  public void setLoading(boolean loading)
  {
    // Both sides switch together: while loading, the indicators show and the scroll panels are
    // hidden.
    setLoading(leftScrollPanel, LEFT_PROGRESS_INDICATOR, loading);
    setLoading(rightScrollPanel, RIGHT_PROGRESS_INDICATOR, loading);
  }

  private void setLoading(ScrollPanel scrollPanel, ProgressIndicator progressIndicator, boolean loading) {
    progressIndicator.setVisible(loading);
    scrollPanel.setVisible(!loading);
  }

  @Override
  public void setDiffs(SafeHtml leftDiff, SafeHtml rightDiff)
  {
    // Drops the mouse handler registrations collected for the previous diff panels before setDiff
    // adds new ones, so the handlers don't pile up across calls.
    mouseEventsHandler.removeHandler();

    leftDiffPanel = setDiff(leftFocusPanel,leftDiff);
    // The table is looked up only when a panel was built; a null diff leaves that side's table
    // null.
    leftTable = leftDiffPanel==null ? null : getTableElement(leftDiffPanel);
    setMarginColumnVisibility(leftTable, false); // hidden until a conversation icon is set

    rightDiffPanel = setDiff(rightFocusPanel,rightDiff);
    rightTable = rightDiffPanel==null ? null : getTableElement(rightDiffPanel);
    setMarginColumnVisibility(rightTable, false); // hidden until a conversation icon is set
  }

  /**
   * A null diff empties the focus panel and returns null. Otherwise the rows are wrapped between
   * an opening table tag with the diff table style and a closing tag, shown in a new HTMLPanel,
   * and given mouse down and up handlers for selection.
   */
  private HTMLPanel setDiff(FocusPanel focusPanel, SafeHtml diff)
  {
    HTMLPanel diffPanel = null;
    if (diff==null) {
      focusPanel.clear();
    } else {
      ITextDiffStyle style = RESOURCES.getDiffStyle();
      SafeHtmlBuilder tableHtml = new SafeHtmlBuilder();
      tableHtml.append(TEMPLATE.openTable(style.textDiffTable()));
      tableHtml.append(diff);
      tableHtml.appendHtmlConstant("</table>");

      diffPanel = new HTMLPanel(tableHtml.toSafeHtml());
      focusPanel.setWidget(diffPanel);

      // Attach the panel mouse down for selection handling.
      mouseEventsHandler.add ( super.setMouseDownHandlerForPanel(focusPanel) );
      // The mouse-up handler is bound to this panel's own table element.
      mouseEventsHandler.add ( super.setMouseUpHandlerForPanel(focusPanel, getTableElement(diffPanel)) );
    }
    return diffPanel;
  }

  @Override
  protected void doSetSelectedLine(int lineNumber, boolean reveal) {
    setSelectedLine(leftScrollPanel,leftTable, lineNumber, reveal);
    leftSelectedLine = lineNumber;
    setSelectedLine(rightScrollPanel,rightTable, lineNumber, reveal);
    rightSelectedLine = lineNumber;
  }

  @Override
  protected void doClearSelectedLine() {
    clearSelectedLine(leftTable);
    leftSelectedLine=null;
    clearSelectedLine(rightTable);
    rightSelectedLine=null;
  }

  @Override
  protected Integer getSelectedLine(TableElement table) {
    assert(table.equals(leftTable) || table.equals(rightTable));
    if(table.equals(leftTable)) return leftSelectedLine;
    return rightSelectedLine;
  }

  @Override
  public void setConvoIcon(int lineNumber, FileConvoState state) {
    // The margin column stays hidden until the first icon is set; here it is shown on both sides,
    // and the same line gets the icon in each table.
    setMarginColumnVisibility(leftTable, true);
    setConvoIcon(0, leftTable, lineNumber, state);

    setMarginColumnVisibility(rightTable, true);
    setConvoIcon(0, rightTable, lineNumber, state);
  }

  @Override
  public void removeConvoIcon(int lineNumber) {
    // A side without a table is skipped.
    if (leftTable != null) removeConvoIcon(leftTable, lineNumber);
    if (rightTable != null) removeConvoIcon(rightTable, lineNumber);
  }

  @Override
  public List<Pair<ElidedContextInfo, IElidedContextView>> createElidedContextWidgets() {
    DisplayOrder displayOrder = presenter.getDisplayOrder();

    // The display order maps left and right onto after and before.
    HTMLPanel htmlPanelCurrent = displayOrder.getAfter(leftDiffPanel, rightDiffPanel);
    HTMLPanel htmlPanelBefore = displayOrder.getBefore(leftDiffPanel, rightDiffPanel);

    List<Pair<ElidedContextInfo, ElidedContextViewImpl>> afterElidedContexts = super.createElidedContextWidgets(htmlPanelCurrent,"Current");
    List<Pair<ElidedContextInfo, ElidedContextViewImpl>> beforeElidedContexts = super.createElidedContextWidgets(htmlPanelBefore,"Previous");
    // For asserts below
    int size = afterElidedContexts.size();
    int beforeSize = beforeElidedContexts.size();
    // The mismatch is logged before the assertion, because assertions only stop execution when
    // they are enabled.
    if (size != beforeSize) {
        final String ERROR_DIFFERENT_AMOUNT_OF_ELITED_AREAS = "The \"Before\" and \"After\" panels have different amount of \"Skip unchanged lines\" areas.";
        WebClientUtils.logError(ERROR_DIFFERENT_AMOUNT_OF_ELITED_AREAS);
    }
    assert (size == beforeSize);

    List<Pair<ElidedContextInfo, IElidedContextView>> elidedContexts = Lists.newArrayListWithCapacity(size);
    for (int i=0;i<size;++i) {
      Pair<ElidedContextInfo, ElidedContextViewImpl> afterElidedContext= afterElidedContexts.get(i);
      Pair<ElidedContextInfo, ElidedContextViewImpl> beforeElidedContext=beforeElidedContexts.get(i);

      ElidedContextInfo elidedContextInfo = afterElidedContext.getA();
      int currentEitedAreaLinesAmount = elidedContextInfo.numLines;
      int beforeEitedAreaLinesAmount = beforeElidedContext.getA().numLines;
      if (currentEitedAreaLinesAmount != beforeEitedAreaLinesAmount) {
          final String ERROR_ELITED_AREAS_HIDE_DIFFERENT_AMOUNT_OF_CODE ="The \"Skip unchanged lines\" areas of the \"Before\" and \"After\" panels hide different number of code lines";
          WebClientUtils.logError(ERROR_ELITED_AREAS_HIDE_DIFFERENT_AMOUNT_OF_CODE);
      }
      assert (beforeEitedAreaLinesAmount == currentEitedAreaLinesAmount);

      // The first before-line above each paired area must also match; this is only asserted, not
      // logged.
      assert (elidedContextInfo.aboveBeforeLine == beforeElidedContext.getA().aboveBeforeLine);

      DualScrollElidedContextViewImpl elidedContextView = new DualScrollElidedContextViewImpl(afterElidedContext.getB(), beforeElidedContext.getB());
      elidedContexts.add( Pair.of(elidedContextInfo,(IElidedContextView)elidedContextView) );
    }
    return elidedContexts;
  }

  @Override
  public void remove(IElidedContextView elidedContextView) {
    // The cast holds only for widgets made by createElidedContextWidgets.
    DualScrollElidedContextViewImpl elidedContextWidget = (DualScrollElidedContextViewImpl)elidedContextView;

    DisplayOrder displayOrder = presenter.getDisplayOrder();
    // Each half is removed from its own panel: the after widget from the after panel and the
    // before widget from the before panel.
    remove(elidedContextWidget.afterViewImpl, displayOrder.getAfter(leftDiffPanel,rightDiffPanel));
    remove(elidedContextWidget.beforeViewImpl, displayOrder.getBefore(leftDiffPanel, rightDiffPanel));
  }

  @Override
  public void replace(IElidedContextView elidedContextView, SafeHtml leftHtml, SafeHtml rightHtml) {
    DualScrollElidedContextViewImpl elidedContextWidget = (DualScrollElidedContextViewImpl)elidedContextView;

    DisplayOrder displayOrder = presenter.getDisplayOrder();
    // The display order decides which of the left or right HTML goes to the after widget and which
    // to the before widget.
    super.replace(elidedContextWidget.afterViewImpl, displayOrder.getAfter(leftHtml,rightHtml));
    super.replace(elidedContextWidget.beforeViewImpl, displayOrder.getBefore(leftHtml, rightHtml));
  }

  @Override
  public void insert(IElidedContextView elidedContextView, boolean insertBefore, SafeHtml leftInsertTbodyHtml, SafeHtml rightInsertTbodyHtml) {
    DualScrollElidedContextViewImpl elidedContextWidget = (DualScrollElidedContextViewImpl)elidedContextView;

    DisplayOrder displayOrder = presenter.getDisplayOrder();
    // The insertBefore flag is passed unchanged to both halves.
    super.insert(elidedContextWidget.afterViewImpl, insertBefore, displayOrder.getAfter(leftInsertTbodyHtml,rightInsertTbodyHtml));
    super.insert(elidedContextWidget.beforeViewImpl, insertBefore, displayOrder.getBefore(leftInsertTbodyHtml,rightInsertTbodyHtml));
  }

  @Override
  protected RegExp getLineNumberRegexp(TableRowElement row) {
    // A row's grandparent is its table (row, then tbody, then table).
    TableElement table = TableElement.as(row.getParentElement().getParentElement());
    assert (table.equals(leftTable) || table.equals(rightTable));

    // Rows of the "after" table carry current-line ids, the other table previous-line ids
    if(table.equals(presenter.getDisplayOrder().getAfter(leftTable, rightTable))) return CURRENT_LINE_REGEXP;
    return PREVIOUS_LINE_REGEXP;
  }

  @Override
  protected String getRowIdForLine(TableElement table, int lineNumber) {
    assert (table.equals(leftTable) || table.equals(rightTable));
    if(table.equals(presenter.getDisplayOrder().getAfter(leftTable, rightTable))) return CURRENT_LINE_ID_PREFIX + lineNumber;
    return PREVIOUS_LINE_ID_PREFIX+ lineNumber;
  }

  @Override
  public int maxAfterLine() {
    TableElement table = presenter.getDisplayOrder().getAfter(leftTable, rightTable);
    // The highest line is read from the row ids of the after table.
    return getLastIdFromRows(table);
  }

  @Override
  protected SafeHtml getAfterTextContent(int lineNumber) {
    TableElement table = presenter.getDisplayOrder().getAfter(leftTable, rightTable);
    return getTextContent(table, lineNumber);
  }
  @Override
  protected SafeHtml getBeforeTextContent(int lineNumber) {
    TableElement table = presenter.getDisplayOrder().getBefore(leftTable, rightTable);
    return getTextContent(table, lineNumber);
  }

  /**
   * Returns null when the line has no row; otherwise returns the inner HTML of the third cell
   * (index 2), which holds the line text, wrapped as SafeHtml without escaping.
   */
  private SafeHtml getTextContent(TableElement table, int lineNumber) {
    TableRowElement row = getRowForLine(table, lineNumber);
    if (row == null ) return null;
    TableCellElement contentCell = row.getCells().getItem(2);
    return SafeHtmlUtils.fromTrustedString(contentCell.getInnerHTML());
  }

  @Override
  public PagerFactory.IPager getPager() {
    return pager;
  }

  /**
   * Static; holds the panel whose next scroll event is the echo of a position this view set
   * itself.
   */
  private static ScrollPanel lockedScrollPanel = null;

  @Override
  public void onScroll(ScrollEvent event)
  {
    ScrollPanel source = (ScrollPanel) event.getSource();
    ScrollPanel other = (source==leftScrollPanel)? rightScrollPanel:leftScrollPanel;

    if(lockedScrollPanel==source){
      lockedScrollPanel=null;
      return;
    }

    int horizontal = source.getHorizontalScrollPosition();
    int vertical = source.getVerticalScrollPosition();

    // 1. The scrolling will be proportional to font size, so the other view has to be considered
    // 2. Make sure we preserve value of being scrolled to max side
    horizontal = Math.round(horizontal * ((float)other.getMaximumHorizontalScrollPosition()/source.getMaximumHorizontalScrollPosition()));

    // Lock the scrolling on the other view
    lockedScrollPanel=other;
    // Positions that already match are not written again.
    if (other.getHorizontalScrollPosition() != horizontal)
      other.setHorizontalScrollPosition(horizontal);
    if (other.getVerticalScrollPosition() != vertical)
      other.setVerticalScrollPosition(vertical);
  }
}
