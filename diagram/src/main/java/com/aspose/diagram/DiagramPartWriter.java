/*
 * Writes one diagram part to a stream by passing the diagram, stream and id to a PageWriter.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.Stream;

class DiagramPartWriter
{	
    static void writePart(Diagram diagram, Stream stream, int id) throws Exception
    {
        PageWriter pageWriter = new PageWriter(diagram, stream, id);
        pageWriter.write();
    }
}
