/*
 * Fills a DiagramDataHolder from a Diagram, in the diagram's own order. Each color entry's color
 * goes into the data store. Each page adds its getNameU name, paired with a view transform, to the
 * view store.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.Matrix;

class ViewTransformCollector extends XmlPart {
    private Diagram diagram;
    private DiagramDataHolder sink;

    public ViewTransformCollector(Diagram diagram, DiagramDataHolder sink) {
        this.diagram = diagram;
        this.sink = sink;
    }

    @Override
    public void collectColorsAndPages() {
        for (ColorEntry ce : (Iterable<ColorEntry>) diagram.getColors()) {
            sink.getDataStore().add(ce.getColor());
        }

        for (Page page : (Iterable<Page>) diagram.getPages()) {
            sink.getViewStore().add(
                    new NamedResource(page.getNameU(), buildViewTransform(page)));
        }
    }

    //ViewTransform
    private Matrix buildViewTransform(Page page) {
        float sx = scaledPageWidth(page);
        float sy = scaledPageHeight(page);

        // x is scaled by sx and y by -sx, which flips the y axis, then shifted by sy. For example,
        // page scale 1, drawing scale 1 and height 11 give sx 96 and sy 1056.
        return new Matrix(sx, 0, 0, -1.0f * sx, 0, sy);
    }

    private float scaledPageWidth(Page page) {
        // In double arithmetic, a zero drawing scale gives an infinite or NaN factor.
        return (float) (96 * page.getPageSheet().getPageProps().getPageScale().getValue() /
                page.getPageSheet().getPageProps().getDrawingScale().getValue());
    }

    private float scaledPageHeight(Page page) {
        return (float) (96 * page.getPageSheet().getPageProps().getPageHeight().getValue() *
                page.getPageSheet().getPageProps().getPageScale().getValue() /
                page.getPageSheet().getPageProps().getDrawingScale().getValue());
    }
}
