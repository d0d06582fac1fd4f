/*
 * Tells workbook formats apart in two steps: POI's FileMagic reads the header, then the container
 * is opened and searched for the workbook part, because the same container types also hold other
 * documents.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.mozilla.javascript.Scriptable;

/**
 * Script library for documents as text; here: what format a document's bytes are in.
 */
public class TextLibrary extends SmartScriptableObject {
    public static final int FORMAT_UNKNOWN = 0;
    /** Excel 2007+ workbook (OOXML package with xl/workbook.xml). */
    public static final int FORMAT_XLSX = 3;
    /** Excel 97-2003 workbook (OLE2 file with a Workbook or Book stream). */
    public static final int FORMAT_XLS = 6;

    public TextLibrary(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "Text";
    }

    @FunctionTag
    public int determineFormat(BinaryObject binary) throws IOException {
        // The only overload scripts can call, being the one marked FunctionTag.
        return determineFormat(binary.getInternalBuffer());
    }

    public int determineFormat(DatasourceField field) throws IOException {
        BinaryObject binary = field.getAsBinary();
        // A field with no binary value answers FORMAT_UNKNOWN without reading anything.
        return binary == null ? FORMAT_UNKNOWN : determineFormat(binary.getInternalBuffer());
    }

    private static int determineFormat(byte[] data) throws IOException {
        switch (FileMagic.valueOf(data)) {
        case OOXML:
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                // Entries are scanned in stored order and the scan stops at the first match; a
                // package without xl/workbook.xml, such as a text document, falls through to
                // unknown.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    if (entry.getName().equals("xl/workbook.xml")) {
                        return FORMAT_XLSX;
                    }
                }
            }
            return FORMAT_UNKNOWN;
        case OLE2:
            try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(data))) {
                // Either stream name counts; an OLE2 file with neither gives unknown.
                return fs.getRoot().hasEntry("Workbook") || fs.getRoot().hasEntry("Book") ? FORMAT_XLS : FORMAT_UNKNOWN;
            }
        default:
            return FORMAT_UNKNOWN;
        }
    }
}
