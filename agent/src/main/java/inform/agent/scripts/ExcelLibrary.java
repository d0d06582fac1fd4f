package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.spreadsheets.excel.ExcelWorkbook;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.SmartScriptableObject;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.mozilla.javascript.Scriptable;

/**
 * Класс глобальной библиотеки функций для работы с Excel-документами.
 */
public class ExcelLibrary extends SmartScriptableObject {

	// Стороны границы ячейки
	public static final int BORDERSIDE_TOP = 0;
	public static final int BORDERSIDE_RIGHT = 1;
	public static final int BORDERSIDE_BOTTOM = 2;
	public static final int BORDERSIDE_LEFT = 3;
	public static final int BORDERSIDE_ALL = 4;

	// Типы значений ячейки
	public static final int CELLTYPE_UNKNOWN = 0;
	public static final int CELLTYPE_BLANK = 1;
	public static final int CELLTYPE_NUMERIC = 2;
	public static final int CELLTYPE_STRING = 3;
	public static final int CELLTYPE_BOOLEAN = 4;
	public static final int CELLTYPE_DATE = 5;
	public static final int CELLTYPE_ERROR = 6;

	/** Сообщение о непредусмотренном типе входных данных */
	private static final String MESSAGE_BADTYPE = "Невозможно прочитать Excel-документ из объекта с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";

	public ExcelLibrary(Scriptable scope) {
		super();
		setParentScope(scope);

		// Stored as short rather than int. Subscript is 2 and superscript is 1, so these are not
		// in declaration order.
		putConstProperty(this, "FONT_OFFSET_NONE", (short) 0);
		putConstProperty(this, "FONT_OFFSET_SUBSCRIPT", (short) 2);
		putConstProperty(this, "FONT_OFFSET_SUPERSCRIPT", (short) 1);
		// Scripts see the BORDERSIDE_* and CELLTYPE_* numbers directly and may store or compare
		// them, so changing the int values above changes script behaviour.
		putConstProperty(this, "BORDER_SIDE_TOP", BORDERSIDE_TOP);
		putConstProperty(this, "BORDER_SIDE_RIGHT", BORDERSIDE_RIGHT);
		putConstProperty(this, "BORDER_SIDE_BOTTOM", BORDERSIDE_BOTTOM);
		putConstProperty(this, "BORDER_SIDE_LEFT", BORDERSIDE_LEFT);
		putConstProperty(this, "BORDER_SIDE_ALL", BORDERSIDE_ALL);
		putConstProperty(this, "CELL_TYPE_UNKNOWN", CELLTYPE_UNKNOWN);
		putConstProperty(this, "CELL_TYPE_NUMERIC", CELLTYPE_NUMERIC);
		putConstProperty(this, "CELL_TYPE_STRING", CELLTYPE_STRING);
		putConstProperty(this, "CELL_TYPE_BOOLEAN", CELLTYPE_BOOLEAN);
		putConstProperty(this, "CELL_TYPE_ERROR", CELLTYPE_ERROR);
		putConstProperty(this, "CELL_TYPE_BLANK", CELLTYPE_BLANK);
		putConstProperty(this, "CELL_TYPE_DATE", CELLTYPE_DATE);

		// Script-visible names are built from the POI enum constant names, e.g.
		// FontUnderline.SINGLE becomes FONT_UNDERLINE_SINGLE. If POI renames or adds a constant,
		// the names scripts can use change with it.
		for (FontUnderline type : FontUnderline.values()) {
			// Underline takes its byte value from getValue, while the loops below take getCode.
			putConstProperty(this, "FONT_UNDERLINE_" + type.name(), type.getValue());
		}

		for (HorizontalAlignment align : HorizontalAlignment.values()) {
			putConstProperty(this, "HORIZONTAL_ALIGN_" + align.name(), align.getCode());
		}

		for (VerticalAlignment align : VerticalAlignment.values()) {
			putConstProperty(this, "VERTICAL_ALIGN_" + align.name(), align.getCode());
		}

		for (BorderStyle style : BorderStyle.values()) {
			putConstProperty(this, "BORDER_STYLE_" + style.name(), style.getCode());
		}

		for (FillPatternType fill : FillPatternType.values()) {
			putConstProperty(this, "FILL_" + fill.name(), fill.getCode());
		}
	}

	@Override
	public String getClassName() {
		// Scripts see this object under the name "Excel".
		return "Excel";
	}

	/**
	 * Создать новую книгу Excel
	 * 
	 * @return новый документ
	 */
	@FunctionTag
	public ExcelWorkbook createWorkbook() {
		return ExcelWorkbook.createExcelWorkbook(this);
	}

	/**
	 * Создать новую книгу Excel в формате xls
	 * 
	 * @return новый документ в формате xls
	 */
	@FunctionTag
	public ExcelWorkbook createXlsWorkbook() {
		return ExcelWorkbook.createExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS);
	}

	/**
	 * Создать новую книгу Excel в формате xlsx
	 * 
	 * @return новый документ в формате xlsx
	 */
	@FunctionTag
	public ExcelWorkbook createXlsxWorkbook() {
		return ExcelWorkbook.createExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX);
	}

	/**
	 * Открыть книгу Excel
	 * 
	 * @param dataSource
	 *            бинарный объект, строковая переменная или поле БД
	 * @return Excel-документ
	 * @throws Exception
	 *             Если dataSource - не BinaryObject, не DatasourceField и не строка
	 */
	@FunctionTag
	public ExcelWorkbook openWorkbook(Object dataSource) throws Exception {
		// A string is treated as a file name. Only these three types are accepted; anything else,
		// including a null, falls through to the exception below.
		if (dataSource instanceof String) {
			return ExcelWorkbook.openExcelWorkbook(this, (String) dataSource);
		} else if (dataSource instanceof BinaryObject) {
			return ExcelWorkbook.openExcelWorkbook(this, (BinaryObject) dataSource);
		} else if (dataSource instanceof DatasourceField) {
			return ExcelWorkbook.openExcelWorkbook(this, (DatasourceField) dataSource);
		}
		// A null argument fails every instanceof test and lands here, so the message gets the
		// literal "null" instead of a class name. Any other type is reported by its full class
		// name, e.g. an Integer yields 'java.lang.Integer'.
		throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
	}

	/**
	 * Открыть книгу Excel в формате xls
	 * 
	 * @param dataSource
	 *            бинарный объект, строковая переменная или поле БД
	 * @return Excel-документ в формате xls
	 * @throws Exception
	 *             Если dataSource - не BinaryObject, не DatasourceField и не строка
	 */
	@FunctionTag
	public ExcelWorkbook openXlsWorkbook(Object dataSource) throws Exception {
		if (dataSource instanceof String) {
			// The xls format is passed explicitly here, whereas openWorkbook leaves the format to
			// ExcelWorkbook.
			return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, (String) dataSource);
		} else if (dataSource instanceof BinaryObject) {
			return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, (BinaryObject) dataSource);
		} else if (dataSource instanceof DatasourceField) {
			return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, (DatasourceField) dataSource);
		}
		throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
	}

	/**
	 * Открыть книгу Excel в формате xlsx
	 * 
	 * @param dataSource
	 *            бинарный объект, строковая переменная или поле БД
	 * @return Excel-документ в формате xlsx
	 * @throws Exception
	 *             Если dataSource - не BinaryObject, не DatasourceField и не строка
	 */
	@FunctionTag
	public ExcelWorkbook openXlsxWorkbook(Object dataSource) throws Exception {
		if (dataSource instanceof String) {
			return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, (String) dataSource);
		} else if (dataSource instanceof BinaryObject) {
			return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, (BinaryObject) dataSource);
		} else if (dataSource instanceof DatasourceField) {
			return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, (DatasourceField) dataSource);
		}
		throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
	}
}
