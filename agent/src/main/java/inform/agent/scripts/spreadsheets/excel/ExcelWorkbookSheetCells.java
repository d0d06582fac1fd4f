/*
 * Exposes one POI Sheet to scripts with zero-based row and column numbers. Reads go through find,
 * which never creates anything, and writes go through cell, which creates the row and cell on
 * demand, so reading an empty area leaves the sheet unchanged. getValue builds on getCellType and
 * returns a script Date when a numeric cell has a date format.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.agent.scripts.ExcelLibrary;
import inform.common.SmartScriptableObject;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * A sheet of a workbook as scripts see it: cells by row and column, both counted from 0.
 */
public class ExcelWorkbookSheetCells extends SmartScriptableObject {
	/**
	 * Format of the error raised when readSheet finds no sheet; %s takes the index or name asked
	 * for.
	 */
	private static final String MESSAGE_MISSINGSHEET = "Не найден лист '%s'";

	private final Sheet sheet;

	private ExcelWorkbookSheetCells(ExcelWorkbook book, Sheet sheet) {
		this.setParentScope(book);
		this.sheet = sheet;
	}

	public static ExcelWorkbookSheetCells createSheet(ExcelWorkbook book, String sheetName) {
		return new ExcelWorkbookSheetCells(book, book.workbook.createSheet(sheetName));
	}

	/**
	 * A number is the sheet's index, anything else its name.
	 */
	public static ExcelWorkbookSheetCells readSheet(ExcelWorkbook book, Object sheetName) {
		// A number is cut to int, so 1.9 selects index 1; any other value, a script string
		// included, is looked up by its String form.
		Sheet sheet = (sheetName instanceof Number) ? book.workbook.getSheetAt(((Number) sheetName).intValue())
				: book.workbook.getSheet(String.valueOf(sheetName));
		// getSheet answers null for an unknown name, which becomes an InformException carrying
		// that name.
		if (sheet == null) {
			throw new InformException(String.format(MESSAGE_MISSINGSHEET, sheetName));
		}
		return new ExcelWorkbookSheetCells(book, sheet);
	}

	@Override
	public String getClassName() {
		return ExcelWorkbookSheetCells.class.getSimpleName();
	}

	@PropertyTag
	public String getName() {
		return sheet.getSheetName();
	}

	/** The cell, or null when the sheet has none there. */
	private Cell find(int row, int column) {
		Row r = sheet.getRow(row);
		return r == null ? null : r.getCell(column);
	}

	/** The cell, made when the sheet has none there. */
	private Cell cell(int row, int column) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell c = r.getCell(column);
		return c != null ? c : r.createCell(column);
	}

	/**
	 * A number, string, boolean or date; null or undefined empties the cell.
	 */
	@FunctionTag
	public void setValue(int row, int column, Object value) {
		Cell c = cell(row, column);
		// Undefined also arrives when a script leaves out the value argument.
		if (value == null || value instanceof Undefined) {
			c.setBlank();
		} else if (value instanceof Number) {
			c.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			c.setCellValue((Boolean) value);
		} else if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
			c.setCellValue((Date) Context.jsToJava(value, Date.class));
		} else {
			// Everything else, such as strings or plain objects, is stored as its toString text.
			c.setCellValue(value.toString());
		}
	}

	@FunctionTag
	public void setFormula(int row, int column, String formula) {
		cell(row, column).setCellFormula(formula);
	}

	@FunctionTag
	public void setCellStyle(int row, int column, Object style) {
		// Rejects anything but an ExcelCellStyle before the cell is created, so a bad style leaves
		// the sheet unchanged.
		if (!(style instanceof ExcelCellStyle)) {
			throw new InformException(String.format(ExcelWorkbook.MESSAGE_BADSTYLE, style));
		}
		cell(row, column).setCellStyle(((ExcelCellStyle) style).style);
	}

	/**
	 * One of the CELL_TYPE_* constants of the library; a formula cell has the type of its last
	 * calculated value.
	 */
	@FunctionTag
	public int getCellType(int row, int column) {
		Cell c = find(row, column);
		if (c == null) {
			return ExcelLibrary.CELLTYPE_BLANK;
		}
		// For formulas the cached result type decides, so a cell never reports itself as a
		// formula.
		CellType type = c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
		switch (type) {
		case NUMERIC:
			return DateUtil.isCellDateFormatted(c) ? ExcelLibrary.CELLTYPE_DATE : ExcelLibrary.CELLTYPE_NUMERIC;
		case STRING:
			return ExcelLibrary.CELLTYPE_STRING;
		case BOOLEAN:
			return ExcelLibrary.CELLTYPE_BOOLEAN;
		case BLANK:
			return ExcelLibrary.CELLTYPE_BLANK;
		case ERROR:
			return ExcelLibrary.CELLTYPE_ERROR;
		default:
			return ExcelLibrary.CELLTYPE_UNKNOWN;
		}
	}

	/**
	 * The cell's value (of a formula: its last calculated value); null for an empty cell, the
	 * error's text for an error.
	 */
	@FunctionTag
	public Object getValue(int row, int column) {
		Cell c = find(row, column);
		// c is null only when the type is blank, which falls to default, so the getters below
		// never see a missing cell.
		switch (getCellType(row, column)) {
		case ExcelLibrary.CELLTYPE_DATE:
			// A date comes back as a new script Date object built from its epoch milliseconds.
			return Context.getCurrentContext().newObject(this, "Date", new Object[] { (double) c.getDateCellValue().getTime() });
		case ExcelLibrary.CELLTYPE_NUMERIC:
			return c.getNumericCellValue();
		case ExcelLibrary.CELLTYPE_STRING:
			return c.getStringCellValue();
		case ExcelLibrary.CELLTYPE_BOOLEAN:
			return c.getBooleanCellValue();
		case ExcelLibrary.CELLTYPE_ERROR:
			return org.apache.poi.ss.usermodel.FormulaError.forInt(c.getErrorCellValue()).getString();
		default:
			return null;
		}
	}
}
