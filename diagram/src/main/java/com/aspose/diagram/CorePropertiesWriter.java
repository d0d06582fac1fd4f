/*
 * Writes a core-properties XML part. Its cp:coreProperties root declares the dc, dcterms, dcmitype
 * and xsi prefixes and holds a single dc:description element, which carries the description of the
 * given CoreProperties.
 */
package com.aspose.diagram;

class CorePropertiesWriter extends XmlPart {
    private CoreProperties props;
    private XmlElementWriter writer;
    
    public CorePropertiesWriter(CoreProperties props, XmlElementWriter writer) {
        this.props = props;
        this.writer = writer;
    }

    @Override
    public void writeDocument() throws Exception {
        writer.writeStartDocument(true);
        writer.writeStartElementNs("cp",
                "coreProperties",
                "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
        // The namespace declarations are written as plain attributes on the open root tag, so they
        // must come before the first child element is started.
        writer.writeAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        writer.writeAttribute("xmlns:dcterms", "http://purl.org/dc/terms/");
        writer.writeAttribute("xmlns:dcmitype", "http://purl.org/dc/dcmitype/");
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeStartElementNs("dc", "description", "http://purl.org/dc/elements/1.1/");

        writer.writeString(props.getDescription());
        writer.writeEndElement();
        // The first end call closes description and the second closes coreProperties.
        writer.writeEndElement();
    }
}
