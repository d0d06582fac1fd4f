/*
 * Copies the package part named by the source's root into an XmlWriter as raw text, and builds a
 * style sheet from a second read of that same part. Nothing is written when the root is null or
 * the package has no such part.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.PackageHandler;
import com.aspose.diagram.support.PackagePart;
import com.aspose.diagram.support.Stream;
import com.aspose.diagram.support.StreamReader;

class DocumentPartWriter
{
    private DocumentSource source = null;
    private StyleSheet styleSheet = null;

    DocumentPartWriter(DocumentSource source)
    {
        this.source = source;
    }

    void writeContent(XmlWriter writer) throws Exception 
    {
        PackageHandler handler = source.getPackage();
        if (source.root == null)
            return;

        PackagePart part = handler.getPart(source.root);
        if (part == null)            
            return;

        // The part is opened twice because readToEnd consumes the first stream, and the style
        // sheet factory must read from the start.
        Stream stream = handler.getStream(part);
        StreamReader reader = new StreamReader(stream);
        String content = reader.readToEnd();
        stream.close();

        // Each stream is closed only after the reader or the style sheet factory has used
        // it.
        stream = handler.getStream(part);
        styleSheet = StyleSheetFactory.create(stream);
        stream.close();

        // Xml 1.1 mode is switched on before the raw content is copied.
        writer.setXml11(true);
        writer.writeRawText(content);
        writer.flush();
    }
}
