/*
 * Runs JavaScript through Rhino against the Excel library and checks what it produces. The first
 * test has a script build a workbook: two sheets, text, numbers, a formula, a bold underlined
 * bordered cell, recomputed formulas, and a renamed and reordered sheet. It then saves, reopens
 * and reads the workbook back, and checks the returned string. The test also opens the saved file
 * again with Apache POI alone. The second test feeds bytes, then a text file, that hold no
 * workbook, and expects a Rhino error carrying the library's unknown-format message. Both tests go
 * through run, which builds a fresh scope for each script.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

class ExcelLibraryTest {
    @TempDir
    Path dir;

    /**
     * The vars are name/value pairs placed in the scope beside Excel; an odd count makes vars[i +
     * 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Object run(String script, Object... vars) {
        // Context.enter binds a context to the current thread. The exit in finally releases it
        // even when the script throws, which assertThrows relies on.
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            // The library is built with the scope it is installed in.
            ScriptableObject.putProperty(scope, "Excel", new ExcelLibrary(scope));
            for (int i = 0; i < vars.length; i += 2) {
                ScriptableObject.putProperty(scope, (String) vars[i], vars[i + 1]);
            }
            // The value returned is that of the script's last expression statement, here the
            // concatenated string.
            return cx.evaluateString(scope, script, "test", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    void scriptWritesSavesAndReopensAWorkbook() throws Exception {
        // The workbook goes into the JUnit temporary directory, which is removed after the test.
        String file = dir.resolve("report.xlsx").toString();
        Object result = run(
                "var wb = Excel.createWorkbook();\n"
                + "var data = wb.createSheet('Data');\n"
                + "wb.createSheet('Summary');\n"
                + "data.setValue(0, 0, 'Итого'); data.setValue(1, 0, 2); data.setValue(2, 0, 3.5);\n"
                + "data.setFormula(3, 0, 'SUM(A2:A3)');\n"
                + "var font = wb.createFont(); font.setBold(true); font.setUnderline(Excel.FONT_UNDERLINE_SINGLE);\n"
                + "font.setColor(0x0000FF);\n"
                + "var style = wb.createCellStyle(); style.setFont(font);\n"
                + "style.setBorder(Excel.BORDER_SIDE_ALL, Excel.BORDER_STYLE_THIN);\n"
                + "data.setCellStyle(0, 0, style);\n"
                + "wb.evaluateCells();\n"
                + "wb.setSheetName(1, 'Total'); wb.setSheetIndex('Total', 0);\n"
                + "wb.saveToFile(file); wb.close();\n"
                + "var again = Excel.openWorkbook(file);\n"
                + "var sheet = again.readSheet('Data');\n"
                + "again.countSheets + ' ' + again.sheetName(0) + ' ' + sheet.getValue(3, 0) + ' '\n"
                + "  + (sheet.getCellType(0, 0) == Excel.CELL_TYPE_STRING)",
                "file", file);
        // Trace: 'Summary' is renamed 'Total' and moved to index 0, so there are 2 sheets and
        // sheet 0 is Total. The formula cell sums 2 and 3.5 to 5.5, and cell (0,0) still holds
        // text.
        assertEquals("2 Total 5.5 true", Context.toString(result));

        // Reopening with POI alone checks the file itself, not only what the library reports about
        // it.
        try (Workbook wb = WorkbookFactory.create(new File(file))) {
            assertEquals("Total", wb.getSheetName(0));
            Sheet data = wb.getSheet("Data");
            assertEquals("Итого", data.getRow(0).getCell(0).getStringCellValue());
            Cell sum = data.getRow(3).getCell(0);
            assertEquals("SUM(A2:A3)", sum.getCellFormula());
            // For a formula cell, getNumericCellValue reads the cached result stored in the file.
            assertEquals(5.5, sum.getNumericCellValue());
            Font font = wb.getFontAt(data.getRow(0).getCell(0).getCellStyle().getFontIndex());
            assertTrue(font.getBold());
            assertEquals(Font.U_SINGLE, font.getUnderline());
            // Only the left side is checked, standing for all four sides set by BORDER_SIDE_ALL.
            assertEquals(org.apache.poi.ss.usermodel.BorderStyle.THIN, data.getRow(0).getCell(0).getCellStyle().getBorderLeft());
        }
    }

    @Test
    void openingBytesThatAreNoWorkbookFails() throws Exception {
        BinaryObject text = new BinaryObject("not a workbook".getBytes());
        // An exception thrown inside the library reaches the Java caller as a RhinoException.
        RhinoException e = assertThrows(RhinoException.class, () -> run("Excel.openWorkbook(blob)", "blob", text));
        assertTrue(e.getMessage().contains("Неизвестный формат документа"), e.getMessage());

        // Second case: a real file on disk with non-workbook content, passed as a path string
        // rather than as a blob.
        Path txt = Files.writeString(dir.resolve("notes.txt"), "plain text");
        e = assertThrows(RhinoException.class, () -> run("Excel.openWorkbook(file)", "file", txt.toString()));
        assertTrue(e.getMessage().contains("Неизвестный формат документа"), e.getMessage());
    }
}
