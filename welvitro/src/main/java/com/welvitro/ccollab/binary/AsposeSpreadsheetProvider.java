/*
 * Reads spreadsheet files with Aspose.Cells and exposes them through the project's IWorkbook,
 * IWorksheet, ICells and ICell interfaces. A workbook is loaded from a Version's file or from raw
 * bytes and wrapped in WorkbookWrapper. Sheets, cell collections and cells are wrapped on demand,
 * and each call creates a fresh wrapper over the live Aspose object. The first sheet fetched by
 * name or index has its columns widened in memory to fit first-row text. CellWrapper turns border
 * styles into CSS border values through BorderTypeHTML, and CellsWrapper reports merged areas as a
 * map keyed by "row,col".
 */
package com.welvitro.ccollab.binary;

import com.aspose.cells.Border;
import com.aspose.cells.BorderType;
import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.Cells;
import com.aspose.cells.License;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICell;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsposeSpreadsheetProvider extends SpreadsheetProvider
{
	private static final Log LOG = LogFactory.getLog(AsposeSpreadsheetProvider.class);
	static License license;

	/**
	 * Runs once when the class loads. A missing or rejected license resource is logged and leaves
	 * license null, and class initialization still completes. The system property is set whether
	 * or not the license loaded.
	 */
	static
	{
		license = null;
		try
		{
			try (InputStream licenseStream = AsposeSpreadsheetProvider.class.getResourceAsStream("Aspose.Cells.Java.lic"))
			{
				license = new com.aspose.cells.License();
				license.setLicense(licenseStream);
				LOG.debug(license);
			}
		}
		catch (Exception e)
		{
			LOG.warn("Failed to load XLSX conversion license", e);
			license = null;
		}

		System.setProperty("Aspose.Cells.Disable", "SunFontManager");
	}

	/**
	 * Returns null when the version or its file is absent. Any exception while resolving or
	 * parsing the file becomes a BinaryFileConversionException with the original as its cause. The
	 * version's file path, not the absolute path, becomes the name shown in autofit log messages.
	 */
	@Override
	public IWorkbook loadWorkbook(Version version) throws IOException, BinaryFileConversionException
	{
		Workbook workbook;
		try
		{
			if (version == null) 
			{
				return null;
			}
			File file = version.getFile();
			if (file == null)
			{
				return null;
			}
			String path = version.getFile().getAbsolutePath();
			if (path == null)
			{
				return null;
			}
			workbook = new com.aspose.cells.Workbook(path);
		}
		catch (Exception e)
		{
			throw new BinaryFileConversionException(e.getMessage(), e);
		}
		return new WorkbookWrapper(workbook, version.getFilePath());
	}

	/**
	 * A null array fails with NullPointerException before the try, so that failure is not wrapped.
	 * Parse failures are wrapped as in the file-based overload, and the fixed name "NoInputFile"
	 * is what autofit log messages will show.
	 */
	IWorkbook loadWorkbook(byte[] content) throws BinaryFileConversionException
	{
		InputStream versionin = new ByteArrayInputStream(content);
		Workbook workbook;
		try
		{
		    workbook = new com.aspose.cells.Workbook(versionin);
		}
		catch (Exception e)
		{
			throw new BinaryFileConversionException(e.getMessage(), e);
		}
		return new WorkbookWrapper(workbook, "NoInputFile");
	}

	/**
	 * The provider holds no resources of its own, so there is nothing to release.
	 */
	public void shutdown()
	{
	}

	// Widens each column so that the text of its first-row cell fits
	private static void autofitColumns(Worksheet worksheet, String fileName)
	{
		if (worksheet == null)
			return;
		try
		{
			final Cells cells = worksheet.getCells();

			if (cells == null)
				return;
			final int columnCount = cells.getMaxColumn() + 1;
			int row = 0;
			for (int col = 0; col < columnCount; col++)
			{
				// Checking first means get only reads first-row cells that already exist; columns
				// whose first-row cell does not exist are left as they are.
				if (cells.checkCell(row, col) != null)
				{
					final Cell cell = cells.get(row, col);
					final String cellString = cell.getStringValue();
					final int cellLength = cellString == null ? 0 : cellString.length();
					// The width is truncated to whole units and compared with the character count.
					// For "Quantity" (8 chars) in a column of width 5.5, 5 < 8, so the width
					// becomes 9. A width of 8.43 truncates to 8, which is not below 8, so that
					// column is left alone.
					final int columnLength = (int)cells.getColumnWidth(col);
					if (columnLength < cellLength)
					{
						cells.setColumnWidth(col, cellLength + 1);
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Any Throwable is logged without its stack trace. Columns widened before the failure
			// stay widened.
			LOG.error("Could not auto fit the column in the excel file \"" + fileName + "\" for sheet: " + worksheet.getName());
		}
	}

	private static final class WorkbookWrapper implements IWorkbook
	{
		private final WorksheetCollection worksheetCollection;
		private final String fileName;
		/**
		 * This flag is shared by both get methods. Once it is set, no later sheet is autofitted,
		 * so only the first sheet requested through get is widened. It is set even when that
		 * request finds no sheet.
		 */
		private boolean autofitColumn = false;

		public WorkbookWrapper(Workbook workbook, String fileName)
		{
			this.worksheetCollection = workbook.getWorksheets();
			this.fileName = fileName;
		}

		@Override
		public Iterable<IWorksheet> getSheets()
		{
			// The view is lazy: each iteration wraps the sheets anew and never triggers
			// autofitting.
			return Iterables.transform(worksheetCollection, new Function<Worksheet, IWorksheet>()
			{
				@Override
				public IWorksheet apply(Worksheet worksheet)
				{
					return new WorksheetWrapper(worksheet);
				}
			});
		}

		private void processAutoFitColumns(Worksheet worksheet)
		{
			if (!this.autofitColumn)
			{
				autofitColumns(worksheet, this.fileName);
				autofitColumn = true;
			}
		}

		public IWorksheet get(String sheetName)
		{
			Worksheet worksheet = worksheetCollection.get(sheetName);
			// Autofit runs before the null check, and autofitColumns returns at once for a null
			// sheet.
			processAutoFitColumns(worksheet);
			return worksheet == null ? null : new WorksheetWrapper(worksheet);
		}

		public IWorksheet get(int index)
		{
			Worksheet worksheet = worksheetCollection.get(index);
			processAutoFitColumns(worksheet);
			return worksheet == null ? null : new WorksheetWrapper(worksheet);
		}

		public int size()
		{
			return worksheetCollection.getCount();
		}
	}

	private static final class WorksheetWrapper implements IWorksheet
	{
		private final Worksheet worksheet;

		public WorksheetWrapper(Worksheet worksheet)
		{
			this.worksheet = worksheet;
		}

		@Override
		public String getName()
		{
			return worksheet.getName();
		}

		@Override
		public ICells getCells()
		{
			return new CellsWrapper(worksheet.getCells());
		}

		@Override
		public String toString()
		{
			return getName();
		}
	}

	private static final class CellsWrapper implements ICells
	{
		private final com.aspose.cells.Cells cells;

		private CellsWrapper(com.aspose.cells.Cells cells)
		{
			this.cells = cells;
		}

		@Override
		public int getMaxDataRow()
		{
			return cells.getMaxDataRow();
		}

		@Override
		public int getMaxDataColumn()
		{
			return cells.getMaxDataColumn();
		}

		public int getCount()
		{
			return cells.getCount();
		}

		public int getRowHeightPixel(int row)
		{
			return cells.getRowHeightPixel(row);
		}

		public int getColumnWidthPixel(int col)
		{
			return cells.getColumnWidthPixel(col);
		}

		@Override
		public ICell checkCell(int row, int col)
		{
			Cell cell = cells.checkCell(row, col);
			// A missing cell yields null rather than a wrapper.
			return cell == null ? null : new CellWrapper(cell);
		}

		public Map<String, String> getMergedCells()
		{
			ArrayList<CellArea> al = cells.getMergedCells();
			Map<String, String> mergedCellsStyle = new HashMap<String, String>();
			// Areas are visited from last to first, so where areas overlap, the earliest area in
			// the list writes last and wins. For an area spanning rows 1–2 and columns 0–2, key
			// "1,0" maps to "2,3" (rows, columns of the span) and the other five covered keys map
			// to "NONE".
			for (int i = al.size() - 1; i > -1; i--)
			{
				CellArea ca = al.get(i);
				for (int row = ca.StartRow; row <= ca.EndRow; row++)
					for (int col = ca.StartColumn; col <= ca.EndColumn; col++)
					{
						String mergedCell = row + "," + col;
						if (row == ca.StartRow && col == ca.StartColumn)
						{
							mergedCellsStyle.put(mergedCell, (ca.EndRow - ca.StartRow + 1) + "," + (ca.EndColumn - ca.StartColumn + 1));
						}
						else
							mergedCellsStyle.put(mergedCell, "NONE");
					}
			}
			return mergedCellsStyle;
		}
	}

	private static final class CellWrapper implements ICell
	{
		private final Cell cell;

		private CellWrapper(com.aspose.cells.Cell cell)
		{
			this.cell = cell;
		}

		public boolean isFormula()
		{
			return cell.isFormula();
		}

		public String getFormula()
		{
			return cell.getFormula();
		}

		public String getDisplayStringValue()
		{
			return cell.getDisplayStringValue();
		}

		@Override
		public String getStringValue()
		{
			return cell.getStringValue();
		}

		public String getHtmlString() throws Exception
		{
			return cell.getHtmlString();
		}

		public Map<String, String> getBorderInfoMap()
		{
			HashMap<String, String> borderMap = new HashMap<>();
			borderMap.put("border-top", getLineStyle(BorderType.TOP_BORDER));
			borderMap.put("border-right", getLineStyle(BorderType.RIGHT_BORDER));
			borderMap.put("border-bottom", getLineStyle(BorderType.BOTTOM_BORDER));
			borderMap.put("border-left", getLineStyle(BorderType.LEFT_BORDER));
			return borderMap;
		}

		public int getRotationAngle()
		{
			// Rotation and both alignments read the cell's own style and return Aspose's integer
			// codes unchanged.
			return cell.getStyle().getRotationAngle();
		}

		public int getHorizontalAlignment()
		{
			return cell.getStyle().getHorizontalAlignment();
		}

		public int getVerticalAlignment()
		{
			return cell.getStyle().getVerticalAlignment();
		}

		private String getLineStyle(int borderType)
		{
			// Borders come from getDisplayStyle, whereas the rotation and alignment getters read
			// getStyle.
			Border border = cell.getDisplayStyle().getBorders().getByBorderType(borderType);
			// get the border color
			String color = border.getColor().toString();
			// Keeps the text after the first "@ff" in the color's string form and prefixes "#" to
			// form a CSS color.
			color = "#" + color.substring(color.indexOf("@ff") + 3);
			int lineStyle = border.getLineStyle();

			// get the border info for the html table
			String borderInfo = BorderTypeHTML.borderTypeHtmlMap.get(lineStyle);
			// Only a visible line gets the color appended. Style 0 yields plain "none", while
			// style 1 yields "1px solid  " followed by the color.
			if (!BorderTypeHTML.NONE.htmlValue.equalsIgnoreCase(borderInfo))
			{
				borderInfo += color;
			}
			return borderInfo;
		}
	}

	// Find the appropriate border CSS for the lineType mentioned in BorderTypeHTML
	enum BorderTypeHTML
	{
		NONE(0, "none"),
		DASH_DOT(9, "1px dot-dash "),
		DASH_DOT_DOT(11, "2px dot-dot-dash "),
		DASHED(3, "1px dashed "),
		DOTTED(4, "1px dotted "),
		DOUBLE(6, "4px double "),
		HAIR(7, "1px dotted "),
		MEDIUM_DASH_DOT(10, "2px dot-dash "),
		MEDIUM_DASH_DOT_DOT(12, "2px dot-dot-dash "),
		MEDIUM_DASHED(8, "2px dashed "),
		MEDIUM(2, "2px solid  "),
		SLANTED_DASH_DOT(13, "2px dot-dash-slanted  "),
		THICK(5, "3px solid "),
		THIN(1, "1px solid  ");

		/**
		 * type is the Aspose line-style code that getLineStyle looks up. Every htmlValue except
		 * "none" ends in whitespace, so the color can be appended directly.
		 */
		int type;
		String htmlValue;
		/**
		 * Built once when the enum initializes. toMap needs distinct type codes, and the fourteen
		 * values use 0 to 13 exactly once. Repeated CSS strings, such as those of HAIR and DOTTED,
		 * are allowed.
		 */
		static final Map<Integer, String> borderTypeHtmlMap = Stream.of(BorderTypeHTML.values()).collect(Collectors.toMap(e -> e.type, e -> e.htmlValue));

		BorderTypeHTML(int type, String htmlValue)
		{
			this.type = type;
			this.htmlValue = htmlValue;
		}
	}
}
