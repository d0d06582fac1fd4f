/*
 * Provides the shared base for text diff views: it builds the option widgets, switches the root
 * between the diff content, a mini over-under splitter and an error panel, and turns clicks on
 * diff table rows into line numbers for the presenter. Rows carry ids built by getRowIdForLine,
 * and a row with an empty id belongs to the nearest row with an id above it, so line lookup,
 * selection styling and convo icons all walk rows by that rule. Subclasses supply per-line before
 * and after text and the selection hooks, while the final setSelectedLine and clearSelectedLine
 * first fill or empty the mini panes. Elided-context placeholders become widgets and are later
 * expanded by parsing SafeHtml tbody fragments in scratch tables and moving their sections into
 * the live table. setPresenter relies on the content widget stored by initWidget.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.ScriptElement;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimpleLayoutPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.center.CenterPanel;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoStateIcon;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextInfo;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.LabeledOption;
import com.welvitro.collections.Pair;

import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractTextDiffViewImpl<V extends IAbstractTextDiffView<V, P>, P extends AbstractTextDiffActivity<?, V, P>>
  extends AbstractDiffViewImpl<V, P>
  implements IAbstractTextDiffView<V, P>
{
  /**
   * Global script function declared by addScriptFunctions and called from the oncopy attribute set
   * in addCopyTextListener, so both must use this same name.
   */
  private static final String COPY_TEXT_HANDLER_NAME = "onTextCopyHandler";
  protected static final String HIDE_MARGIN_COLUMN_TABLE_CLASS = "hide-margin-column";
  /**
   * Cell index cleared by removeConvoIcon; setConvoIcon takes its column from the caller instead.
   */
  static final int FIRST_TABLE_COLUMN_INDEX_FOR_DEFECT_PICTURE = 0;
  private static final Logger LOGGER = Logger.getLogger(AbstractTextDiffViewImpl.class.getName());
  protected static final String HIDE_TABLE_COLUMN_CLASS = "hide-margin-column";

  protected static final ITextDiffResources RESOURCES = GWT.create(ITextDiffResources.class);

  /**
   * Injects the three style sheets once, when the class loads, so class names read from RESOURCES
   * have their CSS in place before any row is styled.
   */
  static
  {
    RESOURCES.getSyntaxColoringStyle().ensureInjected();
    RESOURCES.getDiffStyle().ensureInjected();
    RESOURCES.getIntralineDiffStyle().ensureInjected();
  }

  protected static final ITextDiffTemplate TEMPLATE = GWT.create(ITextDiffTemplate.class);
  /**
   * Captures the digits after the first "l" in a row id, the form getRowIdForLine produces; for
   * example, id l42 gives group 1 = "42".
   */
  private static final RegExp LINE_NUMBER_REGEXP = RegExp.compile("l(\\d+)");
  private final CheckBox ignoreWhitespaceOption = new CheckBox("Ignore Whitespace");
  private final CheckBox ignoreCapitalizationOption = new CheckBox("Ignore Capitalization");
  private final CheckBox ignoreSequenceNumberOption = new CheckBox("Ignore Sequence Number");
  private final CheckBox syntaxColoringOption = new CheckBox("Syntax Coloring");
  private final CheckBox skipUnchangedOption = new CheckBox("Skip Unchanged");
  private final IntegerBox contextLinesOption;
  private final IntegerBox tabWidthOption;
  private final IntegerBox fontSizeOption;
  private final TextBox fontFamilyOption;

  /**
   * Pointer coordinates written by the handlers from setMouseDownHandlerForPanel and
   * setMouseUpHandlerForPanel; every panel registered through them shares these four fields.
   */
  private int oldMousePositionX;
  private int newMousePositionX;
  private int oldMousePositionY;
  private int newMousePositionY;
  /**
   * A null charset is rendered as "Auto Detect", so null is the list value that stands for
   * automatic detection.
   */
  private final ValueListBox<String> charsetOption = new ValueListBox(new AbstractRenderer<String>()
  {
    public String render(String charsetName)
    {
      if(charsetName == null)
        return "Auto Detect";
      else
        return charsetName;
    }
  });

  /**
   * Root widget; setError decides whether it shows contentContainer or errorWidget.
   */
  private final SimpleLayoutPanel container = new SimpleLayoutPanel();
  private final Widget errorWidget;
  private final HTML errorHtml;
  /**
   * Holds either content directly or the splitter that wraps it; font size and family are applied
   * to its element, so they reach both layouts.
   */
  private final SimpleLayoutPanel contentContainer = new SimpleLayoutPanel();
  /**
   * Splitter with 4-pixel dividers whose south region shows the mini panes for the selected line
   * in side-by-side mode.
   */
  private final SplitLayoutPanel miniOverUnderSplitter = new SplitLayoutPanel(4);
  private final HTML miniOverUnderTop = new HTML();
  private final HTML miniOverUnderBottom = new HTML();
  private Widget content;
  private HandlerRegistration orientationHandlerRegistration;
  protected HTMLPanel diffPanel;
  protected final MultiHandlerRegistration mouseEventsHandler = new MultiHandlerRegistration();

  public AbstractTextDiffViewImpl()
  {
    contextLinesOption = new IntegerBox();
    contextLinesOption.addStyleName("gwt-TextBox");
    contextLinesOption.setTitle("Context Lines");
    contextLinesOption.setVisibleLength(3);
    // Context Lines is enabled only while Skip Unchanged is checked; setting the checkbox value
    // without firing events leaves the enabled state unchanged.
    skipUnchangedOption.addValueChangeHandler(new ValueChangeHandler<Boolean>()
    {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event)
      {
        contextLinesOption.setEnabled(event.getValue());
      }
    });

    tabWidthOption = new IntegerBox();
    tabWidthOption.addStyleName("gwt-TextBox");
    tabWidthOption.setTitle("Tab Width");
    tabWidthOption.setVisibleLength(2);

    fontSizeOption = new IntegerBox();
    fontSizeOption.addStyleName("gwt-TextBox");
    fontSizeOption.setTitle("Font Size (pt)");
    fontSizeOption.setVisibleLength(2);
    fontSizeOption.addValueChangeHandler(new ValueChangeHandler<Integer>()
    {
      @Override
      public void onValueChange(ValueChangeEvent<Integer> event)
      {
        // An empty or unparsable box yields null, which leaves the last applied size in place.
        if(event.getValue() != null)
        {
          contentContainer.getElement().getStyle().setFontSize(event.getValue(), Style.Unit.PT);
        }
      }
    });

    fontFamilyOption = new TextBox();
    fontFamilyOption.setTitle("Font Family (default is \"Courier New\"");
    fontFamilyOption.setVisibleLength(15);
    fontFamilyOption.addValueChangeHandler(new ValueChangeHandler<String>()
    {
      @Override
      public void onValueChange(ValueChangeEvent<String> event)
      {
        // The typed family is quoted and backed by monospace; for example, Consolas becomes
        // "Consolas", monospace.
        contentContainer.getElement().getStyle().setProperty("fontFamily", "\"" + event.getValue() + "\", monospace");
      }
    });

    errorHtml = new HTML();
    errorWidget = new CenterPanel(errorHtml);

    VerticalPanel miniOverUnderPanel = new VerticalPanel();
    miniOverUnderPanel.addStyleName(RESOURCES.getDiffStyle().textDiffTable());
    miniOverUnderPanel.add(miniOverUnderTop);
    miniOverUnderPanel.add(miniOverUnderBottom);
    // Only the south region is added here; setPresenter adds content as the center, which must
    // come after the edge regions.
    miniOverUnderSplitter.addSouth(new ScrollPanel(miniOverUnderPanel), 40);
  }

  @Override
  protected void initWidget(Widget content)
  {
    // The container, not the given content, becomes the root widget; content is only stored here
    // and placed later by setPresenter.
    super.initWidget(container);
    addScriptFunctions(container.getElement());
    this.content = content;
  }

  @Override
  public void setPresenter(P presenter)
  {
    super.setPresenter(presenter);
    // A null presenter detaches the view, so the orientation handler is unregistered and
    // forgotten.
    if(presenter == null)
    {
      if(orientationHandlerRegistration != null)
        orientationHandlerRegistration.removeHandler();
      orientationHandlerRegistration = null;
    }
    else
    {
      DiffOrientation orientation = presenter.getDiffOrientation();
      // In side-by-side mode content is detached from contentContainer and becomes the splitter
      // center; the parent check stops it being added twice when setPresenter runs again with the
      // same orientation.
      if(hasDiffOrientation() && orientation == DiffOrientation.SIDE_BY_SIDE)
      {
        contentContainer.remove(content);
        if(content.getParent() != miniOverUnderSplitter)
          miniOverUnderSplitter.add(content);
        contentContainer.setWidget(miniOverUnderSplitter);
      }
      else
      {
        // Other orientations take content out of the splitter and show it directly, with no mini
        // panes.
        miniOverUnderSplitter.remove(content);
        contentContainer.setWidget(content);
      }

      // Clearing white-space restores wrapping by the stylesheet, while nowrap keeps each source
      // line on one visual row.
      if(presenter.getWrapLines())
        content.getElement().getStyle().clearProperty("whiteSpace");
      else
        content.getElement().getStyle().setProperty("whiteSpace", "nowrap");
    }
  }

  @Override
  public void setError(SafeHtml error)
  {
    // A null error also empties errorHtml, so an old message is not kept behind the restored
    // content.
    errorHtml.setHTML(error == null ? SafeHtmlUtils.EMPTY_SAFE_HTML : error);
    container.setWidget(error == null ? contentContainer : errorWidget);
  }

  @Override
  public boolean hasDiffOrientation()
  {
    // Subclasses may return false; setSelectedLine and clearSelectedLine then skip the mini panes.
    return true;
  }

  @Override
  public boolean hasWrappableTextLines()
  {
    return true;
  }

  @Override
  public CheckBox getIgnoreWhitespaceOption()
  {
    return ignoreWhitespaceOption;
  }

  @Override
  public CheckBox getIgnoreCapitalizationOption()
  {
    return ignoreCapitalizationOption;
  }

  @Override
  public CheckBox getIgnoreSequenceNumberOption()
  {
    return ignoreSequenceNumberOption;
  }

  @Override
  public CheckBox getSyntaxColoringOption()
  {
    return syntaxColoringOption;
  }

  @Override
  public CheckBox getSkipUnchangedOption()
  {
    return skipUnchangedOption;
  }

  @Override
  public IntegerBox getContextLinesOption()
  {
    return contextLinesOption;
  }

  @Override
  public IntegerBox getTabWidthOption()
  {
    return tabWidthOption;
  }

  @Override
  public IntegerBox getFontSizeOption()
  {
    return fontSizeOption;
  }

  @Override
  public TextBox getFontFamilyOption()
  {
    return fontFamilyOption;
  }

  @Override
  public ValueListBox<String> getCharsetOption()
  {
    return charsetOption;
  }

  @Override
  public void addOptions(IFileOptionsView options)
  {
    // All options go into the "Text" group: syntax coloring first, then the diff options, then the
    // display options.
    super.addOptions(options);
    options.addOption("Text", syntaxColoringOption);
    addDiffOptions(options);
    options.addOption("Text", new LabeledOption("Tab Width", tabWidthOption));
    options.addOption("Text", new LabeledOption("Font Size", fontSizeOption));
    options.addOption("Text", new LabeledOption("Font Family", fontFamilyOption));
    options.addOption("Text", new LabeledOption("Character Encoding", charsetOption));
  }

  /**
   * Protected so subclasses can change which diff options appear or drop them.
   */
  protected void addDiffOptions(IFileOptionsView options)
  {
    options.addOption("Text", ignoreWhitespaceOption);
    options.addOption("Text", ignoreCapitalizationOption);
    options.addOption("Text", ignoreSequenceNumberOption);
    options.addOption("Text", skipUnchangedOption);
    addNavDiffsOption("Text", options);
    options.addOption("Text", new LabeledOption("Context Lines", contextLinesOption));
  }

  /**
   * Walks up from the event target to a tr whose grandparent is the table itself (tr, tbody,
   * table), so rows of any nested table are passed over; it gives up on reaching the table or the
   * document root.
   */
  protected void maybeLineSelected(TableElement table, MouseEvent event)
  {
    Element element = Element.as(event.getNativeEvent().getEventTarget());
    while(element != null && !element.equals(table) && !("tr".equalsIgnoreCase(element.getTagName()) && element.getParentElement() != null && element.getParentElement().getParentElement() == table))
      element = element.getParentElement();
    if(element == null || element.equals(table))
    {
      LOGGER.fine("Could get selected table row from event: " + event.toDebugString());
      return;
    }

    TableRowElement row = TableRowElement.as(element);
    LOGGER.fine("Selected table row: " + element);
    Integer lineNumber = getLineNumber(row);
    // The line number is null for rows in elided-context sections and for rows with no id row
    // above them; such clicks select nothing.
    if(lineNumber != null)
      presenter.selectLine(lineNumber);
  }

  /**
   * Rows in an elided-context section give null; rows with an empty id take the id of the nearest
   * row above that has one; the id is then parsed with getLineNumberRegexp, so l17 yields 17.
   */
  protected Integer getLineNumber(TableRowElement row)
  {
    TableSectionElement tbody = TableSectionElement.as(row.getParentElement());
    String tbodyClassName = tbody.getClassName();
    if(tbodyClassName.contains(RESOURCES.getDiffStyle().elidedContextSection()))
    {
      row = null;
    }
    else if(Strings.isNullOrEmpty(row.getId()))
    {
      row = getCorrespondingAfterRow(row);
    }

    if(row == null)
      return null;
    String rowId = row.getId();

    LOGGER.finest("Parsing row ID for line number: '" + rowId + "'");
    // The pattern is chosen per row, so subclasses can read differently formatted ids.
    MatchResult result = getLineNumberRegexp(row).exec(rowId);
    String lineNumberText = result.getGroup(1);
    LOGGER.finest("Parsing line number: '" + lineNumberText + "'");
    return Integer.parseInt(lineNumberText);
  }

  /**
   * Scans upward from the row just above the given one and stops at the first row with an id; for
   * example, with ids l5, "", "", the third row maps to l5. A row at index 0, or one with no id
   * row above, gives null.
   */
  protected TableRowElement getCorrespondingAfterRow(TableRowElement row)
  {
    TableElement table = TableElement.as(row.getParentElement().getParentElement());
    NodeList<TableRowElement> rows = table.getRows();
    for(int rowIndex = row.getRowIndex() - 1; rowIndex >= 0; --rowIndex)
    {
      row = rows.getItem(rowIndex);
      if(!Strings.isNullOrEmpty(row.getId()))
        break;
    }
    if(Strings.isNullOrEmpty(row.getId()))
      row = null;
    return row;
  }

  protected RegExp getLineNumberRegexp(TableRowElement row)
  {
    return LINE_NUMBER_REGEXP;
  }

  /**
   * In side-by-side mode the mini panes get the after and before text of the line, with null shown
   * as empty; after is on top by default, and AFTER_ON_RIGHT swaps them so before is on top. The
   * subclass hook then marks the line itself.
   */
  @Override
  public final void setSelectedLine(int lineNumber, boolean reveal)
  {
    if(hasDiffOrientation() && presenter.getDiffOrientation() == DiffOrientation.SIDE_BY_SIDE)
    {
      SafeHtml after = MoreObjects.firstNonNull(getAfterTextContent(lineNumber), SafeHtmlUtils.EMPTY_SAFE_HTML);
      SafeHtml before = MoreObjects.firstNonNull(getBeforeTextContent(lineNumber), SafeHtmlUtils.EMPTY_SAFE_HTML);

      SafeHtml top = after;
      SafeHtml bottom = before;

      DisplayOrder order = presenter.getDisplayOrder();
      if(order.equals(DisplayOrder.AFTER_ON_RIGHT))
      {
        top = before;
        bottom = after;
      }
      miniOverUnderTop.setHTML(top);
      miniOverUnderBottom.setHTML(bottom);
    }
    doSetSelectedLine(lineNumber, reveal);
  }

  /**
   * Returns the after-side content for the line as the subclass gives it, which may be null.
   */
  public SafeHtml checkValidTextContent(int lineNumber)
  {
    return getAfterTextContent(lineNumber);
  }

  protected abstract SafeHtml getAfterTextContent(int lineNumber);

  protected abstract SafeHtml getBeforeTextContent(int lineNumber);

  protected abstract void doSetSelectedLine(int lineNumber, boolean reveal);

  @Override
  public final void clearSelectedLine()
  {
    if(hasDiffOrientation() && presenter.getDiffOrientation() == DiffOrientation.SIDE_BY_SIDE)
    {
      miniOverUnderTop.setHTML(SafeHtmlUtils.EMPTY_SAFE_HTML);
      miniOverUnderBottom.setHTML(SafeHtmlUtils.EMPTY_SAFE_HTML);
    }
    doClearSelectedLine();
  }

  protected abstract void doClearSelectedLine();

  /**
   * Returns null when no line in the table is selected.
   */
  protected abstract Integer getSelectedLine(TableElement table);


  /**
   * Clears the current selection of this table first, so at most one line is marked, then marks
   * every row of the line; reveal scrolls its first row into view by wrapping it in an anonymous
   * UIObject, because ensureVisible takes a widget, not an element.
   */
  protected void setSelectedLine(final ScrollPanel scrollPanel, TableElement table, int lineNumber, boolean reveal)
  {
    clearSelectedLine(table);
    setSelectedLine(table, lineNumber, true);

    if(reveal)
    {
      final TableRowElement row = getRowForLine(table, lineNumber);
      if(row == null)
        return;

      scrollPanel.ensureVisible(new UIObject()
      {
        {
          setElement(row);
        }
      });
    }
  }

  /**
   * Unmarks the rows of the currently selected line; does nothing when none is selected.
   */
  protected void clearSelectedLine(TableElement table)
  {
    Integer selectedLine = getSelectedLine(table);
    if(selectedLine == null)
      return;
    setSelectedLine(table, selectedLine, false);
  }

  /**
   * Toggles selectedRow on every row of the line, then marks the first row of each run of adjacent
   * rows as a selection start and, through the reversed list, the last row as a selection end.
   */
  private void setSelectedLine(TableElement table, int lineNumber, boolean selected)
  {
    List<TableRowElement> rows = getRowsForLine(table, lineNumber);
    if(rows == null || rows.isEmpty())
      return;

    String selectedStyle = RESOURCES.getDiffStyle().selectedRow();
    for(TableRowElement row : rows)
    {
      if(selected)
        row.addClassName(selectedStyle);
      else
        row.removeClassName(selectedStyle);
    }

    setRowFencepostStyle(rows, RESOURCES.getDiffStyle().selectionStartRow(), selected);
    setRowFencepostStyle(Lists.<TableRowElement>reverse(rows), RESOURCES.getDiffStyle().selectionEndRow(), selected);
  }

  /**
   * A row gets the style when it does not directly neighbour the previous row in the list;
   * Math.abs lets reversed lists work too. For indexes 4,5,6 only 4 is marked; reversed, 6,5,4
   * marks only 6; for 4,5,8 both 4 and 8 are marked.
   */
  private void setRowFencepostStyle(List<TableRowElement> rows, String style, boolean add)
  {
    Integer lastRowIndex = null;
    for(TableRowElement row : rows)
    {
      int rowIndex = row.getRowIndex();
      if(lastRowIndex == null || Math.abs(lastRowIndex - rowIndex) != 1)
      {
        if(add)
          row.addClassName(style);
        else
          row.removeClassName(style);
      }
      lastRowIndex = rowIndex;
    }
  }

  /**
   * Collects the row with the line's id plus the following empty-id rows up to the next row with
   * an id or the end of the table; for example, l7 followed by two empty-id rows and then l8 gives
   * three rows. Returns null when the line has no row.
   */
  protected List<TableRowElement> getRowsForLine(TableElement table, int lineNumber)
  {
    TableRowElement row = getRowForLine(table, lineNumber);
    if(row == null)
      return null;

    List<TableRowElement> rowsForLine = Lists.newArrayList(row);
    NodeList<TableRowElement> rows = table.getRows();
    for(int rowIndex = row.getRowIndex() + 1; rowIndex < rows.getLength(); ++rowIndex)
    {
      if(Strings.isNullOrEmpty(rows.getItem(rowIndex).getId()))
        rowsForLine.add(rows.getItem(rowIndex));
      else
        break;
    }
    return rowsForLine;
  }

  /**
   * The lookup is by id across the whole document, so the id from getRowIdForLine must be unique
   * there, not only within this table.
   */
  protected TableRowElement getRowForLine(TableElement table, int lineNumber)
  {
    String id = getRowIdForLine(table, lineNumber);

    Element element = DOM.getElementById(id);
    if(element != null)
    {
      return TableRowElement.as(element);
    }

    return null;
  }

  /**
   * The default ignores the table; subclasses can override it to make ids distinct per table.
   */
  protected String getRowIdForLine(TableElement table, int lineNumber)
  {
    return "l" + lineNumber;
  }

  /**
   * Scans from the last row upward and returns the first line number it can read; an empty table,
   * or one with no readable row, gives 0.
   */
  protected int getLastIdFromRows(TableElement table)
  {
    NodeList<TableRowElement> rows = table.getRows();
    if(rows.getLength() > 0)
    {
      for(int currentRow = rows.getLength() - 1; currentRow >= 0; --currentRow)
      {
        Integer lineNumber = getLineNumber(rows.getItem(currentRow));
        if(lineNumber != null)
          return lineNumber;
      }
    }
    return 0;
  }

  /**
   * Replaces the content of the given margin cell with the icon for the state; the alt text uses
   * the presenter's defects label. Does nothing when the line has no row.
   */
  protected void setConvoIcon(int marginColumn, TableElement table, int lineNumber, FileConvoState state)
  {
    TableRowElement row = getRowForLine(table, lineNumber);
    if(row == null)
      return;

    TableCellElement cell = row.getCells().getItem(marginColumn);
    AbstractImagePrototype image = AbstractImagePrototype.create(FileConvoStateIcon.getImage(state));
    String altText = FileConvoStateIcon.getAltText(state, presenter.getDefectsLabel());
    String className = RESOURCES.getDiffStyle().convoIcon();
    SafeHtml imgHtml = WebClientUtils.getImgHtml(image, className, altText);
    cell.setInnerSafeHtml(imgHtml);
  }

  /**
   * Empties the cell at FIRST_TABLE_COLUMN_INDEX_FOR_DEFECT_PICTURE of the line's row; does
   * nothing when the row is absent.
   */
  protected void removeConvoIcon(TableElement table, int lineNumber)
  {
    TableRowElement row = getRowForLine(table, lineNumber);
    if(row == null)
      return;

    TableCellElement cell = row.getCells().getItem(FIRST_TABLE_COLUMN_INDEX_FOR_DEFECT_PICTURE);
    cell.removeAllChildren();
  }

  /**
   * Probes ids elidedContext0 plus the suffix, elidedContext1 plus the suffix, and so on, stopping
   * at the first missing one, so a gap in the numbering ends the scan. Each placeholder div holds
   * three spans whose numbers are the after line above, the before line above and the count of
   * skipped lines; the div is then replaced by a new widget.
   */
  protected List<Pair<ElidedContextInfo, ElidedContextViewImpl>> createElidedContextWidgets(HTMLPanel diffPanel, String elidedContextIdSuffix)
  {
    List<Pair<ElidedContextInfo, ElidedContextViewImpl>> elidedContexts = Lists.newArrayList();
    for(int i = 0;;)
    {
      String id = "elidedContext" + i++ + elidedContextIdSuffix;
      Element placeholderElement = diffPanel.getElementById(id);
      if(placeholderElement == null)
        break;

      DivElement placeholderDiv = DivElement.as(placeholderElement);
      NodeList<Element> lineNumberSpans = placeholderDiv.getElementsByTagName("span");
      // The assert runs only with assertions enabled; span text that is not a number makes
      // parseInt throw NumberFormatException.
      assert lineNumberSpans.getLength() == 3;

      int aboveAfterLine = Integer.parseInt(SpanElement.as(lineNumberSpans.getItem(0)).getInnerText());
      int aboveBeforeLine = Integer.parseInt(SpanElement.as(lineNumberSpans.getItem(1)).getInnerText());
      int numLinesSkipped = Integer.parseInt(SpanElement.as(lineNumberSpans.getItem(2)).getInnerText());
      ElidedContextInfo elidedContextInfo = new ElidedContextInfo(aboveAfterLine, aboveBeforeLine,  numLinesSkipped);
      ElidedContextViewImpl elidedContextWidget = new ElidedContextViewImpl();
      diffPanel.addAndReplaceElement(elidedContextWidget, placeholderDiv);
      elidedContexts.add(Pair.of(elidedContextInfo, elidedContextWidget));
    }
    return elidedContexts;
  }

  /**
   * The section is found before the widget is detached, because getSection walks up from the
   * widget's element and would have no parent afterwards.
   */
  protected void remove(ElidedContextViewImpl elidedContextView, HTMLPanel diffPanel)
  {
    TableSectionElement section = getSection(elidedContextView);
    elidedContextView.removeFromParent();
    section.removeFromParent();
  }

  /**
   * Expects the widget's element to sit directly in a cell, and goes from the cell to its row and
   * then to its tbody.
   */
  protected TableSectionElement getSection(ElidedContextViewImpl elidedContextView)
  {
    TableCellElement cell = TableCellElement.as(elidedContextView.getElement().getParentElement());
    TableRowElement row = TableRowElement.as(cell.getParentElement());
    return TableSectionElement.as(row.getParentElement());
  }

  /**
   * Parses the HTML in a detached scratch div, expects exactly one top-level element, and detaches
   * that element before returning it.
   */
  private static Element renderElement(SafeHtml elementHtml)
  {
    DivElement scratchDiv = Document.get().createDivElement();
    scratchDiv.setInnerHTML(elementHtml.asString());
    assert scratchDiv.getChildCount() == 1;
    Element element = scratchDiv.getFirstChildElement();
    element.removeFromParent();
    return element;
  }

  /**
   * The tbody HTML is wrapped in a table because the HTML parser drops a tbody found outside a
   * table; exactly one tbody is expected, and it is detached for insertion elsewhere.
   */
  protected TableSectionElement renderTableSection(SafeHtml tbodyHtml)
  {
    SafeHtmlBuilder tableHtml = new SafeHtmlBuilder();
    tableHtml.appendHtmlConstant("<table>");
    tableHtml.append(tbodyHtml);
    tableHtml.appendHtmlConstant("</table>");

    TableElement tableElement = TableElement.as(renderElement(tableHtml.toSafeHtml()));
    NodeList<TableSectionElement> tBodies = tableElement.getTBodies();
    assert tBodies.getLength() == 1;

    TableSectionElement sectionElement = tBodies.getItem(0);
    sectionElement.removeFromParent();

    return sectionElement;
  }


  /**
   * Builds the new section from tbodyHtml and places it above or below the elided-context section
   * in the same table.
   */
  protected void insert(ElidedContextViewImpl elidedContextWidget, boolean insertBefore, final SafeHtml tbodyHtml)
  {
    final TableSectionElement elidedContextSection = getSection(elidedContextWidget);
    // To insert above, the new section goes before the elided-context section; otherwise it goes
    // before the section that follows it, or at the end of the table when none follows.
    final TableSectionElement insertionBeforeElement = insertBefore ? elidedContextSection
      : getNextSection(elidedContextSection);
    final TableSectionElement insert = renderTableSection(tbodyHtml);

    Runnable domUpdate = new Runnable()
    {
      @Override
      public void run()
      {
        elidedContextSection.getParentElement().insertBefore(insert, insertionBeforeElement);
      }
    };

    // Only insertion above runs through WebClientUtils.preserveScroll, anchored on the
    // elided-context section, since content added above it is what shifts the rows in view.
    if(insertBefore)
      WebClientUtils.preserveScroll(domUpdate, elidedContextSection);
    else
      domUpdate.run();
  }

  /**
   * Parses any number of tbodys and moves them, in order, in front of the elided-context section,
   * which is then removed. The loop always takes item 0 because the live list shrinks as each
   * tbody leaves the scratch table.
   */
  protected void replace(ElidedContextViewImpl elidedContextWidget, SafeHtml tbodysHtml)
  {
    SafeHtmlBuilder tableHtml = new SafeHtmlBuilder();
    tableHtml.appendHtmlConstant("<table>");
    tableHtml.append(tbodysHtml);
    tableHtml.appendHtmlConstant("</table>");

    TableElement scratchTable = TableElement.as(renderElement(tableHtml.toSafeHtml()));
    NodeList<TableSectionElement> tbodys = scratchTable.getTBodies();

    TableSectionElement elidedContextSectionElement = getSection(elidedContextWidget);
    TableElement table = TableElement.as(elidedContextSectionElement.getParentElement());
    while(tbodys.getLength() > 0)
      table.insertBefore(tbodys.getItem(0), elidedContextSectionElement);
    elidedContextSectionElement.removeFromParent();
  }

  protected static TableSectionElement getSection(TableRowElement row)
  {
    return TableSectionElement.as(row.getParentElement());
  }

  /**
   * Returns null when there is no previous sibling or when it is not a tbody; the only other
   * sibling expected is a colgroup.
   */
  protected static TableSectionElement getPreviousSection(TableSectionElement section)
  {
    Element previousSectionElement = WebClientUtils.getPreviousSiblingElement(section);
    if(previousSectionElement == null)
      return null;

    if(!previousSectionElement.hasTagName("TBODY"))
    {
      assert previousSectionElement.hasTagName("COLGROUP");
      return null;
    }

    return TableSectionElement.as(previousSectionElement);
  }

  /**
   * Unlike getPreviousSection, the sibling's tag is not checked; null means the section is last.
   */
  protected static TableSectionElement getNextSection(TableSectionElement section)
  {
    Element nextSectionElement = section.getNextSiblingElement();
    if(nextSectionElement == null)
      return null;

    return TableSectionElement.as(nextSectionElement);
  }

  /**
   * Records where the press happened so the matching mouse-up can tell a click from a drag.
   */
  protected HandlerRegistration setMouseDownHandlerForPanel(FocusPanel focusPanel)
  {

    return focusPanel.addMouseDownHandler(new MouseDownHandler()
    {
      public void onMouseDown(MouseDownEvent event)
      {
        oldMousePositionX = event.getX();
        oldMousePositionY = event.getY();
      }
    });

  }

  /**
   * A release counts as a line click only when its position equals the press position exactly, so
   * dragging to select text leaves the line selection unchanged.
   */
  protected HandlerRegistration setMouseUpHandlerForPanel(FocusPanel focusPanel, final TableElement table)
  {
    return focusPanel.addMouseUpHandler(new MouseUpHandler()
    {
      public void onMouseUp(MouseUpEvent event)
      {
        newMousePositionX = event.getX();
        newMousePositionY = event.getY();
        if(oldMousePositionX == newMousePositionX && oldMousePositionY == newMousePositionY)
        {
          maybeLineSelected(table, event);
        }
      }
    });
  }

  protected TableElement getTableElement(HTMLPanel diffPanel)
  {
    // The diff table is taken to be the panel's first child element.
    return TableElement.as(diffPanel.getElement().getFirstChildElement());
  }

  /**
   * A null table is ignored, so callers may pass a table that was not rendered.
   */
  protected void setMarginColumnVisibility(TableElement table, boolean isVisible)
  {
    if (table == null)
    {
      return;
    }
    /*the class hides the margin column for every line*/
    if(isVisible)
      table.removeClassName(HIDE_MARGIN_COLUMN_TABLE_CLASS);
    else
      table.addClassName(HIDE_MARGIN_COLUMN_TABLE_CLASS);
  }

  //adds a custom javascript to copy function so that it removes the zero width spaces.
  private void addScriptFunctions(Element element)
  {
    // Runs under the same WebClientUtils.isChrome check as addCopyTextListener, so the oncopy
    // attribute is only set where the function it calls was declared.
    if(!WebClientUtils.isChrome())
      return;

    // The script reads the window selection, strips the characters in the given code-point range
    // from its text and passes the result to a global Clipboard object; with no selection it
    // returns early.
    ScriptElement script = Document.get().createScriptElement();
    script.setLang("javascript");
    script.setInnerHTML(
      " function " + COPY_TEXT_HANDLER_NAME + "() {\n"
        + "selectedObject = window.getSelection();\n"
        + "if (!selectedObject) { return; };\n"
        + "selectedString = selectedObject.toString();\n"
        + "resultText = selectedString.replace(/[\\u200B-\\u200D]/g, '');\n"
        + "Clipboard.copy(resultText);\n"
        + "}");
    element.appendChild(script);

  }

  /**
   * Sets an inline oncopy attribute that calls the global function by name; a null table, or the
   * check failing, adds nothing.
   */
  protected void addCopyTextListener(TableElement table)
  {
    if(table == null)
      return;
    if(!WebClientUtils.isChrome())
      return;
    table.setAttribute("oncopy", COPY_TEXT_HANDLER_NAME + "();");
  }
}
