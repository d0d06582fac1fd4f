/*
 * Declares only the enum that names two workbook formats.
 */
package inform.agent.scripts.textutils;

/**
 * Text of documents; the formats of documents it tells apart.
 */
public class TextExtractor {
    public enum DOCUMENT_FORMAT {
        DOCUMENT_XLS, DOCUMENT_XLSX
    }
}
