/*
 * Shared iText helpers for the PDF exports: Times Roman fonts, light-blue colours, openers that
 * bind A4 portrait or landscape documents to a PdfWriter, a footer table, and builders for
 * headings, text and cells. The overloads fill in defaults and delegate to fuller builders, so
 * changing a full builder changes every caller that reaches it.
 */
package com.welvitro.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.welvitro.html.table.IDataColumn;

import java.awt.Color;
import java.io.OutputStream;
import java.util.Date;

public class PDFUtility {

    /**
     * Heading levels use these sizes: H1 14, H2 12, and H3 and bold text 10; plain text is 10.
     */
    public final static Font FONT_BOLD_14 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 14f, Font.BOLD);
    public final static Font FONT_BOLD_12 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12f, Font.BOLD);
    public final static Font FONT_BOLD_10 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 10f, Font.BOLD);
    public final static Font FONT_NORMAL_10 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 10f, Font.NORMAL);

    /**
     * The first colour is the default header fill. The second is the border colour every cell
     * shares and the fill for table captions.
     */
    public final static Color LIGHT_BLUE_COLOR = new Color (216, 232, 255, 0);
    public final static Color LIGHT_BLUE_1_COLOR = new Color (192, 216, 255, 0);

    public static Document openPortraitDocument(OutputStream outputStream) throws DocumentException{
        return openPortraitDocument(outputStream, null);
    }

    /**
     * Left and right margins are 40 and 36, top and bottom 40 and 36; the background is optional.
     * The document comes back already open, so callers add content and must close it to finish the
     * PDF.
     */
    public static Document openPortraitDocument(OutputStream outputStream, Color backgroundColor) throws DocumentException{
        Rectangle layout = new Rectangle(PageSize.A4);
        if (backgroundColor != null) {
            layout.setBackgroundColor(backgroundColor);
        }
        Document document = new Document(layout, 40, 36, 40, 36);
        PdfWriter.getInstance(document, outputStream);
        document.open();
        return document;
    }

    public static Document openLandscapeDocument(OutputStream outputStream) throws Exception{
        return openLandscapeDocument(outputStream, null);
    }

    /**
     * Works like the portrait version on a rotated A4 page, with margins 20 left, 18 right, 20 top
     * and 18 bottom.
     */
    public static Document openLandscapeDocument(OutputStream outputStream, Color backgroundColor) throws DocumentException{
        Rectangle layout = new Rectangle(PageSize.A4.rotate());
        if (backgroundColor != null) {
            layout.setBackgroundColor(backgroundColor);
        }
        Document document = new Document(layout, 20, 18, 20, 18);
        PdfWriter.getInstance(document, outputStream);
        document.open();
        return document;
    }

    /**
     * Closing the document finishes the PDF; the stream argument is not used, so the caller still
     * owns that stream.
     */
    public static void closeDocument(Document document, OutputStream outputStream) throws Exception {
        document.close();
    }


    /**
     * Builds one footer row with the print date on the left and "Page x of y" on the right, in
     * borderless 15-point cells at a locked width of 527 points.
     */
    public static PdfPTable getFooterTable(int x, int y) {
        PdfPTable table = new PdfPTable(2);
        table.setTotalWidth(527);
        table.setLockedWidth(true);
        table.getDefaultCell().setFixedHeight(15f);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table.addCell("Date printed: " + new Date());
        // Default-cell settings affect only the cells added after them, so the date cell stays
        // left-aligned.
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(String.format("Page %d of %d", x, y));
        return table;
    }

    /**
	 * Creates H1 paragraph.
	 */
    public static Paragraph createH1Text(String text) {
        return createH1Text(text, Paragraph.ALIGN_CENTER);
    }
    /**
     * The heading has 6 points of spacing above and below it.
     */
    public static Paragraph createH1Text(String text, int align) {
        Paragraph p = new Paragraph(text, FONT_BOLD_14);
        p.setAlignment(align);
        p.setSpacingAfter(6f);
        p.setSpacingBefore(6f);
        return p;
    }
    /**
	 * Creates H2 paragraph. Align text to left.
	 */
    public static Paragraph createH2Text( String text) {
        return createH2Text(text, Paragraph.ALIGN_LEFT);
    }
    public static Paragraph createH2Text( String text, int align) {
        return createH2Text(text, align, FONT_BOLD_12);
    }
    /**
     * Shaped like H1 but in the given font, with 4 points of spacing; H3 below uses 2.
     */
    public static Paragraph createH2Text( String text, int align, Font font) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(align);
        p.setSpacingAfter(4f);
        p.setSpacingBefore(4f);
        return p;
    }
    /**
	 * Creates H3 paragraph. Align text to left.
	 */
    public static Paragraph createH3Text( String text) {
        return createH3Text(text, Paragraph.ALIGN_LEFT);
    }
    public static Paragraph createH3Text( String text, int align) {
        return createH3Text(text, align, FONT_BOLD_10);
    }
    public static Paragraph createH3Text( String text, int align, Font font) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(align);
        p.setSpacingAfter(2f);
        p.setSpacingBefore(2f);
        return p;
    }
    /**
	 * Creates paragraph. Align text to left.
	 */
    public static Paragraph createText(String text) {
        return createText(text, Paragraph.ALIGN_LEFT);
    }
    public  static Paragraph createText(String text, int align) {
        return createText(text, align, FONT_NORMAL_10);
    }
    public static Paragraph createText(String text, int align, Font font) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(align);
        return p;
    }
    public static Paragraph createBoldText( String text, int align) {
        Paragraph p = new Paragraph(text, FONT_BOLD_10);
        p.setAlignment(align);
        return p;
    }
    /**
     * The caption is a left-aligned H3 header cell that spans every column, filled with the darker
     * blue.
     */
    public static void addTableCaption(PdfPTable table, String caption) {
        PdfPCell captionCell = createHeaderCell(caption, Element.ALIGN_LEFT, LIGHT_BLUE_1_COLOR);
        captionCell.setColspan(table.getNumberOfColumns());
        table.addCell(captionCell);
    }
    public static PdfPCell createHeaderCell(String text) {
        return createHeaderCell(text, Element.ALIGN_RIGHT);
    }
    public static PdfPCell createHeaderCell(String text, int align) {
        return createHeaderCell(createH3Text(text, align), null);
    }
    public static PdfPCell createHeaderCell(String text, int align, Color backgroundColor) {
        return createHeaderCell(createH3Text(text, align), backgroundColor);
    }
    /**
     * Unlike createCell, this falls back to the lighter blue fill and sets no border, so the cell
     * keeps its default borders.
     */
    public static PdfPCell createHeaderCell(Paragraph paragraph, Color backgroundColor) {
        PdfPCell cell = new PdfPCell();
        cell.addElement(paragraph);
        cell.setBackgroundColor(backgroundColor == null ? LIGHT_BLUE_COLOR : backgroundColor);
        cell.setBorderColor(LIGHT_BLUE_1_COLOR);
        cell.setPaddingLeft(5f);
        cell.setPaddingRight(5f);
        return cell;
    }
    /**
     * The null resolves to the Color overload, so a plain text cell gets a white fill and only a
     * top border.
     */
    public static PdfPCell createCell(String text) {
        return createCell(text, Element.ALIGN_LEFT, null);
    }

    public static PdfPCell createCell(String text, int align) {
        return createCell(createText(text, align), null, Rectangle.TOP);
    }
    public static PdfPCell createCell(String text, int align, int border) {
        return createCell(createText(text, align), null, border);
    }
    public static PdfPCell createCell(String text, int align, Color backgroundColor) {
        return createCell(createText(text, align), backgroundColor, Rectangle.TOP);
    }
    public static PdfPCell createCell(String text, int align, Color backgroundColor, int border) {
        return createCell(createText(text, align), backgroundColor, border);
    }

    public static PdfPCell createCell(Paragraph paragraph) {
        return createCell(paragraph, null, Rectangle.TOP);
    }
    public static PdfPCell createCell(Paragraph paragraph, int border) {
        return createCell(paragraph, null, border);
    }
    public static PdfPCell createCell(Paragraph paragraph, Color backgroundColor) {
        return createCell(paragraph, backgroundColor, Rectangle.TOP);
    }
    /**
     * Every createCell overload ends here. A missing fill becomes white, padding is 5 points left
     * and right, and the overloads pass Rectangle.TOP when no border is given.
     */
    public static PdfPCell createCell(Paragraph paragraph, Color backgroundColor, int border) {
        PdfPCell cell = new PdfPCell();
        cell.addElement(paragraph);
        cell.setBackgroundColor(backgroundColor == null ? Color.WHITE : backgroundColor);
        cell.setBorderColor(LIGHT_BLUE_1_COLOR);
        cell.setPaddingLeft(5f);
        cell.setPaddingRight(5f);
        cell.setBorder(border);
        return cell;
    }
    /**
     * Adds a right-aligned title cell and then the formatted value, so in a two-column table each
     * call fills one row.
     */
    public static void addKeyValueCell(PdfPTable table, IDataColumn dataColumn, Object value) {
        table.addCell(createHeaderCell(dataColumn.getTitle()));
        table.addCell(createCell(dataColumn.getContent(value)));
    }

}
