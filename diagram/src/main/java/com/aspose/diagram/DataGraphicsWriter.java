/*
 * Writes a DataGraphics XML document from a DiagramDataHolder. A ColorTable attribute lists each
 * stored color as an R,G,B triple separated by spaces. One Page element follows for each view
 * entry, carrying its name and a six-number view transform.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.Matrix;
import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.DrawingColor;

class DataGraphicsWriter extends XmlPart {
    private DiagramDataHolder data;
    private XmlElementWriter writer;

    public DataGraphicsWriter(DiagramDataHolder data, XmlElementWriter writer) {
        this.data = data;
        this.writer = writer;
    }

    @Override
    public void writeDocument() throws Exception {
        writer.writeStartDocument(true);
        writer.writeStartElement("DataGraphics");
        // The attribute is written before writePages so it lands on the still-open DataGraphics
        // tag, ahead of any child element.
        writer.writeAttribute("ColorTable", buildColorTable());
        writePages();
        writer.writeEndElement();
    }

    private void writePages() throws Exception {
        for (NamedResource nr : (Iterable<NamedResource>) data.getViewStore()) {
            writer.writeStartElement("Page");
            writer.writeAttribute("PageName", nr.getName());
            writer.writeAttribute("ViewTransform", formatTransform(nr.getResource()));
            writer.writeEndElement();
        }
    }

    private String buildColorTable() {
        String colors = "";
        for (DrawingColor c : (Iterable<DrawingColor>) data.getDataStore()) {
            String entry = StringHelper.format("{0},{1},{2} ", c.getR(), c.getG(), c.getB());
            colors += entry;
        }

        // Each entry ends in a space and trimming drops the last one, so red then black gives
        // "255,0,0 0,0,0", and an empty store gives an empty attribute.
        return StringHelper.trim(colors, (char[])null);
    }

    /**
     * Numbers are written in the order M11, M12, M21, M22, Dx, Dy, each rounded to six decimals
     * and separated by single spaces.
     */
    private String formatTransform(Matrix trans) {
        String buff = "";
        buff += formatNumber(trans.getM11());
        buff += formatNumber(trans.getM12());
        buff += formatNumber(trans.getM21());
        buff += formatNumber(trans.getM22());
        buff += formatNumber(trans.getDx());
        buff += formatNumber(trans.getDy());

        return StringHelper.trim(buff, (char[])null);
    }

    private String formatNumber(float val) {
        return StringHelper.format("{0} ", ValueHelper.round(val, 6));
    }
}
