package inform.agent.schemes;

import static java.lang.Math.PI;
import static java.lang.Math.abs;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {
    private final Scheme _scheme;

    private ZipOutputStream _zipOutputStream = null;
    private double _currentHeadingId = 0;               // идентификатор шапки для текущего фрейма
    private byte _currentHeadingEdge = 0;               // край шапки для текущего фрейма
    private boolean _useMasterPart = false;             // режим использования таблицы мастеров в качестве источника графических данных схемы
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;                        // счётчик фигур в VSDX
    private int _pageMasterDefID = 0;
    /**
     * When true, writeContainer emits no XML and only records container IDs against sheet numbers.
     */
    private boolean _relationshipTestMode = false;
    PhxGraphicInsert _curInsert = null;

    private final StringBuilder _docPropsCustomTemplate = new StringBuilder();
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();
    private final StringBuilder _relsRelsTemplate = new StringBuilder();
    private final StringBuilder _visioDocumentTemplate = new StringBuilder();
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    private void writeContainer(Container container, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if(_relationshipTestMode) {
            // Recording happens before the empty check, so in the ID-collection pass every
            // container, even an empty one, gets an entry mapping its ID to the current
            // _shapeCount. The writing pass emits these numbers as Sheet references, so they are
            // only correct if both passes number shapes identically.
            _relationshipHashTable.put(container.ID, _shapeCount);
        }
        if((container.Objects == null) || container.Objects.isEmpty()) return;

        HashSet<Integer> xHash = new HashSet<>();
        int xLayerIndex = getLayerIndex(container);
        StringBuilder xLayerMemberStr = new StringBuilder();
        if(!_relationshipTestMode) xLayerMemberStr.append(xLayerIndex);

        // Layer lookup falls back from the container's layer to the current insert's layer, then
        // to the cosmetic layer. If none is found, the container and all its children are skipped.
        // The log line is suppressed in the ID-collection pass so it appears once.
        SchemeObject xObj = _scheme.layerById(container.LayerID);
        if(xObj == null) {
            if(_curInsert != null) {
                xObj = _scheme.layerById(_curInsert.LayerID);
            } else {
                xObj = getCosmeticLayer();
            }
            if(xObj == null) {
                if(!_relationshipTestMode) Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
                return;
            }
        }

        BaseGraphic xBG = xObj.BG;
        if(!_relationshipTestMode) {
            if (!_useMasterPart && (xBG != null) && (xBG instanceof PhxLayer)) {
                xHash.add(xLayerIndex);
                fillLayerMemberStr(container, xHash, xLayerMemberStr);
            }
        }

        double xAngle = 0;
        double xCenterX = 0, xCenterY = 0;
        double xScaleX = 0, xScaleY = 0;
        double xSizeX = 0, xSizeY = 0;
        String xCustomTagsContent = null;

        // параметры для выравнивания схемы внутри объекта
        double xLocPinXOffset = 0, xLocPinYOffset = 0;
        double xWidth = 0, xHeight = 0;
        double xLocPinX = 0, xLocPinY = 0;
        double xPinX = 0, xPinY = 0;

        // строки с функциями, описывающими зависимости величин VSDX друг от друга
        String xPinXFStr = null, xPinYFStr = null;
        String xWidthFStr = null, xHeightFStr = null;
        String xLocPinXFStr = null, xLocPinYFStr = null;
        String xFlipXStr = null, xFlipYStr = null;

        if(!_relationshipTestMode) {
            // извлечение данных из фигуры и перевод угла в радианы
            xAngle = -SchemeEngine.NormAngle(container.TransProps == null ? 0 : container.TransProps.Angle) * PI / 180;
            xCenterX = container.TransProps == null ? 0 : container.TransProps.CenterX;
            xCenterY = container.TransProps == null ? 0 : container.TransProps.CenterY;
            xScaleX = container.TransProps == null ? 1 : container.TransProps.ScaleX;
            xScaleY = container.TransProps == null ? 1 : container.TransProps.ScaleY;
            xSizeX = abs(container.MaxPtX - container.MinPtX);
            xSizeY = abs(container.MaxPtY - container.MinPtY);
            StringBuilder containerRelationship = new StringBuilder();
            containerRelationship.append("<Cell V=\"15\" N=\"ShapePlaceStyle\"/>");
            if (container.AsList) {
                containerRelationship.append("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(2");
            } else {
                containerRelationship.append("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(1");
            }

            // запись данных контейнеров
            boolean isRelationship = false;
            // Each object recorded in the ID-collection pass whose graphic lies in this container
            // adds a Sheet.N!SheetRef() term, where N is the number recorded for that object. If
            // nothing matches, the Relationships cell is dropped and only the container cells are
            // written.
            Iterator<DoubleIntegerMap.Cursor> it = _relationshipHashTable.iterator();
            while (it.hasNext()) {
                DoubleIntegerMap.Cursor cursor = it.next();
                SchemeObject obj = _scheme.getObjectSilent(cursor.key);
                if (obj != null && obj.BG != null && obj.BG.ContainerID == container.ID) {
                    isRelationship = true;
                    containerRelationship.append(String.format(",Sheet.%d!SheetRef()", cursor.value));
                }
            }
            // Comma-separated category lists become semicolon-separated, and an empty value falls
            // back to a fixed default. Argument order must match the placeholders of the chosen
            // template.
            String containerContent = container.AsList ?
                    String.format
                            (
                                    getListTemplate(),
                                    getTrueFloatValStr(mmToInch(container.Margin)),
                                    container.AutomaticResize,
                                    container.Locked ? 1 : 0,
                                    container.ListAlignment,
                                    container.ListDirection,
                                    Strings.isVoid(container.Categories) ? "ContainerStyleDefaults" : container.Categories.replace(",", ";"),
                                    Strings.isVoid(container.ListRequiredCategories) ? "0" : container.ListRequiredCategories.replace(",", ";"),
                                    Strings.isVoid(container.ListExcludedCategories) ? "DoNotContain" : container.ListExcludedCategories.replace(",", ";")
                            ) :
                    String.format
                            (
                                    getContainerTemplate(),
                                    getTrueFloatValStr(mmToInch(container.Margin)),
                                    container.AutomaticResize,
                                    container.Locked ? 1 : 0,
                                    Strings.isVoid(container.Categories) ? "ContainerStyleDefaults" : container.Categories.replace(",", ";"),
                                    Strings.isVoid(container.RequiredCategories) ? "0" : container.RequiredCategories.replace(",", ";"),
                                    Strings.isVoid(container.ExcludedCategories) ? "DoNotContain" : container.ExcludedCategories.replace(",", ";")
                            );
            // Closes SUM(, DEPENDSON( and the F attribute. The leading 2 or 1 argument chosen
            // above separates a list from a plain container.
            containerRelationship.append("))\"/>");
            if (isRelationship) {
                containerRelationship.append(containerContent);
                xCustomTagsContent = containerRelationship.toString();
            } else {
                xCustomTagsContent = containerContent;
            }

            // задание смещения точки привязки от центра габаритов объекта в дюймах
            xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * abs(xScaleX);
            xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * abs(xScaleY);

            // вычисление размеров габаритной рамки в дюймах
            xWidth = abs(mmToInch(xSizeX)) * parentWidthCoeff * abs(xScaleX);
            xHeight = abs(mmToInch(xSizeY)) * parentHeightCoeff * abs(xScaleY);

            // задание смещения от левого нижнего угла фигуры до точки привязки в дюймах
            xLocPinX = xWidth / 2 - xLocPinXOffset;
            xLocPinY = xHeight / 2 + xLocPinYOffset;

            // вычисление положения фигуры в дюймах
            xPinX = mmToInch(container.OrgX) * parentWidthCoeff + parentWidth / 2;
            xPinY = mmToInch(-container.OrgY) * parentHeightCoeff + parentHeight / 2;

            // значения по умолчанию для строк с функциями
            xPinXFStr = "";
            xPinYFStr = "";
            xWidthFStr = "";
            xHeightFStr = "";
            xLocPinXFStr = " F=\"Width*0.5\"";
            xLocPinYFStr = " F=\"Height*0.5\"";

            // задание функций для обновления величин
            if (abs(xLocPinXOffset) > BaseGraphic.FloatTolerance) {
                if (xWidth > 0.00001) xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
            }
            if (abs(xLocPinYOffset) > BaseGraphic.FloatTolerance) {
                if (xHeight > 0.00001) xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
            }
            // A negative scale is written as a flip, while sizes and offsets use its absolute
            // value.
            xFlipXStr = (xScaleX < 0) ? "1" : "0";
            xFlipYStr = (xScaleY < 0) ? "1" : "0";

            // задание условий для графического размещения фигуры на странице в случае, если она вложена в другую фигуру
            if (parentId != 0) {
                if (parentWidth > 0.00001) {
                    xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                    xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
                }
                if (parentHeight > 0.00001) {
                    xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                    xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
                }
            }
        }

        // если это ссылка на макет, то записывается шапка группы
        if((_curInsert != null) && _usePageMasterDefMode) {
            int xActualParentId = 0;
            boolean xUseGroup = false;
            if(!_relationshipTestMode) {
                xActualParentId = parentId;
                xUseGroup = this.checkUseGroup(container);
                if(xUseGroup) xActualParentId = _shapeCount;
                if (xUseGroup) // записать шапку группы
                    _pageMasterDef.append(
                            String.format(
                                    getShapeMasterGroupHeaderTemplate(),
                                    _shapeCount,     // ID
                                    _pageMasterDefID,// Master
                                    getTrueFloatValStr(xPinX), xPinXFStr,
                                    getTrueFloatValStr(xPinY), xPinYFStr,
                                    getTrueFloatValStr(xWidth), xWidthFStr,
                                    getTrueFloatValStr(xHeight), xHeightFStr,
                                    getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                                    getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                                    xCustomTagsContent
                            )
                    );
            }
            for(int i = 0; i < container.Objects.size(); i++) {
                if(container.Objects.get(i) instanceof AttributeRef) continue;
                if(container.Objects.get(i) instanceof AttributeDef) continue;
                this.writeShape(container.Objects.get(i),
                        xActualParentId,
                        xWidth,
                        xHeight,
                        parentWidthCoeff * abs(xScaleX),
                        parentHeightCoeff * abs(xScaleY)
                );
            }
            // Closes the header, whose template leaves Shape and Shapes open. It must be emitted
            // exactly when the header was.
            if(xUseGroup && !_relationshipTestMode) _pageMasterDef.append("</Shapes></Shape>");
            return;
        }

        StringBuilder xCurrentPart = null;
        if(!_relationshipTestMode) {
            // запись шапки группы фигуры
            if (_useMasterPart) {
                xCurrentPart = _visioMastersMasterPart;
                xLayerMemberStr = new StringBuilder();
                xLayerMemberStr.append("0");
            } else {
                xCurrentPart = _visioPagesPage1Part;
                xCustomTagsContent = xCustomTagsContent + getShapeRelationshipContent(container);
            }
            xCurrentPart.append(
                    String.format(
                            getVisioPagesPageGroupMainTemplate(),
                            _shapeCount,     // ID
                            getTrueFloatValStr(xPinX),
                            xPinXFStr,
                            getTrueFloatValStr(xPinY),
                            xPinYFStr,
                            getTrueFloatValStr(xWidth),
                            xWidthFStr,
                            getTrueFloatValStr(xHeight),
                            xHeightFStr,
                            getTrueFloatValStr(xLocPinX),
                            xLocPinXFStr,
                            getTrueFloatValStr(xLocPinY),
                            xLocPinYFStr,
                            xFlipXStr,
                            xFlipYStr,
                            getTrueFloatValStr(xAngle),
                            xLayerMemberStr.toString(),
                            xCustomTagsContent,
                            getMasterPropertySectionContent(container)
                    )
            );
        }
        // запись содержимого группы
        int xParentId = _shapeCount;
        _currentHeadingId = container.getHeadingId();
        _currentHeadingEdge = container.getHeadingEdge();
        // Attribute references and definitions are held back here. Definitions are written after
        // all other children, and references never are.
        for(int i = 0; i < container.Objects.size(); i++) {
            if(container.Objects.get(i) instanceof AttributeRef) continue;
            if(container.Objects.get(i) instanceof AttributeDef) continue;
            this.writeShape(container.Objects.get(i),
                    xParentId,
                    xWidth,
                    xHeight,
                    parentWidthCoeff * abs(xScaleX),
                    parentHeightCoeff * abs(xScaleY)
            );
        }

        // записываем атрибуты
        if ((container.Objects != null) && !container.Objects.isEmpty()) {
            for (int i = 0, count = container.Objects.size(); i < count; i++) {
                BaseGraphic bg = container.Objects.get(i);
                // Attribute definitions are written only for page output. They are skipped when
                // invisible, empty, or in a font named symbol. Non-empty text must come with at
                // least one entry in Lines, and that entry is read as a RectTextLine.
                if ((bg != null) && (bg instanceof AttributeDef) && !_useMasterPart) {
                    Attribute attr = (Attribute)bg;
                    if (attr.invisible()) continue;
                    if (!attr.getText().isEmpty()) {
                        RectTextLine line = (RectTextLine)attr.Lines.get(0);
                        if (line.FontName.equalsIgnoreCase("symbol")) continue;
                        this.writeShape(attr,
                                xParentId,
                                xWidth,
                                xHeight,
                                parentWidthCoeff * abs(xScaleX),
                                parentHeightCoeff * abs(xScaleY));
                    }
                }
            }
        }

        _currentHeadingId = 0;
        if(!_relationshipTestMode) {
            // завершение записи группы фигуры
            xCurrentPart.append("</Shapes>");
            xCurrentPart.append("</Shape>");
        }
    }

    /**
     * Writes fixed package parts from the prepared templates, which must already be filled, into
     * an already open stream. Each putNextEntry closes the previous entry, and names ending in /
     * create empty directory entries. The visio subdirectories get no content here.
     */
    private void prepareVSDXFile() throws Exception {
        putStateCaption("Выполняется экспорт схемы");
        putStateText("Статус: подготавливается VSDX-файл");
        _zipOutputStream.putNextEntry(new ZipEntry("docProps/"));
        _zipOutputStream.putNextEntry(new ZipEntry("docProps/core.xml"));
        _zipOutputStream.write(_docPropsCoreTemplate.toString().getBytes("UTF-8"));
        _zipOutputStream.putNextEntry(new ZipEntry("docProps/app.xml"));
        _zipOutputStream.write(_docPropsAppTemplate.toString().getBytes("UTF-8"));
        _zipOutputStream.putNextEntry(new ZipEntry("docProps/custom.xml"));
        _zipOutputStream.write(_docPropsCustomTemplate.toString().getBytes("UTF-8"));
        _zipOutputStream.putNextEntry(new ZipEntry("_rels/"));
        _zipOutputStream.putNextEntry(new ZipEntry("_rels/.rels"));
        _zipOutputStream.write(_relsRelsTemplate.toString().getBytes("UTF-8"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/document.xml"));
        _zipOutputStream.write(_visioDocumentTemplate.toString().getBytes("UTF-8"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/_rels/"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/media/"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/"));
        _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/_rels/"));
    }
}
