package inform.agent.schemes;

/**
 * Every method returns a String.format pattern rather than finished XML. Arguments must be passed
 * in placeholder order, and each %d needs an integer argument, otherwise String.format throws
 * IllegalFormatConversionException.
 */
public class VsdxWriter {

    private String getVisioPagesPageBackgroundTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // This is a complete page part holding one filled rectangle as shape ID 1. Arguments:
        // PinX, PinY, Width, Height, LocPinX, LocPinY in MM, then FillForegnd.
        template.append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xml:space=\"preserve\">");
        template.append("   <Shapes>");
        template.append("       <Shape ID=\"1\" Type=\"Shape\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">");
        template.append("           <Cell N=\"PinX\" V=\"%s\" U=\"MM\"/>");
        template.append("           <Cell N=\"PinY\" V=\"%s\" U=\"MM\"/>");
        template.append("           <Cell N=\"Width\" V=\"%s\" U=\"MM\"/>");
        template.append("           <Cell N=\"Height\" V=\"%s\" U=\"MM\"/>");
        // V should hold half the Width passed above to agree with the formula, e.g. Width 297
        // gives LocPinX 148.5.
        template.append("           <Cell N=\"LocPinX\" V=\"%s\" U=\"MM\" F=\"Width*0.5\"/>");
        template.append("           <Cell N=\"LocPinY\" V=\"%s\" U=\"MM\" F=\"Height*0.5\"/>");
        template.append("           <Cell N=\"Angle\" V=\"0\"/>");
        template.append("           <Cell N=\"FlipX\" V=\"0\"/>");
        template.append("           <Cell N=\"FlipY\" V=\"0\"/>");
        template.append("           <Cell N=\"ResizeMode\" V=\"0\"/>");
        template.append("           <Cell N=\"FillForegnd\" V=\"%s\"/>");
        template.append("           <Cell N=\"FillGradientEnabled\" V=\"0\"/>");
        template.append("           <Section N=\"Geometry\" IX=\"0\">");
        template.append("               <Cell N=\"NoFill\" V=\"0\"/>");
        template.append("               <Cell N=\"NoLine\" V=\"0\"/>");
        template.append("               <Cell N=\"NoShow\" V=\"0\"/>");
        template.append("               <Cell N=\"NoSnap\" V=\"0\"/>");
        template.append("               <Cell N=\"NoQuickDrag\" V=\"0\"/>");
        // The Rel rows use X and Y as fractions of Width and Height. Going (0,0) to (1,0) to (1,1)
        // to (0,1) and back to (0,0) closes a rectangle covering the whole shape.
        template.append("               <Row T=\"RelMoveTo\" IX=\"1\">");
        template.append("                   <Cell N=\"X\" V=\"0\"/>");
        template.append("                   <Cell N=\"Y\" V=\"0\"/>");
        template.append("               </Row>");
        template.append("               <Row T=\"RelLineTo\" IX=\"2\">");
        template.append("                   <Cell N=\"X\" V=\"1\"/>");
        template.append("                   <Cell N=\"Y\" V=\"0\"/>");
        template.append("               </Row>");
        template.append("               <Row T=\"RelLineTo\" IX=\"3\">");
        template.append("                   <Cell N=\"X\" V=\"1\"/>");
        template.append("                   <Cell N=\"Y\" V=\"1\"/>");
        template.append("               </Row>");
        template.append("               <Row T=\"RelLineTo\" IX=\"4\">");
        template.append("                   <Cell N=\"X\" V=\"0\"/>");
        template.append("                   <Cell N=\"Y\" V=\"1\"/>");
        template.append("               </Row>");
        template.append("               <Row T=\"RelLineTo\" IX=\"5\">");
        template.append("                   <Cell N=\"X\" V=\"0\"/>");
        template.append("                   <Cell N=\"Y\" V=\"0\"/>");
        template.append("               </Row>");
        template.append("           </Section>");
        template.append("       </Shape>");
        template.append("   </Shapes>");
        template.append("</PageContents>");
        return template.toString();
    }

    private String getShapePageShapeGeometryHeaderTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // This opens a Geometry section but does not close it. The caller must append the rows and
        // then "</Section>". NoFill takes a string, while NoShow takes an integer.
        template.append("<Section N=\"Geometry\" IX=\"%d\">");
        template.append("   <Cell N=\"NoFill\" V=\"%s\"/>");
        template.append("   <Cell N=\"NoLine\" V=\"0\"/>");
        template.append("   <Cell N=\"NoShow\" V=\"%d\"/>");
        template.append("   <Cell N=\"NoSnap\" V=\"0\"/>");
        template.append("   <Cell N=\"NoQuickDrag\" V=\"0\"/>");
        return template.toString();
    }

    private String getShapeMasterShapeBaseTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // This opens a Shape without closing it. The final two %s take raw XML (for example
        // sections), and the caller closes "</Shape>". Arguments in order: ID and MasterShape as
        // integers, then six pairs of value and extra attribute text. After those come
        // FillForegnd, FillBkgnd, LineColor, LineWeight in MM and LinePattern, then LineCap as an
        // integer, FillPattern and the two fragments.
        template.append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">");
        // The second %s of each pair is inserted directly after the V attribute, so it must be
        // empty or start with a space, e.g. " F=\"Width*0.5\"".
        template.append("<Cell N=\"PinX\" V=\"%s\"%s/>");
        template.append("<Cell N=\"PinY\" V=\"%s\"%s/>");
        template.append("<Cell N=\"Width\" V=\"%s\"%s/>");
        template.append("<Cell N=\"Height\" V=\"%s\"%s/>");
        template.append("<Cell N=\"LocPinX\" V=\"%s\"%s/>");
        template.append("<Cell N=\"LocPinY\" V=\"%s\"%s/>");
        template.append("<Cell N=\"FillForegnd\" V=\"%s\"/>");
        template.append("<Cell N=\"FillBkgnd\" V=\"%s\"/>");
        template.append("<Cell N=\"LineColor\" V=\"%s\"/>");
        template.append("<Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>");
        template.append("<Cell N=\"LinePattern\" V=\"%s\"/>");
        template.append("<Cell N=\"LineCap\" V=\"%d\"/>");
        template.append("<Cell N=\"FillPattern\" V=\"%s\"/>");
        template.append("%s%s");
        return template.toString();
    }

    private String getShapeMasterGroupHeaderTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // This leaves both <Shapes> and the group <Shape> open. The caller appends the child
        // shapes and then closes "</Shapes></Shape>". Arguments: ID, MasterShape, six
        // value/extra-attribute pairs, then one raw fragment.
        template.append("<Shape ID=\"%d\" Type=\"Group\" MasterShape=\"%d\">");
        template.append("   <Cell N=\"PinX\" V=\"%s\"%s/>");
        template.append("   <Cell N=\"PinY\" V=\"%s\"%s/>");
        template.append("   <Cell N=\"Width\" V=\"%s\"%s/>");
        template.append("   <Cell N=\"Height\" V=\"%s\"%s/>");
        template.append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>");
        template.append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>");
        template.append("   %s");
        template.append("   <Shapes>");
        return template.toString();
    }

    private String getAttribTextCellTemplate() throws Exception {
        // The three indices select rows by IX in the character, tab and paragraph sections. The cp
        // index must match the IX of a row built from getAttribChrSectnTemplate. The last %s is
        // the text run inserted as given.
        return "<cp IX=\"%d\"/><tp IX=\"%d\"/><pp IX=\"%d\"/>%s";
    }

    private String getAttribChrSectnTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // Arguments: IX, Font, Color, Style, Size, Strikethru and FontScale as strings, Pos as an
        // integer, then ColorTrans. Case is always written as 0.
        template.append("<Row IX=\"%d\">");
        template.append("   <Cell V=\"%s\" N=\"Font\"/>");
        template.append("   <Cell V=\"%s\" N=\"Color\"/>");
        template.append("   <Cell V=\"%s\" N=\"Style\"/>");
        template.append("   <Cell V=\"%s\" N=\"Size\"/>");
        template.append("   <Cell V=\"%s\" N=\"Strikethru\"/>");
        template.append("   <Cell V=\"%s\" N=\"FontScale\"/>");
        template.append("   <Cell V=\"0\" N=\"Case\"/>");
        template.append("   <Cell V=\"%d\" N=\"Pos\"/>");
        template.append("   <Cell N=\"ColorTrans\" V=\"%s\"/>");
        template.append("</Row>");
        return template.toString();
    }

    private String getContainerTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // Arguments: margin, resize mode as an integer, locked as an integer 0 or 1 (BOOL unit),
        // then shape categories, required categories and excluded categories.
        template.append("<Section N=\"User\">");
        template.append("   <Row N=\"msvStructureType\">");
        template.append("       <Cell N=\"Value\" V=\"Container\" U=\"STR\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerMargin\">");
        template.append("       <Cell N=\"Value\" V=\"%s\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerResize\">");
        template.append("       <Cell N=\"Value\" V=\"%d\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerLocked\">");
        template.append("       <Cell N=\"Value\" V=\"%d\" U=\"BOOL\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvShapeCategories\">");
        template.append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerRequiredCategories\">");
        template.append("       <Cell N=\"Value\" V=\"%s\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerExcludedCategories\">");
        template.append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("</Section> ");
        return template.toString();
    }

    private String getListTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // This has the same layout as the container section but with the List structure type. It
        // adds alignment and direction as integers after the locked flag, eight arguments in all.
        template.append("<Section N=\"User\">");
        template.append("   <Row N=\"msvStructureType\">");
        template.append("       <Cell N=\"Value\" V=\"List\" U=\"STR\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerMargin\">");
        template.append("       <Cell N=\"Value\" V=\"%s\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerResize\">");
        template.append("       <Cell N=\"Value\" V=\"%d\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDContainerLocked\">");
        template.append("       <Cell N=\"Value\" V=\"%d\" U=\"BOOL\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDListAlignment\">");
        template.append("       <Cell N=\"Value\" V=\"%d\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDListDirection\">");
        template.append("       <Cell N=\"Value\" V=\"%d\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvShapeCategories\">");
        template.append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDListRequiredCategories\">");
        template.append("       <Cell N=\"Value\" V=\"%s\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("   <Row N=\"msvSDListExcludedCategories\">");
        template.append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>");
        template.append("       <Cell N=\"Prompt\" V=\"\"/>");
        template.append("   </Row>");
        template.append("</Section> ");
        return template.toString();
    }

    private String getGPTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // Arguments: IX, then X value and extra X attributes, then Y value and extra Y attributes.
        // Type, DirX, DirY and AutoGen are fixed.
        template.append("<Row IX=\"%d\">");
        template.append("<Cell V=\"%s\" N=\"X\"%s/>");
        template.append("<Cell V=\"%s\" N=\"Y\"%s/>");
        template.append("<Cell V=\"0\" N=\"Type\"/>");
        template.append("<Cell V=\"0\" N=\"DirX\"/><Cell V=\"1\" N=\"DirY\"/><Cell V=\"0\" N=\"AutoGen\"/>");
        template.append("</Row>");
        return template.toString();
    }

    private String getMasterTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // Arguments: BaseID, UniqueID, Name, NameU, integer ID, and the integer that completes the
        // "rId" relationship reference.
        template.append("<Master MasterType=\"2\" PatternFlags=\"0\" BaseID=\"%s\" UniqueID=\"%s\" ");
        template.append("Name=\"%s\" NameU=\"%s\" ID=\"%d\" MatchByName=\"0\" AlignName=\"2\">");
        template.append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">");
        template.append("       <Cell V=\"2\" N=\"PageWidth\"/>");
        template.append("       <Cell V=\"1\" N=\"PageHeight\"/>");
        template.append("       <Cell V=\"1\" N=\"PageScale\"/>");
        template.append("       <Cell V=\"1\" N=\"DrawingScale\"/>");
        template.append("       <Section N=\"Layer\">");
        template.append("           <Row IX=\"0\">");
        // Name and NameUniv carry the same fixed literal, so this layer row needs no arguments.
        template.append("               <Cell V=\"Косметический слой\" N=\"Name\"/>");
        template.append("               <Cell V=\"255\" N=\"Color\"/>");
        template.append("               <Cell V=\"0\" N=\"Status\"/>");
        template.append("               <Cell V=\"1\" N=\"Visible\"/>");
        template.append("               <Cell V=\"1\" N=\"Print\"/>");
        template.append("               <Cell V=\"0\" N=\"Active\"/>");
        template.append("               <Cell V=\"0\" N=\"Lock\"/>");
        template.append("               <Cell V=\"1\" N=\"Snap\"/>");
        template.append("               <Cell V=\"1\" N=\"Glue\"/>");
        template.append("               <Cell V=\"Косметический слой\" N=\"NameUniv\"/>");
        template.append("               <Cell V=\"0\" N=\"ColorTrans\"/>");
        template.append("           </Row>");
        template.append("       </Section>");
        template.append("   </PageSheet>");
        template.append("   <Rel r:id=\"rId%d\"/>");
        template.append("</Master>");
        return template.toString();
    }

    private String getEllipseGeomTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Section N=\"Geometry\" IX=\"0\">");
        template.append("   <Row T=\"Ellipse\" IX=\"1\">");
        // X and Y are the centre, A/B a point on the right edge and C/D a point on the top edge.
        // Each V should equal its formula: for Width 40 and Height 20 pass 20, 10, 40, 10, 20, 20.
        template.append("       <Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>");
        template.append("       <Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>");
        template.append("       <Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>");
        template.append("       <Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>");
        template.append("       <Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>");
        template.append("       <Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>");
        template.append("   </Row>");
        template.append("</Section>");
        return template.toString();
    }

    private String getMargnsTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // Four values in MM, in the order left, right, top, bottom.
        template.append("<Cell V=\"%s\" N=\"LeftMargin\" U=\"MM\"/>");
        template.append("<Cell V=\"%s\" N=\"RightMargin\" U=\"MM\"/>");
        template.append("<Cell V=\"%s\" N=\"TopMargin\" U=\"MM\"/>");
        template.append("<Cell V=\"%s\" N=\"BottomMargin\" U=\"MM\"/>");
        return template.toString();
    }

    private String getPagesLayerTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // Arguments: IX, Name, Visible and Lock as integers, then NameUniv. Color, Print, Snap and
        // Glue are fixed.
        template.append("<Row IX=\"%d\">");
        template.append("   <Cell V=\"%s\" N=\"Name\"/>");
        template.append("   <Cell V=\"255\" N=\"Color\"/>");
        template.append("   <Cell V=\"0\" N=\"Status\"/>");
        template.append("   <Cell V=\"%d\" N=\"Visible\"/>");
        template.append("   <Cell V=\"1\" N=\"Print\"/>");
        template.append("   <Cell V=\"%d\" N=\"Lock\"/>");
        template.append("   <Cell V=\"1\" N=\"Snap\"/>");
        template.append("   <Cell V=\"1\" N=\"Glue\"/>");
        template.append("   <Cell V=\"%s\" N=\"NameUniv\"/>");
        template.append("   <Cell V=\"0\" N=\"ColorTrans\"/>");
        template.append("</Row>");
        return template.toString();
    }

    private String getPageBackgroundHeaderFooterTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // The name and Background="1" are fixed here. The first %d is this page's ID and the one
        // in RefBy is a separate argument. Order: ID, ViewCenterX, ViewCenterY, PageWidth,
        // PageHeight, RefBy ID, raw cells (e.g. margins), PageScale, relationship number.
        template.append("<Page ID=\"%d\" Name=\"Подложка\" Background=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" ViewScale=\"1\">");
        template.append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">");
        template.append("       <Cell N=\"PageWidth\" V=\"%s\"/>");
        template.append("       <Cell N=\"PageHeight\" V=\"%s\"/>");
        template.append("       <Trigger N=\"RecalcColor\">");
        template.append("           <RefBy T=\"Page\" ID=\"%d\"/>");
        template.append("       </Trigger>");
        template.append("       %s");
        // 0.1181102362204724 equals 3/25.4, so the shadow is offset 3 mm in X and -3 mm in Y when
        // the value is read as inches.
        template.append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>");
        template.append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>");
        template.append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>");
        // 0.03937007874015748 equals 1/25.4, one millimetre expressed in inches, matching the MM
        // unit given to PageScale above.
        template.append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\"/>");
        template.append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>");
        template.append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>");
        template.append("       <Cell N=\"InhibitSnap\" V=\"0\"/>");
        template.append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>");
        template.append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>");
        template.append("       <Cell N=\"UIVisibility\" V=\"0\"/>");
        template.append("       <Cell N=\"ShdwType\" V=\"0\"/>");
        template.append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>");
        template.append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>");
        template.append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>");
        template.append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>");
        template.append("   </PageSheet>");
        template.append("   <Rel r:id=\"rId%d\"/>");
        template.append("</Page>");
        return template.toString();
    }

    // Opening part of a page entry; the closing tags are appended by the caller
    private String getPageHeaderTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // The %s before ">" is raw attribute text, so it must be empty or begin with a space.
        // Order: ID, Name, Background flag, ViewCenterX, ViewCenterY, attributes, PageWidth,
        // PageHeight, raw cells, PageScale.
        template.append("<Page ID=\"%d\" Name=\"%s\" Background=\"%d\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" ViewScale=\"1\" %s>");
        template.append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">");
        template.append("       <Cell N=\"PageWidth\" V=\"%s\"/>");
        template.append("       <Cell N=\"PageHeight\" V=\"%s\"/>");
        template.append("       %s");
        // These are the same 3/25.4 shadow offset and 1/25.4 drawing scale as on the background
        // page; change both templates together to keep pages consistent.
        template.append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>");
        template.append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>");
        template.append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>");
        template.append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\"/>");
        template.append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>");
        template.append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>");
        template.append("       <Cell N=\"InhibitSnap\" V=\"0\"/>");
        template.append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>");
        template.append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>");
        template.append("       <Cell N=\"UIVisibility\" V=\"0\"/>");
        template.append("       <Cell N=\"ShdwType\" V=\"0\"/>");
        template.append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>");
        template.append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>");
        template.append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>");
        template.append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>");
        return template.toString();
    }

}
