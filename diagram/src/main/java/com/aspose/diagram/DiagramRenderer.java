/*
 * Turns a diagram page, or a single shape, into a DrawingSurface tree made of groups, matrices,
 * paths, images, text runs and links. The constructor reads the save options once. renderPage and
 * renderShape then size a surface, set the shared page and drawScale state, and build one content
 * group. For a page, drawPage walks the chosen shapes. For every shape, drawShapeBody stacks
 * shadow, transform, geometry (through drawGeometry and GeomPainter), foreign image, sub-shapes,
 * text and hyperlinks in that order. After the content group, both render methods add an optional
 * page-size override and a centred watermark.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.Convert;
import com.aspose.diagram.support.PointF;
import com.aspose.diagram.support.RectangleF;
import com.aspose.diagram.support.SizeF;
import com.aspose.diagram.rendering.support.ColorBrush;
import com.aspose.diagram.support.DpiProvider;
import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.rendering.support.DrawingElement;
import com.aspose.diagram.rendering.support.DrawingFont;
import com.aspose.diagram.rendering.support.DrawingGroup;
import com.aspose.diagram.rendering.support.DrawingImage;
import com.aspose.diagram.rendering.support.DrawingLink;
import com.aspose.diagram.rendering.support.DrawingPath;
import com.aspose.diagram.rendering.support.DrawingSurface;
import com.aspose.diagram.rendering.support.FontManager;
import com.aspose.diagram.support.RoundingUtil;
import com.aspose.diagram.rendering.support.TextRun;
import com.aspose.diagram.support.Matrix;

/**
 Renders diagram
 */
class DiagramRenderer extends RendererBase {

    /**
     Diagram
     */
    private Diagram diagram;
    /**
     * Font name handed unchanged to TextPainter, HeaderFooterPainter and AnnotationPainter.
     */
    private String defaultFont;

    /**
     Page being rendered
     */
    private Page page;

    /**
     Requested page size
     */
    private PageSize pageSize;

    /**
     Shapes to render
     */
    private ShapeCollection shapes;

    /**
     Area to render
     */
    private RectangleF area;

    /**
     * When false, drawPage and drawShape skip every shape whose getType() is 2.
     */
    private boolean exportGuideShapes;

    /**
     * When true, drawPage adds annotations, but only for the foreground page, not for back pages
     * drawn beneath it.
     */
    private boolean exportComments;

    /**
     Creates new DiagramRenderer
     @param diagram Diagram to render
     @param saveOptions Save options
     */
    public DiagramRenderer(Diagram diagram, SaveOptions saveOptions) {
        super(saveOptions.getResolution(), 1.0);

        this.diagram = diagram;

        this.defaultFont = saveOptions.getDefaultFont();

        // Only RenderingSaveOptions carries the page size, shape subset, area and export flags.
        // With any other options type the null checks below leave those fields null and both flags
        // false.
        RenderingSaveOptions pdfSaveOptions = Convert.as(saveOptions, RenderingSaveOptions.class);

        // A size with a zero width or height is ignored. Otherwise lScaleX or lScaleY would become
        // zero and the content would collapse.
        if (pdfSaveOptions != null &&
                pdfSaveOptions.getPageSize() != null &&
                !(pdfSaveOptions.getPageSize().getWidth() == 0 || pdfSaveOptions.getPageSize().getHeight() == 0))
        {
            this.pageSize = pdfSaveOptions.getPageSize();
        }

        if (pdfSaveOptions != null)
        {
            this.shapes = pdfSaveOptions.getShapes();

            // An empty area is not stored. drawPage consults the area only when no explicit shape
            // subset was given.
            if (!pdfSaveOptions.getArea().isEmpty())
            {
                this.area = pdfSaveOptions.getArea();
            }

            this.exportGuideShapes = pdfSaveOptions.getExportGuideShapes();
            this.exportComments = pdfSaveOptions.isExportComments();
        }
    }

    /**
     Renders pageIndex page.
     @param pageIndex Index of the page to render
     @return Rendered page
     */
    public DrawingSurface renderPageAt(int pageIndex) throws Exception {
        // An index equal to or beyond the page count raises a formatted error through
        // ExceptionHelper before the collection is touched.
        if (pageIndex >= this.diagram.getPages().getCount()) {
            ExceptionHelper.raise(ResourceMessages.format("pageoutofrangeerr", Convert.toString(pageIndex)));
        }
        return renderPage(this.diagram.getPages().get(pageIndex));
    }

    /**
     Renders shape.
     @param shape Virtual shape
     @return Rendered page
     */
    public DrawingSurface renderShape(Shape shape) throws Exception {
        // Sizes the surface in pixels from the shape's width and height plus one, then widens it
        // and moves the origin. The inputs are the offsets of the shape's inverse transform, the
        // transforms of its direct sub-shapes and a negative starting MoveTo, so that content
        // lying left of or below the pin stays on the surface.
        DrawingSurface image;
        double width = shape.getXForm().getWidth().getValue();
        double height = shape.getXForm().getHeight().getValue();
        float imageOffsetX = 0;

        // Sets the shared page field, which drawShapeBody and the annotation and header painters
        // read.
        page = shape.getPage();

        ShapeContext Renderer = new ShapeContext(shape, shape.getPage(), false);
        Matrix trn = Renderer.getInverseTransform();

        // A custom text block width larger than the shape widens the surface, so that wide text is
        // not cut off.
        if (!shape.getTextXForm().getTxtWidth().isDefault())
        {
            width = Math.max(shape.getXForm().getWidth().getValue(), shape.getTextXForm().getTxtWidth().getValue());

            if (!shape.getTextXForm().getTxtPinX().isDefault())
            {
                toPixels(shape.getTextXForm().getTxtPinX().getValue());
            }
            else if (shape.getMasterShape() != null && !shape.getMasterShape().getTextXForm().getTxtPinX().isDefault())
            {
                toPixels(shape.getMasterShape().getTextXForm().getTxtPinX().getValue());
            }
        }

        // Adds one pixel of margin. For example, a shape width that converts to 192 pixels gives a
        // surface 193 pixels wide before any offsets are applied.
        float maxWidth = toPixels(width) + 1;
        // The content group flips Y with (1, 0, 0, -1). The vertical origin therefore starts at
        // the full height, so that the shape's bottom edge lands at the surface bottom.
        float imageOffsetY = toPixels(height) + 1;
        float maxHeight = imageOffsetY;

        // A negative inverse Y offset pushes content further down. For example, a height of 100
        // pixels gives an offset of 101; an offsetY of -20 moves it to 121, and maxHeight becomes
        // 121 + 20 + 1 = 142.
        if (trn.getOffsetY() < 0)
        {
            imageOffsetY -= trn.getOffsetY();

            maxHeight = imageOffsetY - trn.getOffsetY() + 1;
        }

        // For a negative M21 other than exactly -1, the horizontal offset both widens the surface
        // and shifts the origin by the same amount.
        if (trn.getM21() < 0 && trn.getM21() != -1)
        {
            maxWidth += trn.getOffsetX();

            imageOffsetX = trn.getOffsetX();
        }

        // For a negative M12 other than -1, the X offset is removed from the width. The Y offset
        // is added to the height, and the origin is moved to the new bottom.
        if (trn.getM12() < 0 && trn.getM12() != -1)
        {
            maxWidth -= trn.getOffsetX();

            maxHeight += trn.getOffsetY();
            imageOffsetY = maxHeight;
        }

        // An unflipped vertical scale with a positive X offset only needs extra width, not an
        // origin shift.
        if (trn.getM22() == 1 && trn.getOffsetX() > 0)
        {
            maxWidth += trn.getOffsetX();
        }

        //From subshapes the toppest point is to consider

        for (Shape sShape : (Iterable<Shape>) shape.getShapes())
        {
            // Each sub-shape is checked through its own XForm transform. A negative X offset moves
            // the origin right by the largest magnitude seen so far, and that running maximum is
            // added to maxWidth on every such sub-shape.
            ShapeContext r = new ShapeContext(sShape, sShape.getPage(), false);
            Matrix ttrn = r.getXFormTransform();

            if (ttrn.getOffsetX() < 0)
            {
                imageOffsetX = Math.max(Math.abs(ttrn.getOffsetX()), imageOffsetX);
                maxWidth += imageOffsetX;
            }

            // Positive Y offsets replace the height with the largest offset; negative ones add it
            // on top. For example, offsets of 30 and then -50 leave imageOffsetY at 50, with
            // maxHeight increased by 50 in the second step.
            if (ttrn.getOffsetY() > 0)
            {
                imageOffsetY = Math.max(Math.abs(ttrn.getOffsetY()), imageOffsetY);
                maxHeight = imageOffsetY;
            }
            else if (ttrn.getOffsetY() < 0)
            {
                imageOffsetY = Math.max(Math.abs(ttrn.getOffsetY()), imageOffsetY);
                maxHeight += imageOffsetY;
            }
        }

        // A zero-height shape takes the page height instead. For example, a page height of 1000
        // pixels gives an origin at 200 and a surface height of 500.5.
        if (height == 0)
        {
            height = shape.getPage().getPageSheet().getPageProps().getPageHeight().getValue();
            imageOffsetY = toPixels(height) / 5;
            maxHeight = (toPixels(height) + 1) / 2;
        }

        // A first MoveTo with a negative X means the geometry extends left of the shape origin.
        // The width becomes twice that distance plus one, with the origin in the middle.
        if (shape.getGeoms().getCount() > 0 && shape.getGeoms().get(0).getCoordinateCol().getMoveToCol().getCount() > 0)
        {
            MoveTo moveTo = shape.getGeoms().get(0).getCoordinateCol().getMoveToCol().get(0);
            if (!moveTo.getX().isDefault() && moveTo.getX().getValue() < 0)
            {
                maxWidth = toPixels(Math.abs(moveTo.getX().getValue()) * 2) + 1;
                imageOffsetX = toPixels((float)(Math.abs( moveTo.getX().getValue())));
            }
        }

        image = new DrawingSurface(maxWidth, maxHeight);
        DrawingGroup group = new DrawingGroup();

        // Flips Y and translates the origin to the computed offsets, so that shape coordinates map
        // onto the surface.
        group.add(new Matrix(1, 0, 0, -1, imageOffsetX, imageOffsetY));

        // A shape whose Del is 2 gets no content group at all. The surface then holds only the
        // optional watermark.
        if (shape.getDel() != 2)
        {
            DrawingGroup shapeGroup = new DrawingGroup();

            shapeGroup.add(Renderer.getShape());

            // When the shape has a visible line, a second context built with the true flag is
            // drawn first, with its own shape transform. It therefore sits beneath the main body.
            if (Renderer.hasVisibleLine())
            {
                DrawingGroup shapeGroup1 = new DrawingGroup();
                ShapeContext Renderer1 = new ShapeContext(shape, shape.getPage(), true);
                drawShapeBody(shapeGroup1, Renderer1, true);
                shapeGroup1.add(Renderer1.getShapeTransform());
                shapeGroup.add((DrawingElement) shapeGroup1);
            }

            drawShapeBody(shapeGroup, Renderer, true);
            group.add((DrawingElement) shapeGroup);
        }

        // drawScale is not recomputed here, so it carries whatever value renderPage, drawPage or
        // the base class last stored.
        float scale = (float) drawScale;
        float lScaleX = 1;
        float lScaleY = 1;

        if (pageSize != null)
        {
            // These ratios stretch the content to the requested size. For example, an image 500
            // high with a page size 400 high gives lScaleY 0.8 and a translation of 100.
            lScaleX = pageSize.getWidth() / image.getWidth();
            lScaleY = pageSize.getHeight() / image.getHeight();

            group.getTransform().translate(0, image.getHeight() - pageSize.getHeight());
        }

        // Final scale is drawScale times the page-size ratio times resolution over screen DPI. For
        // example, drawScale 1, no page size, resolution 192 and DPI 96 give a factor of 2.
        group.getTransform().scale(scale * lScaleX * getResolution() / DpiProvider.getDpi(), scale * lScaleY * getResolution() / DpiProvider.getDpi());

        image.add((DrawingElement) group);

        if (pageSize != null)
        {
            // The surface size is overridden only after the content has been laid out against the
            // unscaled pixel size.
            image.setSize(new SizeF(pageSize.getWidth(), pageSize.getHeight()));
        }

        if (this.diagram.hasWatermark())
        {
            DrawingGroup textGroup = new DrawingGroup();
            image.add((DrawingElement) textGroup);

            String text = this.diagram.getWatermarkText();
            // The font size grows with the surface height but never drops below 0.25. For example,
            // maxHeight 1440 gives 0.5, and 500 gives the 0.25 floor.
            float fontSize = Math.max(0.25F, maxHeight / 2880);

            DrawingFont font = FontManager.getInstance().getFont("Arial", fontSize, 0);
            SizeF size = font.measureString(text);
            DrawingColor foreground = DrawingColor.predefinedColor50;
            DrawingColor background = DrawingColor.predefinedColor142;
            // Centres the text. The measured size is multiplied by 72, subtracted from the pixel
            // extent, halved and divided by 72. For example, maxWidth 720 and a measured width of
            // 2 give an X of (720 - 144) / 2 / 72 = 4.
            TextRun textRun = new TextRun(font, foreground, background, new PointF((maxWidth - size.getWidth() * 72) / 2 / 72, (maxHeight - size.getHeight() * 72) / 2 / 72), text, size, 0F);
            textGroup.add(textRun);
        }

        return image;
    }

    /**
     Renders pageIndex page.

     @param pageToRender Page to render.
     @return Rendered page.
     */
    public DrawingSurface renderPage(Page pageToRender) throws Exception {
        page = pageToRender;

        DrawingSurface image;
        // Drawing scale is PageScale divided by DrawingScale. For example, a page scale of 1 over
        // a drawing scale of 4 gives 0.25. Any result that RoundingUtil.isValid rejects falls back
        // to 1.
        drawScale = (1 / pageToRender.getPageSheet().getPageProps().getDrawingScale().getValue() * pageToRender.getPageSheet().getPageProps().getPageScale().getValue());
        if (!RoundingUtil.isValid(drawScale))
        {
            drawScale = 1;
        }

        float maxWidth = toPixels(pageToRender.getPageSheet().getPageProps().getPageWidth().getValue());
        float maxHeight = toPixels(pageToRender.getPageSheet().getPageProps().getPageHeight().getValue());

        // A tiled page renders one tile. The page width is divided by PagesX, or the height by
        // PagesY, when that count exceeds 1. For example, 2000 pixels over 2 pages gives a
        // 1000-pixel surface.
        if (pageToRender.isTiled())
        {
            if (pageToRender.getPageSheet().getPrintProps().getPagesX().getValue() > 1)
            {
                maxWidth = maxWidth / (float) pageToRender.getPageSheet().getPrintProps().getPagesX().getValue();
            }

            if (pageToRender.getPageSheet().getPrintProps().getPagesY().getValue() > 1)
            {
                maxHeight = maxHeight / (float) pageToRender.getPageSheet().getPrintProps().getPagesY().getValue();
            }
        }

        image = new DrawingSurface(maxWidth, maxHeight);

        // drawPage reuses maxWidth and maxHeight as the tile size when it offsets the content for
        // the current tile.
        drawPage(pageToRender, image, maxWidth, maxHeight);

        if (pageSize != null)
        {
            image.setSize(new SizeF(pageSize.getWidth(), pageSize.getHeight()));
        }

        if (this.diagram.hasWatermark())
        {
            DrawingGroup textGroup = new DrawingGroup();
            image.add((DrawingElement) textGroup);

            String text = this.diagram.getWatermarkText();
            float fontSize = Math.max(0.25F, maxHeight / 2880);

            DrawingFont font = FontManager.getInstance().getFont("Arial", fontSize, 0);
            SizeF size = font.measureString(text);
            DrawingColor foreground = DrawingColor.predefinedColor50;
            DrawingColor background = DrawingColor.predefinedColor142;
            TextRun textRun = new TextRun(font, foreground, background, new PointF((maxWidth - size.getWidth() * 72) / 2 / 72, (maxHeight - size.getHeight() * 72) / 2 / 72), text, size, 0F);
            textGroup.add(textRun);
        }

        return image;
    }

    /**
     * Relies on the page and drawScale left by the most recent render call, so it must follow
     * renderPage or renderShape.
     */
    public void drawHeaderFooter(DrawingSurface surface) throws Exception {
        new HeaderFooterPainter(page, getResolution(), drawScale, diagram.getHeaderFooter(), defaultFont).paint(surface);
    }

    /**
     * Also reads the shared page field. The offset is passed unchanged to AnnotationPainter.
     */
    public void drawAnnotations(DrawingSurface surface, PointF offset) throws Exception {
        new AnnotationPainter(page, page.getPageSheet().getAnnotations(), getResolution(), drawScale, defaultFont, offset).paint(surface);
    }

    /**
     Renders page
     @param pageToRender Page
     @param image Target surface
     @param maxWidth Page width
     @param maxHeight Page height
     */
    private void drawPage(Page pageToRender, DrawingSurface image, float maxWidth, float maxHeight) throws Exception {
        // Works on a local copy, so that a selection taken from the area or the page does not
        // overwrite the configured subset for later pages.
        ShapeCollection shapes = this.shapes;
        // Any background page is drawn first, and therefore underneath, using its own drawing
        // scale. This page's scale is then restored, and the recursion handles chains of back
        // pages.
        if (pageToRender.getBackPage() != null) {

            drawScale = (1 / pageToRender.getBackPage().getPageSheet().getPageProps().getDrawingScale().getValue() * pageToRender.getBackPage().getPageSheet().getPageProps().getPageScale().getValue());
            if (!RoundingUtil.isValid(drawScale))
                drawScale = 1;
            this.drawPage(pageToRender.getBackPage(), image, maxWidth, maxHeight);
            drawScale = (1 / pageToRender.getPageSheet().getPageProps().getDrawingScale().getValue() * pageToRender.getPageSheet().getPageProps().getPageScale().getValue());
            if (!RoundingUtil.isValid(drawScale))
                drawScale = 1;
        }
        DrawingGroup group = new DrawingGroup();
        // Flips Y and moves the origin to the surface bottom, so that page coordinates, which grow
        // upward, render top-down.
        group.add(new Matrix(1, 0, 0, -1, 0, image.getHeight()));

        group.getTransform().multiply(PageTransforms.fromPageSheet(pageToRender.getPageSheet()));

        // Only one tiling direction is applied: X when PagesX exceeds 1, otherwise Y. For example,
        // a tile width of 1000 and a tile index of 2 translate by -2000 and add a rectangle
        // starting at 2000.
        if (pageToRender.isTiled()) {
            if (pageToRender.getPageSheet().getPrintProps().getPagesX().getValue() > 1) {
                group.getTransform().translate((float) (-maxWidth * pageToRender.getTileIndex()), 0);
                group.add(new DrawingPath(new RectangleF((float) (maxWidth * pageToRender.getTileIndex()), 0, maxWidth, maxHeight)));
            } else if (pageToRender.getPageSheet().getPrintProps().getPagesY().getValue() > 1) {
                group.getTransform().translate(0, (float) (-maxHeight * pageToRender.getTileIndex()));
                group.add(new DrawingPath(new RectangleF(0, (float) (maxHeight * pageToRender.getTileIndex()), maxWidth, maxHeight)));
            }
        }

        // Shape choice follows a precedence: the explicit subset first, then shapes whose pins
        // fall inside the area, then every shape on the page.
        if (shapes == null || shapes.getCount() == 0)
        {
            if (area != null && !area.isEmpty())
            {
                shapes = selectShapesInArea(area, pageToRender.getShapes());
            }
            else
            {
                shapes = pageToRender.getShapes();
            }
        }

        for (Shape shape : (Iterable<Shape>) shapes) {
            if (!exportGuideShapes && shape.getType() == 2)
                continue;

            // Assigns the page field, which during back-page recursion is still the foreground
            // page rather than pageToRender.
            shape.assignPage(page);

            // Deleted shapes and shapes that ShapeVisibility rejects for this page are skipped
            // after the page assignment.
            if (shape.getDel() == 2 || !ShapeVisibility.isVisibleOnPage(shape, pageToRender))
                continue;

            DrawingGroup shapeGroup = new DrawingGroup();
            ShapeContext Renderer = new ShapeContext(shape, page, false);

            // The extra context built with the true flag is drawn beneath the shape. For a
            // line-only shape, its geometry is drawn again with drawCachedGeoms true, so that the
            // fill is kept.
            if (Renderer.hasVisibleLine()) {
                DrawingGroup shapeGroup1 = new DrawingGroup();
                ShapeContext Renderer1 = new ShapeContext(shape, page, true);

                drawShapeBody(shapeGroup1, Renderer1, false);
                shapeGroup1.add(Renderer1.getShapeTransform());
                shapeGroup.add((DrawingElement) shapeGroup1);

                if (Renderer.isVisibleLineOnly()) {
                    drawGeometry(shapeGroup, Renderer, true);
                }
            }

            drawShapeBody(shapeGroup, Renderer, false);
            group.add((DrawingElement) shapeGroup);
        }

        // Same scaling as in renderShape, applied after all shapes have been added to the group.
        float scale = (float) drawScale;
        float lScaleX = 1;
        float lScaleY = 1;

        if (pageSize != null)
        {
            lScaleX = pageSize.getWidth() / image.getWidth();
            lScaleY = pageSize.getHeight() / image.getHeight();

            group.getTransform().translate(0, image.getHeight() - pageSize.getHeight());
        }

        group.getTransform().scale(scale * lScaleX * getResolution() / DpiProvider.getDpi(), scale * lScaleY * getResolution() / DpiProvider.getDpi());

        image.add((DrawingElement) group);

        // draw annotations
        if (exportComments && pageToRender == page) {
            // During back-page recursion pageToRender differs from page. Annotations are therefore
            // drawn once, for the foreground page only, after its content.
            drawAnnotations(image, new PointF(0, 0));
        }
    }

    /**
     * Wraps a sub-shape in its own group, so that its cached transform can be appended without
     * affecting siblings.
     */
    private void drawShape(DrawingGroup viewGroup, ShapeContext shapeRenderer, boolean applyTransform) throws Exception {
        if (!exportGuideShapes && shapeRenderer.getShape().getType() == 2)
            return;

        DrawingGroup shapeGroup = new DrawingGroup();
        drawShapeBody(shapeGroup, shapeRenderer, applyTransform);

        // The cached transform is appended only when both matrices exist; otherwise the group
        // keeps whatever drawShapeBody gave it.
        if (shapeGroup.getTransform() != null && shapeRenderer.getCachedTransform() != null)
            shapeGroup.getTransform().multiply(shapeRenderer.getCachedTransform(), Matrix.APPEND);

        viewGroup.add((DrawingElement) shapeGroup);
    }

    /**
     * Recursive core for one shape. The order of steps sets the z-order: shadow, geometry, foreign
     * image, sub-shapes, deferred geometry, negative-ID sub-shapes, text and then links.
     */
    private void drawShapeBody(DrawingGroup viewGroup, ShapeContext shapeRenderer, boolean applyTransform) throws Exception {
        if (shapeRenderer.getShape().getDel() == 2)
            return;

        boolean shapeDrawn = false;
        // Only child shapes that have a visible line and a shadow pattern above 0, either their
        // own or their master's, and that are not from a master get a shadow copy. The copy is
        // built with the true flag and drawn first, beneath the shape.
        if (shapeRenderer.getShape().getParentShape() != null &&
                shapeRenderer.hasVisibleLine() &&
                (shapeRenderer.getShape().getFill().getShdwPattern().getValue() > 0 ||
                        (shapeRenderer.getShape().getMasterShape() != null &&
                                shapeRenderer.getShape().getMasterShape().getFill().getShdwPattern().getValue() > 0)) && !shapeRenderer.isFromMaster()) {
            DrawingGroup shadowGroup = new DrawingGroup();
            ShapeContext shadowShapeRenderer = new ShapeContext(shapeRenderer.getShape(), page, true);
            drawShapeBody(shadowGroup, shadowShapeRenderer, applyTransform);
            shadowGroup.add(shadowShapeRenderer.getShapeTransform());
            viewGroup.add((DrawingElement) shadowGroup);
        }

        // Nothing is drawn for invisible shapes. The same applies to zero-size shapes with no
        // geometry or a zero PinX2 and PinY2, and to shapes whose explicit pin lies beyond 1000
        // page widths or heights divided by drawScale. For example, a page width of 8.5 and a
        // scale of 0.25 give a limit of 34000.
        if (!shapeRenderer.isVisible() ||
                (shapeRenderer.getShape().getXForm().getWidth().getValue() == 0 &&
                        shapeRenderer.getShape().getXForm().getHeight().getValue() == 0 &&
                        (shapeRenderer.getGeometries().getCount() == 0 ||
                                shapeRenderer.getPinX2() == 0 &&
                                        shapeRenderer.getPinY2() == 0)) ||
                (!shapeRenderer.getShape().getXForm().getPinX().isDefault() &&
                        Math.abs(shapeRenderer.getShape().getXForm().getPinX().getValue()) > shapeRenderer.getPage().getPageSheet().getPageProps().getPageWidth().getValue() * 1000 / drawScale) ||
                (!shapeRenderer.getShape().getXForm().getPinY().isDefault()) &&
                        Math.abs(shapeRenderer.getShape().getXForm().getPinY().getValue()) > (shapeRenderer.getPage().getPageSheet().getPageProps().getPageHeight().getValue() * 1000 / drawScale))
            return;

        viewGroup.add(shapeRenderer.getShape());

        // Page rendering positions the shape with its XForm transform, while renderShape passes
        // true and uses the inverse transform. Contexts from a master add neither.
        if (!shapeRenderer.isFromMaster() && !applyTransform)
            viewGroup.add(shapeRenderer.getXFormTransform());

        if (!shapeRenderer.isFromMaster() && applyTransform)
        {
            Matrix trn = shapeRenderer.getInverseTransform();

            viewGroup.add(trn);
        }

        // Geometry is drawn before sub-shapes unless the object type is 9 with layer membership,
        // or the shape has a shadow. In those cases it is drawn later, on top of the sub-shapes.
        if (!(shapeRenderer.getShape().getMisc().getObjType().getValue() == 9) || shapeRenderer.getShape().getLayerMem().getLayerMember().isEmpty()) {
            if (!shapeRenderer.hasShadow()) {
                drawGeometry(viewGroup, shapeRenderer, false);
                shapeDrawn = true;
            }
        }

        DrawingImage image = shapeRenderer.getForeignImage();
        if (image != null) {
            DrawingGroup imageGroup = new DrawingGroup();
            // The flip transform is scoped to its own group, so that it affects only the foreign
            // image.
            imageGroup.add(shapeRenderer.getFlipTransform());
            imageGroup.add(image);
            viewGroup.add((DrawingElement) imageGroup);
        }

        for (ShapeContext subShapeRenderer : (Iterable<ShapeContext>) shapeRenderer.getSubShapes()) {
            // Sub-shapes take the parent context's page before drawing, so that their
            // page-dependent values resolve against the same page.
            subShapeRenderer.getShape().assignPage(shapeRenderer.getPage());
            drawShape(viewGroup, subShapeRenderer, false);
        }

        if (!shapeDrawn)
            drawGeometry(viewGroup, shapeRenderer, false);

        for (ShapeContext subShapeRenderer : (Iterable<ShapeContext>) shapeRenderer.getSubShapes()) {
            // Sub-shapes with a negative ID were already drawn in the first loop and are drawn
            // again here, above the deferred geometry.
            if (subShapeRenderer.getShape().getID() < 0)
                drawShape(viewGroup, subShapeRenderer, false);
        }

        // Text from a master context is skipped, which leaves it to the instance.
        if (!shapeRenderer.isTextHidden() && !shapeRenderer.isFromMaster()) {
            drawText(shapeRenderer, viewGroup);
        }

        // Hyperlinks rendering.
        HyperlinkCollection hyperlinks = null;
        // The shape's own hyperlinks win. Otherwise the hyperlinks of the master's parent shape
        // are used, when there are any.
        if (shapeRenderer.getShape().getHyperlinks().getCount() > 0) {
            hyperlinks = shapeRenderer.getShape().getHyperlinks();
        } else {
            // Fall back to the hyperlinks of the master's parent shape.
            if (shapeRenderer.getShape().getMasterShape() != null &&
                    shapeRenderer.getShape().getMasterShape().getParentShape() != null &&
                    shapeRenderer.getShape().getMasterShape().getParentShape().getHyperlinks().getCount() > 0) {
                hyperlinks = shapeRenderer.getShape().getMasterShape().getParentShape().getHyperlinks();
            }
        }

        if (hyperlinks != null && hyperlinks.getCount() > 0) {
            for (Hyperlink link : (Iterable<Hyperlink>) hyperlinks) {
                String linkAddr = link.getAddress().getValue();
                if (link.getExtraInfo().getValue() != null && link.getExtraInfo().getValue().length() > 0) {
                    // Extra info is joined after a question mark. For example, an address "a.htm"
                    // with extra info "x=1" becomes "a.htm?x=1".
                    linkAddr = link.getAddress().getValue() + '?' + link.getExtraInfo().getValue();
                }

                // Each link covers the whole shape bounds.
                viewGroup.add(new DrawingLink(shapeRenderer.getShape().getBounds(), linkAddr, link));
            }
        }
    }

    /**
     Draws geometry
     @param viewGroup Group
     @param shapeRenderer Virtual shape with properties
     @param drawCachedGeoms Whether fill is drawn for a line-only shape
     */
    private void drawGeometry(DrawingGroup viewGroup, ShapeContext shapeRenderer, boolean drawCachedGeoms) throws Exception {
        // One path may collect several geometries. A new path is started only under the conditions
        // checked in the loop.
        DrawingPath path = new DrawingPath();
        shapeRenderer.getSubShapes();
        GeomPainter geomPainter = new GeomPainter(shapeRenderer, getResolution(), drawScale, shapeRenderer.getLineStyle(), viewGroup);
        shapeRenderer.getSubShapes();
        GeomCollection geoms = shapeRenderer.getGeometries();

        // Fill mode 1 is set when the collection looks closed, per isClosedPath.
        if (isClosedPath(geoms))
            path.setFillMode(1);

        boolean isAutoDrawable = false;

        if (geoms.getCount() <= 1) {
            isAutoDrawable = false;
        }

        // Collections with zero or one geometry count as uniform too, so the result here comes
        // from areGeomsUniform alone.
        isAutoDrawable = areGeomsUniform(geoms);

        // The drawable count is taken before reordering; reordering does not change it.
        int geomsCount = geoms.getDrawableCount();

        // We have to change the order of geoms for certain shapes.
        geoms = reorderGeoms(geoms);

        for (int i = 0; i < geoms.getCount(); i++) {
            Geom geom = geoms.get(i);

            // A NoShow formula of NOT(REF()) that evaluated to #REF! is treated as hidden. The
            // value 2 is written back onto the geometry itself.
            if (!geom.getNoShow().getUfe().isEmpty() && "NOT(REF())".equals((geom.getNoShow().getUfe().getF())) && "#REF!".equals((geom.getNoShow().getUfe().getErr())))
                geom.getNoShow().setValue(2);

            if (geom.getDel() == 2 || geom.getNoShow().getValue() == 2)
                continue;

            // A fresh path is started when NoSnap is 2. It is also started when the geometries are
            // not uniform and either 2 to 4 are drawable or the shape has its own geometry.
            // Otherwise brushes and outlines accumulate on the shared path.
            if (geom.getNoSnap().getValue() == 2 ||
                    (!isAutoDrawable && ((geomsCount >= 2 && geomsCount <= 4) || shapeRenderer.getShape().getGeoms().getCount() != 0))) {
                    path = new DrawingPath();
                }

            // Fill is skipped when NoFill is 2. It is also skipped for line-only shapes, unless
            // this call was asked to draw cached geometries.
            if (geom.getNoFill().getValue() != 2 && !(shapeRenderer.isVisibleLineOnly() && !drawCachedGeoms))
                path.add(shapeRenderer.getFillPaint());

            // A context from a master adds no pen once a brush is present, so that it only fills.
            if (geom.getNoLine().getValue() != 2 && !(shapeRenderer.isFromMaster() && path.getBrush() != null))
                path.add(shapeRenderer.getGeometry());

            // Painting needs a brush or pen and at least one coordinate row.
            if (path.getBrush() != null || path.getPen() != null)
                if (geom.getCoordinateCol().getCount() > 0)
                    geomPainter.paint(geom, path);
        }
    }

    /**
     * Recognises two layouts and builds a new collection, leaving the input untouched. With two
     * geometries, a filled one with four LineTo rows moves ahead of an unfilled single-LineTo one
     * when both end at (0, 0). With four geometries, a filled third geometry with more than one
     * ArcTo moves to the front.
     */
    private GeomCollection reorderGeoms(GeomCollection geoms) {
        if (geoms.getCount() == 2) {
            if (geoms.get(0).getNoFill().getValue() == 2 &&
                    geoms.get(1).getNoFill().getValue() == 1 &&
                    geoms.get(0).getCoordinateCol().getLineToCol().getCount() == 1 &&
                    geoms.get(1).getCoordinateCol().getLineToCol().getCount() == 4) {
                LineTo lineToInFirst = geoms.get(0).getCoordinateCol().getLineToCol().get(0);
                LineTo lineToInSecond = geoms.get(1).getCoordinateCol().getLineToCol().get(3);
                if (lineToInFirst.getX().getValue() == 0 &&
                        lineToInFirst.getY().getValue() == 0 &&
                        lineToInSecond.getX().getValue() == 0 &&
                        lineToInSecond.getY().getValue() == 0) {
                    GeomCollection newGeoms = new GeomCollection(null);
                    newGeoms.add(geoms.get(1));
                    newGeoms.add(geoms.get(0));
                    geoms = newGeoms;
                }
            }
        }

        else if (geoms.getCount() == 4) {
            if (geoms.get(0).getNoFill().getValue() == 2 &&
                    geoms.get(1).getNoFill().getValue() == 2 &&
                    geoms.get(2).getNoFill().getValue() == 1 &&
                    geoms.get(2).getCoordinateCol().getArcToCol().getCount() > 1 &&
                    geoms.get(1).getCoordinateCol().getLineToCol().getCount() == 1) {
                GeomCollection newGeoms = new GeomCollection(null);
                newGeoms.add(geoms.get(2));
                newGeoms.add(geoms.get(0));
                newGeoms.add(geoms.get(1));
                newGeoms.add(geoms.get(3));
                geoms = newGeoms;
            }
        }

        return geoms;
    }

    /**
     * Returns true only for more than two geometries whose last one starts with a MoveTo at (0, 0)
     * and ends with a LineTo at (0, 0). Empty or short coordinate lists return false.
     */
    private boolean isClosedPath(GeomCollection geoms) {
        if (geoms.getCount() > 2)
        {
            Geom lastGeom = geoms.get(geoms.getCount() - 1);
            int geomCount = lastGeom.getCoordinateCol().getCount();

            if (geomCount > 1) {
                Coordinate firstCoordinate = lastGeom.getCoordinateCol().get(0);
                Coordinate lastCoordinate = lastGeom.getCoordinateCol().get(geomCount - 1);

                if (firstCoordinate instanceof MoveTo && lastCoordinate instanceof LineTo) {
                    MoveTo moveTo = (MoveTo)firstCoordinate;
                    LineTo lineTo = (LineTo)lastCoordinate;

                    if (moveTo.getX().getValue() == 0 &&
                            moveTo.getY().getValue() == 0 &&
                            lineTo.getX().getValue() == 0 &&
                            lineTo.getY().getValue() == 0)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares each adjacent pair. Differing NoShow together with differing NoFill fails, as does
     * any NoLine difference. A NoFill difference is tolerated only on the last pair of three or
     * more. For example, NoFill values 1, 1, 2 with equal NoLine give true.
     */
    private boolean areGeomsUniform(GeomCollection geoms) {
        if (geoms.getCount() <= 1)
            return true;

        for (int i = 1; i < geoms.getCount(); i++) {
            Geom prevGeom = geoms.get(i - 1);
            Geom geom = geoms.get(i);

            if (geom.getNoShow().getValue() != prevGeom.getNoShow().getValue() &&
                    geom.getNoFill().getValue() != prevGeom.getNoFill().getValue()) {
                return false;
            }

            if (!(geom.getNoLine().getValue() == prevGeom.getNoLine().getValue() &&
                    (geom.getNoFill().getValue() == prevGeom.getNoFill().getValue() ||
                            (geoms.getCount() > 2 && i == geoms.getCount() - 1)))) {
                return false;
            }
        }

        return true;
    }

    /**
     Draws text
     @param shapeRenderer Virtual shape
     @param viewGroup Group
     */
    private void drawText(ShapeContext shapeRenderer, DrawingGroup viewGroup) throws Exception {
        Text shapeText = shapeRenderer.getText2();
        String shapeTextValue = null;

        if (shapeText != null) {
            shapeTextValue = shapeText.getValue().getText();
        }

        // A null group from TextPainter means it produced nothing, and the method returns without
        // adding anything.
        if (shapeText != null && shapeTextValue.length() > 0) {
            DrawingGroup outMostGroup = new TextPainter(shapeRenderer, getResolution(), drawScale, defaultFont).paint(shapeText);

            if (outMostGroup == null)
                return;

            viewGroup.add((DrawingElement) outMostGroup);

            applyTextAlignment(shapeRenderer, outMostGroup);
        } else if (shapeRenderer.getShape().getFields().getCount() > 0 && shapeRenderer.getShape().getMasterShape() != null) {
            // Handle empty text situation and insert fields (if any).
            if (shapeRenderer.getShape().getParentShape() != null && shapeRenderer.getShape().getParentShape().getParentShape() == null) {
                // Field values are used only when the shape has no text, has a master, and sits
                // directly under a top-level parent. The builder is shared across iterations, so
                // it keeps the runs from earlier fields.
                TextPainter textPainter = new TextPainter(shapeRenderer, getResolution(), drawScale, defaultFont);
                for (int i = 0; i < shapeRenderer.getShape().getFields().getCount(); i++) {
                    Field field = shapeRenderer.getShape().getFields().get(i);
                    if (!field.getValue().isEmpty() && field.getValue().getVal().length() != 0) {
                        textPainter.textBuilder.append(field.getValue().getVal());

                        DrawingGroup outMostGroup = new DrawingGroup();

                        for (TextRun textRun : (Iterable<TextRun>) textPainter.textBuilder.getRuns()) {
                            if (shapeRenderer.isOneD()) {
                                // For 1-D shapes, each run gets a background path filled with the
                                // text background colour, unless that colour is empty.
                                DrawingPath textBackgroundPath = DrawingPath.createFor(textRun.getText());
                                textBackgroundPath.add(textRun.getFont());
                                if (shapeRenderer.getTextBackground() != DrawingColor.getEmpty()) {
                                    textBackgroundPath.add(new ColorBrush(DrawingColor.fromSystemColor(shapeRenderer.getTextBackground())));
                                    outMostGroup.add((DrawingElement) textBackgroundPath);
                                }
                            }
                            outMostGroup.add(textRun);
                        }

                        // The text transform is added after the runs, the same way drawShapeBody
                        // adds a matrix after the shape.
                        outMostGroup.add(shapeRenderer.getTextTransform());

                        if (outMostGroup == null)
                            return;

                        viewGroup.add((DrawingElement) outMostGroup);

                        applyTextAlignment(shapeRenderer, outMostGroup);
                    }
                }
            }
        }
    }

    /**
     Applies the layer or master color to the text runs of a group
     @param shapeRenderer Virtual shape
     @param viewGroup Group
     */
    private void applyTextAlignment(ShapeContext shapeRenderer, DrawingGroup viewGroup) throws Exception {
        // Recolours the group's direct TextRun children rather than aligning them. A layer colour
        // takes precedence; otherwise a master context uses the colour of its fill style.
        DrawingColor shapeColor = null;

        if (shapeRenderer.getLayerColor() != null) {
            shapeColor = shapeRenderer.getLayerColor();
        }

        if (shapeColor == null && shapeRenderer.isFromMaster()) {
            shapeColor = DrawingColor.fromSystemColor(shapeRenderer.getFillStyle2().getColor());
        }

        if (shapeColor != null) {
            // Only direct children are checked; runs nested in subgroups keep their colour.
            for (int i = 0; i < viewGroup.getCount(); i++) {
                TextRun tempTextAlign = Convert.as(viewGroup.get(i), TextRun.class);
                if (tempTextAlign != null) {
                    tempTextAlign.setColor(shapeColor);
                }
            }
        }
    }

    /**
     * Keeps shapes whose pin lies inside the area. X bounds are inclusive and Y bounds exclusive.
     * For example, with X 0 and width 5, a PinX of 5 is kept; with Y 0 and height 5, a PinY of 5
     * is dropped.
     */
    private ShapeCollection selectShapesInArea(RectangleF area, ShapeCollection shapes) {
        ShapeCollection selectedShapes = new ShapeCollection(null);
        for (Shape shape : (Iterable<Shape>) shapes) {
            if (shape.getXForm().getPinX().getValue() >= area.getX() &&
                    shape.getXForm().getPinX().getValue() <= area.getX() + area.getWidth() &&
                    shape.getXForm().getPinY().getValue() > area.getY() &&
                    shape.getXForm().getPinY().getValue() < area.getY() + area.getHeight())
                selectedShapes.add(shape);
        }

        return selectedShapes;
    }
}
