package inform.agent.schemes;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {
  private ZipOutputStream _zipOutputStream = null;

  private double _schemeScale = 1;                                                            //Масштаб при преобразовании графического примитива схемы в фигуру VISIO
  private double _pageWidth = 8.26771653543307;
  private double _pageHeight = 11.69291338582677;
  private double _posPageX = 4.1207350731691;
  private double _posPageY = 5.8442697003757;
  private double _posPageXFirst = 4.1207350731691;
  private double _posPageYFirst = 5.8442697003757;
  private boolean _firstPosSetted = false;

  private int _shapeCount = 6;

  private boolean _relationshipTestMode = false;                                              //Флаг "тестового прогона для создания Relationship связей в шаблоне"

  private int _pageLayerIndex = 0;
  private double _currentPageId = 0;
  private String _printSettingsStr = "";

  private StringBuilder _connectionsPart = new StringBuilder();
  private boolean _isConnection = false;

  private final StringBuilder _visioPagesPageTemplate = new StringBuilder();

  private StringBuilder _contentTypePagePart = new StringBuilder();
  private StringBuilder _visioPagesPagesPart = new StringBuilder();
  private StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
  private StringBuilder _visioPagesPage1Part = new StringBuilder();
  private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();

  private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
  private DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();

  private static class VSDXItem {
    public VSDXItem() {}

    public String _name = null;
    public byte[] _bytes = null;
  }

  private final List<VSDXItem> _pageList = new ArrayList<>();
  private final List<VSDXItem> _pageXmlRelsList = new ArrayList<>();

  private final SchemeEngine _engine;

  public VsdxWriter(Scheme scheme) throws Exception {
    _scheme = scheme;
    _engine = new SchemeEngine(scheme);
    _engine.InitTmpProps();
    // Templates are built once here and reused for every page.
    fillAllTemplates();
  }

  private void fillAllTemplates() throws Exception {
    fillDocPropsTemplates();
    fillContentTypesTemplate();
    fillRelsRelsTemplate();
    fillVisioWindowsTemplate();
    fillVisioDocumentTemplate();
    fillVisioRelsDocumentXmlRelsTemplate();
    fillVisioMastersRelsMastersXmlRelsTemplate();
    fillVisioMastersMastersTemplate();
    fillVisioMastersMasterTemplate();
    fillVisioPagesPageTemplate();
  }

  public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
    _zipOutputStream = new ZipOutputStream(out);
    _zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

    // The scheme must be parsed and sorted before bounds, pages and shapes are read.
    _scheme.parse(dbMgr, true);
    _scheme.sortObjectsWithConnPoints();
    if (!_scheme.SortLayers.isEmpty()) {     // Инициализация охватывающих прямоугольников всей текущей схемы
      _scheme.calcSchemeBounds();
      double sw = _scheme.getSchemeWidth();
      double sh = _scheme.getSchemeHeight();
      if (sw > MAX_SIZE || sh > MAX_SIZE) {
        if (sw > sh) {
          _schemeScale = MAX_SIZE / sw;
        } else {
          _schemeScale = MAX_SIZE / sh;
        }
      }
      // The offset is taken from the scheme bounds only when the left edge falls outside the
      // default A4 width.
      if (_scheme.getSchemeLeft() < 0 || _scheme.getSchemeLeft() > PAGE_WIDTH) {
        _posPageX = mmToInch(_scheme.getSchemeLeft());
      }
      if (_scheme.getSchemeBottom() < 0 || _scheme.getSchemeBottom() > PAGE_HEIGHT) {
        _posPageY = mmToInch(PAGE_HEIGHT - _scheme.getSchemeBottom());
      }
    }

    prepareVSDXFile();
    writeScheme();
    finishVSDXFile();
  }

  /**
   * Returns the first layer marked Cosmetic, or null if there is none. Every layer's BG must be a
   * PhxLayer.
   */
  private SchemeObject getCosmeticLayer() throws Exception {
    int j;
    for(j = 0; j < _scheme.SortLayers.size(); j++) {
      SchemeObject layerObj = _scheme.SortLayers.get(j);
      if( ((PhxLayer)layerObj.BG).Cosmetic ) {
        return layerObj;
      }
    }
    return null;
  }

  private void writeScheme() throws Exception {
    int pageOrder;
    fillPageIdHash();
    _firstPosSetted = false;
    _visioPagesPagesPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<Pages xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                        .append("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                        .append("xml:space=\"preserve\">");
    _visioPagesRelsPagesXmlRelsPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                                    .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
    Iterator<SchemePage> iterator;
    // A scheme with no pages is written as one page holding all shapes.
    if(_scheme.Pages.empty()) {
      writePage(null);
    } else {
      // Writes pages sorted by getOrder(). Each pass scans every page for order i. A page whose
      // order is outside 0..size-1 is never written, and when two pages share an order only the
      // first found is written.
      for(int i = 0, size = _scheme.Pages.size(); i < size; i++) {
        iterator = _scheme.Pages.iterator();
        while (iterator.hasNext()) { //пробегаемся по всем страницам схемы
          SchemePage schemePage = iterator.next();
          pageOrder = schemePage.getOrder(); //получение порядка очередной страницы
          if (i == pageOrder) { //проверка очередности страниц
            writePage(schemePage); //добавление страницы в документ
            break;
          }
        }
      }
    }

    _visioPagesRelsPagesXmlRelsPart.append("</Relationships>");
    _visioPagesPagesPart.append("</Pages>");
  }

  /**
   * Gives each page, in order, the page ID that writePage will give it. A page takes one index, or
   * two when its BkColor is set and not white, so it can be found later as a BackPage target.
   */
  private void fillPageIdHash() {
    if (!_scheme.Pages.empty()) {
      int pageLayerIndex = _pageLayerIndex;
      boolean useBackgroundPage;
      Iterator<SchemePage> iterator;
      for (int i = 0, size = _scheme.Pages.size(); i < size; i++) {
        iterator = _scheme.Pages.iterator();
        while (iterator.hasNext()) {
          SchemePage page = iterator.next();  //очередная страница
          if (i != page.getOrder()) { //проверка очередности страниц
            continue;
          }
          Color BkColor = page.BkColor; //цвет фона страницы
          useBackgroundPage = BkColor != null && !BkColor.equals(Color.WHITE);
          _pageIdHashTable.put(page.getNormalizeId(), pageLayerIndex);
          pageLayerIndex += 1;    //после вставки в хэш-таблицу, увеличиваем индекс
          if(useBackgroundPage) {
            pageLayerIndex += 1;    //если есть фоновая страница, инкрементируем индекс еще на 1
          }
          break;
        }
      }
    }
  }

  private double getPageScaleByPageLayout(SchemePageLayout pageLayout) {
    //Масштаб возвращается в дюймах на миллиметр схемы
    if(pageLayout == null || pageLayout.getScalePageType() == 0) {
      return 0.03937007874015748;
    } else if (pageLayout.getScalePageType() == 1) {
      switch (pageLayout.getScalePage()) {
        case 0: return 3.9370078740157485e-05;
        case 1: return 7.874015748031497e-05;
        case 2: return 0.00019685039370078743;
        case 3: return 0.00039370078740157485;
        case 4: return 0.0007874015748031497;
        case 5: return 0.0015748031496062994;
        case 6: return 0.0019685039370078744;
        case 7: return 0.003937007874015749;
        case 8: return 0.007874015748031498;
        case 9: return 0.015748031496062995;
        case 10: return 0.01968503937007874;
        case 12: return 0.3937007874015748;
        case 13: return 0.7874015748031497;
        case 14: return 1.968503937007874;
        default: return 0.03937007874015748;
      }
    } else {
      // Free scale: for example, scaleFloat 2 gives (1/2)/25.4, about 0.019685. The lower bound
      // stops division by zero or by a negative value.
      double scaleFloat = pageLayout.getScaleFloat();
      if(scaleFloat < 0.001) scaleFloat = 0.001; //минимальное значение - 0.001
      return (1.0/scaleFloat) / 25.4;
    }
  }

  private void writePage(SchemePage page) throws Exception {

    putStateText(String.format("Статус: экспортируется страница '%s'", page == null ? "Страница 1" : page.getCaption()));

    if(page != null) {

      double sw = page.SchemePageWidth;
      double sh = page.SchemePageHeight;

      // These are reset for each page so values from the previous page do not carry over. Page
      // width and height are not reset when page is null.
      _schemeScale = 1.0;
      _posPageX = 4.1207350731691;
      _posPageY = 5.8442697003757;

      SchemePageLayout xPageLayoutSettings = page.pageLayout == null ? _scheme.getPageLayout() : page.pageLayout;

      // Shrinks the page so its larger side becomes MAX_SIZE. For example, 4000 x 1000 mm gives a
      // scale of 0.5.
      if (sw > MAX_SIZE || sh > MAX_SIZE) {
        if (sw > sh) {
          _schemeScale = MAX_SIZE / sw;
        } else {
          _schemeScale = MAX_SIZE / sh;
        }
      }
      if(!xPageLayoutSettings.getActive()) {
        _pageWidth = Math.max(8.26771653543307, mmToInch(sw));
        _pageHeight = Math.max(11.69291338582677, mmToInch(sh));
        // With no active layout the scale is turned into inches per millimetre.
        _schemeScale = _schemeScale / 25.4;
      } else {
        _pageWidth = mmToInch(xPageLayoutSettings.getWidth());
        _pageHeight = mmToInch(xPageLayoutSettings.getHeight());
        _schemeScale = getPageScaleByPageLayout(xPageLayoutSettings);
        if(xPageLayoutSettings.getFitOnPages()) {
          _printSettingsStr = String.format(getPrintSettingsTemplate(),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getLeftField())),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getRightField())),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getTopField())),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getBottomField())),
                                            xPageLayoutSettings.getHPageCount(), xPageLayoutSettings.getVPageCount(), 2 - (xPageLayoutSettings.getPortrait() ? 1 : 0), pageFormatToVSDX(xPageLayoutSettings.getFormat()));
        } else {
          _printSettingsStr = String.format(getPrintSettingsLiteTemplate(),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getLeftField())),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getRightField())),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getTopField())),
                                            getTrueFloatValStr(mmToInch(xPageLayoutSettings.getBottomField())),
                                            2 - (xPageLayoutSettings.getPortrait() ? 1 : 0), pageFormatToVSDX(xPageLayoutSettings.getFormat()));
        }
      }

      // The page is shifted only when its left edge lies outside 0..PAGE_WIDTH mm.
      if(page.SchemePageLeft < 0 || page.SchemePageLeft > PAGE_WIDTH) {
        _posPageX = mmToInch(page.SchemePageLeft);
      }
      // The Y axis is flipped against the A4 height.
      if(page.SchemePageBottom < 0 || page.SchemePageBottom > PAGE_HEIGHT) {
        _posPageY = mmToInch(PAGE_HEIGHT - page.SchemePageBottom);
      }

      // Remembers the offset of the first page written.
      if (!_firstPosSetted) {
        _posPageXFirst = _posPageX;
        _posPageYFirst = _posPageY;
        _firstPosSetted = true;
      }
    }

    Color BkColor = page == null ? _scheme.BkColor : page.BkColor; //цвет фона страницы
    boolean useBackgroundPage = BkColor != null && !BkColor.equals(Color.WHITE);
    // The page has a background page assigned, so it gets no background of its own.
    if(page != null && page.backPageId >= 0) { //если странице назначена фоновая страница, собственный фон не создаём
      useBackgroundPage = false;
    }

    // The background page takes ID _pageLayerIndex and part number _pageLayerIndex+1. The main
    // page then comes one step later.
    int xBGRelIndex = _pageLayerIndex + 1;
    VSDXItem xFileStream = null;

    if(useBackgroundPage) {
      double bpw = _scheme.getSchemeWidth();
      double bph = _scheme.getSchemeHeight();

      xFileStream = addVsdxItem(_pageList, "page", ".xml"); //это в visio/pages/...
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + xFileStream._name));

      _zipOutputStream.write(String.format(getVisioPagesPageBackgroundTemplate(),
                                           getTrueFloatValStr(0.0), getTrueFloatValStr(0.0), getTrueFloatValStr(bpw), getTrueFloatValStr(bph),
                                           getTrueFloatValStr(bpw * 0.5), getTrueFloatValStr(bph * 0.5), getColorCode(BkColor))
                                          .getBytes("UTF-8"));

      _contentTypePagePart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.page+xml\" PartName=\"/visio/pages/page%d.xml\"/>", xBGRelIndex));
      _visioPagesRelsPagesXmlRelsPart.append(String.format("<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>", xBGRelIndex, xBGRelIndex));
      _visioPagesPagesPart.append(String.format(getPageBackgroundHeaderFooterTemplate(),
                                                _pageLayerIndex, getTrueFloatValStr(-bpw * 0.5), getTrueFloatValStr(-bph * 0.5), getTrueFloatValStr(bpw), getTrueFloatValStr(bph),
                                                _pageLayerIndex, _printSettingsStr, getTrueFloatValStr(_schemeScale), xBGRelIndex));
    }
    //Основная страница
    xFileStream = addVsdxItem(_pageList, "page", ".xml"); //это в visio/pages/...
    // This zip entry stays open while layers and shapes are written. It is only closed by the next
    // putNextEntry.
    _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + xFileStream._name));
    _zipOutputStream.write(_visioPagesPageTemplate.toString().getBytes("UTF-8"));

    // The page part number must equal the pageN.xml name that addVsdxItem gave this entry. That
    // holds because _pageList and _pageLayerIndex both grow by one per page, or by two with a
    // background page.
    int xRelIndex = useBackgroundPage ? (_pageLayerIndex + 2) : (_pageLayerIndex + 1);
    _currentPageId = page == null ? 0 : page.getNormalizeId();
    _contentTypePagePart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.page+xml\" PartName=\"/visio/pages/page%d.xml\"/>", xRelIndex));
    _visioPagesRelsPagesXmlRelsPart.append(String.format("<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>", xRelIndex, xRelIndex));

    String backPage = useBackgroundPage ? String.format(" BackPage=\"%d\"", _pageLayerIndex) : "";
    if(page != null && page.backPageId >= 0) {
      // If the assigned background page is not in the hash, the BackPage attribute is left out.
      int buffPageId = (int)_pageIdHashTable.get(page.backPageId, -1.0);
      if(buffPageId != -1) {
        backPage = String.format(" BackPage=\"%d\"", buffPageId);
      }
    }
    _visioPagesPagesPart.append(String.format(getPageHeaderTemplate(),
                                              useBackgroundPage ? (_pageLayerIndex + 1) : _pageLayerIndex,
                                              page == null ? "Страница 1" : correctText(page.getCaption()),
                                              page == null ? 0 : (page.isBackPage ? 1 : 0),
                                              getTrueFloatValStr(_posPageX), getTrueFloatValStr(_posPageY), backPage,
                                              getTrueFloatValStr(_pageWidth), getTrueFloatValStr(_pageHeight), _printSettingsStr,
                                              getTrueFloatValStr(_schemeScale)));

    _visioPagesPagesPart.append("<Section N=\"Layer\">");

    int index = 0;
    PhxLayer xLayer = null;
    int layerCount;

    // Page-level buffers and used master entries start empty for each page.
    _visioPagesPage1Part = new StringBuilder();
    _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    resetAllUsedMasterHashEntries();

    layerCount = _scheme.SortLayers.size();
    for(int i = 0; i < layerCount;  i++) {
      xLayer = (PhxLayer)_scheme.SortLayers.get(i).BG;
      // Only exportable layers of the current page are written. index counts only those layers.
      if(xLayer.PageId == _currentPageId && xLayer.Exportable) {
        writeLayer(xLayer, index++); //добавление новой группы (слоя)
      }
    }
    putStateText("Статус: экспортируются фигуры");

    int shapeCount = _scheme.SortShapes.size();
    if(shapeCount != 0) {
      putStateProgressMax(shapeCount);

      //Тестовый прогон фигур для сбора Relationship связей
      _relationshipTestMode = true;
      _relationshipHashTable.clear();
      for(int i = 0; i < shapeCount; i++) { //пробегаемся по всем фигурам (по графическим примитивам)
        SchemeObject xShapeObj = _scheme.SortShapes.get(i);
        if(xShapeObj.BG != null) {
          BaseGraphic xBG = xShapeObj.BG; //графический примитив
          SchemeObject xLayerObj = _scheme.layerById(xBG.LayerID);
          if(xLayerObj != null && xLayerObj.BG instanceof PhxLayer) {
            // A null page stands for the whole scheme, so every shape is written.
            if( (page == null || ((PhxLayer)xLayerObj.BG).PageId == page.getNormalizeId()) ) {
              writeShape(xBG, 0, 0, 0, 1.0, 1.0);
            }
          }
        }
      }

      // Shape numbering starts again from 6, so the real pass gives the same IDs as the test pass.
      _shapeCount = 6;
      _relationshipTestMode = false;
      for(int i = 0; i < shapeCount; i++) { //пробегаемся по всем фигурам (по графическим примитивам)
        SchemeObject xShapeObj = _scheme.SortShapes.get(i);
        if(xShapeObj.BG != null) {
          BaseGraphic xBG = xShapeObj.BG; //графический примитив
          SchemeObject xLayerObj = _scheme.layerById(xBG.LayerID);
          if (xLayerObj != null && xLayerObj.BG instanceof PhxLayer) {
            if( (page == null || ((PhxLayer)xLayerObj.BG).PageId == page.getNormalizeId()) ) {
              putStateProgressPosition(i + 1);
              writeShape(xBG, 0, 0, 0, 1.0, 1.0);
            }
          }
        }
      }
    }

    // Closes the shape list inside the page contents written above, so it must follow every
    // writeShape call.
    _zipOutputStream.write("   </Shapes>".getBytes("UTF-8"));
    // Connects are written only if some shape added a connection. The buffer is then cleared for
    // the next page.
    if(_isConnection) {
      _zipOutputStream.write(String.format("<Connects>%s</Connects>", _connectionsPart.toString()).getBytes("UTF-8"));
      _connectionsPart = new StringBuilder();
      _isConnection = false;
    }
    _zipOutputStream.write("</PageContents>".getBytes("UTF-8"));

    xFileStream = addVsdxItem(_pageXmlRelsList, "page", ".xml.rels"); //это в visio/pages/_rels/...
    StringBuilder strBuff = new StringBuilder();
    strBuff.append(String.format(getPageXmlRelsTemplate(), _visioPagesRelsPage1XmlRelsPart.toString()));
    // The page relationships are kept in memory. Nothing is written to the zip here.
    xFileStream._bytes = strBuff.toString().getBytes("UTF-8");

    _visioPagesPagesPart.append("</Section>");
    _visioPagesPagesPart.append(String.format(getPageFooterTemplate(), xRelIndex));

    // Moves past this page's IDs: two with a background page, otherwise one.
    if(useBackgroundPage) {
      _pageLayerIndex += 1;
    }
    _pageLayerIndex += 1;

  }

  /**
   * Names are 1-based per list. For example, a list holding two items gives page3.xml next.
   */
  private VSDXItem addVsdxItem(List<VSDXItem> items, String fileNamePreffix, String fileNameExt) {
    VSDXItem item = new VSDXItem();
    item._name = fileNamePreffix + String.valueOf(items.size() + 1) + fileNameExt;
    items.add(item);
    return item;
  }

  private final Scheme _scheme;

  //ISO Size A0:  33.11" x 46.81"
  //ISO Size A1:  23.39" x 33.11"
  //ISO Size A2:  16.54" x 23.39"
  //ISO Size A3: 	11.69" x 16.54"
  //ISO Size A4: 	 8.26" x 11.69" (DEFAULT) - 210мм x 297мм (595*842 в точках)
  //ISO Size A5: 	 5.83" x 8.26"
  //ISO Size A6: 	 4.10" x 5.83"
  //ISO Size A7: 	 2.91" x 4.10"
  //ISO Size A8: 	 2.05" x 2.91"
  //ISO Size A9: 	 1.46" x 2.05"
  //ISO Size A10: 1.02" x 1.46"

  private static final double PAGE_WIDTH = 210;
  private static final double PAGE_HEIGHT = 297;
  private static final double MAX_SIZE = 2000.0;

  /**
   * Formats not listed map to 0.
   */
  private static int pageFormatToVSDX(int format) {
    switch(format) {
      case 4 : return 8;
      case 5 : return 9;
      case 6 : return 11;
      default: return 0;
    }
  }

}
