package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.AttributeDef;
import inform.agent.schemes.BaseShape;
import inform.agent.schemes.GradientPattern;
import inform.agent.schemes.Image;
import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Polyline;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Класс предоставляет методы для преобразования стилей графических объектов
 * встроенного формата в стили графических объектов формата odg и наоборот.
 *
 */
public class OdgStyleGraphicsProperties extends OdgProperties {

    /**
     * Конструктор для создания представления стилей для графического объекта
     * фигуры, полученные из схемы и конвертированные в стили формата odg.
     * Коэффициент преобразования стилей по умолчанию равен единице.
     *
     * @param shape фигура, стили которой преобразуются
     * @param layer слой, свойства которого являются родительскими для стилей, в
     * части параметров, где стили фигуры имеют начение по умолчанию
     */
    public OdgStyleGraphicsProperties(BaseShape shape, PhxLayer layer) {
        // Scale 1 leaves margins, widths and arrow sizes unscaled.
        this(shape, layer, 1);
    }

    /**
     * Конструктор для создания представления стилей для графического объекта
     * фигуры, полученные из схемы и конвертированные в стили формата odg
     *
     * @param shape фигура, стили которой преобразуются
     * @param layer слой, свойства которого являются родительскими для стилей, в
     * части параметров, где стили фигуры имеют начение по умолчанию
     * @param scale коэффициент преобразования стилей фигур из встроенного
     * формата в формат odg
     */
    public OdgStyleGraphicsProperties(BaseShape shape, PhxLayer layer, double scale) {
        // These defaults are odg values that stand when neither the shape nor the layer supplies
        // one. Later steps overwrite them.
        this.shape = shape;
        boolean isShowbackground = true;

        styles.put("draw:fill-color", "#ffffff");
        styles.put("svg:stroke-color", "#000000");
        styles.put("svg:stroke-linecap", "butt");
        styles.put("svg:stroke-width", "0cm");
        styles.put("svg:stroke-opacity", "100%");
        styles.put("draw:opacity", "100%");
        styles.put("draw:image-opacity", "100%");
        styles.put("draw:marker-start-width", "0.2cm");
        styles.put("draw:marker-end-width", "0.2cm");
        styles.put("draw:marker-start", "");
        styles.put("draw:marker-end", "");
        styles.put("draw:textarea-vertical-align", "top");
        styles.put("draw:textarea-horizontal-align", "left");
        styles.put("draw:line-distance", "0cm");
        styles.put("draw:start-guide", "0cm");
        styles.put("draw:end-guide", "0cm");
        styles.put("draw:auto-grow-width", "false");
        styles.put("draw:auto-grow-height", "false");
        styles.put("draw:fill", "solid");
        styles.put("draw:stroke", "solid");

        // Images get no fill and no stroke and skip all steps below, so the shape and the layer
        // are left unchanged.
        if (shape instanceof Image) {
            styles.replace("draw:fill", "none");
            styles.replace("draw:stroke", "none");
            return;
        }

        if (shape instanceof Paragraph) {
            Paragraph paragraph = (Paragraph)shape;

            isShowbackground = paragraph.ShowBackground;

            // 0 keeps the default "top", and codes other than 1 and 2 also give "top".
            if (paragraph.VertAlign != 0) {
                String vertAlign;
                switch (paragraph.VertAlign) {
                    case 1:
                        vertAlign = "bottom";
                        break;
                    case 2:
                        vertAlign = "middle";
                        break;
                    default:
                        vertAlign = "top";
                        break;
                }
                styles.put("draw:textarea-vertical-align", vertAlign);
            }

            // 0 keeps the default "left", and codes other than 1 and 2 also give "left".
            if (paragraph.Align != 0) {
                String horzAlign;
                switch (paragraph.Align) {
                    case 1:
                        horzAlign = "right";
                        break;
                    case 2:
                        horzAlign = "center";
                        break;
                    default:
                        horzAlign = "left";
                        break;
                }
                styles.put("draw:textarea-horizontal-align", horzAlign);
            }

            // AutoSize only turns on width growth; height growth stays "false".
            if (paragraph.AutoSize) {
                styles.put("draw:auto-grow-width", "true");
            }

            // min-height is taken from SideY without scale, while the paddings below are scaled.
            // min-width is fixed.
            double sideY = paragraph.SideY; // высота описания в см
            styles.put("fo:min-width", "2.54cm");
            styles.put("fo:min-height", OdgUtils.asStringWithCentimeter(sideY));

            styles.put("fo:padding-top", OdgUtils.asStringWithCentimeter(paragraph.TopMargin * scale)); // верх
            styles.put("fo:padding-bottom", OdgUtils.asStringWithCentimeter(paragraph.BottomMargin * scale)); // низ
            styles.put("fo:padding-left", OdgUtils.asStringWithCentimeter(paragraph.LeftMargin * scale)); // слева
            styles.put("fo:padding-right", OdgUtils.asStringWithCentimeter(paragraph.RightMargin * scale)); // справа
        }

        if (shape instanceof Polyline) {
            Polyline polyline = (Polyline)shape;

            if (polyline.StartVisArrowType != 0) {
                String drawMarkerStart = markerOut(polyline.StartVisArrowType);
                styles.put("draw:marker-start", drawMarkerStart);
            }
            if (polyline.EndVisArrowType != 0) {
                String drawMarkerEnd = markerOut(polyline.EndVisArrowType);
                styles.put("draw:marker-end", drawMarkerEnd);
            }

            if (polyline.StartVisArrowSize != 0.0) {
                // The size is multiplied in place, so the polyline keeps the scaled value after
                // this constructor returns, and another pass over the same object multiplies it
                // again (2 at scale 2 becomes 4, then 8).
                polyline.StartVisArrowSize *= scale;
                styles.put("draw:marker-start-width", OdgUtils.asStringWithCentimeter(polyline.StartVisArrowSize));
            }
            if (polyline.EndVisArrowSize != 0.0) {
                polyline.EndVisArrowSize *= scale;
                styles.put("draw:marker-end-width", OdgUtils.asStringWithCentimeter(polyline.EndVisArrowSize));
            }
        }

        // Фоновый цвет
        if (!isShowbackground) {
            // When the background is hidden, colors are cleared on the shape and on a copy of the
            // layer before the fallback steps below, so those steps find nothing to inherit. The
            // passed layer, shared with other shapes, keeps its values. An AttributeDef also gets
            // BrushPattern 1, so the fill step below writes "none".
            if (shape instanceof AttributeDef) {
                shape.BrushPattern = 1;
            }
            shape.BkColor = null;
            shape.pColor = null;
            shape.bColor = null;

            PhxLayer hidden = new PhxLayer();
            hidden.lWidth = layer.lWidth;
            hidden.BrushPattern = layer.BrushPattern;
            layer = hidden;
            layer.BkColor = null;
            layer.pColor = null;
            layer.bColor = null;
            layer.Transparent = 0;
            layer.TransparentBorder = 0;
            layer.PenPattern = -1;

            styles.put("draw:stroke", "none"); // для исключения контура
        }

        // The shape's own color wins. Otherwise the layer color is copied into the shape, so the
        // shape then holds the color in effect. A paragraph with neither color gets no fill, while
        // other shapes keep the default white fill-color.
        if (shape.bColor != null) { // основной цвет фигуры или текста имеет приоритет
            styles.put("draw:fill-color", OdgUtils.getColor(shape.bColor));
        } else if (layer.bColor != null) { // теперь цвета слоя
            shape.bColor = layer.bColor;
            styles.put("draw:fill-color", OdgUtils.getColor(shape.bColor));
        } else if (shape instanceof Paragraph) {
            styles.put("draw:fill", "none"); // отсутствует цвет заливки
        }

        if (shape.pColor != null) {
            styles.put("svg:stroke-color", OdgUtils.getColor(shape.pColor));
        } else if (layer.pColor != null) {
            shape.pColor = layer.pColor;
            styles.put("svg:stroke-color", OdgUtils.getColor(shape.pColor));
        }

        // BkColor is only inherited here and is never written to the styles.
        if (shape.BkColor == null && layer.BkColor != null) {
            shape.BkColor = layer.BkColor;
        } // вспомогательный цвет фигуры пока не используется

        // Толщина контура
        if (shape.lWidth != -1.0) {
            // -1.0 means unset, and when both shape and layer are -1.0 the width stays "0cm".
            // Width is multiplied by scale, for example 0.5 at scale 2 gives 1.0.
            styles.put("svg:stroke-width", OdgUtils.asStringWithCentimeter(shape.lWidth * scale));
        } else if (layer.lWidth != -1.0) {
            shape.lWidth = layer.lWidth;
            styles.put("svg:stroke-width", OdgUtils.asStringWithCentimeter(shape.lWidth * scale));
        }

        // Форма концов линии
        if (shape.LineCap != 0) {
            // Codes other than 1 and 2 keep the default "butt".
            switch (shape.LineCap) {
                case 1:
                    styles.put("svg:stroke-linecap", "round");
                    break;
                case 2:
                    styles.put("svg:stroke-linecap", "square");
                    break;
            }
        }

        // Прозрачность заливки
        if ((shape.Transparent == 255) || (layer.Transparent == 255)) {// если фигура полностью прозрачна, то нет заливки
            // 255 on either the shape or the layer means fully transparent and drops the fill,
            // even if the other side has its own value. Otherwise a shape value of 0 takes the
            // layer's value, so a shape cannot force 0 over a nonzero layer value.
            styles.put("draw:fill", "none");
        } else {
            if (shape.Transparent == 0) {
                styles.put("draw:opacity", OdgUtils.asStringWithPercent(layer.Transparent));
            } else {
                styles.put("draw:opacity", OdgUtils.asStringWithPercent(shape.Transparent));
            }
        }

        // Прозрачность контура
        if (shape.TransparentBorder == 0) {
            // The border uses the same fallback: a shape value of 0 takes the layer's value.
            styles.put("svg:stroke-opacity", OdgUtils.asStringWithPercent(layer.TransparentBorder));
        } else {
            styles.put("svg:stroke-opacity", OdgUtils.asStringWithPercent(shape.TransparentBorder));
        }

        // Вид контура
        if (shape.PenPattern != -1 || layer.PenPattern != -1) {
            // -1 means unset. When both are -1 the stroke stays as set earlier: "solid", or "none"
            // if the background is hidden. Codes outside 0 to 5 give "dash" with no
            // draw:stroke-dash.
            if (shape.PenPattern == -1) {
                shape.PenPattern = layer.PenPattern;
            }
            switch (shape.PenPattern) {
                case 0: // PSSolid
                    styles.put("draw:stroke", "solid");
                    break;
                case 5: // нет контура
                    styles.put("draw:stroke", "none");
                    break;
                default:
                    styles.put("draw:stroke", "dash");
                    switch (shape.PenPattern) {
                        case 1: // PSDash
                            styles.put("draw:stroke-dash", "Dash");
                            break;
                        case 2: // PSDot
                            styles.put("draw:stroke-dash", "Dot");
                            break;
                        case 3: // PSDashDot
                            styles.put("draw:stroke-dash", "Dash_20_Dot");
                            break;
                        case 4: // PSDashDotDot
                            styles.put("draw:stroke-dash", "Dash_20_Dot_20_Dot");
                            break;
                    }
                    break;
            }
        }

        // Вид заливки
        if (shape.BrushPattern == -1) {
            // A pattern of -1 means inherit from the layer. Layer 0 leaves the solid fill-color
            // chosen above, layer -1 changes nothing, and any other layer code is copied into the
            // shape.
            if (layer.BrushPattern == 1) { // если brushPattern родительского слоя 1, то фигура будет не закрашена
                styles.put("draw:fill", "none");
            } else if (layer.BrushPattern != 0) {
                shape.BrushPattern = layer.BrushPattern;
                checkGradient(shape);
            }
        } else if (shape.BrushPattern == 1) { // если у фигуры brushPattern 1, то фоновый цвет будет отсутствовать
            styles.put("draw:fill", "none");
        } else if (shape.BrushPattern != -1 && layer.BrushPattern != -1) {
            if (shape.BrushPattern != 0 || layer.BrushPattern != 0) {
                checkGradient(shape);
            }
        }
    }

    /**
     * Конструктор для создания представления стилей для графического объекта
     * фигуры, полученные из файла odg и конвертированные во внутреннее
     * представление стилей графычесских объектов для дальнейешй генерации файла
     * схемы
     * @param element узел стилей для графической фигуры файла odg
     */
    public OdgStyleGraphicsProperties(Element element) {
        // Unlike the other constructor, these defaults are already internal codes and numbers, not
        // odg strings. They stand whenever the element lacks the attribute.
        styles.put("draw:fill-color", "#729fcf");
        styles.put("svg:stroke-color", "#3465a4");
        styles.put("svg:stroke-linecap", "1");
        styles.put("svg:stroke-width", "0");
        styles.put("svg:stroke-opacity", "0");
        styles.put("draw:opacity", "0");
        styles.put("draw:stroke", "0");
        styles.put("draw:image-opacity", "0");
        styles.put("draw:marker-start-width", "0.2");
        styles.put("draw:marker-end-width", "0.2");
        styles.put("draw:marker-start", "0");
        styles.put("draw:marker-end", "0");
        styles.put("draw:textarea-vertical-align", "0");
        styles.put("draw:textarea-horizontal-align", "-1");
        styles.put("draw:line-distance", "0");
        styles.put("draw:start-guide", "0");
        styles.put("draw:end-guide", "0");
        styles.put("fo:padding-top", "1.25");
        styles.put("fo:padding-bottom", "1.25");
        styles.put("fo:padding-left", "2.5");
        styles.put("fo:padding-right", "2.5");

        // цвет заливки
        if (element.hasAttribute("draw:fill-color")) {
            styles.put("draw:fill-color", element.getAttribute("draw:fill-color"));
        }

        // цвет структуры/контура
        if (element.hasAttribute("svg:stroke-color")) {
            styles.put("svg:stroke-color", element.getAttribute("svg:stroke-color"));
        }

        // тип заливки
        if (element.hasAttribute("draw:fill")) {
            String drawFill = element.getAttribute("draw:fill");
            styles.put("draw:fill", drawFill);
            if (drawFill.equals("gradient")) {
                // The gradient name is copied only when the fill is "gradient".
                styles.put("draw:fill-gradient-name", element.getAttribute("draw:fill-gradient-name"));
            }
        }

        // прозрачность контура
        if (element.hasAttribute("svg:stroke-opacity")) {
            String stroke_opacity = element.getAttribute("svg:stroke-opacity");
            // The opacity percent becomes a transparency on 0 to 255. A parsed 100 gives 0, 0
            // gives 255, and 50 gives 127 after the int cast truncates 127.5.
            int transparent = (int)(255.0 * (100.0 - OdgUtils.parsePercentValue(stroke_opacity)) / 100.0);
            styles.put("svg:stroke-opacity", String.valueOf(transparent));
        }

        // прозрачность
        if (element.hasAttribute("draw:opacity")) {
            String draw_opacity = element.getAttribute("draw:opacity");
            // Same percent-to-transparency rule as the stroke opacity.
            int transparent = (int)(255.0 * (100.0 - OdgUtils.parsePercentValue(draw_opacity)) / 100.0);
            styles.put("draw:opacity", String.valueOf(transparent));
        }

        // толщина линии
        if (element.hasAttribute("svg:stroke-width")) {
            String stroke_width = element.getAttribute("svg:stroke-width");
            // The parsed size is multiplied by 10 and written with String.valueOf, so a parsed
            // 0.05 becomes "0.5".
            String lWidth = String.valueOf(OdgUtils.parseSizeValue(stroke_width) * 10);
            styles.put("svg:stroke-width", lWidth);
        }

        // форма концов линии
        if (element.hasAttribute("svg:stroke-linecap")) {
            String stroke_linecap = element.getAttribute("svg:stroke-linecap");
            int lineCap;
            if (stroke_linecap.equals("round")) {
                lineCap = 1;
            } else if (stroke_linecap.equals("square")) {
                lineCap = 2;
            } else {
                lineCap = 0;
            }
            styles.put("svg:stroke-linecap", String.valueOf(lineCap));
        }

        // тип линии
        if (element.hasAttribute("draw:stroke")) {
            String drawStroke = element.getAttribute("draw:stroke");
            // "solid" and any unrecognized value give 0. Under "dash", an unrecognized dash name
            // gives 1.
            int penPattern = 0;
            switch (drawStroke) {
                case "solid":
                    break;
                case "none":
                    penPattern = 5;
                    break;
                case "dash":
                    String drawDash = element.getAttribute("draw:stroke-dash");
                    switch (drawDash) {
                        case "Dash_20_Dot":
                        case "Double_20_Dash_20_Dot":
                            penPattern = 3;
                            break;
                        case "Dot":
                        case "Long_20_Dot":
                            penPattern = 2;
                            break;
                        case "Dash_20_Dot_20_Dot":
                            penPattern = 4;
                            break;
                        default:
                            penPattern = 1;
                            break;
                    }
                    break;
            }
            styles.put("draw:stroke", String.valueOf(penPattern));
        }

        // начальная точка линии
        if (element.hasAttribute("draw:marker-start")) {
            String markerStart = element.getAttribute("draw:marker-start");
            // Several odg names share one code, and unknown names give 17, which the int overload
            // writes back as "". Because of this, a round trip does not always restore the
            // original name.
            int code = markerOut(markerStart);
            styles.put("draw:marker-start", String.valueOf(code));
        }

        // конечная точка линии
        if (element.hasAttribute("draw:marker-end")) {
            String markerEnd = element.getAttribute("draw:marker-end");
            int code = markerOut(markerEnd);
            styles.put("draw:marker-end", String.valueOf(code));
        }

        // размер начальной точки линии
        if (element.hasAttribute("draw:marker-start-width")) {
            String startWidth = element.getAttribute("draw:marker-start-width");
            styles.put("draw:marker-start-width", markerWidthOut(startWidth));
        }

        // размер конечной точки линии
        if (element.hasAttribute("draw:marker-end-width")) {
            String endWidth = element.getAttribute("draw:marker-end-width");
            styles.put("draw:marker-end-width", markerWidthOut(endWidth));
        }

        // относительное вертикальное вырвнивание текста
        if (element.hasAttribute("draw:textarea-vertical-align")) {
            String vertAlign = element.getAttribute("draw:textarea-vertical-align");
            // Unknown vertical values give 0, while unknown horizontal values below give -1,
            // matching that attribute's default.
            int code = 0;
            switch (vertAlign) {
                case "bottom":
                    code = 1;
                    break;
                case "middle":
                    code = 2;
                    break;
                default:
                    break;
            }
            styles.put("draw:textarea-vertical-align", String.valueOf(code));
        }

        // относительное горизонтальное вырвнивание текста
        if (element.hasAttribute("draw:textarea-horizontal-align")) {
            String horzAlign = element.getAttribute("draw:textarea-horizontal-align");
            // Only "right", "center" and "left" give 1, 2 and 0. Anything else gives -1.
            int code = 0;
            switch (horzAlign) {
                case "right":
                    code = 1;
                    break;
                case "center":
                    code = 2;
                    break;
                case "left":
                    code = 0;
                    break;
                default:
                    code = -1;
                    break;
            }
            styles.put("draw:textarea-horizontal-align", String.valueOf(code));
        }

        // прозрачность изображения
        if (element.hasAttribute("draw:image-opacity")) {
            String imgTransary = element.getAttribute("draw:image-opacity");
            // Same percent-to-transparency rule: a parsed 80 gives 51.
            int imageTransparenc = (int)(255.0 * (100.0 - OdgUtils.parsePercentValue(imgTransary)) / 100.0);
            styles.put("draw:image-opacity", String.valueOf(imageTransparenc));
        }

        // расстояние между линиями
        if (element.hasAttribute("draw:line-distance")) {
            String line_dist = element.getAttribute("draw:line-distance");
            // Same ×10 rule as the stroke width.
            String lineDist = String.valueOf(OdgUtils.parseSizeValue(line_dist) * 10);
            styles.put("draw:line-distance", lineDist);
        }

        // начальное направление меры
        if (element.hasAttribute("draw:start-guide")) {
            String start_guide = element.getAttribute("draw:start-guide");
            String startGuide = String.valueOf(OdgUtils.parseSizeValue(start_guide) * 10);
            styles.put("draw:start-guide", startGuide);
        }

        // конечное направление меры
        if (element.hasAttribute("draw:end-guide")) {
            String end_guide = element.getAttribute("draw:end-guide");
            String endGuide = String.valueOf(OdgUtils.parseSizeValue(end_guide) * 10);
            styles.put("draw:end-guide", endGuide);
        }

        // верх
        if (element.hasAttribute("fo:padding-top")) {
            String top_padding = element.getAttribute("fo:padding-top");
            String topPadding = String.valueOf(OdgUtils.parseSizeValue(top_padding) * 10);
            styles.put("fo:padding-top", topPadding);
        }

        // низ
        if (element.hasAttribute("fo:padding-bottom")) {
            String bottom_padding = element.getAttribute("fo:padding-bottom");
            String bottomPadding = String.valueOf(OdgUtils.parseSizeValue(bottom_padding) * 10);
            styles.put("fo:padding-bottom", bottomPadding);
        }

        // слева
        if (element.hasAttribute("fo:padding-left")) {
            String left_padding = element.getAttribute("fo:padding-left");
            String leftPadding = String.valueOf(OdgUtils.parseSizeValue(left_padding) * 10);
            styles.put("fo:padding-left", leftPadding);
        }

        // справа
        if (element.hasAttribute("fo:padding-right")) {
            String right_padding = element.getAttribute("fo:padding-right");
            String rightPadding = String.valueOf(OdgUtils.parseSizeValue(right_padding) * 10);
            styles.put("fo:padding-right", rightPadding);
        }
    }

    /**
     * Метод для преобразования атрибута точки соединительной линии из файла .odg
     * во внутреннее представление
     *
     * @param style атрибут в файле .odg
     * @return код во внутреннем представлении
     */
    private int markerOut(String style) {
        // The empty name gives 0, and any name without a case gives 17.
        int drawMarker = 0;
        switch (style) {
            case "":
                break;
            case "Triangle_20_unfilled":
                drawMarker = 1;
                break;
            case "Arrow":
                drawMarker = 3;
                break;
            case "Line_20_short":
            case "Dimension_20_Line":
                drawMarker = 5;
                break;
            case "Circle":
            case "Half_20_Circle":
                drawMarker = 7;
                break;
            case "Circle_20_unfilled":
            case "Half_20_Circle_20_unfilled":
                drawMarker = 8;
                break;
            case "Dimension_20_Lines":
                drawMarker = 9;
                break;
            case "Square":
                drawMarker = 10;
                break;
            case "Square_20_unfilled":
                drawMarker = 11;
                break;
            case "Reversed_20_Arrow":
                drawMarker = 12;
                break;
            case "Arrowheads_20_18":
                drawMarker = 18;
                break;
            case "CF_20_One":
                drawMarker = 19;
                break;
            case "CF_20_Many":
                drawMarker = 20;
                break;
            case "Square_20_45":
            case "Diamond":
                drawMarker = 21;
                break;
            case "Square_20_45_20_unfilled":
            case "Diamond_20_unfilled":
                drawMarker = 22;
                break;
            case "CF_20_Only_20_One":
                drawMarker = 25;
                break;
            case "CF_20_Zero_20_One":
                drawMarker = 26;
                break;
            case "CF_20_Zero_20_Many":
                drawMarker = 27;
                break;
            case "CF_20_Many_20_One":
                drawMarker = 28;
                break;
            default:
                drawMarker = 17;
                break;
        }
        return drawMarker;
    }

    /**
     * Метод для преобразования атрибута точки соединительной линии во
     * внутреннем представлении в файл .odg
     *
     * @param type атрибут во внутреннем представлении
     * @return атрибут в файле .odg
     */
    private String markerOut(int type) {
        // Each code yields one name, so for a shared code the name chosen here wins on export: 5
        // gives "Dimension_20_Line" and 7 gives "Circle". Codes without a case, such as 17, give
        // "".
        String drawMarker;
        switch (type) {
            case 0:
                drawMarker = "";
                break;
            case 1:
                drawMarker = "Triangle_20_unfilled";
                break;
            case 3:
                drawMarker = "Arrow";
                break;
            case 5:
                drawMarker = "Dimension_20_Line";
                break;
            case 7:
                drawMarker = "Circle";
                break;
            case 8:
                drawMarker = "Circle_20_unfilled";
                break;
            case 9:
                drawMarker = "Dimension_20_Lines";
                break;
            case 10:
                drawMarker = "Square";
                break;
            case 11:
                drawMarker = "Square_20_unfilled";
                break;
            case 12:
                drawMarker = "Reversed_20_Arrow";
                break;
            case 18:
                drawMarker = "Arrowheads_20_18";
                break;
            case 19:
                drawMarker = "CF_20_One";
                break;
            case 20:
                drawMarker = "CF_20_Many";
                break;
            case 21:
                drawMarker = "Square_20_45";
                break;
            case 22:
                drawMarker = "Square_20_45_20_unfilled";
                break;
            case 25:
                drawMarker = "CF_20_Only_20_One";
                break;
            case 26:
                drawMarker = "CF_20_Zero_20_One";
                break;
            case 27:
                drawMarker = "CF_20_Zero_20_Many";
                break;
            case 28:
                drawMarker = "CF_20_Many_20_One";
                break;
            default:
                drawMarker = "";
                break;
        }
        return drawMarker;
    }

    /**
     * Метод для преобразования атрибута размера точки соединительной линии из
     * файла .odg во внутреннее представление
     *
     * @param value атрибут размера точки соединительной линии в файле .odg
     * @return размер точки во внутреннем представлении
     */
    private String markerWidthOut(String value) {
        // An empty value falls back to "0.2", the same as the constructor default. Other values
        // follow the ×10 rule.
        return value.equals("") ? "0.2"
                : String.valueOf(OdgUtils.parseSizeValue(value) * 10);
    }

    /**
     * Метод проверяет, содержится ли в экземпляре класса стиль оформления
     * графического объекта фигуры по параметру в виде ключа
     *
     * @param attr ключ, по которому может находиться хранимый стиль
     * @return true, если ключ найден в классе и false, если ключ не найден
     */
    public boolean hasAttributes(String attr) {
        // Only the key is checked. A key stored with an empty value, such as the default
        // draw:marker-start, still counts as present.
        boolean has = false;
        Set<Map.Entry<String, String>> set = styles.entrySet();
        for (Map.Entry<String, String> entry : set) {
            String key = entry.getKey();
            if (key.equals(attr)) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Метод проверяет наличие заданного типа в массиве допустимых типов
     * градиентов
     *
     * @param typePattern тип градиента
     * @return true, если тип градиента принадлежит к допустимому и false, если
     * не принадлежит
     */
    public boolean isGradientPattern(int typePattern) {
        boolean isGradient = false;
        // The code counts as a gradient when it equals getValue() of any GradientPattern constant.
        GradientPattern[] gpArr = GradientPattern.values();
        for (GradientPattern pattern : gpArr) {
            if (typePattern == pattern.getValue()) {
                isGradient = true;
                break;
            }
        }
        return isGradient;
    }

    /**
     * Метод для установки гардиентного или простого цвета заливки на основе
     * стилей оформляемой фигуры
     *
     * @param shape оформляемая фигура
     */
    public void checkGradient(BaseShape shape) {
        // Gradient codes set the fill to "gradient". Code 0 rewrites fill-color from shape.bColor,
        // which by now may hold the inherited layer color. Any other code changes nothing.
        if (isGradientPattern(shape.BrushPattern)) {
            styles.put("draw:fill", "gradient"); // gradient - заливка градиентом из графического формата
        } else if (shape.BrushPattern == 0) {
            styles.put("draw:fill-color", OdgUtils.getColor(shape.bColor)); // настраиваем цвет заливки только в том случае,если она сплошная
        }
    }
}
