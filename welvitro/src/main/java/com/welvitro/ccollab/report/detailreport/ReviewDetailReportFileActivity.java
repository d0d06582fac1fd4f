/*
 * Lists who opened each reviewed file version and when, as one table per version that has user
 * actions, under an "Overall File Activity" heading. The output is either HTML or a grid in a BIRT
 * report design. Both paths sort the review's versions by file path and count consecutive versions
 * of the same path, and getSubtableTitle uses that count to number uploaded files. initialize must
 * run first, because createTable needs the current user for date formatting and printToBirt needs
 * the report runnable.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnUser;
import com.welvitro.html.table.DataTable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.RowOperationParameters;
import org.eclipse.birt.report.model.api.TableHandle;

public class ReviewDetailReportFileActivity
    extends ReviewDetailReportSection
{
	private static final Log LOG = LogFactory.getLog(ReviewDetailReportFileActivity.class);
	private User currentUser;
	private IReportRunnable reportRunnable;

	public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser, IReportRunnable reportRunnable, boolean isPrintable)
	{
		super.initialize(engine, review, summary, isPrintable);
		this.currentUser = currentUser;
		this.reportRunnable = reportRunnable;
	}

	/**
	 * Builds "path (v.N uploaded)" when the SCM version is "unversioned", and otherwise "path
	 * (provider identifier)" from the changelist. For example, the second shown version of
	 * uploaded file a.txt gives "a.txt (v.2 uploaded)".
	 */
	private String getSubtableTitle(Version version, int unversionedFileIndex)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(version.getFilePath());
		builder.append(" (");
		if("unversioned".equals(version.getScmVersion()))
		{
			builder.append("v.");
			builder.append(unversionedFileIndex);
			builder.append(" uploaded");
		}
		else
		{
			Changelist changelist = version.getChangelist();
			builder.append(changelist.getScm().getProvider());
			builder.append(" ");
			builder.append(changelist.getScmIdentifier());
		}
		builder.append(")");

		return builder.toString();
	}

	private DataTable createTable()
	{
		DataTable table = new DataTable();
		table.setCssClass("FillContainer");
		table.addColumn(new DataColumnUser("Participant"));
		// Dates are formatted for the current user, so currentUser must already be set by
		// initialize.
		table.addColumn(new DataColumnDateTime("File opened on", currentUser));

		return table;
	}

	private void fillTable(DataTable table, Version version)
	{
		for(UserVersionAction userVersionAction : version.findAllUserVersionActions())
		{
			table.addRow(userVersionAction.getUser(), userVersionAction.getActionDate());
		}
	}

	@Override
	public void print(HtmlWriter htmlWriter) throws IOException
	{
		List<Version> versions = review.getAllVersions();
		// With no versions, not even the heading is printed.
		if(versions.isEmpty())
		{
			return;
		}
		htmlWriter.print("<h2>");
		htmlWriter.print("Overall File Activity");
		htmlWriter.println("</h2>");
		// Sorting puts the versions of one path next to each other, which the counter below relies
		// on.
		Collections.sort(versions, Version.BY_FILEPATH_COMPARATOR);

		int vCount = 0;
		String filePath = null;
		for(Version version : versions)
		{
			// A version nobody opened gets no table and does not advance the counter.
			if(version.findAllUserVersionActions().isEmpty())
			{
				continue;
			}
			DataTable table = createTable();
			fillTable(table, version);

			// vCount restarts at 1 on each new path and grows for consecutive shown versions of
			// the same path. For example, paths a, a, b give 1, 2, 1.
			if(filePath != null && filePath.equals(version.getFilePath()))
			{
				vCount++;
			}
			else
			{
				filePath = version.getFilePath();
				vCount = 1;
			}

			table.setTitle(getSubtableTitle(version, vCount));

			table.setPrintable(isPrintable);
			table.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), false);
		}
	}

	@Override
	public void printToBirt(Map<String, Object> parameters) throws IOException
	{
		List<Version> versions = review.getAllVersions();
		if(versions.isEmpty())
		{
			return;
		}
		Collections.sort(versions, Version.BY_FILEPATH_COMPARATOR);
		ElementFactory designFactory = reportRunnable.getDesignHandle().getElementFactory();

		int vCount = 0;
		String filePath = null;
		try
		{
			// The grid starts with one row and one cell, which holds only the title label. Each
			// shown version appends two rows below it.
			GridHandle grid = designFactory.newGridItem("FileActivityGrid", 1, 1);

			LabelHandle titleLabel = designFactory.newLabel("FileActivityTitle");
			titleLabel.setProperty("fontWeight", "bold");
			titleLabel.setProperty("fontSize", "10");
			titleLabel.setProperty("paddingTop", "10");
			titleLabel.setText("Overall File Activity");

			RowHandle row = (RowHandle) grid.getRows().get(0);
			CellHandle cell = (CellHandle) row.getCells().get(0);
			cell.getContent().add(titleLabel);

			for(int i = 0; i < versions.size(); i++)
			{
				Version version = versions.get(i);
				if(version.findAllUserVersionActions().isEmpty())
				{
					continue;
				}

				DataTable dataTable = createTable();
				fillTable(dataTable, version);

				if(filePath != null && filePath.equals(version.getFilePath()))
				{
					vCount++;
				}
				else
				{
					filePath = version.getFilePath();
					vCount = 1;
				}
				// Names use the loop index, not vCount, so they stay unique across files with the
				// same path. For example, i = 3 gives "fileActivity3DataTable" and
				// "FileActivityDS3". Skipped versions leave gaps in the numbering.
				// createDataSet adds the data set to the design.
				createDataSet("fileActivity" + i + "DataTable", "FileActivityDS" + i, reportRunnable);
				parameters.put("fileActivity" + i + "DataTable", dataTable);

				// Rows are appended at the end of the grid. For the first shown version rowCount
				// is 1, so its label goes in row 1 as "FileActivityLabel1" and its table in row 2.
				// The next version uses rows 3 and 4.
				int rowCount = grid.getRows().getCount();
				grid.insertRow(new RowOperationParameters(2,-1,rowCount));
				row = (RowHandle) grid.getRows().get(rowCount);
				cell = (CellHandle) row.getCells().get(0);
				LabelHandle headLabel = createLabel(getSubtableTitle(version, vCount), "FileActivityLabel" + rowCount, reportRunnable);
				cell.getContent().add(headLabel);

				rowCount++;
				grid.insertRow(new RowOperationParameters(2,-1,rowCount));
				row = (RowHandle) grid.getRows().get(rowCount);
				cell = (CellHandle) row.getCells().get(0);
				// The table is bound to the data set created above with the same loop index i.
				TableHandle table = buildReportDynamicTable(engine, reportRunnable, dataTable, "FileActivityDS" + i);
				cell.getContent().add(table);
			}

			// The grid is added to design slot 6 only after every version has been processed.
			reportRunnable.getDesignHandle().getSlot(6).add(grid);
		}
		catch(Exception e)
		{
			// Any exception is logged, and the grid is then not added to the design. Data sets and
			// parameters created before the failure remain in place.
			LOG.error("Error: ", e);
		}
	}
}
