/*
 * Turns visitor callbacks into output calls: page events go to FixedDocumentWriter, and shape,
 * image, text and brush events go to the page writer of the page currently open. A beginPage must
 * therefore come before any element callback, and finish must come after the last endPage.
 */
package com.aspose.diagram.support;


/**
 * Render document contents to XPS file.
 */
public class XpsRenderer extends Visitor {
    private FixedDocumentWriter writer;
    private ResourceMap state = new ResourceMap();

    public XpsRenderer(Stream output, String directory, String basePath) throws Exception {
        writer = new FixedDocumentWriter(output, directory, basePath);
    }

    public void accept(Visitable e) throws Exception {
        e.accept(this);
    }

    public void finish() throws Exception {
        writer.finish();
    }

    // Page ...
    @Override
    public void beginPage(PageElement e) throws Exception {
        writer.beginPage(e.getWidth(), e.getHeight());
    }

    @Override
    public void endPage(PageElement e) throws Exception {
        writer.endPage();
    }

    // Shape ...
    @Override
    public void renderShape(TextElement e) throws Exception {
        writer.getPageWriter().renderShape(e);
    }

    @Override
    public void endShape(TextElement e) throws Exception {
        writer.getPageWriter().endShape();
    }

    // Image ...
    @Override
    public void renderImage(ImageElement e) throws Exception {
        writer.getPageWriter().renderImage(e);
    }

    // Text ...
    @Override
    public void beginText(TableElement e) throws Exception {
        writer.getPageWriter().beginText(e);
    }

    @Override
    public void endText(TableElement e) throws Exception {
        writer.getPageWriter().endText();
    }

    // Brush ...
    @Override
    public void renderBrush(ShapeElement e) throws Exception {
        // The brush is first resolved against the shared state map, and a null result means
        // nothing is drawn for it.
        ShapeElement clone = e.resolve(this, state, false, false);
        if (clone != null) {
            writer.getPageWriter().renderBrush(clone);
        }
    }

}
