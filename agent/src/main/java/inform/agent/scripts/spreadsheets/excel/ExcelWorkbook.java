/*
 * Wraps an Apache POI workbook as a scriptable object so scripts can create, open, edit and save
 * XLS and XLSX documents. Static factories build an instance and set its one workbook field. New
 * workbooks default to XLSX. Documents can be read from a file path, a binary object or a
 * datasource field, with the format taken from the file extension or detected by TextLibrary. The
 * tagged methods then pass sheet, font, style and formula work to that workbook, and the save
 * methods write it back to a file, a binary object or a field.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.TextLibrary;
import inform.agent.scripts.textutils.TextExtractor.DOCUMENT_FORMAT;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ExcelWorkbook extends SmartScriptableObject {

	private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
	private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать Excel-документ из пустого бинарного объекта";
	private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать Excel-документ из пустого поля источника данных";
	private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Excel-документ из поля источника данных c типом '%s'";
	private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат документа";
	private static final String MESSAGE_BADTYPE = "Невозможно сохранить Excel-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
	private static final String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Excel-документ в поле источника данных c типом '%s'";
	private static final String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";
	static final String MESSAGE_BADSTYLE = "Некорректное задание стиля ячейки: '%s'";
	static final String MESSAGE_BADFONT = "Некорректное задание фона ячейки: '%s'";
	static final String MESSAGE_EVALUATE_ERROR = "Ошибка обновления значений формул документа Excel";

	/**
	 * Private so instances come only from the static factories; the constructor leaves the
	 * workbook field null, and each factory assigns it before returning.
	 */
	private ExcelWorkbook(Scriptable scope) {
		this.setParentScope(scope);
	}

	/**
	 * With no format given, an empty XLSX workbook is created.
	 */
	public static ExcelWorkbook createExcelWorkbook(Scriptable scope) {
		ExcelWorkbook book = new ExcelWorkbook(scope);
		book.workbook = new XSSFWorkbook();
		return book;
	}
	public static ExcelWorkbook createExcelWorkbook(Scriptable scope, DOCUMENT_FORMAT document) {
		ExcelWorkbook book = new ExcelWorkbook(scope);
		// Maps the requested format to the matching POI implementation; any other enum value
		// throws instead of returning a book with a null workbook.
		switch(document) {
		case DOCUMENT_XLSX:
			book.workbook = new XSSFWorkbook();
			break;
		case DOCUMENT_XLS:
			book.workbook = new HSSFWorkbook();
			break;
		default:
			throw new InformException("Неизвестный формат документа");
		}
		return book;
	}

	public static ExcelWorkbook openExcelWorkbook(Scriptable scope, String dataSource) throws Exception {
		// The extension is the text after the last dot, matched case-insensitively: "report.XLSX"
		// opens as XLSX and "data.xls" as XLS. A name with no dot, or one ending in a dot such as
		// "report.", has no extension and gets the missing-file message, not the unknown-format
		// one.
		int lastDotIndex = dataSource.lastIndexOf(".");
		String extension = (lastDotIndex!=-1 && lastDotIndex<dataSource.length()-1) ? dataSource.substring(lastDotIndex+1) : null;
		if (extension==null) {
			throw new InformException(String.format(MESSAGE_MISSINGFILE, dataSource));
		}
		if (extension.equalsIgnoreCase("XLS")) {
			return openExcelWorkbook(scope, DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource);
		}
		if (extension.equalsIgnoreCase("XLSX")) {
			return openExcelWorkbook(scope, DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource);
		}
		throw new InformException(MESSAGE_UNKNOWNFILE);
	}
	public static ExcelWorkbook openExcelWorkbook(Scriptable scope, BinaryObject dataSource) throws Exception {
		TextLibrary textLibrary = new TextLibrary(scope);
		int codeFormat = textLibrary.determineFormat(dataSource);
		// The XLSX and XLS codes from determineFormat are the only ones accepted; any other
		// code throws rather than being guessed.
		switch(codeFormat) {
		case TextLibrary.FORMAT_XLSX: return openExcelWorkbook(scope, DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource);
		case TextLibrary.FORMAT_XLS: return openExcelWorkbook(scope, DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource);
		default:
			throw new InformException(MESSAGE_UNKNOWNFILE);
		}
	}
	/**
	 * Detects the format from the field's content in the same way as for a binary object; the
	 * field overload then checks the field's type.
	 */
	public static ExcelWorkbook openExcelWorkbook(Scriptable scope, DatasourceField dataSource) throws Exception {
		TextLibrary textLibrary = new TextLibrary(scope);
		int codeFormat = textLibrary.determineFormat(dataSource);
		switch(codeFormat) {
		case TextLibrary.FORMAT_XLSX: return openExcelWorkbook(scope, DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource);
		case TextLibrary.FORMAT_XLS: return openExcelWorkbook(scope, DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource);
		default:
			throw new InformException(MESSAGE_UNKNOWNFILE);
		}
	}
	public static ExcelWorkbook openExcelWorkbook(Scriptable scope, DOCUMENT_FORMAT document, String fileName) throws IOException {
		ExcelWorkbook book = new ExcelWorkbook(scope);
		// The path goes through Core.mountfs.resolve before the existence check, and saveToFile
		// resolves names the same way, so a name written and read back refers to the same
		// location.
		File file = Core.mountfs.resolve(new File(fileName));
		if (!file.exists()) {
			throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));
		}
		// try-with-resources closes the file stream whether parsing succeeds or throws.
		try (InputStream is = new FileInputStream(file)) {
			switch(document) {
			case DOCUMENT_XLSX:
				book.workbook = new XSSFWorkbook(is);
				break;
			case DOCUMENT_XLS:
				book.workbook = new HSSFWorkbook(is);
				break;
			default:
				throw new InformException(MESSAGE_UNKNOWNFILE);
			}
		}
		return book;
	}
	public static ExcelWorkbook openExcelWorkbook(Scriptable scope, DOCUMENT_FORMAT document, BinaryObject binary) throws IOException {
		ExcelWorkbook book = new ExcelWorkbook(scope);
		// An empty binary is rejected up front with its own message rather than being handed to
		// the POI parser.
		if (binary.getSize()==0) {
			throw new InformException(MESSAGE_EMPTYBINARY);
		}
		try (InputStream is = new ByteArrayInputStream(binary.getInternalBuffer())) {
			switch(document) {
			case DOCUMENT_XLSX:
				book.workbook = new XSSFWorkbook(is);
				break;
			case DOCUMENT_XLS:
				book.workbook = new HSSFWorkbook(is);
				break;
			default:
				throw new InformException(MESSAGE_UNKNOWNFILE);
			}
		}
		return book;
	}
	public static ExcelWorkbook openExcelWorkbook(Scriptable scope, DOCUMENT_FORMAT document, DatasourceField field) throws Exception {
		ExcelWorkbook book = new ExcelWorkbook(scope);
		// A null field is rejected before its type is inspected.
		if (field.getIsNull()) {
			throw new InformException(MESSAGE_EMPTYFIELD);
		}
		InputStream is;
		switch(field.getDataType()) {
		case BLOB:
			// Only BLOB fields whose raw type is BINARY are readable; any other raw type throws
			// with a message showing "BLOB" followed by the raw type in parentheses.
			if (field.getDescriptor().getBlobRawType()!=FieldDescriptor.BlobRawType.BINARY) {
				throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB+"("+field.getDescriptor().getBlobRawType()+")"));
			}
			BinaryObject binary = field.getAsBinary(); assert binary!=null;
			is = new ByteArrayInputStream(binary.getInternalBuffer());
			break;
		case FILE:
			is = ((BlobFileField)field).openFileStream();
			break;
		default:
			throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
		}
		assert is!=null;
		// The stream is opened before this try, so the finally closes it whether parsing succeeds
		// or throws, for both the in-memory and the file-backed case.
		try {
			switch(document) {
			case DOCUMENT_XLSX:
				book.workbook = new XSSFWorkbook(is);
				break;
			case DOCUMENT_XLS:
				book.workbook = new HSSFWorkbook(is);
				break;
			default:
				throw new InformException(MESSAGE_UNKNOWNFILE);
			}
		} finally {
			is.close();
		}
		return book;
	}

	@Override
	public String getClassName() {
		// Returns the plain class name, which is the name the scripting layer sees for this
		// object.
		return (ExcelWorkbook.class.getSimpleName());
	}

	@FunctionTag
	public void close() throws IOException {
		workbook.close();
	}
	@FunctionTag
	public ExcelWorkbookSheetCells createSheet(String sheetName) {
		return ExcelWorkbookSheetCells.createSheet(this, sheetName);
	}
	@FunctionTag
	public ExcelWorkbookSheetCells readSheet(Object sheetName) {
		return ExcelWorkbookSheetCells.readSheet(this, sheetName);
	}
	@FunctionTag
	public void removeSheet(Object sheetName) {
		// A Number is taken as a zero-based index; any other argument is converted with toString
		// and looked up by sheet name through indexOf.
		int index = (sheetName instanceof Number) ? ((Number)sheetName).intValue() : this.indexOf(sheetName.toString());
		workbook.removeSheetAt(index);
	}
	@FunctionTag
	public String sheetName(int sheetIndex) {
		return workbook.getSheetName(sheetIndex);
	}
	@FunctionTag
	public void setSheetName(int sheetIndex, String sheetName) {
		workbook.setSheetName(sheetIndex, sheetName);
	}
	@FunctionTag
	public int indexOf(String sheetName) {
		return workbook.getSheetIndex(sheetName);
	}
	@FunctionTag
	public void setSheetIndex(String sheetName, int order) {
		workbook.setSheetOrder(sheetName, order);
	}
	@FunctionTag
	public void saveToFile(String fileName) throws IOException {
		assert workbook!=null;
		try (OutputStream os = new FileOutputStream(Core.mountfs.resolve(new File(fileName)))) {
			workbook.write(os);
		}
	}
	@FunctionTag
	public void saveToBlob(Object dataSource) throws Exception {
		// Only binary objects and datasource fields are accepted; anything else, null included,
		// throws with the argument's class name, or "null".
		if (dataSource instanceof BinaryObject) {
			this.saveToBinaryObject((BinaryObject) dataSource);
		} else if (dataSource instanceof DatasourceField) {
			this.saveToDatasourceField((DatasourceField) dataSource);
		} else {
			throw new InformException(String.format(MESSAGE_BADTYPE, dataSource==null ? "null" : dataSource.getClass().getName()));
		}
	}
	@FunctionTag
	public BinaryObject toBinary() throws IOException {
		// Unlike saveToBlob, this writes the whole workbook into memory and returns a new
		// BinaryObject instead of filling an existing one.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return new BinaryObject(out.toByteArray());
	}
	@FunctionTag
	public ExcelFont createFont(Object cellFont) {
		// A missing script argument arrives as null or Undefined and gives a fresh font. An
		// ExcelFont is copied, a raw POI Font is wrapped, and any other value throws.
		if (cellFont==null || (cellFont instanceof Undefined)) {
			return new ExcelFont(this);
		}
		if (cellFont instanceof ExcelFont) {
			return new ExcelFont(this, (ExcelFont)cellFont);
		}
		if (cellFont instanceof Font) {
			return new ExcelFont(this, (Font)cellFont);
		}
		throw new InformException(String.format(MESSAGE_BADFONT, cellFont));
	}
	@FunctionTag
	public ExcelCellStyle createCellStyle(Object cellStyle) {
		// Same dispatch as createFont: null or Undefined gives a new style, an ExcelCellStyle is
		// copied, a POI CellStyle is wrapped, and any other value throws.
		if (cellStyle==null || (cellStyle instanceof Undefined)) {
			return new ExcelCellStyle(this);
		}
		if (cellStyle instanceof ExcelCellStyle) {
			return new ExcelCellStyle(this, (ExcelCellStyle)cellStyle);
		}
		if (cellStyle instanceof CellStyle) {
			return new ExcelCellStyle(this, (CellStyle)cellStyle);
		}
		throw new InformException(String.format(MESSAGE_BADSTYLE, cellStyle));
	}

	@PropertyTag
	public int getCountSheets() {
		return workbook.getNumberOfSheets();
	}

	@FunctionTag
	public void evaluateCells() {
		try {
			// Recalculates every formula cell in the workbook; any failure is rethrown as an
			// InformException carrying the evaluation message.
			workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		} catch(Exception e) {
			throw InformException.detail(e, MESSAGE_EVALUATE_ERROR);
		}
	}

	private void saveToBinaryObject(BinaryObject binary) throws IOException {
		assert workbook!=null;
		assert binary!=null;
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			// The workbook is fully serialized before the binary is cleared, so if write throws,
			// the binary keeps its old content.
			workbook.write(os);
			binary.clear();
			try (InputStream is = new ByteArrayInputStream(os.toByteArray())) {
				binary.loadFromStream(is);
			}
		}
	}
	private void saveToDatasourceField(DatasourceField field) throws Exception {
		assert workbook!=null;
		assert field!=null;
		// The field is cleared before its type is checked, so it is already empty when an
		// unsupported type causes the throw below.
		field.clear();
		switch(field.getDataType()) {
		case BLOB:
			if (field.getDescriptor().getBlobRawType()!=FieldDescriptor.BlobRawType.BINARY) {
				throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, DataType.BLOB+"("+field.getDescriptor().getBlobRawType()+")"));
			}
			BinaryObject binary = new BinaryObject();
			this.saveToBinaryObject(binary);
			field.setAsBinary(binary);
			break;
		case FILE:
			binary = new BinaryObject();
			this.saveToBinaryObject(binary);
			field.setAsBinary(binary);
			break;
		default:
			throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));
		}
	}

	/**
	 * Package-private so other classes in this package can reach the POI workbook; it is either an
	 * XSSFWorkbook or an HSSFWorkbook, depending on the factory used.
	 */
	Workbook workbook;

	public Color parseColor(Object value) {
		if (value instanceof Number) {
			// The number is read as three bytes. The low byte goes to the first colour channel,
			// the middle byte to the second and the high byte to the third. For 0x123456 the XLSX
			// bytes are {0, 0x56, 0x34, 0x12}.
			int c = ((Number) value).intValue();
			if (this.workbook instanceof XSSFWorkbook) {
				return new XSSFColor(new byte[] { (byte) 0, (byte) (c & 0xff), (byte) ((c >> 8) & 0xff), (byte) ((c >> 16) & 0xff) });
			}
			if (this.workbook instanceof HSSFWorkbook) {
				// XLS files use a fixed palette, so the same three bytes, passed in the same
				// order, are matched to the nearest colour in the workbook's palette instead of
				// being stored exactly.
				HSSFPalette palette = ((HSSFWorkbook)workbook).getCustomPalette();
				byte[] rgb = new byte[]{ (byte) (c & 0xff), (byte) ((c >> 8) & 0xff), (byte) ((c >> 16) & 0xff) };
				return palette.findSimilarColor(rgb[0], rgb[1], rgb[2]);
			}
		}
		// Reached for any value that is not a Number, and for a number when the workbook is
		// neither of the two POI types.
		throw new InformException(String.format(MESSAGE_BADCOLOR, value));
	}
}
