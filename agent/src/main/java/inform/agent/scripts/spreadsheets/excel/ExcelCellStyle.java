/*
 * Wraps one POI CellStyle of an ExcelWorkbook. The script setters turn library numbers into POI
 * enums and write straight into that style, so every cell using it changes too. Colours pass
 * through the workbook's parseColor and are applied either as XSSF colour objects or by palette
 * index.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.agent.scripts.ExcelLibrary;
import inform.common.SmartScriptableObject;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * A cell style of a workbook. Alignments, borders and fills take the library's HORIZONTAL_ALIGN_*,
 * VERTICAL_ALIGN_*, BORDER_SIDE_*, BORDER_STYLE_* and FILL_* values.
 */
public class ExcelCellStyle extends SmartScriptableObject {
	/**
	 * Package-visible so that sheet cells can apply it.
	 */
	final CellStyle style;
	private final ExcelWorkbook book;

	/** A new style with the workbook's defaults. */
	ExcelCellStyle(ExcelWorkbook book) {
		this(book, book.workbook.createCellStyle());
	}

	/** A new style like the given one. */
	ExcelCellStyle(ExcelWorkbook book, ExcelCellStyle source) {
		this(book, book.workbook.createCellStyle());
		// Runs after the delegated constructor has created and stored the new style, so the copy
		// goes into a style that belongs to this workbook.
		style.cloneStyleFrom(source.style);
	}

	/** The workbook's style itself. */
	ExcelCellStyle(ExcelWorkbook book, CellStyle style) {
		this.setParentScope(book);
		this.book = book;
		this.style = style;
	}

	@Override
	public String getClassName() {
		return ExcelCellStyle.class.getSimpleName();
	}

	@FunctionTag
	public void setFont(Object font) {
		// Anything but an ExcelFont, including null or a plain script object, raises an
		// InformException before the style changes.
		if (!(font instanceof ExcelFont)) {
			throw new InformException(String.format(ExcelWorkbook.MESSAGE_BADFONT, font));
		}
		style.setFont(((ExcelFont) font).font);
	}

	@FunctionTag
	public void setHorizontalAlign(int align) {
		style.setAlignment(HorizontalAlignment.forInt(align));
	}

	@FunctionTag
	public void setVerticalAlign(int align) {
		style.setVerticalAlignment(VerticalAlignment.forInt(align));
	}

	@FunctionTag
	public void setBorder(int side, int borderStyle) {
		// The number is the border style's code; the one value serves every chosen side.
		BorderStyle border = BorderStyle.valueOf((short) borderStyle);
		// BORDERSIDE_ALL passes every test below and sets all four sides; a side matching no
		// constant sets nothing.
		if (side == ExcelLibrary.BORDERSIDE_TOP || side == ExcelLibrary.BORDERSIDE_ALL) {
			style.setBorderTop(border);
		}
		if (side == ExcelLibrary.BORDERSIDE_RIGHT || side == ExcelLibrary.BORDERSIDE_ALL) {
			style.setBorderRight(border);
		}
		if (side == ExcelLibrary.BORDERSIDE_BOTTOM || side == ExcelLibrary.BORDERSIDE_ALL) {
			style.setBorderBottom(border);
		}
		if (side == ExcelLibrary.BORDERSIDE_LEFT || side == ExcelLibrary.BORDERSIDE_ALL) {
			style.setBorderLeft(border);
		}
	}

	@FunctionTag
	public void setFill(int pattern) {
		style.setFillPattern(FillPatternType.forInt(pattern));
	}

	/** The fill's colour as 0xBBGGRR (see ExcelWorkbook.parseColor). */
	@FunctionTag
	public void setFillColor(Object value) {
		Color color = book.parseColor(value);
		// An XSSFColor goes through XSSFCellStyle's own setter and keeps the colour itself; any
		// other colour is stored as its palette index.
		if (color instanceof XSSFColor) {
			((XSSFCellStyle) style).setFillForegroundColor((XSSFColor) color);
		} else {
			style.setFillForegroundColor(((HSSFColor) color).getIndex());
		}
	}

	/** A number format such as "0.00" or "dd.mm.yyyy". */
	@FunctionTag
	public void setDataFormat(String format) {
		// getFormat returns the workbook's index for the pattern, adding the pattern when the
		// workbook does not have it yet.
		style.setDataFormat(book.workbook.createDataFormat().getFormat(format));
	}

	@FunctionTag
	public void setWrapText(boolean wrap) {
		style.setWrapText(wrap);
	}
}
