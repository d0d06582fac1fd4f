/*
 * Lays out the spreadsheet diff as two side views in a split panel, plus a cell detail area with
 * an over cell, an under cell and a toggle. Each detail cell holds one span. The span's text is
 * the content shown, and its title, when present, holds the other form. Flipping the toggle swaps
 * text and title in both cells. Two checkboxes are built here, exposed through getters and handed
 * to the file options panel under the "Spreadsheet" group. Side visibility and resizing are passed
 * to the base class along with the split panel.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet;

import com.google.common.base.Objects;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlSpanBuilder;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.reviewfile.diff.PagerFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.CoordinateDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.ISpreadsheetDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;

/**
 * One instance per injector, so the two sides, the checkboxes and the detail cells are shared by
 * every user of this view.
 */
@Singleton
public class SpreadsheetDiffViewImpl
      extends
      CoordinateDiffViewImpl<ISpreadsheetDiffView, SpreadsheetDiffActivity, ISpreadsheetDiffSideView, SpreadsheetDiffSideActivity>
      implements ISpreadsheetDiffView {

   interface SpreadsheetDiffViewImplUiBinder extends UiBinder<Widget, SpreadsheetDiffViewImpl> {
   }

   private static SpreadsheetDiffViewImplUiBinder uiBinder = GWT
         .create(SpreadsheetDiffViewImplUiBinder.class);

   @UiField
   SplitLayoutPanel layoutPanel;

   @UiField
   SpreadsheetDiffSideViewImpl leftSide;

   @UiField
   SpreadsheetDiffSideViewImpl rightSide;

   @UiField
   ToolToggleButton cellDetailFormulaToggle;

   @UiField
   TableCellElement cellDetailOver;

   @UiField
   TableCellElement cellDetailUnder;

   /**
    * Created in code rather than bound from the UiBinder template; addOptions places them in the
    * options panel.
    */
   private final CheckBox ignoreEmptyCells;
   private final CheckBox evaluateFormulas;

   public SpreadsheetDiffViewImpl() {
      ignoreEmptyCells = new CheckBox("Ignore Empty Cells");
      evaluateFormulas = new CheckBox("Evaluate Formulas");
      initWidget(uiBinder.createAndBindUi(this));
      // The toggle's new value is not read: every change, in either direction, swaps text and
      // title in both detail cells.
      cellDetailFormulaToggle.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
         @Override
         public void onValueChange(ValueChangeEvent<Boolean> event) {
            swapCellDetailContents(cellDetailOver);
            swapCellDetailContents(cellDetailUnder);
         }
      });
   }

   @Override
   protected void onEnsureDebugId(String baseID) {
      super.onEnsureDebugId(baseID);

      layoutPanel.ensureDebugId(baseID + ".layout");
      leftSide.ensureDebugId(baseID + ".left");
      rightSide.ensureDebugId(baseID + ".right");
   }

   @Override
   public void setLeftVisible(boolean visible) {
      super.setLeftVisible(visible, layoutPanel);
   }

   @Override
   public void onResize() {
      super.onResize(layoutPanel);
   }

   @Override
   public SpreadsheetDiffSideViewImpl getLeft() {
      return leftSide;
   }

   @Override
   public SpreadsheetDiffSideViewImpl getRight() {
      return rightSide;
   }

   @Override
   public CheckBox getIgnoreEmptyCellsOption() {
      return ignoreEmptyCells;
   }

   @Override
   public CheckBox getEvaluateFormulasOption() {
      return evaluateFormulas;
   }

   @Override
   public ToolToggleButton getCellDetailEvaluateFormulasToggle() {
      return cellDetailFormulaToggle;
   }

   @Override
   public void setCellDetailOver(String content, String alternateContent) {
      setCellDetail(cellDetailOver, content, alternateContent);
   }

   @Override
   public void setCellDetailUnder(String content, String alternateContent) {
      setCellDetail(cellDetailUnder, content, alternateContent);
   }

   /**
    * Rebuilds the cell as a single span, replacing whatever it held before. The title is set only
    * when the two strings differ. With content "6" and alternate "6" the span gets no title, so
    * swapCellDetailContents later treats the alternate as equal to the content. Content is added
    * as text, not as markup.
    */
   private void setCellDetail(TableCellElement cell, String content, String alternateContent) {
      HtmlSpanBuilder builder = HtmlBuilderFactory.get().createSpanBuilder();
      if (!Objects.equal(content, alternateContent)) {
         builder.title(alternateContent);
      }
      builder.text(content);
      builder.endSpan();
      cell.setInnerSafeHtml(builder.asSafeHtml());
   }

   /**
    * Reads back what setCellDetail wrote and writes it again with the two strings exchanged. For
    * example, text "6" with title "=A1*2" becomes text "=A1*2" with title "6". A span without a
    * title keeps its text, and a cell with no child element gets an empty span.
    */
   private void swapCellDetailContents(TableCellElement cell) {
      String content;
      String alternateContent;
      if (cell.getFirstChildElement() != null) {
         SpanElement span = SpanElement.as(cell.getFirstChildElement());
         content = span.getInnerText();
         if (span.hasAttribute("title")) {
            alternateContent = span.getTitle();
         }
         else {
            alternateContent = content;
         }
      }
      else {
         content = "";
         alternateContent = "";
      }
      String swap = content;
      content = alternateContent;
      alternateContent = swap;
      setCellDetail(cell, content, alternateContent);
   }

   @Override
   public PagerFactory.IPager getPager() {
      // Delegates to the presenter held by the base class.
      return presenter.getPager();
   }

   @Override
   public void addOptions(IFileOptionsView options) {
      // Both checkboxes go into the "Spreadsheet" group, evaluate formulas first, followed by the
      // navigation option added through the base class.
      super.addOptions(options);
      options.addOption("Spreadsheet", evaluateFormulas);
      options.addOption("Spreadsheet", ignoreEmptyCells);
      this.addNavDiffsOption("Spreadsheet", options);
   }
}
