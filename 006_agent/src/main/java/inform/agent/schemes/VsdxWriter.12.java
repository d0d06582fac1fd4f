package inform.agent.schemes;

/**
 * Builds Visio VSDX page XML as strings. Coordinates in V attributes are in inches, the package's
 * internal unit, while U="MM" only sets the display unit. For example, 0.7874015866287351 is 20 mm
 * and 1.57480317325747 is 40 mm.
 */
public class VsdxWriter {

    /**
     * Holds the opening of a page part. fillVisioPagesPageTemplate appends to it, so calling that
     * method twice on the same instance repeats the XML header and root element.
     */
    private final StringBuilder _visioPagesPageTemplate = new StringBuilder();


    /**
     * Master for a one-dimensional line running from BeginX to EndX, 40 mm by default. GUARD
     * formulas keep PinX, PinY and Width derived from the end points, so moving an end recentres
     * the shape instead of letting those cells drift.
     */
    private String getVisioMastersDynamicLineMasterTemplate() throws Exception {
        StringBuilder t = new StringBuilder();
        // Height is fixed at 5 mm (0.19685 in), so LocPinY and the geometry's Y are both 2.5 mm
        // (0.0984 in). This puts the drawn line through the pin. The TextPosition control feeds
        // TxtPinX and TxtPinY through SETATREF, so dragging the control moves the label. TxtWidth
        // never drops below five character widths.
        t
                .append("<Shape ID=\"5\" OriginalID=\"0\" Type=\"Shape\" LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("   <Cell N=\"PinX\" V=\"0.7874015866287351\" U=\"MM\" F=\"GUARD((BeginX+EndX)/2)\"/>")
                .append("   <Cell N=\"PinY\" V=\"0\" U=\"MM\" F=\"GUARD((BeginY+EndY)/2)\"/>")
                .append("   <Cell N=\"Width\" V=\"1.57480317325747\" U=\"MM\" F=\"GUARD(EndX-BeginX)\"/>")
                .append("   <Cell N=\"Height\" V=\"0.1968503937007874\" F=\"GUARD(0.19685039370079DL)\"/>")
                .append("   <Cell N=\"LocPinX\" V=\"0.7874015866287351\" U=\"MM\" F=\"GUARD(Width*0.5)\"/>")
                .append("   <Cell N=\"LocPinY\" V=\"0.09842519685039369\" F=\"GUARD(Height*0.5)\"/>")
                .append("   <Cell N=\"Angle\" V=\"0\" F=\"GUARD(0DA)\"/>")
                .append("   <Cell N=\"FlipX\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("   <Cell N=\"FlipY\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"BeginX\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"BeginY\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"EndX\" V=\"1.57480317325747\"/>")
                .append("   <Cell N=\"EndY\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"TxtPinX\" V=\"0.7874015569686889\" F=\"SETATREF(Controls.TextPosition)\"/>")
                .append("   <Cell N=\"TxtPinY\" V=\"0.09842519462108612\" F=\"SETATREF(Controls.TextPosition.Y)\"/>")
                .append("   <Cell N=\"TxtWidth\" V=\"0.8333333333333333\" F=\"MAX(TEXTWIDTH(TheText),5*Char.Size)\"/>")
                .append("   <Cell N=\"TxtHeight\" V=\"0.2\" F=\"TEXTHEIGHT(TheText,TxtWidth)\"/>")
                .append("   <Cell N=\"TxtLocPinX\" V=\"0.4166666666666666\" F=\"TxtWidth*0.5\"/>")
                .append("   <Cell N=\"TxtLocPinY\" V=\"0.1\" F=\"TxtHeight*0.5\"/>")
                .append("   <Cell N=\"TxtAngle\" V=\"0\"/>")
                .append("   <Cell N=\"LockHeight\" V=\"1\"/>")
                .append("   <Cell N=\"LockCalcWH\" V=\"1\"/>")
                .append("   <Cell N=\"NoAlignBox\" V=\"1\"/>")
                .append("   <Cell N=\"DynFeedback\" V=\"2\"/>")
                .append("   <Cell N=\"GlueType\" V=\"2\"/>")
                .append("   <Cell N=\"BegTrigger\" V=\"1\" F=\"_XFTRIGGER(EventXFMod)\"/>")
                .append("   <Cell N=\"EndTrigger\" V=\"1\" F=\"_XFTRIGGER(EventXFMod)\"/>")
                .append("   <Cell N=\"ObjType\" V=\"2\"/>")
                .append("   <Cell N=\"NoLiveDynamics\" V=\"1\"/>")
                .append("   <Cell N=\"ConFixedCode\" V=\"3\"/>")
                .append("   <Cell N=\"ShapeSplittable\" V=\"1\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"0\"/>")
                .append("   <Section N=\"Control\">")
                .append("       <Row N=\"TextPosition\">")
                .append("           <Cell N=\"X\" V=\"0.7874015569686889\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519462108612\"/>")
                .append("           <Cell N=\"XDyn\" V=\"0.7874015569686889\" F=\"Controls.TextPosition\"/>")
                .append("           <Cell N=\"YDyn\" V=\"0.09842519462108612\" F=\"Controls.TextPosition.Y\"/>")
                .append("           <Cell N=\"XCon\" V=\"5\"/>")
                .append("           <Cell N=\"YCon\" V=\"0\"/>")
                .append("           <Cell N=\"CanGlue\" V=\"0\"/>")
                .append("           <Cell N=\"Prompt\" V=\"Reposition Text\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("   <Section N=\"Geometry\" IX=\"0\">")
                .append("       <Cell N=\"NoFill\" V=\"1\"/>")
                .append("       <Cell N=\"NoLine\" V=\"0\"/>")
                .append("       <Cell N=\"NoShow\" V=\"0\"/>")
                .append("       <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("       <Cell N=\"NoQuickDrag\" V=\"0\"/>")
                .append("       <Row T=\"MoveTo\" IX=\"1\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519685039369\"/>")
                .append("       </Row>")
                .append("       <Row T=\"LineTo\" IX=\"2\">")
                .append("           <Cell N=\"X\" V=\"1.57480317325747\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519685039369\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("</Shape>");
        return t.toString();
    }

    /**
     * Opens PageContents and Shapes and leaves both open, so shapes can be appended before closing
     * tags are added. The r prefix is declared here because image shapes refer to rId entries
     * through r:id. Without it the page XML is not namespace-well-formed.
     */
    private void fillVisioPagesPageTemplate() throws Exception {
        _visioPagesPageTemplate
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("\t\t  xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"")
                .append("\t\t  xml:space=\"preserve\">")
                .append("   <Shapes>");

    }

    /**
     * Template for a bitmap shape. The slots are filled in this order: the %d ID, six value and
     * extra-attribute pairs for the pin, size and local pin, then ImgWidth, ImgHeight, Angle, the
     * %d layer, two raw fragments, ForeignData attributes and the %d relationship number. The %d
     * slots need an integral argument when passed to String.format, otherwise it throws
     * IllegalFormatConversionException.
     */
    private String getVisioPagesPageImageTemplate() throws Exception {
        StringBuilder t = new StringBuilder();
        // The second slot of each V="%s"%s pair is inserted as raw attribute text. It must be
        // empty or begin with a space, because XML requires whitespace between attributes.
        // Arguments are not escaped, so they must already be valid XML. The Rel* geometry rows are
        // fractions of Width and Height and trace the unit square (0,0), (1,0), (1,1), (0,1) back
        // to (0,0). ImgWidth=Width*1 keeps the bitmap scaled to the shape. rId%d must match a
        // relationship declared for the page.
        t
                .append("<Shape TextStyle=\"2\" FillStyle=\"2\" LineStyle=\"2\" Type=\"Foreign\" ID=\"%d\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"ImgOffsetX\" V=\"0\"/>")
                .append("   <Cell N=\"ImgOffsetY\" V=\"0\"/>")
                .append("   <Cell N=\"ImgWidth\" V=\"%s\" F=\"Width*1\"/>")
                .append("   <Cell N=\"ImgHeight\" V=\"%s\" F=\"Height*1\"/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   %s%s")
                .append("   <Section N=\"Geometry\" IX=\"0\">")
                .append("       <Row IX=\"1\" T=\"RelMoveTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"2\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"1\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"3\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"1\"/>")
                .append("           <Cell N=\"Y\" V=\"1\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"4\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"1\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"5\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("   <ForeignData%s ForeignType=\"Bitmap\">")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("   </ForeignData>")
                .append("</Shape>");
        return t.toString();
    }

    /**
     * Opens a group and ends with an open <Shapes>. Child shapes follow it, and </Shapes></Shape>
     * must be appended after them. FlipX, FlipY and LayerMember take %s here, unlike the %d used
     * for the layer in other templates.
     */
    private String getVisioPagesPageGroupMainTemplate() throws Exception {
        StringBuilder t = new StringBuilder();
        t
                .append("<Shape ID=\"%d\" Type=\"Group\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"FlipX\" V=\"%s\"/>")
                .append("   <Cell N=\"FlipY\" V=\"%s\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%s\"/>")
                .append("   %s")
                .append("   %s")
                .append("<Shapes>");

        return t.toString();
    }

    /**
     * Fill gradient fragment for a base shape's trailing slots. The arguments go in this order:
     * direction, angle in degrees, stop 0 colour, stop 1 colour, stop 1 position, stop 2 colour.
     * Stop 2 is fixed at position 1, so the stop 1 position should lie between 0 and 1.
     */
    private String getShapeFillGradientPartTempalte() throws Exception {
        StringBuilder t = new StringBuilder();
        t
                .append("<Cell N=\"FillGradientEnabled\" V=\"1\"/>")
                .append("<Cell N=\"FillGradientDir\" V=\"%s\"/>")
                .append("<Cell N=\"FillGradientAngle\" V=\"%s\" U=\"DEG\"/>")
                .append("<Section N=\"FillGradient\">")
                .append("   <Row IX=\"0\">")
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")
                .append("   </Row>")
                .append("   <Row IX=\"1\">")
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")
                .append("       <Cell N=\"GradientStopColorTrans\" V=\"0\"/>")
                .append("       <Cell N=\"GradientStopPosition\" V=\"%s\"/>")
                .append("   </Row>")
                .append("   <Row IX=\"2\">")
                .append("       <Cell V=\"%s\" N=\"GradientStopColor\"/>")
                .append("       <Cell V=\"0\" N=\"GradientStopColorTrans\"/>")
                .append("       <Cell V=\"1\" N=\"GradientStopPosition\"/>")
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

    /**
     * Same layout and argument order as the fill gradient, applied to the line.
     */
    private String getShapeLineGradientPartTemplate() throws Exception {
        StringBuilder t = new StringBuilder();
        t
                .append("<Cell N=\"LineGradientEnabled\" V=\"1\"/>")
                .append("<Cell N=\"LineGradientDir\" V=\"%s\"/>")
                .append("<Cell N=\"LineGradientAngle\" V=\"%s\" U=\"DEG\"/>")
                .append("<Section N=\"LineGradient\">")
                .append("   <Row IX=\"0\">")
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")
                .append("   </Row>")
                .append("   <Row IX=\"1\">")
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")
                .append("       <Cell N=\"GradientStopColorTrans\" V=\"0\"/>")
                .append("       <Cell N=\"GradientStopPosition\" V=\"%s\"/>")
                .append("   </Row>")
                .append("   <Row IX=\"2\">")
                .append("       <Cell V=\"%s\" N=\"GradientStopColor\"/>")
                .append("       <Cell V=\"0\" N=\"GradientStopColorTrans\"/>")
                .append("       <Cell V=\"1\" N=\"GradientStopPosition\"/>")
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

    /**
     * Shape header with no geometry and no closing tag. The final two %s slots take fragments such
     * as the gradient parts, and the caller must add the rest of the shape and </Shape>.
     * LayerMember and LineCap are %d and need integral arguments. LineWeight is shown in
     * millimetres but stored in inches like the other V values.
     */
    private String getShapePageShapeBaseTemplate() throws Exception {
        StringBuilder t = new StringBuilder();
        t
                .append("<Shape ID=\"%d\" Type=\"Shape\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"FlipX\" V=\"0\"/>")
                .append("   <Cell N=\"FlipY\" V=\"0\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>")
                .append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%d\"/>")
                .append("   <Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("%s%s");

        return t.toString();
    }

    /**
     * Zero-height guide drawn as an InfiniteLine through (0, Height*0.5) and (A, B). The %s before
     * Geometry is a raw fragment.
     */
    private String getShapePageGuideTemplate() throws Exception {
        StringBuilder t = new StringBuilder();
        // A falls back to 1 mm (0.03937 in) when Width is 0. This keeps the two defining points
        // distinct, so the line's direction stays defined. Only some lines end in \n, and
        // whitespace between elements does not change the XML structure.
        t
                .append("<Shape ID=\"%d\" Type=\"Guide\" LineStyle=\"4\" FillStyle=\"4\" TextStyle=\"4\">\n")
                .append("   <Cell N=\"PinX\" V=\"%s\"/>\n")
                .append("   <Cell N=\"PinY\" V=\"%s\"/>\n")
                .append("   <Cell N=\"Width\" V=\"%s\"/>\n")
                .append("   <Cell N=\"Height\" V=\"0\"/>\n")
                .append("   <Cell N=\"LocPinX\" V=\"%s\" F=\"Width*0.5\"/>\n")
                .append("   <Cell N=\"LocPinY\" V=\"0\" F=\"Height*0.5\"/>\n")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>\n")
                .append("   <Cell N=\"FlipX\" V=\"0\"/>\n")
                .append("   <Cell N=\"FlipY\" V=\"0\"/>\n")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>\n")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>\n")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>\n")
                .append("   <Cell N=\"LineWeight\" V=\"%s\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%s\"/>")
                .append("%s")
                .append("   <Section N=\"Geometry\" IX=\"0\">\n")
                .append("      <Cell N=\"NoFill\" V=\"1\"/>\n")
                .append("      <Cell N=\"NoLine\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoShow\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoSnap\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoQuickDrag\" V=\"0\"/>\n")
                .append("      <Row T=\"InfiniteLine\" IX=\"1\">\n")
                .append("         <Cell N=\"X\" V=\"0\" F=\"Width*0\"/>\n")
                .append("         <Cell N=\"Y\" V=\"0\" F=\"Height*0.5\"/>\n")
                .append("         <Cell N=\"A\" V=\"%s\" U=\"DL\" F=\"IF(Width>0,Width,0.039370078740157DL)\"/>\n")
                .append("         <Cell N=\"B\" V=\"0\" U=\"DL\" F=\"Height*0.5\"/>\n")
                .append("      </Row>\n")
                .append("   </Section>\n")
                .append("</Shape>\n");

        return t.toString();
    }

}
