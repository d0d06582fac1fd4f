/*
 * Renders, for each checklist of the review, a table of its checklist item events, either as HTML
 * or into a BIRT report design. Both output paths do nothing when the section is disabled. Both
 * take their rows from getHistoryTable, which reads the events from the engine and sizes the user
 * column from the actors' display names. printToBirt also registers one data set and one parameter
 * per checklist, and stacks a label and a table for each checklist into a single grid cell.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ReviewChecklistEvent;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataTable;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

public class ReviewDetailReportChecklistHistory
    extends ReviewDetailReportChecklist
{
	private static final Log LOG = LogFactory.getLog(ReviewDetailReportChecklistHistory.class);
	private final String HISTORY_TABLE_TITLE = "Checklist History '%s'";

	@Override
	public void print(HtmlWriter htmlWriter) throws IOException
	{
		if(!isEnable())
		{
			return;
		}

		for(Checklist reviewChecklist : review.getChecklists())
		{
			DataTable table = getHistoryTable(reviewChecklist.getId());
			// Each checklist gets its own titled table; for example, a checklist titled Security
			// gives "Checklist History 'Security'".
			table.setTitle(String.format(HISTORY_TABLE_TITLE, reviewChecklist.getTitle()));
			table.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator());
		}
	}

	private DataTable getHistoryTable(Integer checklistId)
	{
		DataTable table = createTable(null);

		for(ReviewChecklistEvent event : engine.getReviewChecklistEvents(review, checklistId))
		{
			String actorName = event.getActor().getDisplayName();
			// The width is tracked per actor as rows are added. The style is applied to the user
			// column only after the loop, once every name has been seen.
			setUserColumnMaxWidth(actorName);

			table.addRow(event.getChecklistItemTitle(), event.getWasCheckedDisplay(), event.getActor(), event.getDateModified());
		}

		userColumn.setCssStyle(getUserColumnMaxWidthCssStyle());

		return table;
	}

	/**
	 * Overriding the parent's main-table hook makes any caller of getMainTable get the history
	 * rows.
	 */
	@Override
	protected DataTable getMainTable(Integer checklistId)
	{
		return getHistoryTable(checklistId);
	}

	@Override
	public void printToBirt(Map<String, Object> parameters) throws IOException, SemanticException
	{
		if(!isEnable())
		{
			return;
		}

		GridHandle grid = reportRunnable.getDesignHandle().getElementFactory().newGridItem("ChecklistHistoryGrid", 1, 1);
		RowHandle row = (RowHandle) grid.getRows().get(0);
		CellHandle cell = (CellHandle) row.getCells().get(0);

		for(Checklist reviewChecklist : review.getChecklists())
		{
			DataTable table = getMainTable(reviewChecklist.getId());
			// Names are keyed by checklist id so that the parameter and the data set match. For
			// example, id 7 gives "checklistHistoryDataTable7" and "CheckListHistoryDS7".
			String key = "checklistHistoryDataTable" + reviewChecklist.getId();
			String datasetname = "CheckListHistoryDS" + reviewChecklist.getId();

			// The data set and the parameter are registered before the try, so they exist even
			// when building the table fails.
			createDataSet(key, datasetname, reportRunnable);
			parameters.put(key, table);

			try
			{
				TableHandle tableHandle = buildReportDynamicTable(engine, reportRunnable, table, datasetname, countColumnOffsetForPrint(0), 4);

				LabelHandle lableHandle = createLabel("Checklist history: " + reviewChecklist.getTitle(), "ChecklistHistory" + reviewChecklist.getId(), reportRunnable);

				// The label and then the table go into the first slot of the same cell, so all
				// checklists stack vertically in one grid cell.
				cell.slotsIterator().next().add(lableHandle);
				cell.slotsIterator().next().add(tableHandle);

			}
			catch(SemanticException e)
			{
				// The failure is logged and the loop continues with the next checklist.
				LOG.error("Can't build table for checklist", e);
			}
		}

		// The grid is added to slot 6 of the design once, after every checklist has been
		// processed.
		reportRunnable.getDesignHandle().getSlot(6).add(grid);
	}
}
