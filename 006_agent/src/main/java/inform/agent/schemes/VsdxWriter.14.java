package inform.agent.schemes;
import inform.agent.Core;

import java.awt.Color;

public class VsdxWriter 
{
   private final Scheme _scheme;

   private double _schemeScale = 1;
   private int    _fillGradientDir = 0;      // заливка: направление градиента
   private double _fillGradientAngle = 0;    // заливка: угол градиента
   private boolean _useMasterPart = false;
   private boolean _usePageMasterDefMode = false;

   PhxGraphicInsert _curInsert = null;
   GraphicBlock _primBlock = null;
   private String _pinXStrDef = "";
   private String _pinYStrDef = "";
   private String _widthStrDef = "";
   private String _heightStrDef = "";
   private boolean _isDynamicLine = false;

   /**
    * Bounding-box extent of a point list stored as interleaved x,y pairs. Null, or fewer than two
    * points, gives zero on both sides.
    */
   private static class Sides
   {
      double SideX;
      double SideY;

      public Sides( double[] Points )
      {
         if( Points == null )
         {
            SideX = 0;
            SideY = 0;
            return;
         }

         if( Points.length / 2 < 2 )
         {
            SideX = 0;
            SideY = 0;
            return;
         }

         double xmin = Points[0];
         double ymin = Points[1];
         double xmax = Points[0];
         double ymax = Points[1];

         for( int i = 0; i < Points.length; i += 2 )
         {
            if( xmin > Points[i + 0] )
               xmin = Points[i + 0];

            if( xmax < Points[i + 0] )
               xmax = Points[i + 0];

            if( ymin > Points[i + 1] )
               ymin = Points[i + 1];

            if( ymax < Points[i + 1] )
               ymax = Points[i + 1];
         }

         SideX = xmax - xmin;
         // SideY is min minus max, so it is zero or negative. fillShapeStyle takes Math.abs after
         // the unit conversion, so the sign does not reach the output.
         SideY = ymin - ymax;
      }
   }

   /**
    * The %d is the page's relationship number, written as rId followed by that number.
    */
   private String getPageFooterTemplate() throws Exception
   {
      StringBuilder template = new StringBuilder();

      template.append("   </PageSheet>").
               append("   <Rel r:id=\"rId%d\"/>").
               append("</Page>");

      return template.toString();
   }

   /**
    * The single %s takes the Relationship elements, already joined.
    */
   private String getPageXmlRelsTemplate() throws Exception
   {
      StringBuilder template = new StringBuilder();

      template.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").
               append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">").
               append("%s").
               append("</Relationships>");

      return template.toString();
   }

   /**
    * Placeholders in order: four margins in millimetres as strings, then pages across, pages down,
    * print orientation and paper kind.
    */
   private String getPrintSettingsTemplate() throws Exception
   {
      StringBuilder template = new StringBuilder();

      template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageLeftMargin\"/>").
               append("<Cell U=\"MM\" V=\"%s\" N=\"PageRightMargin\"/>").
               append("<Cell U=\"MM\" V=\"%s\" N=\"PageTopMargin\"/>").
               append("<Cell U=\"MM\" V=\"%s\" N=\"PageBottomMargin\"/>").
               append("<Cell V=\"%d\" N=\"PagesX\"/>").
               append("<Cell V=\"%d\" N=\"PagesY\"/>").
               append("<Cell V=\"1\" N=\"OnPage\"/>").
               append("<Cell V=\"%d\" N=\"PrintPageOrientation\"/>").
               append("<Cell V=\"%d\" N=\"PaperKind\"/>").
               append("<Cell V=\"15\" N=\"PaperSource\"/>");

      return template.toString();
   }

   /**
    * Same cells as the full print settings but without PagesX and PagesY. The format arguments are
    * therefore the four margins, orientation and paper kind.
    */
   private String getPrintSettingsLiteTemplate() throws Exception
   {
      StringBuilder template = new StringBuilder();

      template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageLeftMargin\"/>").
               append("<Cell U=\"MM\" V=\"%s\" N=\"PageRightMargin\"/>").
               append("<Cell U=\"MM\" V=\"%s\" N=\"PageTopMargin\"/>").
               append("<Cell U=\"MM\" V=\"%s\" N=\"PageBottomMargin\"/>").
               append("<Cell V=\"%d\" N=\"PrintPageOrientation\"/>").
               append("<Cell V=\"%d\" N=\"PaperKind\"/>").
               append("<Cell V=\"15\" N=\"PaperSource\"/>");

      return template.toString();
   }

   /**
    * A pattern of -1 means "by layer". In master-part mode the primitive block's layer is used,
    * then the insert's layer. In page-master mode the insert's layer is used. Otherwise the lookup
    * tries the shape's layer, then the insert's layer, then the cosmetic layer. If none is found
    * the pattern is 0.
    */
   private int getBrushPattern( BaseShape shape ) throws Exception
   {
      if( shape.BrushPattern == -1 )
      {
         SchemeObject xObj;

         if( _useMasterPart && _primBlock != null )
         {
            xObj = _scheme.layerById( _primBlock.LayerID );
            if ( xObj == null )
               xObj = _scheme.layerById( _curInsert.LayerID );

            return ((PhxLayer) xObj.BG).BrushPattern;
         }
         else if( _usePageMasterDefMode && _curInsert != null )
            return ((PhxLayer) _scheme.layerById( _curInsert.LayerID ).BG).BrushPattern;

         xObj = _scheme.layerById( shape.LayerID );
         if( xObj == null )
         {
            if ( _curInsert != null )
               xObj = _scheme.layerById( _curInsert.LayerID );
            else
               xObj = getCosmeticLayer();

            if ( xObj == null )
               return 0; 
         }

         return ((PhxLayer) xObj.BG).BrushPattern;
      }

      return shape.BrushPattern;
   }

   /**
    * Same layer lookup rules as getBrushPattern, applied to the pen pattern.
    */
   private int getPenPattern( BaseShape shape ) throws Exception
   {
      if( shape.PenPattern == -1 )
      {
         SchemeObject xObj;

         if( _useMasterPart && _primBlock != null )
         {
            xObj = _scheme.layerById( _primBlock.LayerID );
            if ( xObj == null )
               xObj = _scheme.layerById( _curInsert.LayerID );

            return ((PhxLayer) xObj.BG).PenPattern;
         }
         else if( _usePageMasterDefMode && _curInsert != null )
            return ((PhxLayer) _scheme.layerById( _curInsert.LayerID ).BG).PenPattern;

         xObj = _scheme.layerById( shape.LayerID );
         if( xObj == null )
         {
            if ( _curInsert != null )
               xObj = _scheme.layerById( _curInsert.LayerID );
            else
               xObj = getCosmeticLayer();

            if ( xObj == null )
               return 0; 
         }

         return ((PhxLayer) xObj.BG).PenPattern;
      }
      
      return shape.PenPattern;
   }

   /**
    * Swaps codes 0 and 1 and keeps 2. Any other code is treated like 0 and gives 1.
    */
   private int convertLineCap( int lineCap )
   {
      switch ( lineCap )
      {
         default:
         case 0 :
            return 1;
         case 1 :
            return 0;
         case 2 :
            return 2;
      }
   }

   /**
    * Fills every field of shapeStyle for one shape. Sizes are in inches, scaled by the parent
    * coefficients. When not in a master mode and no layer is found, it logs and returns, leaving
    * shapeStyle as it was.
    */
   private void fillShapeStyle( BaseShape shape, ShapeStyle shapeStyle, int parentId,
                                double parentWidth, double parentHeight, double parentWidthCoeff,
                                double parentHeightCoeff, double orgAngle, double[] pts ) throws Exception
   {
      double xSchemeScale = _schemeScale * 25.4; // переводим в милиметры

      PhxLayer xLayer = null;

      // In master-part mode the line weight is not multiplied by the scheme scale.
      if ( _useMasterPart )
         xSchemeScale = 1;

      if ( _useMasterPart == false && _usePageMasterDefMode == false)
      {
         SchemeObject xObj = _scheme.layerById( shape.LayerID );
         if( xObj == null )
         {
            if ( _curInsert != null )
               xObj = _scheme.layerById( _curInsert.LayerID );
            else
               xObj = getCosmeticLayer();

            if ( xObj == null )
            {
               Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");

               return;
            }
         }

         xLayer = (PhxLayer) xObj.BG;
      }
      else
      {
         if ( _useMasterPart )
         {
            SchemeObject xObj = _scheme.layerById( _primBlock.LayerID );
            if ( xObj == null )
               xObj = _scheme.layerById( _curInsert.LayerID );

            xLayer = (PhxLayer) xObj.BG;
         }
         else
            xLayer = (PhxLayer) _scheme.layerById( _curInsert.LayerID ).BG;
      }

      Color xPColor = null;
      Color xBkColor = null;
      Color xColor = null;

      // цвет пера
      if( shape.pColor == null )
         xPColor = xLayer.pColor;
      else
         xPColor = shape.pColor;

      int xBrushPattern = getBrushPattern( shape );

      int xNoFill = 0;

      // For open polylines, or brush pattern 1, an explicit brush pattern takes both fill colours
      // from the shape as they are, even if null. Only the white default below fills such nulls.
      // Other shapes fall back to the layer one colour at a time.
      if ( (shape instanceof Polyline && (shape instanceof Region) == false && (shape instanceof Polygon) == false) ||xBrushPattern == 1 )
      {
         if ( shape.BrushPattern == -1 )
         {
            xColor = xLayer.bColor;
            xBkColor = xLayer.BkColor;
         }
         else
         {
            xColor = shape.bColor;
            xBkColor = shape.BkColor;
         }
      }
      else
      {
         // цвет заливки
         if( shape.bColor == null )
            xColor = xLayer.bColor;
         else
            xColor = shape.bColor;

         // цвет второй заливки
         if( shape.BkColor == null )
            xBkColor = xLayer.BkColor;
         else
            xBkColor = shape.BkColor;
      }

      // Null fill colours default to white.
      if( xColor == null )
         xColor = Color.WHITE;
      if( xBkColor == null )
         xBkColor = Color.WHITE;

      Color xFontColor = Color.BLACK;
      if( shape instanceof Paragraph )
      {
         xFontColor = ((Paragraph) shape).getFontColor();
         if ( xFontColor == null )
            xFontColor = xLayer.FontColor;
      }

      // A Pie of type 0 and open polylines are written without fill.
      if( (shape instanceof Pie && ( (Pie) shape ).PieType == 0) ||
          (shape instanceof Polyline &&
          (shape instanceof Polygon) == false && (shape instanceof Region) == false) )
      {
         xNoFill = 1;
      }

      // стиль пера и конец линии
      int xLinePattern = VsdxWriter.convertLinePattern( getPenPattern( shape ) );
      int xLineCap = convertLineCap( shape.LineCap );

      shapeStyle.transparent = "";
      // Transparency is stored as 0–255 and written as a fraction, e.g. 51/255 = 0.2. When
      // TransparentByLayer is set, the layer value is used instead of the shape's.
      if ( shape.Transparent != 0 || (shape.TransparentByLayer && xLayer.Transparent != 0) )
      {
         double transparent = shape.TransparentByLayer ? xLayer.Transparent : shape.Transparent;
         String transpVal   = getTrueFloatValStr( transparent / 255 );
         shapeStyle.transparent = String.format( "   <Cell N=\"FillForegndTrans\" V=\"%s\"/>" +
                                                 "<Cell N=\"FillBkgndTrans\" V=\"%s\"/>", transpVal, transpVal );
      }

      shapeStyle.transparentBorder = "";
      if ( shape.TransparentBorder != 0 || (shape.TransparentBorderByLayer && xLayer.TransparentBorder != 0) )
      {
         double transparent = shape.TransparentBorderByLayer ? xLayer.TransparentBorder : shape.TransparentBorder;
         String transpVal   = getTrueFloatValStr( transparent / 255 );
         shapeStyle.transparentBorder = String.format( "  <Cell N=\"LineColorTrans\" V=\"%s\"/>", transpVal );
      }

      int xFillPattern = convertFillPattern( xBrushPattern );
      int xFillGradientDir = _fillGradientDir;
      double xFillGradientAngle = _fillGradientAngle;
      int xFillGradientEnabled = 0;

      // шаблоны заливки больше 1000 - градиентные
      if ( xBrushPattern > 1000 )
         xFillGradientEnabled = 1;

      Color xColorRowIX0 = null;
      Color xColorRowIX1 = null;
      Color xColorRowIX2 = null;
      String xStopPositionIX1 = null;

      // Gradient stops: codes 10011, 10013, 10015 and 10017 run background, fill, background with
      // the middle stop at 0.5. The even codes 10012–10018 run fill, background, fill. 10020 runs
      // background to fill with the middle stop at 1. Every other code runs fill to background.
      switch ( xBrushPattern )
      {
         case 10011:
         case 10013:
         case 10015:
         case 10017:
            xColorRowIX0 = xBkColor;
            xColorRowIX1 = xColor;
            xColorRowIX2 = xBkColor;
            xStopPositionIX1 = "0.5";
            break;
         case 10012:
         case 10014:
         case 10016:
         case 10018:
            xColorRowIX0 = xColor;
            xColorRowIX1 = xBkColor;
            xColorRowIX2 = xColor;
            xStopPositionIX1 = "0.5";
            break;
         case 10020:
            xColorRowIX0 = xBkColor;
            xColorRowIX1 = xColor;
            xColorRowIX2 = xColor;
            xStopPositionIX1 = "1";
            break;
         default:
            xColorRowIX0 = xColor;
            xColorRowIX1 = xBkColor;
            xColorRowIX2 = xBkColor;
            xStopPositionIX1 = "1";
      }

      // толщина линии.
      double xLineWeight;
      // A width of -1 means the layer's line width is used.
      if( shape.lWidth == -1 )
         xLineWeight = mmToInch( xLayer.lWidth );
      else
         xLineWeight = mmToInch( shape.lWidth );
      xLineWeight *= xSchemeScale;

      // смещение центра фигуры
      double xPropCenterX = shape.TransProps == null ? 0 : shape.TransProps.CenterX;
      double xPropCenterY = shape.TransProps == null ? 0 : shape.TransProps.CenterY;

      double xPropScaleX = shape.TransProps == null ? 1 : shape.TransProps.ScaleX;
      double xPropScaleY = shape.TransProps == null ? 1 : shape.TransProps.ScaleY;

      // угол поворота фигуры в радианах
      double xAngle = -SchemeEngine.NormAngle( orgAngle ) * Math.PI / 180.0;

      // смещение центра фигуры с учетом масштаба
      double xLocPinXOffset = mmToInch( xPropCenterX ) * parentWidthCoeff * Math.abs( xPropScaleX );
      // Offset of the pin from the centre, in inches. It is scaled by the parent coefficient and
      // by the magnitude of the shape's scale, so a negative scale does not flip it.
      double xLocPinYOffset = mmToInch( xPropCenterY ) * parentHeightCoeff * Math.abs( xPropScaleY );

      // размеры фигуры
      double xWidth = 0, xHeight = 0;

      if( shape instanceof Rectangle )
      {
         double sideX = ( (Rectangle) shape ).SideX;

         if( shape instanceof Paragraph )
         {
            Paragraph para = ( (Paragraph) shape );
            sideX = Math.max( sideX, para.exportSidesX );
         }

         xWidth = sideX * Math.abs( xPropScaleX );
         xHeight = ( (Rectangle) shape ).SideY * Math.abs( xPropScaleY );
      }
      else
      {
         Sides sides = new Sides( pts );
         xWidth = sides.SideX;
         xHeight = sides.SideY;
      }

      // размеры в дюймах с учетом коэффициентов родителя
      xWidth = Math.abs( mmToInch( xWidth ) ) * parentWidthCoeff;
      xHeight = Math.abs( mmToInch( xHeight ) ) * parentHeightCoeff;

      // координаты локальной точки привязки
      double xLocPinX = xWidth / 2 - xLocPinXOffset;
      // The X offset is subtracted and the Y offset added because Y is flipped between scheme and
      // page coordinates, as the negated OrgY below shows.
      double xLocPinY = xHeight / 2 + xLocPinYOffset;

      // координаты точки привязки относительно родителя
      double xPinX = mmToInch( shape.OrgX ) * parentWidthCoeff + parentWidth / 2;
      // Pins are relative to the parent's centre, so half the parent size is added.
      double xPinY = mmToInch( -shape.OrgY ) * parentHeightCoeff + parentHeight / 2;

      if( shape instanceof Polyline &&
          (shape instanceof Region) == false &&
          (shape instanceof Polygon) == false &&
          shape.ParentGB != null &&
          shape.ParentGB instanceof Dimension &&
          (((Dimension) shape.ParentGB).DimType == 0 ||
          ((Dimension) shape.ParentGB).DimType == 1) )
      {
         // Dimension lines of type 0 and 1 are pinned at the midpoint of their first segment, so
         // pts must then hold at least two points. Unlike OrgY, these Y values are not negated.
         double xDimOrgX = ( pts[0] + pts[2] ) / 2;
         double xDimOrgY = ( pts[1] + pts[3] ) / 2;
         xPinX = mmToInch( xDimOrgX ) * parentWidthCoeff + parentWidth / 2;
         xPinY = mmToInch( xDimOrgY ) * parentHeightCoeff + parentHeight / 2;
      }

      // для вписанного атрибута привязка и размеры берутся от родителя
      if( shape instanceof Attribute )
      {
         Attribute att = (Attribute) shape;

         // An inscribed attribute takes the parent's pin and size. Its offsets are zeroed so that
         // no LocPin formula is written for it.
         if( att.Inscribe )
         {
            xLocPinX = xPinX;
            xLocPinY = xPinY;
            xLocPinXOffset = 0;
            xLocPinYOffset = 0;

            xWidth = parentWidth;
            xHeight = parentHeight;
         }
      }

      shapeStyle.locPinXOffsetN = xLocPinXOffset;
      shapeStyle.locPinYOffsetN = xLocPinYOffset;

      shapeStyle.pinXFStr = "";
      shapeStyle.pinYFStr = "";
      shapeStyle.widthFStr = "";
      shapeStyle.heightFStr = "";
      shapeStyle.locPinXFStr = " F=\"Width*0.5\"";
      shapeStyle.locPinYFStr = " F=\"Height*0.5\"";

      // A LocPin formula is written only when there is an offset and the size is not near zero, to
      // avoid dividing by almost zero. For example, LocPinX 0.5 in a width of 2 gives Width*0.25.
      // Otherwise the centre formula stays.
      if ( Math.abs( xLocPinXOffset ) > 0.000000000001 && xWidth > 0.00001 )
         shapeStyle.locPinXFStr = String.format( " F=\"Width*%s\"", getTrueFloatValStr( xLocPinX / xWidth ) );

      if ( Math.abs( xLocPinYOffset ) > 0.000000000001 && xHeight > 0.00001 )
         shapeStyle.locPinYFStr = String.format( " F=\"Height*%s\"", getTrueFloatValStr( xLocPinY / xHeight ) );

      // parentId 0 means there is no parent sheet. Otherwise pin and size are written as fractions
      // of the parent's size; e.g. PinX 1 in a parent 4 wide gives Width*0.25 of that sheet. A
      // parent side near zero leaves that axis without formulas.
      if ( parentId != 0 )
      {
         if ( parentWidth > 0.00001 )
         {
            shapeStyle.pinXFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xPinX / parentWidth ) );
            shapeStyle.widthFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xWidth / parentWidth ) );
         }

         if ( parentHeight > 0.00001 )
         {
            shapeStyle.pinYFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xPinY / parentHeight ) );
            shapeStyle.heightFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xHeight / parentHeight ) );
         }
      }

      // This must come after the parent formulas. When a connection point definition applies, its
      // stored pin and size formulas replace them, and a dynamic line also drops the LocPin
      // formulas.
      if ( getConnPointDef( shape, -1 ) )
      {
         shapeStyle.pinXFStr = _pinXStrDef;
         shapeStyle.pinYFStr = _pinYStrDef;

         if( _isDynamicLine )
         {
            shapeStyle.locPinXFStr = "";
            shapeStyle.locPinYFStr = "";
         }

         shapeStyle.widthFStr = _widthStrDef;
         shapeStyle.heightFStr = _heightStrDef;
      }

      // Numeric values are kept alongside their formatted strings.
      shapeStyle.pinXN = xPinX;
      shapeStyle.pinYN = xPinY;
      shapeStyle.locPinXN = xLocPinX;
      shapeStyle.locPinYN = xLocPinY;
      shapeStyle.widthN = xWidth;
      shapeStyle.heightN = xHeight;

      shapeStyle.pinX = getTrueFloatValStr( xPinX );
      shapeStyle.pinY = getTrueFloatValStr( xPinY );
      shapeStyle.width = getTrueFloatValStr( xWidth );
      shapeStyle.height = getTrueFloatValStr( xHeight );
      shapeStyle.locPinX = getTrueFloatValStr( xLocPinX );
      shapeStyle.locPinY = getTrueFloatValStr( xLocPinY );
      // xAngle is the normalized angle, negated and converted to radians.
      shapeStyle.angle = getTrueFloatValStr( xAngle );

      shapeStyle.color = getColorCode( xColor );
      shapeStyle.bkColor = getColorCode( xBkColor );
      shapeStyle.pColor = getColorCode( xPColor );
      shapeStyle.fontColor = getColorCode( xFontColor );
      shapeStyle.lineWeight = getTrueFloatValStr( xLineWeight );
      shapeStyle.linePattern = String.valueOf( xLinePattern );
      shapeStyle.lineCap = xLineCap;

      shapeStyle.fillPattern = String.valueOf( xFillPattern );
      shapeStyle.fillGradientDir = String.valueOf( xFillGradientDir );
      shapeStyle.fillGradientAngle = getTrueFloatValStr( xFillGradientAngle );
      shapeStyle.fillGradientEnabled = String.valueOf( xFillGradientEnabled );
      shapeStyle.colorRowIX0 = getColorCode( xColorRowIX0 );
      shapeStyle.colorRowIX1 = getColorCode( xColorRowIX1 );
      shapeStyle.stopPositionIX1 = xStopPositionIX1;
      shapeStyle.colorRowIX2 = getColorCode( xColorRowIX2 );
      shapeStyle.noFill = String.valueOf( xNoFill );
   }
}
