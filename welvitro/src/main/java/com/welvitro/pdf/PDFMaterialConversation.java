/*
 * Renders one review material version to a temporary A4 PDF, appends its conversation, and can
 * then stamp numbered pushpins over the pages. computePdfFile picks a renderer by version kind.
 * Document pages and images become scaled page images and return a map of page scales.
 * Spreadsheets become per-sheet tables, and text becomes a table of numbered lines.
 * computeVersionConversation then lists the threads and collects their coordinate locators. If it
 * finds any, a second pass reads the first PDF back with PdfStamper, draws one pin per locator and
 * deletes the first file.
 */
package com.welvitro.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.binary.ZoomScale;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICell;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.PathUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PDFMaterialConversation {

    private static final Log LOG = LogFactory.getLog(PDFMaterialConversation.class);

    /**
     * Both paths are resolved against the web context path on disk; green marks a thread with
     * defects and blue one without.
     */
    private final String PUSHPIN_BLUE_PATH = "images/pushpin_blue.png";
    private final String PUSHPIN_GREEN_PATH = "images/pushpin_green.png";

    /**
     * Each comment's creation instant prints as month/day/year, then 12-hour time with an AM/PM
     * marker.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    private Version version;
    private List<ChatThread> chatThreads;
    private Color backgroundColor = new Color(114, 194, 236, 0);

    public PDFMaterialConversation(Version version, List<ChatThread> chatThreads){
        this.chatThreads = chatThreads;
        this.version = version;
    }

    /**===========================
     * Private classes
     */
    private static class LocatorInfo {
        /**
         * This data is carried from the conversation pass to the stamping pass: the page's scale
         * from source pixels to PDF points, and whether the thread has defects.
         */
        float   scaleFactor;
        boolean defect;

        public LocatorInfo( float scaleFactor, boolean defect ) {
            this.scaleFactor = scaleFactor;
            this.defect = defect;
        }

        public float getScaleFactor() {
            return scaleFactor;
        }

        public boolean isDefect() {
            return defect;
        }
    }

    /**
     * Throws if no version was given. The first document must be fully written and its stream
     * closed before PdfReader can read it back, so stamping only starts after the first try block
     * ends.
     */
    public File computePdfFile() throws Exception {

        if (version == null) {
            throw new Exception("Review is null");
        }

        // This first-pass file is returned as is when there are no pins; otherwise it is deleted
        // after stamping.
        File materialConversationFile = PathUtils.createTempFile("review-material-conversation-pushpin", version.getId().toString());

        Map<CoordinateLocator, LocatorInfo> locatorInfoMap = null;
        try (FileOutputStream fos = new FileOutputStream(materialConversationFile)) {
            Document document = PDFUtility.openPortraitDocument(fos);


            // Spreadsheet and text versions leave this empty, because only page images have a
            // scale to record.
            Map<Integer, Float> scalingMap = Collections.emptyMap();
            if (version.isDocument()) {
                scalingMap = computeDocumentVersion(document);
            } else if (version.isImage()) {
                scalingMap = computeImageVersion(document);
            } else if (version.isSpreadsheet()) {
                computeSpreadsheetVersion(document);
            } else {
                computeTextVersion(document);
            }
            locatorInfoMap = computeVersionConversation(document, scalingMap);
            document.close();
        }

        // An empty map means there were no threads, or no thread had a coordinate locator, so no
        // second file is made.
        if (!locatorInfoMap.isEmpty()) {
            File materialConversationWithPushpinsFile =  PathUtils.createTempFile("review-material-conversation", version.getId().toString());
            File file;
            try {
                try (FileInputStream materialConversationInput = new FileInputStream(materialConversationFile);
                     FileOutputStream withPushpinsOutput = new FileOutputStream(materialConversationWithPushpinsFile);) {
                    PdfReader pdfReader = new PdfReader(materialConversationInput);
                    PdfStamper pdfStamper = new PdfStamper(pdfReader, withPushpinsOutput);
                    Font font = new Font("TimesNewRoman", Font.BOLD, 11);
                    for (Map.Entry<CoordinateLocator, LocatorInfo> locatorInfoMapEntry : locatorInfoMap.entrySet()) {
                        CoordinateLocator coordLocator = locatorInfoMapEntry.getKey();
                        LocatorInfo locatorInfo = locatorInfoMapEntry.getValue();
                        float scale = locatorInfo.getScaleFactor();
                        boolean isDefect = locatorInfo.isDefect();
                        // Pins are drawn over the existing content of the locator's page. Page
                        // numbers line up because the document renderer emits one PDF page per
                        // source page, blank pages included.
                        PdfContentByte pageContent = pdfStamper.getOverContent(coordLocator.getPage());
                        // The pin image is read again for each pin because the number is painted
                        // into the image itself; reusing one image would stack the numbers.
                        BufferedImage pushpinImage = ImageIO.read(new File(
                                CollabReusable.getPathOnDisk(CollabReusable.getContextPath() + (isDefect ? PUSHPIN_GREEN_PATH : PUSHPIN_BLUE_PATH))));
                        Graphics g = pushpinImage.getGraphics();
                        g.setFont(font);
                        g.setColor(Color.WHITE);
                        String pushpinNumber = String.valueOf(coordLocator.getPinNumber());
                        // Centres the number near x = 15, allowing about 7 pixels per digit. Pin 7
                        // starts at 15 - round(3.5) = 11, and pin 12 starts at 15 - 7 = 8; the
                        // baseline is at y = 9.
                        g.drawString(pushpinNumber, 15 - Math.round(pushpinNumber.length() / 2f * 7f), 9);
                        g.dispose();
    
                        ByteArrayOutputStream baosPushpin = new ByteArrayOutputStream();
                        ImageIO.write(pushpinImage, "png", baosPushpin );
                        Image pushpin = Image.getInstance(baosPushpin.toByteArray());
                        baosPushpin.close();
    
                        // Locator coordinates are scaled to points, and y is flipped against the
                        // A4 height because PDF y grows upward. The pin is also shifted 16 points
                        // left. With scale 0.5, x = 200 and y = 100, the pin lands at (84, 842 -
                        // 50 = 792).
                        pushpin.setAbsolutePosition(coordLocator.getX() * scale - 16, PageSize.A4.getHeight() - coordLocator.getY() * scale );
                        pageContent.addImage(pushpin);
                    }
    
                    pdfReader.close();
                    pdfStamper.close();
                    file = materialConversationWithPushpinsFile;
                }
            }
            finally {
                // The first-pass file is removed whether stamping succeeded or threw. A failed
                // delete is only logged, so it neither replaces a stamping exception nor blocks
                // the return.
                try {
                    Files.delete(materialConversationFile.toPath());
                }
                catch ( IOException e ) {
                    LOG.warn( "Can't delete file " + materialConversationFile, e );
                }
            }
            return file;
        }
        return materialConversationFile;
    }


    /**
     * Builds a single-column table. Each thread gets a location row, and each of its comments gets
     * an author-and-time row plus a text row. Returns the coordinate locators found, each paired
     * with its page's scale from scalingMap and the thread's defect flag.
     */
    private Map<CoordinateLocator, LocatorInfo> computeVersionConversation(Document document, Map<Integer, Float> scalingMap) throws DocumentException {

        // With no threads nothing is added, not even the heading, and the caller then skips
        // stamping.
        if (chatThreads.size() == 0) {
            return Collections.emptyMap();
        }

        // Restores the margins that the page renderers set to zero; they are set before newPage so
        // they apply to the new page.
        document.setMargins(40, 36, 40, 36);
        document.newPage();

        Map<CoordinateLocator, LocatorInfo> locatorInfoMap = new HashMap<>(chatThreads.size());

        document.add(PDFUtility.createH2Text("Conversation"));
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);

        for (ChatThread thread : chatThreads) {
            if (thread == null) {
                continue;
            }

            ILocator locator = thread.getLocator();
            if (locator instanceof CoordinateLocator) {
                CoordinateLocator cLocator = (CoordinateLocator) locator;
                // A locator equal to an earlier one replaces the earlier entry, so equal locators
                // produce a single pin.
                locatorInfoMap.put(cLocator, new LocatorInfo(scalingMap.get(cLocator.getPage()), !thread.getDefects().isEmpty()));
            }

            List<Comment> serverComments = thread.getComments();
            if (thread.isFileOverall()) {
                table.addCell(PDFUtility.createCell(PDFUtility.createText("Overall"), backgroundColor));
            }
            else {
                table.addCell(PDFUtility.createCell(PDFUtility.createText(locator.toString()), backgroundColor));
            }

            for ( Comment comment : serverComments ) {
                Paragraph authorTimeParagraph = new Paragraph();
                Chunk authorChunk = new Chunk(comment.getCreator().getDisplayName(), PDFUtility.FONT_BOLD_10);
                Chunk timeChunk = new Chunk(" on " + dateFormat.format(comment.getCreationDate()) + " at " + timeFormat.format(comment.getCreationDate()),
                        PDFUtility.FONT_NORMAL_10);
                authorTimeParagraph.add(authorChunk);
                authorTimeParagraph.add(timeChunk);
                authorTimeParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                PdfPCell authorCell = PDFUtility.createCell(authorTimeParagraph);
                // The author row has no bottom border and the text row has no top border, so each
                // comment reads as one boxed block.
                authorCell.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT);
                table.addCell(authorCell);
                PdfPCell textCell = PDFUtility.createCell(comment.getText());
                textCell.setPaddingLeft(10f);
                textCell.setBorder(Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
                table.addCell(textCell);
            }
        }
        document.add(table);
        return locatorInfoMap;
    }


    /**
     * Writes each worksheet as a heading followed by a table whose grid runs from cell (0,0) to
     * the last row and column that hold data.
     */
    private void computeSpreadsheetVersion (Document document) throws Exception {

        SpreadsheetProvider spreadsheetProvider = CodeCollaborator.getInstance().getSpreadsheetProvider();
        IWorkbook workbook = spreadsheetProvider.loadWorkbook(version);
        for ( IWorksheet worksheet : workbook.getSheets() ) {
            document.add(PDFUtility.createH3Text(worksheet.getName()));
            ICells cells = worksheet.getCells();
            int columnCount = cells.getMaxDataColumn() + 1;
            int rowCount = cells.getMaxDataRow() + 1;
            // A sheet with no data columns keeps its heading but gets no table.
            if (columnCount <= 0) {
                continue;
            }

            PdfPTable table = new PdfPTable(columnCount);
            table.setWidthPercentage(100);
            // The max data row and column are the last indices holding data, so each bound is one past them.
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    // Cells missing from the grid print as empty text, which keeps every later
                    // cell under its own column.
                    ICell cell = cells.checkCell(rowIndex, columnIndex);
                    String cellValue = "";
                    if (cell != null) {
                        cellValue = cell.getStringValue();
                    }
                    table.addCell(PDFUtility.createCell(PDFUtility.createText(cellValue)));
                }
            }
            document.add(table);
        }
    }


    /**
     * Renders a paged document as one image per PDF page, fetched page by page from the provider
     * at 100 percent zoom. Returns each page's scale keyed by its 1-based page number.
     */
    private Map<Integer, Float> computeDocumentVersion (Document document) throws Exception {

        DocumentProvider documentProvider = CodeCollaborator.getInstance().getDocumentProvider();

        int pageCount = documentProvider.getPageCount( version );
        // Zero margins let computeImageProps place each page image from the top-left corner of the
        // page.
        document.setMargins(0f, 0f, 0f, 0f);
        Map<Integer, Float> scalingMap = new HashMap<>();
        for (int pageNumber = 1; pageNumber < pageCount + 1; pageNumber++) {
            try (InputStream is = documentProvider.getPageData(version, ZoomScale.ONEHUNDRED_PERCENT, pageNumber)) {
                // A page with no data still gets its PDF page, left blank, and scale 1, so later
                // PDF pages keep their source page numbers.
                if (is != null) {
                    byte[] imageBytes = IOUtils.toByteArray( is );
                    Image image = Image.getInstance(imageBytes);
                    computeImageProps(image, scalingMap, pageNumber);
                    // The opened document already has a current page, so a new page is started
                    // only from the second source page on.
                    if (pageNumber != 1){
                        document.newPage();
                    }
                    document.add(image);
                } else {
                    scalingMap.put(pageNumber, 1f);
                    if (pageNumber != 1){
                        document.newPage();
                    }
                    document.add(Chunk.NEWLINE);
                }
            }
        }
        return scalingMap;
    }

    /**
     * Renders an image version on a single page and records its scale under page 1, the page its
     * pins are stamped on.
     */
    private Map<Integer, Float> computeImageVersion (Document document) throws Exception {

        document.setMargins(0f, 0f, 0f, 0f);
        Map<Integer, Float> scalingMap = new HashMap<>();
        Image image = Image.getInstance(version.getContent());
        computeImageProps(image, scalingMap, 1);
        document.add(image);
        return scalingMap;
    }

    /**
     * Scales only when the image is wider than A4: it fits the width first, then the height if the
     * image is still too tall. A 1190 by 600 image gets 595 / 1190 = 0.5. A 1190 by 2000 image
     * would be 1000 high at 0.5, so it gets 842 / 2000 = 0.421 instead. A narrow image keeps scale
     * 1 whatever its height.
     */
    private void computeImageProps(Image image, Map<Integer, Float> scalingMap, int pageNumber) {
        float scale = 1f;
        if (image.getWidth() > PageSize.A4.getWidth()) {
            scale = PageSize.A4.getWidth() / image.getWidth();
            if (image.getHeight() * scale > PageSize.A4.getHeight()) {
                scale = PageSize.A4.getHeight() / image.getHeight();
            }
        }
        image.scalePercent(scale * 100f);
        // Puts the image's top edge at the top of the page, which matches the y flip used when
        // pins are stamped.
        image.setAbsolutePosition(0f, PageSize.A4.getHeight() - (image.getHeight() * scale));
        scalingMap.put(pageNumber, scale);

    }

    /**
     * Lays the text out as two columns, line numbers and line text. The text column is framed by
     * right borders and closed at its top and bottom.
     */
    private void computeTextVersion (Document document) throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setWidths(new int[]{4, 95});

        try {
            IDataColumn numberColumn = new DataColumnNumeric();
            IDataColumn textColumn = new DataColumnFormatted();
            String[] lines = version.getContentAsLines();
            for (int index = 0; index < lines.length; index++) {
                String lineText = lines[index];
                PdfPCell lineNumberCell = PDFUtility.createCell(numberColumn.getContent(index + 1), Element.ALIGN_RIGHT, backgroundColor);
                lineNumberCell.setPaddingLeft(2f);
                lineNumberCell.setPaddingRight(2f);

                lineNumberCell.setBorder(Rectangle.NO_BORDER);

                PdfPCell lineTextCell = PDFUtility.createCell(textColumn.getContent(lineText));

                // Only the first line gets a top border and only the last gets a bottom border. A
                // one-line text takes the first branch.
                if (index == 0) {
                    lineTextCell.setBorder(Rectangle.TOP + Rectangle.RIGHT);
                } else if (index == lines.length - 1) {
                    lineTextCell.setBorder(Rectangle.BOTTOM + Rectangle.RIGHT);
                } else {
                    lineTextCell.setBorder(Rectangle.RIGHT);
                }

                table.addCell(lineNumberCell);

                table.addCell(lineTextCell);
            }
        } catch (IOException e) {
            LOG.error(e);
        }

        document.add(table);
    }

}
