/*
 * Streams a FixedDocument XML root with one PageContent element per page, while a shared
 * DirectoryPackage collects the fonts and images the pages use. Calls must run as the constructor,
 * then beginPage/endPage pairs, then finish, which closes the XML and only after that saves the
 * gathered resources.
 */
package com.aspose.diagram.support;


import java.util.ArrayList;

/**
 * Writes a FixedDocument with its page contents and resources.
 */
public class FixedDocumentWriter {
    private int pageNumber = 1;
    private XmlWriter xmlWriter;
    private PageContentWriter pageWriter;
    private DirectoryPackage documentWriter;
    private ArrayList pages = new ArrayList<>();

    public FixedDocumentWriter(Stream output, String directory, String basePath) throws Exception {
        xmlWriter = new XmlWriter(output, true);
        documentWriter = new DirectoryPackage(directory, basePath);
        writeDocumentHeader();
    }

    public void finish() throws Exception {
        xmlWriter.writeEndDocument();
        documentWriter.save();
    }

    public void beginPage(float width, float height) throws Exception {
        xmlWriter.writeStartElement("PageContent");
        // A fresh PageContentWriter is made for each page and shares this object's XML stream and
        // package; getPageWriter returns null until the first beginPage.
        pageWriter = new PageContentWriter(documentWriter, xmlWriter, false);
        pageWriter.beginPage(pageNumber, width, height);
    }

    public void endPage() throws Exception {
        pageWriter.endPage();
        xmlWriter.writeEndElement();
        // Page numbers start at 1 and advance only once a page is closed.
        pageNumber++;
    }

    private void writeDocumentHeader() throws Exception {
        xmlWriter.writeStartDocument("FixedDocument");
        xmlWriter.writeAttribute("xmlns", "http://schemas.microsoft.com/winfx/2006/xaml/presentation");
    }

    public PageContentWriter getPageWriter() {
        return pageWriter;
    }

}
