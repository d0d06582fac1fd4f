package inform.agent.schemes;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a VSDX package. Fixed XML templates are filled once, and per-shape fragments and binary
 * items are gathered into the builders and lists below. finishVSDXFile then writes them all into
 * _zipOutputStream.
 */
public class VsdxWriter {

    private final Scheme _scheme;

    private ZipOutputStream _zipOutputStream = null;
    /**
     * Written into windows.xml as ViewCenterX and ViewCenterY of the drawing window.
     */
    private double _posPageXFirst = 4.1207350731691; // Центр вида окна Visio
    private double _posPageYFirst = 5.8442697003757;

    /**
     * Each fill method only appends, so it must run once per writer. A second call would double
     * the XML, and the placeholder count would no longer match the String.format arguments.
     */
    private final StringBuilder _docPropsCustomTemplate = new StringBuilder(); //Шаблоны для XML-фрагментов
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();
    private final StringBuilder _contentTypesTemplate = new StringBuilder();
    private final StringBuilder _relsRelsTemplate = new StringBuilder();
    private final StringBuilder _visioWindowsTemplate = new StringBuilder();
    private final StringBuilder _visioDocumentTemplate = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

    /**
     * These fragments are passed to String.format as arguments, so a '%' inside them is copied as
     * is. Only the templates themselves must keep '%' to their placeholders.
     */
    private StringBuilder _contentTypeMastersPart = new StringBuilder(); //Итоговые XML-фрагменты
    private StringBuilder _contentTypePagePart = new StringBuilder();
    private StringBuilder _visioPagesPagesPart = new StringBuilder();
    private StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
    private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private StringBuilder _visioMastersMastersPart = new StringBuilder();
    private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();

    private final List<VSDXItem> _pageXmlRelsList = new ArrayList<>(); //Части переменной длины с разным количеством вхождений
    private final List<VSDXItem> _mediaList = new ArrayList<>();
    private final List<VSDXItem> _masterList = new ArrayList<>();

    /**
     * Each putNextEntry closes the entry before it, so every write lands in the most recently
     * opened entry. ZipOutputStream throws ZipException when a name is put twice, so the names in
     * the item lists must be unique. finish() completes the archive but leaves the underlying
     * stream open.
     */
    private void finishVSDXFile() throws Exception { //Запись XML-фрагментов в архив и его завершение
        _zipOutputStream.putNextEntry(new ZipEntry("visio/windows.xml"));
        // The arguments follow the placeholder order: ViewCenterX, ViewCenterY, then ShowGrid. %d
        // needs an integer, so the boolean is turned into 1 or 0; passing the boolean itself would
        // throw IllegalFormatConversionException.
        String buffStr = String.format(_visioWindowsTemplate.toString(),
                getTrueFloatValStr(_posPageXFirst),
                getTrueFloatValStr(_posPageYFirst),
                _scheme.showGrid ? 1 : 0);
        // UTF-8 matches the encoding declared in the template's XML header.
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("[Content_Types].xml"));
        // The first %s takes the master Override entries and the second takes the page ones.
        // Either may be an empty string, which leaves only the fixed overrides.
        buffStr = String.format(_contentTypesTemplate.toString(), _contentTypeMastersPart.toString(), _contentTypePagePart.toString());
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("visio/_rels/document.xml.rels"));
        buffStr = String.format(_visioRelsDocumentXmlRelsTemplate.toString(), _visioRelsDocumentXmlRelsMastersPart.toString());
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/pages.xml"));
        // This part is written without a template, so the builder must already hold the whole XML
        // part, including its header.
        _zipOutputStream.write(_visioPagesPagesPart.toString().getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/pages.xml.rels"));
        _zipOutputStream.write(_visioPagesRelsPagesXmlRelsPart.toString().getBytes("UTF-8"));

        //В цикле добавляются связи страниц
        for(int i = 0; i < _pageXmlRelsList.size(); i++){
            // _name is a file name relative to visio/pages/_rels/. _bytes is written unchanged,
            // with no re-encoding.
            _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/" + _pageXmlRelsList.get(i)._name));
            _zipOutputStream.write(_pageXmlRelsList.get(i)._bytes);
        }

        if(_mediaList.size() > 0){
            for(int i = 0; i < _mediaList.size(); i++){
                // Media names should end in bmp, png or jpeg. Those are the only image extensions
                // that [Content_Types].xml gives a Default content type.
                _zipOutputStream.putNextEntry(new ZipEntry("visio/media/" + _mediaList.get(i)._name));
                _zipOutputStream.write(_mediaList.get(i)._bytes);
            }
        }

        // masters.xml and its rels are written only when at least one master exists. An empty
        // master list yields a package with no masters folder.
        if(_masterList.size() > 0){
            for(int i = 0; i < _masterList.size(); i++){
                _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/" + _masterList.get(i)._name));
                _zipOutputStream.write(_masterList.get(i)._bytes);
            }

            _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/masters.xml"));
            buffStr = String.format(_visioMastersMastersTemplate.toString(), _visioMastersMastersPart.toString());
            _zipOutputStream.write(buffStr.getBytes("UTF-8"));

            _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/_rels/masters.xml.rels"));
            buffStr = String.format(_visioMastersRelsMastersXmlRelsTemplate.toString(), _visioMastersRelsMastersXmlRelsPart.toString());
            _zipOutputStream.write(buffStr.getBytes("UTF-8"));
        }

        _zipOutputStream.finish();
        // Progress is set to the full shape count only after the archive is finished.
        putStateProgressPosition(_scheme.SortShapes.size());
        putStateText("Статус: VSDX-файл сформирован");
    }

    /**
     * Gives an "#RRGGBB" string without alpha. For example, Color(255, 128, 0) gives "#FF8000",
     * and null gives "#000000".
     */
    private String getColorCode(Color color) {
        if (color == null)
            color = Color.BLACK;
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    //Вещественные числа следует писать через точку, а не запятую
    private String getTrueFloatValStr(double value){
        return String.valueOf(value).replace(",", ".");
    }

    /**
     * These property parts are fixed and have no placeholders. The app part lists one page, so the
     * count 1 in HeadingPairs matches the single entry in TitlesOfParts.
     */
    private void fillDocPropsTemplates() throws Exception {
        _docPropsCustomTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\"")
                .append(" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"2\" name=\"_VPID_ALTERNATENAMES\">")
                .append("\t\t<vt:lpwstr></vt:lpwstr>")
                .append("\t</property>")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"3\" name=\"BuildNumberCreated\">")
                .append("\t\t<vt:i4>1008341465</vt:i4>")
                .append("\t</property>")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"4\" name=\"BuildNumberEdited\">")
                .append("\t\t<vt:i4>1008341465</vt:i4>")
                .append("\t</property>")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"5\" name=\"IsMetric\">")
                .append("\t\t<vt:bool>true</vt:bool>")
                .append("\t</property>")
                .append("</Properties>");

        _docPropsCoreTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\"")
                .append(" xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
                .append("\t<dc:title></dc:title>")
                .append("\t<dc:subject></dc:subject>")
                .append("\t<dc:creator> </dc:creator>")
                .append("\t<cp:keywords></cp:keywords>")
                .append("\t<dc:description></dc:description>")
                .append("\t<cp:lastModifiedBy></cp:lastModifiedBy>")
                .append("\t<cp:category></cp:category>")
                .append("\t<dc:language>ru-RU</dc:language>")
                .append("</cp:coreProperties>");

        _docPropsAppTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\"")
                .append(" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">")
                .append("\t<Template></Template>")
                .append("\t<Application>Microsoft Visio</Application>")
                .append("\t<ScaleCrop>false</ScaleCrop>")
                .append("\t<HeadingPairs>")
                .append("\t\t<vt:vector size=\"2\" baseType=\"variant\">")
                .append("\t\t\t<vt:variant>")
                .append("\t\t\t\t<vt:lpstr>Страницы</vt:lpstr>")
                .append("\t\t\t</vt:variant>")
                .append("\t\t\t<vt:variant>")
                .append("\t\t\t\t<vt:i4>1</vt:i4>")
                .append("\t\t\t</vt:variant>")
                .append("\t\t</vt:vector>")
                .append("\t</HeadingPairs>")
                .append("\t<TitlesOfParts>")
                .append("\t\t<vt:vector size=\"1\" baseType=\"lpstr\">")
                .append("\t\t\t<vt:lpstr>Страница-1</vt:lpstr>")
                .append("\t\t</vt:vector>")
                .append("\t</TitlesOfParts>")
                .append("\t<Manager></Manager>")
                .append("\t<Company></Company>")
                .append("\t<LinksUpToDate>false</LinksUpToDate>")
                .append("\t<SharedDoc>false</SharedDoc>")
                .append("\t<HyperlinkBase></HyperlinkBase>")
                .append("\t<HyperlinksChanged>false</HyperlinksChanged>")
                .append("\t<AppVersion>15.0000</AppVersion>")
                .append("</Properties>");
    }

    private void fillContentTypesTemplate() throws Exception {
        _contentTypesTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                .append("\t<Default ContentType=\"image/bmp\" Extension=\"bmp\"/>")
                .append("   <Default ContentType=\"image/png\" Extension=\"png\"/>")
                .append("   <Default ContentType=\"image/jpeg\" Extension=\"jpeg\"/>")
                .append("\t<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
                .append("\t<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
                .append("\t<Override PartName=\"/visio/document.xml\" ContentType=\"application/vnd.ms-visio.drawing.main+xml\"/>")
                .append("\t<Override PartName=\"/docProps/core.xml\" ContentType=\"application/vnd.openxmlformats-package.core-properties+xml\"/>")
                .append("\t<Override PartName=\"/docProps/app.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.extended-properties+xml\"/>")
                .append("\t<Override PartName=\"/docProps/custom.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.custom-properties+xml\"/>")
                .append("   %s") //мастера
                .append("\t<Override PartName=\"/visio/pages/pages.xml\" ContentType=\"application/vnd.ms-visio.pages+xml\"/>")
                .append("        %s") //страницы
                .append("\t<Override PartName=\"/visio/windows.xml\" ContentType=\"application/vnd.ms-visio.windows+xml\"/>")
                .append("</Types>");
    }

    /**
     * Relationship Ids must be unique within this part, and rId1 to rId4 are all used.
     */
    private void fillRelsRelsTemplate() throws Exception {
        _relsRelsTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("\t<Relationship Id=\"rId3\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties\" Target=\"docProps/app.xml\"/>")
                .append("\t<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"docProps/core.xml\"/>")
                .append("\t<Relationship Id=\"rId1\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/document\" Target=\"visio/document.xml\"/>")
                .append("\t<Relationship Id=\"rId4\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties\" Target=\"docProps/custom.xml\"/>")
                .append("</Relationships>");
    }

    /**
     * Three placeholders: two %s for the view center and %d for ShowGrid, all filled in
     * finishVSDXFile.
     */
    private void fillVisioWindowsTemplate() throws Exception {
        _visioWindowsTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>")
                .append("<Windows ClientWidth=\"1280\" ClientHeight=\"819\" xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xml:space=\"preserve\">")
                .append("   <Window ID=\"0\" WindowType=\"Drawing\" WindowState=\"1073741824\"")
                    .append("           WindowLeft=\"-8\" WindowTop=\"-31\" WindowWidth=\"1292\" WindowHeight=\"858\"")
                    .append("           ContainerType=\"Page\" Page=\"0\"")
                    .append("           ViewScale=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\">") //центр вида
                    .append("       <ShowRulers>1</ShowRulers>")
                    .append("       <ShowGrid>%d</ShowGrid>")
                    .append("       <ShowPageBreaks>1</ShowPageBreaks>")
                    .append("       <ShowGuides>1</ShowGuides>")
                    .append("       <ShowConnectionPoints>1</ShowConnectionPoints>")
                    .append("       <GlueSettings>9</GlueSettings>")
                    .append("       <SnapSettings>65847</SnapSettings>")
                    .append("       <SnapExtensions>34</SnapExtensions>")
                    .append("       <SnapAngles/>")
                    .append("       <DynamicGridEnabled>1</DynamicGridEnabled>")
                    .append("       <TabSplitterPos>0.5</TabSplitterPos>")
                .append("\t</Window>")
                .append("</Windows>");
    }

    private void fillVisioDocumentTemplate() throws Exception {
        _visioDocumentTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<VisioDocument xml:space=\"preserve\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\">")
                .append("\t<DocumentSettings DefaultGuideStyle=\"4\" DefaultFillStyle=\"3\" DefaultLineStyle=\"3\" DefaultTextStyle=\"3\" TopPage=\"0\">")
                    .append("       <GlueSettings>9</GlueSettings>")
                    .append("       <SnapSettings>65847</SnapSettings>")
                    .append("       <SnapExtensions>34</SnapExtensions>")
                    .append("       <SnapAngles/>")
                    .append("       <DynamicGridEnabled>1</DynamicGridEnabled>")
                    .append("       <ProtectStyles>0</ProtectStyles>")
                    .append("       <ProtectShapes>0</ProtectShapes>")
                    .append("       <ProtectMasters>0</ProtectMasters>")
                    .append("       <ProtectBkgnds>0</ProtectBkgnds>")
                .append("   </DocumentSettings>")
                .append("   <DocumentSheet NameU=\"TheDoc\" IsCustomName=\"1\" Name=\"TheDoc\" IsCustomNameU=\"1\"")
                    .append(" TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
                    .append("       <Cell V=\"0\" N=\"OutputFormat\"/>")
                    .append("       <Cell V=\"0\" N=\"LockPreview\"/>")
                    .append("       <Cell V=\"0\" N=\"AddMarkup\"/>")
                    .append("       <Cell V=\"0\" N=\"ViewMarkup\"/>")
                    .append("       <Cell V=\"0\" N=\"DocLockReplace\" U=\"BOOL\"/>")
                    .append("       <Cell V=\"0\" N=\"NoCoauth\" U=\"BOOL\"/>")
                    .append("       <Cell V=\"0\" N=\"DocLockDuplicatePage\" U=\"BOOL\"/>")
                    .append("       <Cell V=\"0\" N=\"PreviewQuality\"/>")
                    .append("       <Cell V=\"1\" N=\"PreviewScope\"/>")
                    .append("       <Cell V=\"ru-RU\" N=\"DocLangID\"/>")
                    .append("       <Section N=\"User\">")
                        .append("           <Row N=\"msvNoAutoConnect\">")
                            .append("               <Cell V=\"1\" N=\"Value\"/>")
                            .append("               <Cell V=\"\" N=\"Prompt\" F=\"No Formula\"/>")
                        .append("           </Row>")
                    .append("       </Section>")
                .append("   </DocumentSheet>")
                .append("</VisioDocument>");
    }

    /**
     * rId1 and rId2 are already taken here, so master relationships inserted through %s need other
     * Ids.
     */
    private void fillVisioRelsDocumentXmlRelsTemplate() throws Exception {
        _visioRelsDocumentXmlRelsTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("   <Relationship Id=\"rId2\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/windows\" Target=\"windows.xml\"/>")
                .append("   <Relationship Id=\"rId1\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/pages\" Target=\"pages/pages.xml\"/>")
                .append("   %s")
                .append("</Relationships> ");
    }

    private void fillVisioMastersRelsMastersXmlRelsTemplate() throws Exception {
        _visioMastersRelsMastersXmlRelsTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("%s")
                .append("</Relationships>");
    }

    /**
     * %s receives the Master elements gathered in _visioMastersMastersPart.
     */
    private void fillVisioMastersMastersTemplate() throws Exception {
        _visioMastersMastersTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Masters xml:space=\"preserve\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                .append("   xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\">")
                .append("%s")
                .append("</Masters> ");
    }

    /**
     * %s receives the shape markup of a single master.
     */
    private void fillVisioMastersMasterTemplate() throws Exception {
        _visioMastersMasterTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<MasterContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("\t\t  xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"")
                .append("\t\t  xml:space=\"preserve\">")
                .append("   <Shapes>")
                .append("   %s") //put shape
                .append("   </Shapes>")
                .append("</MasterContents>");
    }

}
