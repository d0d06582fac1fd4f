/*
 * Renders the given checklists as a titled box with a New Checklist toolbar link above a
 * four-column table of icon, name, description and actions. emit opens the box and adds the
 * toolbar link, then asks getDataTable for the table. getDataTable splits the checklists by their
 * enabled flag into two sets ordered by id and passes each set to displayChecklistList, enabled
 * ones first. That method appends one row per checklist, with action URLs built from parentUrl and
 * the checklist id. setChecklists must be called before emit.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.CompareUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ChecklistList allows list prior and active checklists.
 * Shows "new checklist" element on the top.
 * Has contextual menu to change state for every listed checklist.
 * Active checklists are listed first, then prior checklists.
 *
 */

public class ChecklistList implements IHtmlObject {
  /**
   * Must be set through setChecklists before emit. The list reference is kept as given, not
   * copied.
   */
  List<Checklist> checklists;
  /**
   * Query parameters are appended with a leading "&", so this URL must already carry a query
   * string.
   */
  String parentUrl;
  private Engine engine;

  public ChecklistList(Engine engine, String parentUrl) {
    this.engine = engine;
    this.parentUrl = parentUrl;
  }

  public void setChecklists(List<Checklist> checklists) {
    this.checklists = checklists;
  }

  /**
   * Throws IllegalStateException if setChecklists was never called. An empty list still
   * renders the box and its New Checklist item, with no rows.
   */
  public void emit(HtmlWriter output) throws IOException {
    if (checklists == null) {
      throw new IllegalStateException("Checklists must be specified before calling emit.");
    }

    CommonHtml.printTitleBoxStart(output, "Checklists");
    // The toolbar item has to come after printTitleBoxStart and before printTitleBoxStartContent,
    // because it is written into the title's right toolbar; a null whyDisabled leaves the link
    // active.
    CommonHtml.printTitleBoxToolbarItem(output, null, IconImage.FORM_ADD, "New Checklist", "Create a new checklist", parentUrl + "&action=new");
    CommonHtml.printTitleBoxStartContent(output);
    // The table is written inside the content div opened just above, and printTitleBoxEnd closes
    // both that div and the box.
    getDataTable().print(output, engine, CollabReusable.getDefaultTextDecorator());
    CommonHtml.printTitleBoxEnd(output);
  }

  private DataTable getDataTable() {
    DataTable result = new DataTable();
    result.addColumn(new DataColumnHtmlObject());
    // Clears the divider bit on the Name column's left border, the edge it shares with the icon
    // column.
    result.addColumn(new DataColumn("Name")).setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
    result.addColumn(new DataColumnFormatted("Description"));
    result.addColumn(new DataColumnAction());

    // sorted list by id (bigger first)
    Comparator<Checklist> BY_ID = new Comparator<Checklist>() {
      public int compare(Checklist x, Checklist y) {
          return CompareUtils.compare(y.getId(), x.getId());
      }
    };

    // A TreeSet keeps one entry per id under this comparator, so a checklist whose id matches one
    // already added is not added again; ids 3, 7, 5 come out as 7, 5, 3.
    Set<Checklist> enabledChecklists = new TreeSet<Checklist>(BY_ID);
    Set<Checklist> disabledChecklists = new TreeSet<Checklist>(BY_ID);

    for (Checklist checklist : checklists) {
      if (checklist.isEnabled()) {
        enabledChecklists.add(checklist);
      }
      else {
        disabledChecklists.add(checklist);
      }
    }

    // Both sets feed the same table, so every enabled row precedes every disabled row.
    displayChecklistList(enabledChecklists, result);
    displayChecklistList(disabledChecklists, result);
    return result;
  }

  private void displayChecklistList(Set<Checklist> reviewChecklists, DataTable result) {
    for (Checklist checklist : reviewChecklists) {
      // For a checklist with id 42 the Edit link becomes parentUrl +
      // "&checklistId=42&action=edit".
      String templateUrl = parentUrl + "&checklistId=" + checklist.getId();
      // Edit is always offered; the second action is Disable for an enabled checklist and Enable
      // for a disabled one.
      IAction[] actions = {
              new ActionBase("Edit", templateUrl + "&action=edit", "Edit this checklist"),
              checklist.isEnabled() ?
                      new ActionBase("Disable", templateUrl + "&action=disable", "Disable this checklist") :
                      new ActionBase("Enable", templateUrl + "&action=enable", "Enable this checklist")};

      // Cells are passed in the column order set up in getDataTable, with title and description
      // shortened by CollabUtils.
      result.addRow(new ChecklistIcon(checklist),
                    CollabUtils.getTruncatedChecklistNameOrDescription(checklist.getTitle()),
                    CollabUtils.getTruncatedChecklistNameOrDescription(checklist.getDescription()),
                    actions);
    }
  }

  /**
   * Shows the green form image with the title "Enabled" or the red form image with "Disabled";
   * these fixed titles need no HTML encoding.
   */
  private static class ChecklistIcon extends Icon {
    private ChecklistIcon(Checklist checklist) {
      super(checklist.isEnabled() ? IconImage.FORM : IconImage.FORM_DISABLED, CollabReusable.getContextPath());
      setEncodedTitle(checklist.isEnabled() ? "Enabled" : "Disabled");
    }
  }
}
