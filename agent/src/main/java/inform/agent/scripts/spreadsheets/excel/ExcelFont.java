/*
 * Wraps one POI Font of an ExcelWorkbook. The setters write straight into it, so every style that
 * uses the font changes too.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.common.SmartScriptableObject;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * A font of a workbook, for cell styles.
 */
public class ExcelFont extends SmartScriptableObject {
	/**
	 * Package-visible so that cell styles can attach it.
	 */
	final Font font;
	private final ExcelWorkbook book;

	/** A new font with the workbook's defaults. */
	ExcelFont(ExcelWorkbook book) {
		this(book, book.workbook.createFont());
	}

	/** A new font like the given one. */
	ExcelFont(ExcelWorkbook book, ExcelFont source) {
		// The copy goes field by field, from the name through the colour index.
		this(book, book.workbook.createFont());
		Font from = source.font;
		font.setFontName(from.getFontName());
		font.setFontHeight(from.getFontHeight());
		font.setBold(from.getBold());
		font.setItalic(from.getItalic());
		font.setStrikeout(from.getStrikeout());
		font.setUnderline(from.getUnderline());
		font.setTypeOffset(from.getTypeOffset());
		font.setColor(from.getColor());
		// When the source has an XSSF colour, it is set after the index so the full colour
		// replaces it.
		if (from instanceof XSSFFont && font instanceof XSSFFont && ((XSSFFont) from).getXSSFColor() != null) {
			((XSSFFont) font).setColor(((XSSFFont) from).getXSSFColor());
		}
	}

	/** The workbook's font itself. */
	ExcelFont(ExcelWorkbook book, Font font) {
		this.setParentScope(book);
		this.book = book;
		this.font = font;
	}

	@Override
	public String getClassName() {
		return ExcelFont.class.getSimpleName();
	}

	@FunctionTag
	public void setName(String name) {
		font.setFontName(name);
	}

	@FunctionTag
	public void setSize(double points) {
		// Font height is in twentieths of a point: 10.5 points gives Math.round(210.0), i.e. 210.
		font.setFontHeight((short) Math.round(points * 20));
	}

	@FunctionTag
	public void setBold(boolean bold) {
		font.setBold(bold);
	}

	@FunctionTag
	public void setItalic(boolean italic) {
		font.setItalic(italic);
	}

	@FunctionTag
	public void setStrikeout(boolean strikeout) {
		font.setStrikeout(strikeout);
	}

	/**
	 * One of the library's FONT_UNDERLINE_* values (FontUnderline's own numbering), stored as the
	 * byte the file format uses.
	 */
	@FunctionTag
	public void setUnderline(int underline) {
		// FontUnderline.valueOf maps the number to the enum, and getByteValue gives the stored
		// byte.
		font.setUnderline(FontUnderline.valueOf(underline).getByteValue());
	}

	/** One of the library's FONT_OFFSET_* values. */
	@FunctionTag
	public void setOffset(int offset) {
		font.setTypeOffset((short) offset);
	}

	/** A colour as 0xBBGGRR (see ExcelWorkbook.parseColor). */
	@FunctionTag
	public void setColor(Object value) {
		Color color = book.parseColor(value);
		// Same split as for cell styles: an XSSFColor is set as a colour object, and anything else
		// by its palette index.
		if (color instanceof XSSFColor) {
			((XSSFFont) font).setColor((XSSFColor) color);
		} else {
			font.setColor(((HSSFColor) color).getIndex());
		}
	}
}
