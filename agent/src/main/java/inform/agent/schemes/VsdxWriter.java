/*
 * Turns a parsed scheme into a VSDX package, a ZIP of Visio XML parts, written to a caller's
 * stream. The constructor builds the fixed XML templates once. saveToStream parses the scheme and
 * sets scale and view, prepareVSDXFile writes the fixed parts, writeScheme writes the pages in
 * order, and finishVSDXFile writes the parts that are known only at the end. Each page's shapes
 * stream straight into its open ZIP entry, while masters, media, relationships and index fragments
 * collect in StringBuilders and VSDXItem lists. On each page every shape goes through writeShape
 * twice: first a pass that only records shape IDs for container relationships, then the writing
 * pass, and the two share counters and mode flags.
 */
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
import inform.adt.Strings;
import inform.agent.Core;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import inform.agent.web.utils.ImageInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.sf.image4j.codec.ico.ICODecoder;
import net.sf.image4j.codec.ico.ICOImage;
import java.util.HashSet;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import inform.agent.ServerSideHost;
import java.util.Map;

/**
 * Use one instance per export. The lists, fragment builders, master cache and page counters are
 * filled during saveToStream, and nothing in the class clears them afterwards, so a second call
 * would add to the first export's state.
 */
public class VsdxWriter {
  /**
   * Created by saveToStream around the caller's stream. Every part passes through it, and a new
   * putNextEntry ends the previous entry, so the order of entries is the order of the write calls.
   * finishVSDXFile calls finish, not close, so closing the underlying stream stays with the
   * caller.
   */
  private ZipOutputStream _zipOutputStream = null;

  /**
   * After writePage has run, this holds inches per scheme millimetre. For example, with no active
   * layout and no size clamp it is 1/25.4 ≈ 0.03937. fillShapeStyle and writeParagraph multiply it
   * by 25.4 to get back a plain size factor, which is 1 in that case.
   */
  private double _schemeScale = 1;                                                            //Масштаб при преобразовании графического примитива схемы в фигуру VISIO
  /**
   * Page size in inches for the page being written. writePage sets it from either the scheme page
   * size or the page layout, and it goes into the PageWidth and PageHeight cells of the page
   * header and into the width of guides.
   */
  private double _pageWidth = DEFAULT_PAGE_WIDTH;
  private double _pageHeight = DEFAULT_PAGE_HEIGHT;
  /**
   * View centre in inches for the current page. It starts at the default centre and moves only
   * when the page's left or bottom edge falls outside the A4 range checked in saveToStream and
   * writePage.
   */
  private double _posPageX = DEFAULT_VIEW_CENTER_X;
  private double _posPageY = DEFAULT_VIEW_CENTER_Y;
  private double _posPageXFirst = DEFAULT_VIEW_CENTER_X; // Центр вида окна Visio
  private double _posPageYFirst = DEFAULT_VIEW_CENTER_Y;
  /**
   * Cleared by writeScheme and set by the first non-null page that writePage handles. Later pages
   * therefore do not overwrite _posPageXFirst and _posPageYFirst, which finishVSDXFile writes into
   * windows.xml as the initial view centre.
   */
  private boolean _firstPosSetted = false;

  /**
   * Next shape ID; the current insert takes it as its group shape ID.
   *
   * Current Shape Id, for relationships.
   * Initial value is 6
   */
  private int _shapeCount = 6;                        // счётчик фигур в VSDX

  /**
   * When this is set, logging, scale balancing and stream writes are suppressed.
   *
   * Relationship test mode for measure mode of writing
   *
   * When true, writeContainer emits no XML and only records container IDs against sheet numbers.
   *
   * specifically for relationship tag testing
   */
  private boolean _relationshipTestMode = false;                                              //Флаг "тестового прогона для создания Relationship связей в шаблоне"

  /**
   * Running Visio page ID. Each written page adds one, and a generated background page adds one
   * more. Because _pageList grows by one for each page part as well, this value plus one is always
   * the number of the next page part file and of its rId in pages.xml.rels.
   */
  private int _pageLayerIndex = 0;
  /**
   * Normalized ID of the page being written, or 0 when the scheme has no pages. It is set before
   * the layer rows and shapes are written, because writePage's layer loop and getLayerIndex both
   * pick layers by comparing PhxLayer.PageId with it.
   */
  private double _currentPageId = 0;
  /**
   * Print settings cells inserted into the page headers. Only pages with an active layout assign
   * it. Any other page reuses whatever value the field already holds, which starts as an empty
   * string.
   */
  private String _printSettingsStr = "";

  /**
   * Connect elements that getConnPointDef collects for glued connectors on the current page. At
   * the end of the page writePage writes them into a Connects element after the Shapes element,
   * then replaces the builder and clears _isConnection so that the next page starts empty.
   */
  private StringBuilder _connectionsPart = new StringBuilder();
  private boolean _isConnection = false;

  /**
   * Opening of every page part, from the XML declaration to the opening Shapes tag. writePage
   * writes it when it opens a page entry and closes Shapes and PageContents itself after the
   * shapes.
   */
  private final StringBuilder _visioPagesPageTemplate = new StringBuilder();

  /**
   * Override entries for every page part, collected in page order. finishVSDXFile places them in
   * the second slot of the content types template.
   */
  private StringBuilder _contentTypePagePart = new StringBuilder();
  /**
   * Body of visio/pages/pages.xml. writeScheme opens the Pages element, writePage and writeLayer
   * add one Page element per page with its Layer rows, and writeScheme closes the element.
   */
  private StringBuilder _visioPagesPagesPart = new StringBuilder();
  /**
   * Body of pages.xml.rels, holding one Relationship per page part. Its rId and target number
   * always equal the page part's file number.
   */
  private StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
  /**
   * Shape XML waiting to go into the open page entry. writeShape flushes it after every call and
   * empties it, and writePage replaces it at the start of each page.
   */
  private StringBuilder _visioPagesPage1Part = new StringBuilder();
  /**
   * Relationships from the current page to the masters and images it uses. At the end of the page
   * writePage wraps this in the page rels template as pageN.xml.rels and then starts a new builder
   * for the next page.
   */
  private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();

  /**
   * This maps container IDs to the IDs of the shapes written for them.
   *
   * This maps a contained shape's ID to the Visio shape number it will be written with.
   *
   * hash table
   */
  private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
  /**
   * Maps a scheme page's normalized ID to the Visio page ID that page will get. fillPageIdHash
   * fills it before any page is written, so a BackPage reference can name a page that comes later
   * in the order.
   */
  private DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();

  /**
   * A part whose bytes stay in memory until finishVSDXFile writes them. Page items use only _name,
   * because their content is written straight to the stream.
   */
  private static class VSDXItem {
    public VSDXItem() {}

    public String _name = null;
    public byte[] _bytes = null;
  }

  /**
   * One item per page part, background pages included. addVsdxItem derives each new file name from
   * the list's size, which keeps page part numbers in step with _pageLayerIndex.
   */
  private final List<VSDXItem> _pageList = new ArrayList<>();
  /**
   * Kept at the same length as _pageList, so pageN.xml.rels always pairs with pageN.xml. This is
   * why a relationships item is also added for every background page.
   */
  private final List<VSDXItem> _pageXmlRelsList = new ArrayList<>(); //Части переменной длины с разным количеством вхождений

  /**
   * Scheme engine
   */
  private final SchemeEngine _engine;

  /**
   * SchemeEngine.InitTmpProps runs before the templates are built. The templates are filled once,
   * here, because each fill method appends to its builder.
   */
  public VsdxWriter(Scheme scheme) throws Exception {
    _scheme = scheme;
    _engine = new SchemeEngine(scheme);
    _engine.InitTmpProps();
    fillAllTemplates();
  }

  /**
   * Each fill method appends to its own final builder and nothing empties them, so this runs only
   * from the constructor. A second run would double every template.
   */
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

  /**
   * Scheme-wide preparation. The scale, view centre and page size set here are used as they stand
   * only when the scheme has no pages, because writePage recomputes all three for each real page.
   */
  public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
    _zipOutputStream = new ZipOutputStream(out);
    _zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

    _scheme.parse(dbMgr, true);
    _scheme.sortObjectsWithConnPoints();
    // Bounds exist only when at least one layer is present. Without layers the default scale of 1
    // and the A4 view centre stay in place.
    if (!_scheme.SortLayers.isEmpty()) {     // Инициализация охватывающих прямоугольников всей текущей схемы
      _scheme.calcSchemeBounds();
      double sw = _scheme.getSchemeWidth();
      double sh = _scheme.getSchemeHeight();
      // The larger side is clamped to MAX_SIZE millimetres. For example, a scheme 4000 × 1000 mm
      // gets _schemeScale 2000 / 4000 = 0.5, while one of 1500 × 1800 mm keeps 1.
      if (sw > MAX_SIZE || sh > MAX_SIZE) {
        if (sw > sh) {
          _schemeScale = MAX_SIZE / sw;
        } else {
          _schemeScale = MAX_SIZE / sh;
        }
      }
      // The left edge is tested in millimetres against A4 width. A left edge of -50 mm moves the
      // view centre X to -50 / 25.4 ≈ -1.97 in, and any edge inside 0..210 keeps the default
      // centre.
      if (_scheme.getSchemeLeft() < 0 || _scheme.getSchemeLeft() > PAGE_WIDTH) {
        _posPageX = mmToInch(_scheme.getSchemeLeft());
      }
      // The Y axis is mirrored against the A4 height. A bottom edge of 400 mm gives (297 - 400) /
      // 25.4 ≈ -4.06 in.
      if (_scheme.getSchemeBottom() < 0 || _scheme.getSchemeBottom() > PAGE_HEIGHT) {
        _posPageY = mmToInch(PAGE_HEIGHT - _scheme.getSchemeBottom());
      }
    }

    // prepareVSDXFile writes the fixed parts, writeScheme streams every page part, and
    // finishVSDXFile writes the collected parts and finishes the ZIP. Swapping these steps would
    // write index parts before the fragments they embed are complete.
    prepareVSDXFile();
    writeScheme();
    finishVSDXFile();
  }

  /**
   * Returns the first layer in SortLayers order whose PhxLayer is marked Cosmetic, or null when
   * there is none. Callers use it as the fallback layer for a graphic whose LayerID does not
   * resolve outside a graphic insert. The cast assumes every SortLayers entry carries a PhxLayer.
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

  /**
   * Writes pages.xml and pages.xml.rels around the page loop. The opening tags go into the
   * builders first, each writePage call adds its entries, and the closing tags are appended last.
   */
  private void writeScheme() throws Exception {
    int pageOrder;
    // This must run before any page is written, so that writePage can turn a page's backPageId
    // into a Visio page ID even when the target page comes later in the order.
    fillPageIdHash();
    // Reset so that the first page written here captures the view centre used by windows.xml.
    _firstPosSetted = false;
    _visioPagesPagesPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<Pages xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                        .append("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                        .append("xml:space=\"preserve\">");
    _visioPagesRelsPagesXmlRelsPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                                    .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
    Iterator<SchemePage> iterator;
    // A scheme without pages becomes one page built from scheme-wide settings. writePage(null)
    // keeps the scale and view centre that saveToStream computed.
    if(_scheme.Pages.empty()) {
      writePage(null);
    } else {
      // Visits orders 0..size-1 and, for each order, writes the first page whose getOrder matches.
      // A page whose order is outside that range, or repeats an earlier order, is not written. For
      // example, pages with orders {2, 0, 1} go out as 0, 1, 2.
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
   * two when its BkColor is set and not white and it has no background page assigned, so it can be
   * found later as a BackPage target.
   */
  private void fillPageIdHash() {
    // Only pages with an order in 0..size-1 receive an ID, the same set that writeScheme writes.
    if (!_scheme.Pages.empty()) {
      // A local copy is used, so _pageLayerIndex itself is still untouched when writePage starts
      // numbering from the same value.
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
          // This must match writePage's background decision case for case, otherwise the stored
          // IDs drift from the IDs that are written. For example, pages A (blue background, no
          // backPageId) and B (white) get IDs 0 → A and 2 → B, because A's background page takes
          // ID 0 and A itself takes 1.
          useBackgroundPage = BkColor != null && !BkColor.equals(Color.WHITE) && page.backPageId < 0;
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

  /**
   * Returns inches per scheme millimetre for the page. A null layout or scale type 0 gives the
   * same value the last branch gives for a scale of 1. Type 1 selects a fixed value by
   * getScalePage, and any other type derives the value from getScaleFloat.
   */
  private double getPageScaleByPageLayout(SchemePageLayout pageLayout) {
    //Масштаб возвращается в дюймах на миллиметр схемы
    if(pageLayout == null || pageLayout.getScalePageType() == 0) {
      // 1 / 25.4, which is what the last branch computes for scaleFloat 1.
      return 0.03937007874015748;
    } else if (pageLayout.getScalePageType() == 1) {
      // Codes not listed here, 11 among them, fall to the default 1 / 25.4.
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
      // The value is 1 / scaleFloat / 25.4 after a lower clamp of 0.001. For example, scaleFloat 2
      // gives 0.5 / 25.4 ≈ 0.019685, and 0.0005 is raised to 0.001 and gives 1000 / 25.4 ≈ 39.37.
      double scaleFloat = pageLayout.getScaleFloat();
      if(scaleFloat < 0.001) scaleFloat = 0.001; //минимальное значение - 0.001
      return (1.0/scaleFloat) / 25.4;
    }
  }

  /**
   * Writes one page. It writes an optional generated background page, then opens the main page
   * part, adds the Page entry with its layer rows to pages.xml, runs the two shape passes, closes
   * the part with any Connects, and queues the page's relationships. A null page stands for a
   * scheme without pages and uses scheme-wide colour and settings.
   */
  private void writePage(SchemePage page) throws Exception {

    putStateText(String.format("Статус: экспортируется страница '%s'", page == null ? "Страница 1" : page.getCaption()));

    if(page != null) {

      double sw = page.SchemePageWidth;
      double sh = page.SchemePageHeight;

      // Reset for each page, so that scale and view centre from the previous page do not carry
      // over.
      _schemeScale = 1.0;
      _posPageX = DEFAULT_VIEW_CENTER_X;
      _posPageY = DEFAULT_VIEW_CENTER_Y;

      // Falls back to the scheme-wide layout when the page has none of its own.
      SchemePageLayout xPageLayoutSettings = page.pageLayout == null ? _scheme.getPageLayout() : page.pageLayout;

      // Same clamp as in saveToStream, applied to this page's size. For example, a page 3000 ×
      // 2000 mm gets 2000 / 3000 ≈ 0.667 before the conversion below.
      if (sw > MAX_SIZE || sh > MAX_SIZE) {
        if (sw > sh) {
          _schemeScale = MAX_SIZE / sw;
        } else {
          _schemeScale = MAX_SIZE / sh;
        }
      }
      // Without an active layout the page grows to the scheme page size but never below A4, and
      // the scale becomes inches per millimetre. For example, a 300 × 200 mm page becomes 11.81 ×
      // 11.69 in with scale 1 / 25.4.
      if(!xPageLayoutSettings.getActive()) {
        _pageWidth = Math.max(DEFAULT_PAGE_WIDTH, mmToInch(sw));
        _pageHeight = Math.max(DEFAULT_PAGE_HEIGHT, mmToInch(sh));
        _schemeScale = _schemeScale / 25.4;
      } else {
        // With an active layout the page size comes from the layout, and the layout's scale
        // replaces the clamp computed above.
        _pageWidth = mmToInch(xPageLayoutSettings.getWidth());
        _pageHeight = mmToInch(xPageLayoutSettings.getHeight());
        _schemeScale = getPageScaleByPageLayout(xPageLayoutSettings);
        // The fit-on-pages template adds the PagesX, PagesY and OnPage cells. The orientation
        // value 2 - (portrait ? 1 : 0) is 1 for portrait and 2 for landscape.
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

      // Same out-of-range rule as in saveToStream, now using this page's own bounds.
      if(page.SchemePageLeft < 0 || page.SchemePageLeft > PAGE_WIDTH) {
        _posPageX = mmToInch(page.SchemePageLeft);
      }
      if(page.SchemePageBottom < 0 || page.SchemePageBottom > PAGE_HEIGHT) {
        _posPageY = mmToInch(PAGE_HEIGHT - page.SchemePageBottom);
      }

      // Only the first real page sets the view centre that windows.xml uses.
      if (!_firstPosSetted) {
        _posPageXFirst = _posPageX;
        _posPageYFirst = _posPageY;
        _firstPosSetted = true;
      }
    }

    // A page, or the scheme when there are no pages, needs a generated background page only for a
    // non-null colour other than white.
    Color BkColor = page == null ? _scheme.BkColor : page.BkColor; //цвет фона страницы
    boolean useBackgroundPage = BkColor != null && !BkColor.equals(Color.WHITE);
    if(page != null && page.backPageId >= 0) { //если странице назначена фоновая страница, собственный фон не создаём
      useBackgroundPage = false;
    }

    // _pageList.size() equals _pageLayerIndex at this point, so this is the file number the
    // background part will get, and also its rId and PartName number.
    int xBGRelIndex = _pageLayerIndex + 1;
    VSDXItem xFileStream = null;

    // The background page is a complete part written now. It always holds one filled rectangle, so
    // it needs no second pass and no master relationships.
    if(useBackgroundPage) {
      // The rectangle is sized from the whole scheme's bounds, not from this page's size.
      double bpw = mmToInch(_scheme.getSchemeWidth());
      double bph = mmToInch(_scheme.getSchemeHeight());

      xFileStream = addVsdxItem(_pageList, "page", ".xml"); //это в visio/pages/...
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + xFileStream._name));

      // Arguments are pin (0, 0), width, height, the half sizes for LocPinX and LocPinY, and the
      // fill colour as #RRGGBB.
      _zipOutputStream.write(String.format(getVisioPagesPageBackgroundTemplate(),
                                           getTrueFloatValStr(0.0), getTrueFloatValStr(0.0), getTrueFloatValStr(bpw), getTrueFloatValStr(bph),
                                           getTrueFloatValStr(bpw * 0.5), getTrueFloatValStr(bph * 0.5), getColorCode(BkColor))
                                          .getBytes("UTF-8"));
      // The background page gets its (empty) relationships part too, so that the next page's
      // relationships keep the name of that page.
      addVsdxItem(_pageXmlRelsList, "page", ".xml.rels")._bytes = String.format(getPageXmlRelsTemplate(), "").getBytes("UTF-8");

      // The content type entry and the pages relationship both use xBGRelIndex, which matches the
      // page1.xml-style name that addVsdxItem gave the part.
      _contentTypePagePart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.page+xml\" PartName=\"/visio/pages/page%d.xml\"/>", xBGRelIndex));
      _visioPagesRelsPagesXmlRelsPart.append(String.format("<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>", xBGRelIndex, xBGRelIndex));
      // The Page entry has ID _pageLayerIndex, is marked Background, and is centred on the origin
      // by the negative half sizes. It carries the current print settings and scale and links to
      // its part through rId xBGRelIndex.
      _visioPagesPagesPart.append(String.format(getPageBackgroundHeaderFooterTemplate(),
                                                _pageLayerIndex, getTrueFloatValStr(-bpw * 0.5), getTrueFloatValStr(-bph * 0.5), getTrueFloatValStr(bpw), getTrueFloatValStr(bph),
                                                _pageLayerIndex, _printSettingsStr, getTrueFloatValStr(_schemeScale), xBGRelIndex));
    }
    //Основная страница
    xFileStream = addVsdxItem(_pageList, "page", ".xml"); //это в visio/pages/...
    // The main page entry stays open until PageContents is closed below. Every writeShape flush in
    // between lands in it, so no other ZIP entry may be opened while shapes are being written.
    _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + xFileStream._name));
    _zipOutputStream.write(_visioPagesPageTemplate.toString().getBytes("UTF-8"));

    // The main part's number: one past the background part when one was written. For example, with
    // _pageLayerIndex 0 and a background, the background is page1.xml / rId1 and the main page is
    // page2.xml / rId2.
    int xRelIndex = useBackgroundPage ? (_pageLayerIndex + 2) : (_pageLayerIndex + 1);
    // Set before the layer rows and shapes, which filter by it.
    _currentPageId = page == null ? 0 : page.getNormalizeId();
    _contentTypePagePart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.page+xml\" PartName=\"/visio/pages/page%d.xml\"/>", xRelIndex));
    _visioPagesRelsPagesXmlRelsPart.append(String.format("<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>", xRelIndex, xRelIndex));

    // The generated background is used unless the page names its own background page. When the
    // looked-up ID is -1, the page gets no BackPage attribute at all.
    String backPage = useBackgroundPage ? String.format(" BackPage=\"%d\"", _pageLayerIndex) : "";
    if(page != null && page.backPageId >= 0) {
      int buffPageId = (int)_pageIdHashTable.get(page.backPageId, -1.0);
      if(buffPageId != -1) {
        backPage = String.format(" BackPage=\"%d\"", buffPageId);
      }
    }
    // The page ID is one past the background page's ID when a background was generated. Background
    // is set to 1 for pages flagged isBackPage, and the null page always writes 0 and the caption
    // "Страница 1".
    _visioPagesPagesPart.append(String.format(getPageHeaderTemplate(),
                                              useBackgroundPage ? (_pageLayerIndex + 1) : _pageLayerIndex,
                                              page == null ? "Страница 1" : correctText(page.getCaption()),
                                              page == null ? 0 : (page.isBackPage ? 1 : 0),
                                              getTrueFloatValStr(_posPageX), getTrueFloatValStr(_posPageY), backPage,
                                              getTrueFloatValStr(_pageWidth), getTrueFloatValStr(_pageHeight), _printSettingsStr,
                                              getTrueFloatValStr(_schemeScale)));

    // Layer rows are appended between this opening tag and the closing tag written after the
    // shapes.
    _visioPagesPagesPart.append("<Section N=\"Layer\">");

    int index = 0;
    PhxLayer xLayer = null;
    int layerCount;

    // Per-page buffers start empty, and master usage flags are cleared, so the new page's rels
    // part gets its own relationship to every master the page uses.
    _visioPagesPage1Part = new StringBuilder();
    _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    resetAllUsedMasterHashEntries();

    layerCount = _scheme.SortLayers.size();
    // The row index counts only exportable layers on this page, in SortLayers order. getLayerIndex
    // repeats exactly this filter and order to produce LayerMember values, so both must change
    // together.
    for(int i = 0; i < layerCount;  i++) {
      xLayer = (PhxLayer)_scheme.SortLayers.get(i).BG;
      if(xLayer.PageId == _currentPageId && xLayer.Exportable) {
        writeLayer(xLayer, index++); //добавление новой группы (слоя)
      }
    }
    putStateText("Статус: экспортируются фигуры");

    // Shapes come from the scheme-wide SortShapes list and are filtered by their layer's page in
    // both passes.
    int shapeCount = _scheme.SortShapes.size();
    if(shapeCount != 0) {
      putStateProgressMax(shapeCount);

      //Тестовый прогон фигур для сбора Relationship связей
      _shapeCount = 6;
      // In this pass the shape writers only record IDs: writeShape skips logging, scale balancing
      // and the stream flush. _shapeCount is reset to 6 before each pass, so the IDs stored in
      // _relationshipHashTable match the IDs the writing pass assigns as long as both passes reach
      // writeShape for the same objects in the same order. The table is cleared so IDs from the
      // previous page do not remain.
      _relationshipTestMode = true;
      _relationshipHashTable.clear();
      for(int i = 0; i < shapeCount; i++) { //пробегаемся по всем фигурам (по графическим примитивам)
        SchemeObject xShapeObj = _scheme.SortShapes.get(i);
        if(xShapeObj.BG != null) {
          BaseGraphic xBG = xShapeObj.BG; //графический примитив
          SchemeObject xLayerObj = _scheme.layerById(xBG.LayerID);
          if(xLayerObj != null && xLayerObj.BG instanceof PhxLayer) {
            // A null page takes every shape whose layer resolves to a PhxLayer. A real page takes
            // only shapes whose layer's PageId equals the page's normalized ID.
            if( (page == null || ((PhxLayer)xLayerObj.BG).PageId == page.getNormalizeId()) ) {
              writeShape(xBG, 0, 0, 0, 1.0, 1.0);
            }
          }
        }
      }

      // Restarting at the same value is what lets the IDs recorded in the first pass match the IDs
      // written now.
      _shapeCount = 6;
      _relationshipTestMode = false;
      for(int i = 0; i < shapeCount; i++) { //пробегаемся по всем фигурам (по графическим примитивам)
        SchemeObject xShapeObj = _scheme.SortShapes.get(i);
        if(xShapeObj.BG != null) {
          BaseGraphic xBG = xShapeObj.BG; //графический примитив
          SchemeObject xLayerObj = _scheme.layerById(xBG.LayerID);
          if (xLayerObj != null && xLayerObj.BG instanceof PhxLayer) {
            if( (page == null || ((PhxLayer)xLayerObj.BG).PageId == page.getNormalizeId()) ) {
              // The progress position is the index in SortShapes plus one, so it jumps over shapes
              // that belong to other pages.
              putStateProgressPosition(i + 1);
              writeShape(xBG, 0, 0, 0, 1.0, 1.0);
            }
          }
        }
      }
    }

    // Closes the Shapes element opened by the page template. Connects follows the shapes, and
    // PageContents ends the entry.
    _zipOutputStream.write("   </Shapes>".getBytes("UTF-8"));
    if(_isConnection) {
      _zipOutputStream.write(String.format("<Connects>%s</Connects>", _connectionsPart.toString()).getBytes("UTF-8"));
      _connectionsPart = new StringBuilder();
      _isConnection = false;
    }
    _zipOutputStream.write("</PageContents>".getBytes("UTF-8"));

    // Takes the file number that pairs with this page part, because a relationships item was also
    // added for any background part.
    xFileStream = addVsdxItem(_pageXmlRelsList, "page", ".xml.rels"); //это в visio/pages/_rels/...
    StringBuilder strBuff = new StringBuilder();
    strBuff.append(String.format(getPageXmlRelsTemplate(), _visioPagesRelsPage1XmlRelsPart.toString()));
    xFileStream._bytes = strBuff.toString().getBytes("UTF-8");

    // Closes the Layer section opened before the shapes. The footer ends PageSheet and Page and
    // links the entry to its part through rId xRelIndex.
    _visioPagesPagesPart.append("</Section>");
    _visioPagesPagesPart.append(String.format(getPageFooterTemplate(), xRelIndex));

    // The ID advances by two when a background page was written and by one otherwise, the same
    // steps fillPageIdHash took.
    if(useBackgroundPage) {
      _pageLayerIndex += 1;
    }
    _pageLayerIndex += 1;

  }

  /**
   * Names the new item from the list size. For example, with two items already present, prefix
   * "page" and extension ".xml" give "page3.xml". The bytes are left null for the caller to fill.
   */
  private VSDXItem addVsdxItem(List<VSDXItem> items, String fileNamePreffix, String fileNameExt) {
    VSDXItem item = new VSDXItem();
    item._name = fileNamePreffix + String.valueOf(items.size() + 1) + fileNameExt;
    items.add(item);
    return item;
  }

  /**
   * Scheme object
   */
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
  /**
   * PAGE_WIDTH and PAGE_HEIGHT are the A4 size in millimetres. They only decide whether the view
   * centre moves.
   */
  private static final double PAGE_HEIGHT = 297;
  /**
   * Scheme millimetres. A scheme or page whose larger side exceeds this is scaled down so that
   * side becomes exactly MAX_SIZE.
   */
  private static final double MAX_SIZE = 2000.0;

  /**
   * Only formats 4, 5 and 6 map to a paper code; every other format gives 0.
   */
  private static int pageFormatToVSDX(int format) {
    switch(format) {
      case 4 : return 8;
      case 5 : return 9;
      case 6 : return 11;
      default: return 0;
    }
  }

	/**
	 * True while writing a graphic marked Hidden and all of its descendants. writeShape saves and
	 * restores it around each call, and it becomes the NoShow geometry cell and the HideText cell.
	 */
	private boolean _isHidden = false;
    /**
     * Select master and master-master blocks template for write.
     */
    private boolean _useMasterPart = false;             // режим использования таблицы мастеров в качестве источника графических данных схемы
	
	/**
	 * Select master-master def mode		
	 */
	private boolean _usePageMasterDefMode = false;
	
	/**
	 * Id of new Master-Master def
	 */
	private int _pageMasterDefID = 0;

    /**
     * Auxiliary fields
     */
    PhxGraphicInsert _curInsert = null; // current reference graphic instance
    /**
     * _curInsert and _primBlock are set by writeGraphicInsert. _curInsert supplies the fallback
     * layer for graphics inside an instance and, together with _usePageMasterDefMode, switches
     * writers to override output. _primBlock supplies the layer whose styles master shapes use.
     */
    GraphicBlock _primBlock = null; // current primitive graphic block of the current reference graphic instance

	/**
	 * Appends one row to the page's Layer section. A void caption becomes "Слой" plus the index,
	 * Visible is 1 or 0, and Lock is the inverse of Selectable.
	 */
	private void writeLayer(final PhxLayer layer, final int index) throws Exception {
		String xLayerCaption = (layer.StringProps == null) ? null : layer.StringProps.Caption;
		if (Strings.isVoid(xLayerCaption)) {
			xLayerCaption = "Слой" + String.valueOf(index);
		}
		xLayerCaption = correctText(xLayerCaption);

		_visioPagesPagesPart.append(String.format(getPagesLayerTemplate(), index, xLayerCaption,
				layer.Visible  ? 1 : 0,
				layer.Selectable ? 0 : 1,
				xLayerCaption));
	}

	// Recursive drawing function
	private void writeShape( final BaseGraphic graphic,
							 final int parentId,
							 final double parentWidth,
							 final double parentHeight,
							 final double parentWidthCoeff,
							 final double parentHeightCoeff ) throws Exception {

		// Both counters step before any early return, so a skipped graphic still uses an ID. The
		// new _shapeCount is this graphic's Visio shape ID: the writers read it as their own ID
		// and pass it as parentId to their children.
		_shapeCount++;
		_pageMasterDefID++;

		// Check layer

		SchemeObject xObj = _scheme.layerById(graphic.LayerID);
		// The layer is chosen in this order: the graphic's own layer, the current instance's
		// layer, then the cosmetic layer. When none resolves, the graphic and its subtree are
		// skipped, and only the writing pass logs it.
		if (xObj == null) {
			if (_curInsert != null) {
				xObj = _scheme.layerById(_curInsert.LayerID);
			}
			else {
				xObj = getCosmeticLayer();
			}
			if (xObj == null) {
				if (!_relationshipTestMode) {
					Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
				}
				return;
			}
		}
		PhxLayer xLayer = (PhxLayer) xObj.BG;
		// A non-exportable layer drops the whole subtree, after its ID has already been used.
		if (!xLayer.Exportable) {
			return;
		}
		// The hidden state is inherited downward and restored after this call, so siblings are not
		// affected.
		final boolean oldIsHidden = _isHidden;
		if (graphic.Hidden) {
			_isHidden = true;
		}

		// Balance object transformation scale to prevent double scaling.

		if (!_relationshipTestMode && // Don't balance transformation scale if in relationship test mode
		    !_useMasterPart && // Don't balance transformation scale if writing the master part
		    graphic.ParentGB != null && // Don't balance transformation scale if shape has no parent
		    graphic.TransProps != null && // Don't balance transformation scale if shape has no transformation
		    !SchemeObjectsTypes.ObjTypeIsText(graphic.shapeType())
		) {
			// Taking an approximate definition of insert without exceptions
			final boolean inInsert = ((graphic.ParentGB.ParentGB != null) && (graphic.ParentGB.ParentGB.shapeType() == 207));

			// The reference parent is the grandparent when that grandparent has shape type 207, or
			// the direct parent when this graphic sits directly under a top-level block.
			if (inInsert || (graphic.ParentGB.ParentGB == null)) {

				double parentScaleX = 1.0;
				double parentScaleY = 1.0;

				// Angles within half a degree above a multiple of 90 qualify. For example, 180.3
				// gives (int)(2.003) = 2, so the difference is 0.3.
				final double angle =
						(graphic.TransProps == null) ? 0.0 : graphic.TransProps.Angle;

				// Check if angle is a multiple of 90 degrees

				if (Math.abs(angle - 90.0*(int)(angle / 90)) <= 0.5) {
					// parent is the block whose TransProps scale gets divided out of the graphic's
					// own scale.
					BaseGraphic parent = inInsert ? graphic.ParentGB.ParentGB : graphic.ParentGB;
					// An odd quarter turn swaps the axes. At 90° the remainder modulo 180 is 90,
					// so X scale compensates the parent's Y and the other way round. At 180.3° the
					// remainder is 0.3, so the axes stay as they are.
					boolean vert = Math.abs(angle - 180.0 * (int) (angle / 180)) > 0.5;

					if (!vert) {
						if (graphic.FixScaleX && parent.TransProps != null) {
							parentScaleX = parent.TransProps.ScaleX;
						}
						if (graphic.FixScaleY && parent.TransProps != null) {
							parentScaleY = parent.TransProps.ScaleY;
						}
					}
					else {
						if (graphic.FixScaleX && parent.TransProps != null) {
							parentScaleY = parent.TransProps.ScaleX;
						}
						if (graphic.FixScaleY && parent.TransProps != null) {
							parentScaleX = parent.TransProps.ScaleY;
						}
					}
					// The division is done in place on the graphic's TransProps, so the model
					// keeps the changed scale after the export. For example, FixScaleX with parent
					// ScaleX 2 turns an own ScaleX of 4 into 2.
					graphic.TransProps.ScaleX /= parentScaleX;
					graphic.TransProps.ScaleY /= parentScaleY;

				}
			}
		}

		// Draw an object

		if (graphic instanceof Polygon) {
			// Subtypes must stay ahead of their base types in this chain. Image is passed on to
			// writeRectangle and Container is passed to checkUseGroup, so Image is a Rectangle and
			// Container is a GraphicBlock, and moving their tests lower would send them to the
			// base writer.
			writePolygon((Polygon) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Region) {
			writeRegion((Region) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Spline) {
			writeSpline((Spline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Polyline) {
			writePolyline((Polyline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Pie) {
			writePie((Pie) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Ellipse) {
			writeEllipse((Ellipse) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Paragraph) {
			writeParagraph((Paragraph) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Image) {
			writeImage((Image) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Rectangle) {
			writeRectangle((Rectangle) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Container) {
			writeContainer((Container) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof PhxGraphicInsert) {
			writeGraphicInsert((PhxGraphicInsert) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof GraphicBlock) {
			writeGraphicBlock((GraphicBlock) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Guide) {
			writeGuide((Guide) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}

		// Flush shapes to the stream to the sheet part

		if (!_relationshipTestMode && _visioPagesPage1Part.length() > 0) {
			// Everything buffered goes into the open page entry. A group's opening tags are
			// buffered before its children call writeShape, so they reach the stream first and
			// element nesting is kept. Master output uses its own buffer and is never flushed
			// here.
			_zipOutputStream.write(_visioPagesPage1Part.toString().getBytes("UTF-8"));
			_visioPagesPage1Part.setLength(0);
		}

		// Restore previous context due to recursion drawing

		_isHidden = oldIsHidden;
	}

	/**
	 * Returns the position of the shape's layer among the exportable layers of the current page,
	 * matching the Layer rows written by writePage. It returns 0 inside masters and when no layer
	 * matches, so an unmatched shape joins the first layer row. Layer IDs are compared within
	 * BaseGraphic.FloatTolerance.
	 */
	private int getLayerIndex(final BaseGraphic shape) {
		if (_useMasterPart) {
			return 0;
		}
		int index = 0;
		PhxLayer xCurrLayer = null;
		for (int i = 0; i < _scheme.SortLayers.size(); i++) {
			xCurrLayer = (PhxLayer) _scheme.SortLayers.get(i).BG;
			if (xCurrLayer.Exportable && xCurrLayer.PageId == _currentPageId) {
				if (Math.abs(shape.LayerID - xCurrLayer.ID) <= BaseGraphic.FloatTolerance) {
					return index;
				}
				else {
					index++;
				}
			}
		}
		return 0;
	}

	/**
	 * Maps a scheme arrow type to a Visio arrow style through a fixed table. Types 8 and 32 both
	 * give 20, and any unlisted type gives 14, the same as type 1.
	 */
	private static int convertArrowTypeToVisioType(final int arrowType) {
		switch (arrowType) {
			case 1 : return 14;
			case 2 : return 12;
			case 3 : return 13;
			case 5 : return 1;
			case 7 : return 10;
			case 8 : return 20;
			case 9 : return 9;
			case 10 : return 11;
			case 11 : return 21;
			case 14 : return 2;
			case 15 : return 15;
			case 16 : return 3;
			case 17 : return 4;
			case 19 : return 24;
			case 20 : return 27;
			case 22 : return 22;
			case 23 : return 38;
			case 24 : return 34;
			case 25 : return 25;
			case 26 : return 30;
			case 27 : return 29;
			case 28 : return 28;
			case 29 : return 43;
			case 30 : return 39;
			case 31 : return 40;
			case 32 : return 20;
		}
		return 14;
	}

	/**
	 * Both ends are inclusive.
	 */
	private static boolean inRange(final double value, final double min, final double max) {
		return value <= max && value >= min;
	}

	/**
	 * Divides the measured size by a per-type factor and sorts the result into seven size codes.
	 * For example, type 1 (factor 3) with size 2.4 gives 0.8, which first fits the 0.5..0.85 range
	 * and returns 2.
	 */
	private static int convertArrowSizeToVisioSize(final int arrowType, final double size) {
		final double visArrowSizeVerySmall = 0.25;
		final double visArrowSizeSmall = 0.5;
		final double visArrowSizeMedium = 0.75;
		final double visArrowSizeLarge = 1.0;
		final double visArrowSizeVeryLarge = 1.25;
		final double visArrowSizeJumbo = 3.25;

		final double TOL = 0.1; // Tolerance in measured arrow size relative to the enumeration value

		double normalizedSize = 0;

		switch (arrowType) {
			case 1 :
			case 2 :
			case 3 : normalizedSize = size / 3; break;
			case 7 :
			case 8 :
			case 10 :
			case 11 : normalizedSize = size / 1.2; break;
			case 9 :
			case 19 :
			case 20 : normalizedSize = size / 1.5; break;
			case 16 :
			case 18 : normalizedSize = size / 2; break;
			case 17 : normalizedSize = size / 1.65; break;
			default : normalizedSize = size / 3;
		}

		// Each range reaches TOL past its nominal top, so neighbouring ranges overlap and the
		// first matching test wins. For example, 0.3 lies in both the first and the second range
		// and returns 0.
		if (inRange(normalizedSize, 0, visArrowSizeVerySmall + TOL)) {
			return 0;
		}
		if (inRange(normalizedSize, visArrowSizeVerySmall, visArrowSizeSmall + TOL)) {
			return 1;
		}
		if (inRange(normalizedSize, visArrowSizeSmall, visArrowSizeMedium + TOL)) {
			return 2;
		}
		if (inRange(normalizedSize, visArrowSizeMedium, visArrowSizeLarge + TOL)) {
			return 3;
		}
		if (inRange(normalizedSize, visArrowSizeLarge, visArrowSizeVeryLarge + TOL)) {
			return 4;
		}
		// Anything above 3.25 + 0.1 = 3.35 falls through to 6.
		if (inRange(normalizedSize, visArrowSizeVeryLarge, visArrowSizeJumbo + TOL)) {
			return 5;
		}
		return 6;
	}

	/**
	 * Builds the Property section for an instance shape, with one row per block parameter holding
	 * only its Value and unit. Attributes are single-quoted, so apostrophes in names and values
	 * are escaped. No parameters gives an empty string.
	 */
	private String getShapePropertySectionContent(final PhxGraphicInsert graphic) {
		if (graphic == null || graphic.BlockParams.size() == 0) {
			return "";
		}
		StringBuilder propertySection = new StringBuilder();
		propertySection.append("<Section N='Property'>");
		{
			for (int i = 0; i < graphic.BlockParams.size(); i++) {
				PrimParam param = graphic.BlockParams.get(i);
				propertySection.append(String.format("    <Row N='%s'>",
						replaceApostropheWithEntity(param.getName())));
				{
					propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>",
							replaceApostropheWithEntity(param.getValue()),
							param.getVisioValueType()
					));
				}
				propertySection.append("    </Row>");
			}
		}
		propertySection.append("</Section>");
		return propertySection.toString();
	}

	/**
	 * Master-side Property rows carry the full definition: value, label, type, and the dictionary
	 * joined with semicolons as Format. For example, a dictionary ["low", "high"] becomes Format
	 * 'low;high'. Instance shapes later override only Value.
	 */
	private String getMasterPropertySectionContent(final GraphicBlock block) {
		if (block == null || block.BlockParams.size() == 0) {
			return "";
		}
		StringBuilder propertySection = new StringBuilder();
		propertySection.append("<Section N='Property'>");
		{
			for (int i = 0; i < block.BlockParams.size(); i++) {
				PrimParam param = block.BlockParams.get(i);
				propertySection.append(String.format("    <Row N='%s'>",
						replaceApostropheWithEntity(param.getName())));
				{
					propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>",
							replaceApostropheWithEntity(param.getValue()),
							param.getVisioValueType()
					));
					propertySection.append("        <Cell N='Prompt' V=''/>");
					propertySection.append(String.format("        <Cell N='Label' V='%s'/>",
							replaceApostropheWithEntity(param.getCaption())
					));
					propertySection.append(String.format("        <Cell N='Format' V='%s'/>",
							replaceApostropheWithEntity(String.join(";",
							param.getDict())
					)));
					propertySection.append("        <Cell N='SortKey' V=''/>");
					propertySection.append(String.format("        <Cell N='Type' V='%s'/>",
							param.getVisioParamType()
					));
					propertySection.append("        <Cell N='Invisible' V='0'/>");
					propertySection.append("        <Cell N='Verify' V='0'/>");
					propertySection.append("        <Cell N='DataLinked' V='0'/>");
					propertySection.append("        <Cell N='LangID' V='ru-Ru'/>");
					propertySection.append("        <Cell N='Calendar' V='0'/>");
				}
				propertySection.append("    </Row>");
			}
		}
		propertySection.append("</Section>");
		return propertySection.toString();
	}

	/**
	 * Only the apostrophe is replaced, which is enough for the single-quoted attributes built
	 * above.
	 */
	public static String replaceApostropheWithEntity(final String textWithApostrophe) {
		return textWithApostrophe.replace("'", "&apos;");
	}

	/**
	 * Gives a contained shape a Relationships formula that points to its container's sheet. The
	 * container's ID was recorded by writeContainer in the ID-recording pass, so the lookup
	 * returns that container's shape ID. It returns an empty string when the shape has no
	 * ContainerID, the container was never visited, or the object found is not shape type 232.
	 */
	private String getShapeRelationshipContent(final BaseGraphic graphic) {

		if (graphic == null || graphic.ContainerID == 0 ||
		    !_relationshipHashTable.contains(graphic.ContainerID)) {
			return "";
		}

		int shapeId = _relationshipHashTable.get(graphic.ContainerID, -1);
		if (shapeId == -1) {
			return "";
		}

		SchemeObject obj = _scheme.getObjectSilent(graphic.ContainerID);
		if (obj == null || obj.BG == null || obj.BG.shapeType() != 232) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		// List containers use DEPENDSON type 5 and plain containers type 4, matching the type 2
		// and type 1 written on the container side in writeContainer.
		if (((Container) obj.BG).AsList) {
			result.append(String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(5,Sheet.%d!SheetRef()))\"/>",
					shapeId));
		}
		else {
			result.append(  String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(4,Sheet.%d!SheetRef()))\"/>",
					shapeId));
		}
		result.append("<Cell V=\"1\" N=\"ObjType\"/>");
		return result.toString();
	}

	/**
	 * Builds the User section that marks a container heading and its edge. Edge 2 maps to Bottom,
	 * 0 to Right, 3 to Top, and every other value to Left.
	 */
	private String getContainerHeadingContent(final byte headingEdge) {
		StringBuilder result = new StringBuilder();
		result.append("<Section N=\"User\">");
		{
			result.append(" <Row N=\"msvStructureType\">");
			{
				result.append("     <Cell V=\"Heading\" N=\"Value\" U=\"STR\"/>");
				result.append("     <Cell V=\"\" N=\"Prompt\"/>");
			}
			result.append(" </Row>");
			result.append(" <Row N=\"msvSDContainerHeadingEdge\">");
			{
				switch (headingEdge) {
					case 2 :
						result.append("     <Cell V=\"Bottom\" N=\"Value\" U=\"STR\"/>");
						break;
					case 0 :
						result.append("     <Cell V=\"Right\" N=\"Value\" U=\"STR\"/>");
						break;
					case 3 :
						result.append("     <Cell V=\"Top\" N=\"Value\" U=\"STR\"/>");
						break;
					default :
						result.append("     <Cell V=\"Left\" N=\"Value\" U=\"STR\"/>");
						break;
				}
				result.append("     <Cell V=\"\" N=\"Prompt\"/>");
			}
			result.append(" </Row>");
		}
		result.append("</Section> ");
		return result.toString();
	}

	/**
	 * Builds the arrow cells for an open line. It returns an empty string when the scheme's
	 * drawArrows is off, and it writes a Begin or End pair only for a non-zero arrow type at that
	 * end.
	 */
	private String getArrowsContent(final Polyline polyline) {
		StringBuilder result = new StringBuilder();

		if (!_scheme.drawArrows) {
			return "";
		}

		double xLineWidth = 0;

		// A width of -1 inherits from a layer. Inside a master that is the primitive block's
		// layer, falling back to the instance's layer; inside instance overrides it is the
		// instance's layer; otherwise it is the line's own layer.
		if (polyline.lWidth == -1) {
			if (_useMasterPart && _primBlock != null) {
				SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
				if (xObj == null) {
					xObj = _scheme.layerById(_curInsert.LayerID);
				}
				xLineWidth = ((PhxLayer) xObj.BG).lWidth;
			}
			else if (_usePageMasterDefMode && _curInsert != null) {
				xLineWidth = ((PhxLayer) _scheme.layerById(_curInsert.LayerID).BG).lWidth;
			}
			else {
				xLineWidth = ((PhxLayer) _scheme.layerById(polyline.LayerID).BG).lWidth;
			}
		}
		else {
			xLineWidth = polyline.lWidth;
		}

		if (polyline.StartVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrow\"/>",
					convertArrowTypeToVisioType(polyline.StartVisArrowType)));
			// The arrow size is measured without twice the line width. For example, size 3.6 with
			// width 0.3 leaves 3.0, which for type 1 normalizes to 1.0 and gives size code 3.
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrowSize\"/>",
					convertArrowSizeToVisioSize(polyline.StartVisArrowType,
							polyline.StartVisArrowSize - 2*xLineWidth)
					));
		}
		if (polyline.EndVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrow\"/>",
					convertArrowTypeToVisioType(polyline.EndVisArrowType)));
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrowSize\"/>",
					convertArrowSizeToVisioSize(polyline.EndVisArrowType,
							polyline.EndVisArrowSize - 2*xLineWidth)));
		}
		return result.toString();
	}

    /**
     * These fields hold the output of the latest getConnPointDef call. They are cleared or
     * overwritten there, so callers must read them right after that call returns true.
     */
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _widthStrDef = "";
    private String _heightStrDef = "";
    private String _beginXYEndXYDef = "";
    /**
     * Set by getConnPointDef when a line is glued at both ends. It switches writeAsPolygon to the
     * connector master template with absolute MoveTo and LineTo rows and turns off the width
     * fractions in getGluePointsContent. writeAsPolygon clears it when it closes the shape.
     */
    private boolean _isDynamicLine = false;
    /**
     * Wrapper for one master part, with a single slot for the master's shapes.
     */
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();

    /**
     * Master fragments collected while shapes are written: a content types entry, the
     * document.xml.rels entry for masters.xml, the body of masters.xml and the body of
     * masters.xml.rels. finishVSDXFile embeds them all.
     */
    private StringBuilder _contentTypeMastersPart = new StringBuilder(); //Итоговые XML-фрагменты
    private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private StringBuilder _visioMastersMastersPart = new StringBuilder();
    private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    /**
     * Keyed by the primitive SourceID.
     *
     * Keyed by Double; -1000 is reserved for the dynamic connector.
     *
     * Keys are doubles; -1000.0 is the entry read for the dynamic connector master.
     *
     * Keyed by a Double id; one entry per id, so a repeated id replaces the earlier entry.
     */
    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<Double, MasterHashEntry>(); // Primitive's SourceID -> MasterHashEntry Object

    /**
     * Maps a glue point's joinId to the first shape and connection row that used it. A later shape
     * using the same joinId is glued to that entry. The table is filled only by getConnPointDef.
     */
    private HashMap<Double, ConnPointHashEntry> _connHashTable = new HashMap<>();
    /**
     * Master parts master1.xml, master2.xml and so on. The list size after adding gives both the
     * master's ID and its relationship index.
     */
    private final List<VSDXItem> _masterList
            = new ArrayList<VSDXItem>();

    /**
     * Target of a glue: the sheet ID of the shape that first used the joinId and the 1-based
     * number of its connection row.
     */
    private static class ConnPointHashEntry {
        public int _shapeId;

        public int _connectionId;

        public ConnPointHashEntry(int shapeId, int connectionId) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }
    }

    /**
     * Describes a Visio master written for a primitive.
     *
     * _used records whether the page already references this master.
     */
    private static class MasterHashEntry {
        /**
         * The constructor of MasterHashEntry objects
         *
         * @param masterId - id of the master
         * @param masterIdStart - id of the first master shape
         * @param relIndex - index of the relationship tag for the master
         * @param targetName - target name for relationship
         *                     (the target of the page's relationship to the master)
         */
        public MasterHashEntry(int masterId, int masterIdStart,
                               int relIndex, String targetName) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }

        public int _masterId; // actual Master ID
        public int _masterIdStart; // ID of the first master shape
        public boolean _used; // conditional flag of usage of the Master
        public int _relIndex; // index of the relationship tag for that master
        public String _targetName; // ../masters/master*.xml, relative to the page that uses the master
    }

    /**
     * Builds the dynamic connector master at most once per writer, cached under DYNAMIC_LINE_ID,
     * and adds its page relationship at most once.
     */
    private void prepareDynamicLineMaster() throws Exception {
        // The template strings are built on every call, even when the cached master makes them
        // unnecessary.
        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"").append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"").append(" Target=\"%s\"/>");

        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"").append(" PartName=\"/visio/masters/masters.xml\"/>");

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
        xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId3\"").append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"").append(" Target=\"masters/masters.xml\"/>");

        int xRelIndex;
        VSDXItem xFileStream;
        // The dynamic connector master is kept under the reserved key DYNAMIC_LINE_ID
        MasterHashEntry xMasterHashEntry = _hashTable.get(DYNAMIC_LINE_ID);

        if (xMasterHashEntry == null) {
            // The first master of the export, whether created here or in writeGraphicInsert, also
            // registers masters.xml in the content types and in document.xml.rels, exactly once.
            if (_masterList.isEmpty()) {
                _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
            }
            xFileStream = addVsdxItem(_masterList, "master", ".xml");
            // The master part wraps the fixed connector shape from
            // getVisioMastersDynamicLineMasterTemplate.
            xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(), getVisioMastersDynamicLineMasterTemplate()).getBytes("UTF-8");
            _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));
            // With a zero base, the n-th master gets rId n both in masters.xml.rels and in the
            // page rels, and ID n in masters.xml. For example, if two masters exist already, the
            // connector becomes master3.xml with ID 3 and rId3.
            xRelIndex = MASTER_BASE_INDEX + _masterList.size();
            _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
            _visioMastersMastersPart.append(getDynamicLineMastersXmlContent(xRelIndex));
            // The connector master keeps masterIdStart 0, because connectors are written as single
            // page shapes that reference the master by ID, never as instance overrides.
            xMasterHashEntry = new MasterHashEntry(_masterList.size(), 0, xRelIndex, "../masters/" + xFileStream._name);
            _hashTable.put(DYNAMIC_LINE_ID, xMasterHashEntry);
        }

        // Each page gets the relationship once. writePage clears _used at the start of every page.
        if (!xMasterHashEntry._used) {
            _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
            xMasterHashEntry._used = true;
        }
    }

    /**
     * Both placeholders receive relIdx, so the Master ID equals its relationship index, the same
     * rule getMastersXmlContent follows.
     */
    private String getDynamicLineMastersXmlContent(int relIdx) throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Master ID=\"%d\"").append(" NameU=\"Dynamic connector\"").append(" IsCustomNameU=\"1\"").append(" Name=\"Динамическая соединительная линия\"").append(" IsCustomName=\"1\"").append(" Prompt=\"T\"").append(" AlignName=\"2\"").append(" MatchByName=\"1\"").append(" UniqueID=\"{002A9118-0000-0000-8E40-00608CF305B2}\"").append(" BaseID=\"{F7290A45-E3AD-11D2-AE4F-006008C9F5A9}\"").append(" PatternFlags=\"0\"").append(" Hidden=\"0\"").append(" MasterType=\"541\">").append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">").append("       <Cell V=\"2\" N=\"PageWidth\"/>").append("       <Cell V=\"1\" N=\"PageHeight\"/>").append("       <Cell V=\"1\" N=\"PageScale\"/>").append("       <Cell V=\"1\" N=\"DrawingScale\"/>").append("       <Section N=\"Layer\">").append("           <Row IX=\"0\">").append("               <Cell N=\"Name\" V=\"Соединительная линия\"/>").append("               <Cell V=\"255\" N=\"Color\"/>").append("               <Cell V=\"0\" N=\"Status\"/>").append("               <Cell V=\"1\" N=\"Visible\"/>").append("               <Cell V=\"1\" N=\"Print\"/>").append("               <Cell V=\"0\" N=\"Active\"/>").append("               <Cell V=\"0\" N=\"Lock\"/>").append("               <Cell V=\"1\" N=\"Snap\"/>").append("               <Cell V=\"1\" N=\"Glue\"/>").append("               <Cell N=\"NameUniv\" V=\"Connector\"/>").append("               <Cell V=\"0\" N=\"ColorTrans\"/>").append("           </Row>").append("       </Section>").append("   </PageSheet>").append("   <Rel r:id=\"rId%d\"/>").append("</Master>");
        return String.format(template.toString(), relIdx, relIdx);
    }

    /**
     * Checks the shape's glue points against _connHashTable. Points seen for the first time are
     * registered as targets for later shapes. Points that match an earlier shape become the begin
     * glue, then the end glue, and produce cell and Connect strings. It returns true when at least
     * one point matched, leaving formulas in _pinXStrDef, _pinYStrDef, _widthStrDef, _heightStrDef
     * and _beginXYEndXYDef for the caller.
     */
    private boolean getConnPointDef(BaseGraphic shape, int shapeId) throws Exception {
        _beginXYEndXYDef = "";
        // Only shapes on a layer or at top level take part. Children of ordinary blocks and of
        // inserts are skipped, as is all master content.
        if (shape.ParentGB != null && shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer))
            return false;

        if (_useMasterPart)
            return false;

        if (shape.GluePoints == null && shape.DynamicGluePoint == null)
            return false;

        int count = shape.GluePoints == null ? 0 : shape.GluePoints.size();
        if (count == 0 && shape.DynamicGluePoint == null)
            return false;

        // Shape types 210 and 212 are connector lines
        boolean isLine = shape.shapeType() == 210 || shape.shapeType() == 212;

        // -1 means the shape's own ID, the current _shapeCount. writeGraphicInsert passes its
        // group ID instead.
        if (shapeId == -1)
            shapeId = _shapeCount;

        double angle = shape.TransProps == null ? 0.0 : shape.TransProps.Angle;

        // Glue points are transformed without rotation, and the angle is restored after the loop.
        if (angle != 0.0)
            shape.TransProps.Angle = 0;

        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);

        double x = 0, y = 0, beginX = 0, beginY = 0, endX = 0, endY = 0;
        boolean isBegin = false;
        boolean isEnd = false;
        String beginXCell = null, beginYCell = null, endXCell = null, endYCell = null, begTriggerCell = null, endTriggerCell = null;
        String beginConnect = null, endConnect = null;

        double[] gpss = new double[2];
        double[] gpts;

        ConnPointHashEntry xConnHashEntry = null, xConnHashEntry2 = null;
        int connId = 1;

        // The loop runs one slot past the list. Index count holds the dynamic glue point when
        // there is one, and a slot without a point is skipped.
        for (int i = 0; i <= count; i++) {
            BaseGraphic.GluePoint xGP = null;

            if (i < count && shape.GluePoints != null)
                xGP = shape.GluePoints.get(i);
            else if (i == count && shape.DynamicGluePoint != null)
                xGP = shape.DynamicGluePoint;

            if (xGP != null && xGP.joinId != 0) {
                gpss[0] = xGP.ptX;
                gpss[1] = xGP.ptY;
                gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);

                // Millimetres become inches, with Y mirrored as in the shape writers.
                x = mmToInch(gpts[0]);
                y = -mmToInch(gpts[1]);

                xConnHashEntry = _connHashTable.get(xGP.joinId);
                // Whichever shape reaches a joinId first becomes the target. For example, shape 7
                // writing joinId 42 at index 0 registers (7, 1). A line written later with joinId
                // 42 then glues its begin to Sheet.7!Connections.X1. Gluing therefore depends on
                // the target being written earlier in this traversal.
                if (xConnHashEntry == null) {
                    xConnHashEntry = new ConnPointHashEntry(shapeId, i + 1);
                    _connHashTable.put(xGP.joinId, xConnHashEntry);
                } else {
                    xConnHashEntry2 = xConnHashEntry;
                    // Keeps the shape's own 1-based row of the last matched point, which the
                    // non-line pin formula uses.
                    connId = i + 1;
                    // The first match becomes the begin point. Every later match goes to the end
                    // branch, so a third match replaces the second.
                    if (!isBegin) {
                        beginX = x;
                        beginY = y;

                        if (isLine) {
                            // Lines follow their glue through _WALKGLUE, while other shapes fix
                            // the point with PAR(PNT()) on the target's connection cells.
                            beginXCell = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginX));
                            beginYCell = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginY));
                        } else {
                            beginXCell = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(beginX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                            beginYCell = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(beginY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        }

                        begTriggerCell = String.format("<Cell V=\"2\" N=\"BegTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        // ToPart is 100 plus the target's zero-based row. For example,
                        // Connections.X3 gives ToPart 102.
                        beginConnect = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"9\" FromCell=\"BeginX\" FromSheet=\"%d\"/>", 100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);

                        isBegin = true;
                    } else {
                        endX = x;
                        endY = y;

                        if (isLine) {
                            endXCell = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endX));
                            endYCell = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endY));
                        } else {
                            endXCell = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(endX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                            endYCell = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(endY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        }

                        endTriggerCell = String.format("<Cell V=\"2\" N=\"EndTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        endConnect = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"12\" FromCell=\"EndX\" FromSheet=\"%d\"/>", 100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);

                        isEnd = true;
                    }
                }
            }
        }

        if (angle != 0.0)
            shape.TransProps.Angle = angle;

        // No point matched an earlier shape. Any points seen for the first time are still
        // registered above for later shapes.
        if (xConnHashEntry2 == null)
            return false;

        _pinXStrDef = "";
        _pinYStrDef = "";
        _widthStrDef = "";

        // Only a line glued at both ends becomes a dynamic connector: the master is prepared, the
        // Connect elements are queued for the page, and begin, end and trigger cells replace the
        // plain geometry.
        if (isLine && isBegin && isEnd) {
            prepareDynamicLineMaster();

            _isDynamicLine = true;
            _isConnection = true;

            _connectionsPart.append(beginConnect);
            _connectionsPart.append(endConnect);

            StringBuilder buff = new StringBuilder();
            buff.append(beginXCell).append(beginYCell).append(endXCell).append(endYCell).append(begTriggerCell).append(endTriggerCell);

            Polyline poly = (Polyline) shape;
            // The routing cells depend on ConnectorView (2 or 3 versus other values) and, for
            // other views, on shape type 212 versus 210.
            if (poly.ConnectorView != 2 && poly.ConnectorView != 3) {
                if (shape.shapeType() == 212) {
                    buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"2\" N=\"ConLineRouteExt\"/>");
                } else {
                    buff.append("<Cell V=\"0\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"16\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
                }
            } else {
                buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
            }

            _beginXYEndXYDef = buff.toString();
            // Width and Height follow the begin and end points. _heightStrDef is set only here.
            _widthStrDef = " F=\"GUARD(EndX-BeginX)\"";
            _heightStrDef = " F=\"GUARD(EndY-BeginY)\"";
        } else {
            // A glued non-connector shape gets a pin formula that moves it so its own connection
            // row connId lands on the target's connection point: target point minus own point plus
            // own pin, for X and for Y. PinX and PinY receive the same PNT() string.
            StringBuilder xFBuilder = new StringBuilder();
            xFBuilder.append(" F=\"").append("PNT(").append("PNTX(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))").append(" - ").append("PNTX(PAR(PNT(Connections.X%d, Connections.Y%d)))").append(" + PNTX(PAR(PNT(LocPinX, LocPinY)))").append(", ").append("PNTY(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))").append(" - ").append("PNTY(PAR(PNT(Connections.X%d, Connections.Y%d)))").append(" + PNTY(PAR(PNT(LocPinX, LocPinY)))").append(")\"");
            String xF = String.format(xFBuilder.toString(), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, connId, connId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, connId, connId);
            _pinXStrDef = xF;
            _pinYStrDef = xF;
        }

        return true;
    }

    /**
     * Buffer String fields
     */
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    /**
     * Override shapes for one graphic insert, wrapped in Shapes tags. writeGraphicInsert nests
     * them inside the instance's group shape on the page.
     */
    private StringBuilder _pageMasterDef = new StringBuilder();

    /**
     * Writes a Connection section with one row per glue point, rows IX 0..n, plus the dynamic
     * point last. Positions are relative to the shape's bottom-left corner: transformed point
     * minus pin plus LocPin, in inches. Shapes inside ordinary blocks, and shapes without points,
     * get an empty string.
     */
    private String getGluePointsContent(BaseGraphic shape, double pinX, double pinY, double locPinX, double locPinY) throws Exception {
        StringBuilder result = new StringBuilder();
        if (shape.ParentGB != null && shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer)) {
            return result.toString();
        } else if (shape.GluePoints == null && shape.DynamicGluePoint == null) {
            return result.toString();
        } else {
            int count = shape.GluePoints == null ? 0 : shape.GluePoints.size();
            if (count == 0 && shape.DynamicGluePoint == null) {
                return result.toString();
            } else {
                // Glue points are transformed without rotation; the angle is restored afterwards
                double angle = shape.TransProps == null ? 0.0 : shape.TransProps.Angle;
                if (angle != 0.0) {
                    shape.TransProps.Angle = 0.0;
                }

                AffineTransform xMatrix = SchemeEngine.GenTransform(shape);
                BaseGraphic.GluePoint xGP = null;
                double[] gpss = new double[2];
                double x = 0.0;
                double y = 0.0;
                result.append("<Section N=\"Connection\">");

                for (int i = 0; i <= count; ++i) {
                    xGP = null;
                    if (i < count && shape.GluePoints != null) {
                        xGP = shape.GluePoints.get(i);
                    } else if (i == count && shape.DynamicGluePoint != null) {
                        xGP = shape.DynamicGluePoint;
                    }

                    if (xGP != null) {
                        gpss[0] = xGP.ptX;
                        gpss[1] = xGP.ptY;
                        double[] gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);
                        // For example, with a pin at 3 in, a LocPinX of 1 in and a point at 76.2
                        // mm (3 in), x = 3 + 1 - 3 = 1, the middle of a 2 in wide shape.
                        x = mmToInch(gpts[0]) + locPinX - pinX;
                        y = -mmToInch(gpts[1]) + locPinY - pinY;
                        String xXFStr = "";
                        String xYFStr = "";
                        // With a centred pin, 2 × LocPinX is the width, so the formula keeps the
                        // point at a fixed fraction of it. For example, x 0.5 with LocPinX 1 gives
                        // Width*0.25. It relies on _isDynamicLine having been set by
                        // getConnPointDef, which fillShapeStyle calls before this method.
                        if (locPinX > BaseGraphic.FloatTolerance && locPinY > BaseGraphic.FloatTolerance && !this._isDynamicLine) {
                            xXFStr = String.format(" F=\"Width*%s\"", this.getTrueFloatValStr(x / (locPinX + locPinX)));
                            xYFStr = String.format(" F=\"Height*%s\"", this.getTrueFloatValStr(y / (locPinY + locPinY)));
                        }

                        result.append(String.format(this.getGPTemplate(), i, this.getTrueFloatValStr(x), xXFStr, this.getTrueFloatValStr(y), xYFStr));
                    }
                }

                if (angle != 0.0) {
                    shape.TransProps.Angle = angle;
                }

                result.append("</Section>");
                return result.toString();
            }
        }
    }

    /**
     * Writes any point-based shape. In instance override mode it writes only cells that reference
     * a master shape. Otherwise it writes a full page or master shape: style cells, optional
     * gradient, relationships, arrows, glue and connection data, then one Geometry section per
     * subpath. pts are in millimetres in the parent frame with Y already mirrored. counts splits
     * pts into subpaths, and null means a single path.
     */
    private void writeAsPolygon(BaseShape shape, double[] pts, int[] counts, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff, double orgAngle) throws Exception {
        int xLayerIndex = this.getLayerIndex(shape);
        ShapeStyle xShapeStyle = new ShapeStyle();
        // fillShapeStyle runs first because it calls getConnPointDef, which sets _isDynamicLine
        // and the formula fields read below.
        this.fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, orgAngle, pts);
        boolean xIsLine = false;
        // Only a plain open Polyline counts as a line. Regions and polygons are closed shapes.
        if (shape instanceof Polyline && !(shape instanceof Region) && !(shape instanceof Polygon)) {
            xIsLine = true;
        }

        int pCount;
        // Instance overrides carry no geometry, glue or relationships. The master already holds
        // the geometry, and MasterShape _pageMasterDefID names the matching master shape.
        if (this._curInsert != null && this._usePageMasterDefMode) {
            this._pageMasterDef.append(String.format(this.getShapeMasterShapeBaseTemplate(), this._shapeCount, this._pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    this._pageMasterDef.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                } else {
                    this._pageMasterDef.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }

            this._pageMasterDef.append("</Shape>");
        } else {
            String xCustomTagsContent = "";
            if (xIsLine) {
                xCustomTagsContent = this.getArrowsContent((Polyline) shape);
            }

            // Tag order in the shape is arrows, then connector begin and end cells, then the
            // Connection section.
            xCustomTagsContent = xCustomTagsContent + this._beginXYEndXYDef + this.getGluePointsContent(shape, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);
            StringBuilder xCurrentPart = null;
            if (this._useMasterPart) {
                xCurrentPart = this._visioMastersMasterPart;
                // Masters have a single layer, so every master shape is layer 0.
                xLayerIndex = 0;
            } else {
                xCurrentPart = this._visioPagesPage1Part;
            }

            // A connector references the connector master and uses a template without Angle and
            // transparency cells, so its argument list differs from the base template's.
            if (this._isDynamicLine) {
                // The dynamic connector master is stored under key DYNAMIC_LINE_ID and must be
                // registered before a dynamic line is written.
                MasterHashEntry xMasterHashEntry = this._hashTable.get(DYNAMIC_LINE_ID);
                int xMasterID = xMasterHashEntry._masterId;
                xCurrentPart.append(String.format(this.getShapePageShapeDynamicLineTemplate(), this._shapeCount, xMasterID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern));
            } else {
                xCurrentPart.append(String.format(this.getShapePageShapeBaseTemplate(), this._shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            }

            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    xCurrentPart.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                } else {
                    xCurrentPart.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }

            // Container relationships exist only on pages, never inside masters.
            if (!this._useMasterPart) {
                xCurrentPart.append(this.getShapeRelationshipContent(shape));
            }

            xCurrentPart.append(xCustomTagsContent);
            // Fewer than two points gives a shape without geometry. Both ways of ending the shape
            // clear _isDynamicLine.
            pCount = pts != null ? pts.length / 2 : 0;
            if (pCount < 2) {
                xCurrentPart.append("</Shape>");
                this._isDynamicLine = false;
            } else {
                double xWidth = xShapeStyle.widthN;
                double xHeight = xShapeStyle.heightN;
                // Each counts entry is one subpath's point count, clamped to the points left. For
                // example, counts [4, 4] over 6 points give sections of 4 and 2.
                int sectCount = counts != null ? counts.length : 1;
                int vCount = pCount;
                int counter = 0;
                double x = 0.0;
                double y = 0.0;
                double mx = 0.0;
                double my = 0.0;
                int rowIndex = 1;

                for (int i = 0; i < sectCount; ++i) {
                    if (sectCount <= 1) {
                        vCount = pCount;
                    } else {
                        vCount = counter + counts[i] <= pCount ? counts[i] : pCount - counter;
                    }

                    // One Geometry section per subpath, with IX i. NoShow follows the inherited
                    // hidden state.
                    xCurrentPart.append(String.format(this.getShapePageShapeGeometryHeaderTemplate(), i, xShapeStyle.noFill, this._isHidden ? 1 : 0));
                    if (!(shape instanceof Region) && !(shape instanceof Spline)) {
                        // Polylines, polygons, pies, ellipses and rectangles use straight
                        // segments. Regions and splines take the Bezier branch below.
                        for (int j = 0; j <= vCount; ++j) {
                            // The extra closing vertex is written only for filled shapes
                            if (j != vCount || !xShapeStyle.noFill.equalsIgnoreCase("1")) {
                                int idx = 2 * (counter + j);
                                if (j == vCount) {
                                    // The point is moved from the parent frame (origin at the
                                    // parent's centre) into the shape's frame: point minus pin
                                    // plus LocPin. For example, pin 3, width 2, no offset, parent
                                    // width 4 and a point at 25.4 mm give x = -3 + 1 - 0 + 1 + 2 =
                                    // 1, and after dividing by the width, 0.5.
                                    x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(mx) * parentWidthCoeff + parentWidth / 2.0;
                                    y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(my) * parentHeightCoeff + parentHeight / 2.0;
                                } else {
                                    x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[idx]) * parentWidthCoeff + parentWidth / 2.0;
                                    y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                                }

                                // The first point of each subpath is kept so that a filled shape
                                // can close back to it.
                                if (j == 0) {
                                    mx = pts[2 * counter];
                                    my = pts[2 * counter + 1];
                                    if (!this._isDynamicLine) {
                                        xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", j + 1));
                                    } else {
                                        xCurrentPart.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", j + 1));
                                    }
                                } else if (!this._isDynamicLine) {
                                    xCurrentPart.append(String.format("<Row T=\"RelLineTo\" IX=\"%d\">", j + 1));
                                } else {
                                    xCurrentPart.append(String.format("<Row T=\"LineTo\" IX=\"%d\">", j + 1));
                                }

                                // Coordinates become fractions of width and height, so the
                                // geometry scales with the shape. Connectors keep absolute inches,
                                // and a width or height at or below MIN_WIDTH_HEIGHT is not
                                // divided, which also keeps a zero-height line from dividing by
                                // zero.
                                if (xWidth > MIN_WIDTH_HEIGHT && !this._isDynamicLine) {
                                    x /= xWidth;
                                }

                                if (xHeight > MIN_WIDTH_HEIGHT && !this._isDynamicLine) {
                                    y /= xHeight;
                                }

                                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                            }
                        }
                    } else if (vCount > 0 && (vCount - 4) % 3 == 0) {
                        // Cubic Bezier segments: start point followed by groups of three points
                        int ns = (vCount - 1) / 3;

                        // A subpath has a start point followed by groups of three. For example,
                        // vCount 7 gives two RelCubBezTo rows after the RelMoveTo row.
                        for (int k = 0; k < ns; ++k) {
                            // i1 and i2 are the two control points and i3 is the end point. Each
                            // segment's end is the next segment's start.
                            int i0 = 2 * (counter + k * 3);
                            int i1 = i0 + 2;
                            int i2 = i0 + 4;
                            int i3 = i0 + 6;
                            double A;
                            double B;
                            // Only the first segment writes the move to the start point.
                            if (k == 0) {
                                x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i0]) * parentWidthCoeff + parentWidth / 2.0;
                                y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i0 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                                xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", rowIndex));
                                if (xWidth > MIN_WIDTH_HEIGHT) {
                                    x /= xWidth;
                                }

                                if (xHeight > MIN_WIDTH_HEIGHT) {
                                    y /= xHeight;
                                }

                                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                                ++rowIndex;
                            }

                            // A and B hold the first control point, C and D the second, and X and
                            // Y the end point, all normalized like the straight segments.
                            A = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i1]) * parentWidthCoeff + parentWidth / 2.0;
                            B = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i1 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > MIN_WIDTH_HEIGHT) {
                                A /= xWidth;
                            }

                            if (xHeight > MIN_WIDTH_HEIGHT) {
                                B /= xHeight;
                            }

                            double C = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i2]) * parentWidthCoeff + parentWidth / 2.0;
                            double D = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i2 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > MIN_WIDTH_HEIGHT) {
                                C /= xWidth;
                            }

                            if (xHeight > MIN_WIDTH_HEIGHT) {
                                D /= xHeight;
                            }

                            x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i3]) * parentWidthCoeff + parentWidth / 2.0;
                            y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i3 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > MIN_WIDTH_HEIGHT) {
                                x /= xWidth;
                            }

                            if (xHeight > MIN_WIDTH_HEIGHT) {
                                y /= xHeight;
                            }

                            xCurrentPart.append(String.format("<Row T=\"RelCubBezTo\" IX=\"%d\">", rowIndex));
                            xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append(String.format("<Cell N=\"A\" V=\"%s\"/>", this.getTrueFloatValStr(A))).append(String.format("<Cell N=\"B\" V=\"%s\"/>", this.getTrueFloatValStr(B))).append(String.format("<Cell N=\"C\" V=\"%s\"/>", this.getTrueFloatValStr(C))).append(String.format("<Cell N=\"D\" V=\"%s\"/>", this.getTrueFloatValStr(D))).append("</Row>");
                            ++rowIndex;
                        }
                    }

                    // counter advances to the next subpath's first point.
                    xCurrentPart.append("</Section>");
                    counter += vCount;
                }

                xCurrentPart.append("</Shape>");
                this._isDynamicLine = false;
            }

        }
    }

    /**
     * Page shape for a glued connector. It names its master and has no Angle, FlipX/FlipY or
     * transparency placeholders, so callers pass fewer arguments than for the base template.
     */
    private String getShapePageShapeDynamicLineTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Shape ID=\"%d\" NameU=\"Dynamic connector\" Name=\"Динамическая соединительная линия\" Type=\"Shape\" Master=\"%d\">").append("   <Cell N=\"PinX\" V=\"%s\"%s/>").append("   <Cell N=\"PinY\" V=\"%s\"%s/>").append("   <Cell N=\"Width\" V=\"%s\"%s/>").append("   <Cell N=\"Height\" V=\"%s\"%s/>").append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>").append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>").append("   <Cell N=\"LayerMember\" V=\"%d\"/>").append("   <Cell N=\"FillForegnd\" V=\"%s\"/>").append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>").append("   <Cell N=\"LineColor\" V=\"%s\"/>").append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>").append("   <Cell N=\"LinePattern\" V=\"%s\"/>").append("   <Cell N=\"LineCap\" V=\"%d\"/>").append("   <Cell N=\"FillPattern\" V=\"%s\"/>");
        return template.toString();
    }

    /**
     * In the recording pass it stores an ID only for shapes inside a container. Otherwise it
     * removes the rotation, transforms the points, mirrors Y, writes the shape, and restores the
     * angle on the shared model.
     */
    private void writePolygon(Polygon polygon, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (!this._relationshipTestMode) {
            double[] points = polygon.Points;
            double angle = polygon.TransProps == null ? 0.0 : polygon.TransProps.Angle;
            if (angle != 0.0) {
                polygon.TransProps.Angle = 0.0;
            }

            // The points are transformed without rotation. The angle is passed on separately and
            // becomes the Angle cell through fillShapeStyle.
            double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polygon), points);

            // Invert the Y coordinates
            for (int i = 1; i < pts.length; i += 2) {
                pts[i] = -pts[i];
            }

            this.writeAsPolygon(polygon, pts, polygon.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);
            if (angle != 0.0) {
                polygon.TransProps.Angle = angle;
            }

        } else {
            // The key is the polygon's own ID and the value the shape ID it will be written with,
            // which writeContainer later lists as a member of its container.
            if (polygon.ContainerID != 0.0) {
                this._relationshipHashTable.put(polygon.ID, this._shapeCount);
            }

        }
    }



    private void writeRegion(Region region, int parentId, double parentWidth, double parentHeight,
                             double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        // Recording pass: store the ID for contained regions and write nothing.
        if (_relationshipTestMode) {
            if (region.ContainerID != 0)
                _relationshipHashTable.put(region.ID, _shapeCount);
            return;
        }
        // Regions with fewer than two coordinates are skipped
        if ((region.Points != null) && (region.Points.length > 2)) {
            // Only regions with more than two coordinate values are written, and their ID is still
            // used.
            double angle = (region.TransProps == null) ? 0 : region.TransProps.Angle;
            if (angle != 0)
                region.TransProps.Angle = 0;

            double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(region), region.Points);
            for (int i = 1; i < pts.length; i += 2)
                pts[i] = -pts[i];

            // A Region goes to the Bezier branch of writeAsPolygon, so its point count per subpath
            // must be 4, 7, 10 and so on to produce geometry.
            writeAsPolygon(region, pts, region.Counts, parentId, parentWidth, parentHeight,
                    parentWidthCoeff, parentHeightCoeff, angle);

            if (angle != 0)
                region.TransProps.Angle = angle;
        }
    }

    /**
     * Like writeRegion, but all points form one path (counts is null) and there is no minimum
     * point check.
     */
    private void writeSpline(Spline spline, int parentId, double parentWidth, double parentHeight,
                             double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (spline.ContainerID != 0)
                _relationshipHashTable.put(spline.ID, _shapeCount);
            return;
        }

        double angle = (spline.TransProps == null) ? 0 : spline.TransProps.Angle;
        if (angle != 0)
            spline.TransProps.Angle = 0;

        // Rotation is removed before the transform and restored after writing, as in the other
        // point writers.
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(spline), spline.Points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];
        writeAsPolygon(spline, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0)
            spline.TransProps.Angle = angle;
    }

    /**
     * Writes an open line. writeAsPolygon treats it as a line, which adds arrows and no fill, and
     * it can become a dynamic connector when both ends are glued.
     */
    private void writePolyline(Polyline polyline, int parentId, double parentWidth, double parentHeight,
                               double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (polyline.ContainerID != 0)
                _relationshipHashTable.put(polyline.ID, _shapeCount);
            return;
        }
        double[] points = polyline.Points;
        double angle = (polyline.TransProps == null) ? 0 : polyline.TransProps.Angle;
        if (angle != 0)
            polyline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];
        writeAsPolygon(polyline, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0)
            polyline.TransProps.Angle = angle;
    }

    /**
     * Builds the outline from the pie's sides, slices and angles, then writes it as a point shape.
     */
    private void writePie(Pie pie, int parentId, double parentWidth, double parentHeight,
                          double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (pie.ContainerID != 0)
                _relationshipHashTable.put(pie.ID, _shapeCount);
            return;
        }
        byte pieType = pie.PieType;
        // Sides are taken as absolute values, so negative sides still give a positive outline.
        double sideX = Math.abs(pie.SideX);
        double sideY = Math.abs(pie.SideY);

        // One more point than Slices is requested, and the start and end angles are passed negated
        // and in swapped order.
        double[] points = SchemeEngine.SidesToPie(sideX, sideY, pie.Slices + 1, pieType, -pie.EndAngle, -pie.StartAngle);
        double angle = (pie.TransProps == null) ? 0 : pie.TransProps.Angle;
        if (angle != 0)
            pie.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(pie), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(pie, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0)
            pie.TransProps.Angle = angle;
    }

    /**
     * Returns true when any scale, skew or centre offset is set. Only an untransformed ellipse can
     * use Visio's Ellipse geometry row; any other falls back to the polygon outline.
     */
    private boolean isNeedWriteEllipseAsPolygon(Ellipse ellipse) {
        double skewX = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.SkewX;
        double skewY = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.SkewY;
        double scaleX = (ellipse.TransProps == null) ? 1 : ellipse.TransProps.ScaleX;
        double scaleY = (ellipse.TransProps == null) ? 1 : ellipse.TransProps.ScaleY;
        double cx = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.CenterX;
        double cy = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.CenterY;
        return (scaleX != 1) || (scaleY != 1) || (skewX != 0) || (skewY != 0) || (cx != 0) || (cy != 0);
    }

    private void writeEllipse(Ellipse ellipse, int parentId, double parentWidth, double parentHeight,
                              double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (ellipse.ContainerID != 0)
                _relationshipHashTable.put(ellipse.ID, _shapeCount);
            return;
        }
        // The outline is computed up front, even when the native Ellipse row is used in the end.
        double[] points = SchemeEngine.SidesToEllipse(ellipse.SideX, ellipse.SideY, ellipse.Slices);

        double angle = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.Angle;
        if (angle != 0)
            ellipse.TransProps.Angle = 0;

        final double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(ellipse), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        // The polygon path restores the angle itself and returns.
        if (isNeedWriteEllipseAsPolygon(ellipse)) {
            writeAsPolygon(ellipse, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

            if (angle != 0)
                ellipse.TransProps.Angle = angle;
            return;

        }
        int xLayerIndex = getLayerIndex(ellipse);
        ShapeStyle xShapeStyle = new ShapeStyle();

        fillShapeStyle(ellipse, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        // An instance override repeats the ellipse geometry, unlike writeAsPolygon's overrides,
        // which carry none.
        if ((_curInsert != null) && (_usePageMasterDefMode)) {
            _pageMasterDef.append(String.format(getShapeMasterShapeBaseTemplate(), _shapeCount, _pageMasterDefID
                    , xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr
                    , xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr
                    , xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr
                    , xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern
                    , xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1"))
                _pageMasterDef.append(String.format(getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir,
                        xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                        xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));

            _pageMasterDef.append(
                    String.format(getEllipseGeomTemplate(), xShapeStyle.locPinX, xShapeStyle.locPinY, xShapeStyle.width,
                            xShapeStyle.locPinY, xShapeStyle.locPinX, xShapeStyle.height));
            _pageMasterDef.append("</Shape>");

            if (angle != 0)
                ellipse.TransProps.Angle = angle;
            return;
        }

        // An ellipse has no arrows, so only connector cells and the Connection section are added.
        String xCustomTagsContent = _beginXYEndXYDef +
                getGluePointsContent(ellipse, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);

        StringBuilder xCurrentPart = null;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }
        xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(), _shapeCount
                , xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr
                , xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr
                , xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr
                , xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight
                , xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent
                , xShapeStyle.transparentBorder));
        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1"))
            xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir,
                    xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                    xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
        if (!_useMasterPart)
            xCurrentPart.append(getShapeRelationshipContent(ellipse));
        xCurrentPart.append(xCustomTagsContent);

        xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(), 0
                , xShapeStyle.noFill, _isHidden ? 1 : 0));

        // The Ellipse row's X and Y are the centre (the LocPin). A and B are the point at the
        // middle of the right edge, and C and D the point at the middle of the top edge, each tied
        // to Width and Height by formulas.
        xCurrentPart.append("<Row T=\"Ellipse\" IX=\"1\">")
                .append(String.format("<Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>", xShapeStyle.width))
                .append(String.format("<Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>", xShapeStyle.height))
                .append("</Row>")
                .append("</Section>").append("</Shape>");

        if (angle != 0)
            ellipse.TransProps.Angle = angle;
    }

    /**
     * Override shape for a paragraph inside an instance. It carries geometry cells and a single
     * Character row with the font size, and refers to master shape _pageMasterDefID.
     */
    private String getShapeMasterShapeFontTemplate() {
        StringBuilder result = new StringBuilder();

        result.append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">")
                .append("  <Cell V=\"%s\" N=\"PinX\"/>")
                .append("  <Cell V=\"%s\" N=\"PinY\"/>")
                .append("  <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("  <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("  <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("  <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("  <Section N=\"Character\">")
                .append("    <Row IX=\"0\">")
                .append("      <Cell V=\"%s\" N=\"Size\"/>")
                .append("    </Row>")
                .append("  </Section>")
                .append("</Shape>");
        return result.toString();
    }


    /**
     * Values 1 and 2 swap, 0 and 3 stay, and any other value gives 0.
     */
    private static byte getVisioHAlign(byte align) {
        switch (align) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
        }
        return 0;
    }

    /**
     * Values 1 and 2 swap, 0 stays, and any other value gives 0.
     */
    private static int getVisioVAlign(int align) {
        switch (align) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
        }
        return 0;
    }

    /**
     * Removes every " Cyr" occurrence after trimming, and falls back to Arial for an empty name or
     * "txt". For example, "Times New Roman Cyr" becomes "Times New Roman".
     */
    private static String repairFontName(String fontName) {
        String result = fontName.trim().replaceAll(" Cyr", "");
        if ((result.length() == 0) || (result.equalsIgnoreCase("txt")))
            result = "Arial";
        return result;
    }

    /**
     * Escapes text for element content and double-quoted attributes. A void text becomes a single
     * space. For example, "<b>" becomes "&lt;b&gt;". Apostrophes pass through unchanged.
     */
    private static String correctText(String text) {
        if (Strings.isVoid(text))
            return " ";

        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // The XML special characters are escaped one character at a time, so an existing
                // "&amp;" becomes "&amp;amp;".
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                // U+2028 becomes a plain newline, which the text writers also use between lines.
                case 0x2028:
                    escaped.append('\n');
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

	/**
	 * Writes a text block as a shape with a unit-square geometry, margins, alignment, a Character
	 * section and a Text element. Plain text gives one character row and the lines joined by
	 * newlines. Part text gives one character row and one run per non-empty part. Inside instances
	 * only a font-size override is written.
	 */
	private void writeParagraph(Paragraph paragraph, int parentId, double parentWidth, double parentHeight,
	double parentWidthCoeff, double parentHeightCoeff) throws Exception
	{
		if (_relationshipTestMode)
		{
			if (paragraph.ContainerID != 0)
			{
				_relationshipHashTable.put(paragraph.ID, _shapeCount);
			}
			return;
		}

		// Undoes the inches-per-millimetre form of _schemeScale. For example, 1 / 25.4 × 25.4 = 1.
		// Masters always use 1.
		double xSchemeScale = _schemeScale * 25.4;
		if (_useMasterPart)
		{
			xSchemeScale = 1.0;
		}

		// No lines, or a first line in the symbol font, writes nothing. The ID from writeShape is
		// still used.
		if(paragraph.Lines == null || paragraph.Lines.isEmpty()) return;
		RectTextLine line = paragraph.Lines.get(0);
		if(line.FontName.equalsIgnoreCase("symbol")) return;
		int xLayerId = getLayerIndex(paragraph);
		ShapeStyle xShapeStyle = new ShapeStyle();
		// Without an explicit height, the font size is two thirds of the first line's height
		// divided by the number of lines. For example, SideY 30 mm over 2 lines gives 10 mm, that
		// is 0.3937 in times the scale factor.
		String xFontSize = getTrueFloatValStr(mmToInch(((paragraph.lfHeight  < 1e-12 )? (2.0*line.SideY / 3.0 / paragraph.Lines.size()):paragraph.lfHeight)) * xSchemeScale);
		double angle = paragraph.TransProps==null?0:paragraph.TransProps.Angle;
		StringBuilder xCurrentPart;
		fillShapeStyle(paragraph, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

		// An instance override carries only position, size and font size. The master holds
		// everything else.
		if (_curInsert != null && _usePageMasterDefMode)
		{
			_pageMasterDef.append(String.format(getShapeMasterShapeFontTemplate(),
			_shapeCount,
			_pageMasterDefID,
			xShapeStyle.pinX,
			xShapeStyle.pinY,
			xShapeStyle.width,
			xShapeStyle.widthFStr,
			xShapeStyle.height,
			xShapeStyle.heightFStr,
			xShapeStyle.locPinX,
			xShapeStyle.locPinXFStr,
			xShapeStyle.locPinY,
			xShapeStyle.locPinYFStr,
			xFontSize));
			if(angle != 0) paragraph.TransProps.Angle = angle;
			return;
		}

		// A text without a background gets no fill and no border.
		if (!paragraph.ShowBackground)
		{
			xShapeStyle.fillPattern = "0";
			xShapeStyle.linePattern = "0";
		}

		if (_useMasterPart)
		{
			xCurrentPart = _visioMastersMasterPart;
			xLayerId = 0;
		}
		else if (_curInsert != null && _usePageMasterDefMode)
		{
			xCurrentPart = _pageMasterDef;
		}
		else
		{
			xCurrentPart = _visioPagesPage1Part;
		}
		xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(),
		_shapeCount,
		xShapeStyle.pinX,
		xShapeStyle.pinXFStr,
		xShapeStyle.pinY,
		xShapeStyle.pinYFStr,
		xShapeStyle.width,
		xShapeStyle.widthFStr,
		xShapeStyle.height,
		xShapeStyle.heightFStr,
		xShapeStyle.locPinX,
		xShapeStyle.locPinXFStr,
		xShapeStyle.locPinY,
		xShapeStyle.locPinYFStr,
		xShapeStyle.angle,
		xLayerId,
		xShapeStyle.color,
		xShapeStyle.bkColor,
		xShapeStyle.pColor,
		xShapeStyle.lineWeight,
		xShapeStyle.linePattern,
		xShapeStyle.lineCap,
		xShapeStyle.fillPattern,
		xShapeStyle.transparent,
		xShapeStyle.transparentBorder));

		xCurrentPart.append(String.format(getMargnsTemplate(),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.LeftMargin) * xSchemeScale),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.RightMargin) * xSchemeScale),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.TopMargin) * xSchemeScale),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.BottomMargin) * xSchemeScale)));

		if (!_useMasterPart)
		{
			// VerticalAlign is left out only for an inscribed, auto-sized attribute whose parent
			// exists and is not a layer. Every other text gets it.
			if (!(paragraph instanceof Attribute) || !((Attribute)paragraph).Inscribe || !((Attribute)paragraph).AutoSize || paragraph.ParentGB==null||SchemeObjectsTypes.ObjTypeIsLayer(paragraph.ParentGB.shapeType()))
			{
				{
					xCurrentPart.append(String.format("<Cell V=\"%d\" N=\"VerticalAlign\"/>", getVisioVAlign(paragraph.VertAlign)));
				}
			}
			xCurrentPart.append(getShapeRelationshipContent(paragraph));

		}
		if (_isHidden)
		{
			xCurrentPart.append("<Cell V=\"1\" N=\"HideText\"/>");
		}

		// A text background colour is written only for part text whose colour is marked as set.
		if (paragraph.isPart() && paragraph.isFontBgColorSetted && paragraph.fontBgColor != null)
		{
			xCurrentPart.append(String.format("<Cell N=\"TextBkgnd\" V=\"%s\"/>", getColorCode(paragraph.fontBgColor)));
		}


			// Only page text nested in another shape gets the double-click handler.
			if (!_useMasterPart && !_usePageMasterDefMode && parentId != 0)
			{
				xCurrentPart.append("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
			}

		if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1") && paragraph.ShowBackground)
		{
			xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
			xShapeStyle.fillGradientDir,
			xShapeStyle.fillGradientAngle,
			xShapeStyle.colorRowIX0,
			xShapeStyle.colorRowIX1,
			xShapeStyle.stopPositionIX1,
			xShapeStyle.colorRowIX2));
		}

		// Relative unit-square geometry, so the outline follows Width and Height.
		xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(),
		0,
		xShapeStyle.noFill,
		((_isHidden?1:0))));

			//geometry
		xCurrentPart.append("<Row IX=\"1\" T=\"RelMoveTo\">").
		append(" <Cell V=\"0\" N=\"X\"/>").
		append(" <Cell V=\"0\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"2\" T=\"RelLineTo\">").
		append(" <Cell V=\"1\" N=\"X\"/>").
		append(" <Cell V=\"0\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"3\" T=\"RelLineTo\">").
		append(" <Cell V=\"1\" N=\"X\"/>").
		append(" <Cell V=\"1\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"4\" T=\"RelLineTo\">").
		append(" <Cell V=\"0\" N=\"X\"/>").
		append(" <Cell V=\"1\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"5\" T=\"RelLineTo\">").
		append(" <Cell V=\"0\" N=\"X\"/>").
		append(" <Cell V=\"0\" N=\"Y\"/>").
		append("</Row>");
		xCurrentPart.append("</Section>");

		// Plain text: a single character row with index 0 serves all the lines.
		if (!paragraph.isPart())
		{
			String xFontName = repairFontName(line.FontName);
			String xFontColor = xShapeStyle.fontColor;
			int xBuffInt = 0;
			// Bits 1, 2 and 4 are copied into the style value and bit 8 becomes Strikethru. For
			// example, FontStyle 9 gives style 1 with strikethrough.
			if ((line.FontStyle & 1) != 0)
			{
				xBuffInt |= 1;
			}
			if ((line.FontStyle & 2) != 0)
			{
				xBuffInt |= 2;
			}
			if ((line.FontStyle & 4) != 0)
			{
				xBuffInt |= 4;
			}
			String xFontStyle = String.valueOf(xBuffInt);
			String xFontStrikethru = "0";
			if ((line.FontStyle & 8) != 0)
			{
				xFontStrikethru = "1";
			}
			String xFontScale = getTrueFloatValStr(paragraph.WidthScale);
		//Criar aba
			xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\"/></Section>");
		//CriarSecao de char
			xCurrentPart.append("<Section N=\"Character\">")
			.append(String.format(getAttribChrSectnTemplate(),
			0,//row
			xFontName,//fontName
			xFontColor,//FontColor
			xFontStyle,//fontStyle
			xFontSize,//Height
			xFontStrikethru, //Strikethru\ DubleLine
			xFontScale,
			0,//Pos
			getTrueFloatValStr(((double)paragraph.TransparentText)/255)))

			.append("</Section>");
			// SpLine is always written as the negated absolute LineSpacing. The horizontal
			// alignment is mapped by getVisioHAlign.
			xCurrentPart.append(String.format("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row></Section>", getTrueFloatValStr(Math.abs(paragraph.LineSpacing)), getVisioHAlign(paragraph.Align)));
			xCurrentPart.append("<Text>");
			String xText = "";
			// Lines are escaped one by one and joined with newlines. A single line is escaped on
			// its own.
			if (paragraph.Lines.size() > 1)
			{
				for (int i = 0; i < paragraph.Lines.size(); i++)
				{
					if (i == 0)
					{
						xText = correctText(paragraph.Lines.get(i).Text);
					}
					else
					{
						xText += ("\n" + correctText(paragraph.Lines.get(i).Text));
					}
				}
			}
			else
			{
				xText = correctText(paragraph.Lines.get(0).Text);
			}
			xCurrentPart.append(String.format(getAttribTextCellTemplate(),
			0,
			0,
			0,
			xText));

			xCurrentPart.append("</Text>");
		}
		else
		{//PartText
			// Part text starts with a tab stop at the scaled TabStopPosition.
			xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\">");
			xCurrentPart.append(String.format("<Cell N=\"Position0\" V=\"%s\"/><Cell N=\"Alignment0\" V=\"0\"/>", getTrueFloatValStr(mmToInch(paragraph.TabStopPosition) * xSchemeScale)));
			xCurrentPart.append("</Row></Section>");

			xCurrentPart.append(String.format("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/>", getTrueFloatValStr(Math.abs(paragraph.LineSpacing)), getVisioHAlign(paragraph.Align)));

			// Indents and paragraph spacing come from the first line's paragraphLine only, in
			// inches times the scale factor.
			if (!paragraph.Lines.isEmpty())
			{
				line = paragraph.Lines.get(0);

				if (line != null)
				{
					RectTextLine.ParagraphLine pLine = line.paragraphLine;

					if (pLine != null)
					{
						xCurrentPart.append(String.format("<Cell N=\"IndFirst\" V=\"%s\"/><Cell N=\"IndLeft\" V=\"%s\"/><Cell N=\"IndRight\" V=\"%s\"/><Cell N=\"SpBefore\" V=\"%s\"/><Cell N=\"SpAfter\" V=\"%s\"/>",
						getTrueFloatValStr(mmToInch(pLine.firstIndent) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.leftIndent) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.rightIndent) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.spaceBefore) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.spaceAfter) * xSchemeScale)));
					}
				}
			}

			xCurrentPart.append("</Row>");
			xCurrentPart.append("</Section>");
			//Character: one row per non-empty text part
			xCurrentPart.append("<Section N=\"Character\">");
			int idx = 0;

			// One Character row per non-empty part, numbered across all lines. The Text loop below
			// skips exactly the same parts, so each run's cp index names its own row.
			for (int i = 0; i < paragraph.Lines.size();i++ )
			{
				line = paragraph.Lines.get(i);

				if (line != null)
				{
					for (int j = 0; j < line.Parts.size(); j++)
					{
						RectTextLine.PartTextLine part = line.Parts.get(j);
						if(part == null || Strings.isVoid(part.text)) continue;
						String xFontName = repairFontName(part.fontName);
						String xFontColor = getColorCode(part.fontColor);
						xFontSize = getTrueFloatValStr(mmToInch(part.fontHeight) * xSchemeScale);

						int xBuffInt = 0;
						if ((part.fontStyle & 1) != 0)
						{
							xBuffInt |= 1;
						}
						if ((part.fontStyle & 2) != 0)
						{
							xBuffInt |= 2;
						}
						if ((part.fontStyle & 4) != 0)
						{
							xBuffInt |= 4;
						}
						String xFontStyle = String.valueOf(xBuffInt);
						String xFontStrikethru = "0";
						if ((part.fontStyle & 8) != 0)
						{
							xFontStrikethru = "1";
						}
						String xFontScale = getTrueFloatValStr(paragraph.WidthScale);
						int pos = 0;
						// ssScript 1 gives Pos 2 and ssScript 2 gives Pos 1. Any other value gives
						// 0.
						if (part.ssScript == 1)
						{
							pos = 2;
						}
						if (part.ssScript == 2)
						{
							pos = 1;
						}
						xCurrentPart.append(String.format(getAttribChrSectnTemplate(),
						idx,
						xFontName,
						xFontColor,
						xFontStyle,
						xFontSize,
						xFontStrikethru,
						xFontScale,
						pos,getTrueFloatValStr(((double)paragraph.TransparentText)/255)));
						idx++;
					}
				}
			}
			xCurrentPart.append("</Section>");

			xCurrentPart.append("<Text>");

			// Runs are numbered from 0 again so they match the rows above, and a newline separates
			// consecutive lines.
			idx = 0;
			for (int i = 0; i < paragraph.Lines.size();i++)
			{
				line = paragraph.Lines.get(i);

				if (line != null)
				{
					if (i > 0)
					{
						xCurrentPart.append("\n");
					}
					for (int j = 0; j < line.Parts.size(); j++)
					{
						RectTextLine.PartTextLine part = line.Parts.get(j);
						if(part == null || Strings.isVoid(part.text)) continue;
						xCurrentPart.append(String.format(getAttribTextCellTemplate(),
						idx,
						0,
						0,
						correctText(part.text)));
						idx++;
					}
				}
			}
			xCurrentPart.append("</Text>");

		}
		xCurrentPart.append("</Shape>");

		if(angle != 0) paragraph.TransProps.Angle = angle;
	}
	/**
	 * Image relationship template used in a page's rels. Its target is relative to the pages
	 * folder.
	 */
	private String getRelationshipMediaTemplate() throws Exception
	{
		StringBuilder xTemplate = new StringBuilder();
		xTemplate.append("<Relationship Id=\"rId%d\"").append(" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"").append(" Target=\"../media/%s\"/>");

		return xTemplate.toString();
	}
	// reads an unsigned 16-bit little-endian value at offs
	private int getShortLittleEndian(byte[] a,int offs )
	{
		// For example, bytes 0x01 0x00 give 1, and 0x34 0x12 give 0x1234.
		return (a[offs]&0xff) | ((a[offs+1]&0xff)<<8);
	}

    //<editor-fold desc="Members">
    private final List<VSDXItem> _mediaList = new ArrayList<VSDXItem>();
    //</editor-fold>

    //<editor-fold desc="Private methods">
    private void writeImage(Image shape, int parentId, double parentWidth, double parentHeight,
            double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        // Writes a bitmap as a Foreign shape whose bytes are stored as a media part and linked
        // from the page rels. The recording pass only stores IDs for contained images.
        if(_relationshipTestMode) {
            if(shape.ContainerID != 0) {
                _relationshipHashTable.put(shape.ID, _shapeCount);
            }
            return;
        }

        // Masters and instance overrides carry no images.
        if (_useMasterPart) {
            return;
        }

        if (_curInsert != null && _usePageMasterDefMode) {
            return;
        }

        boolean isContent = false;
        byte[] content = null;

        // A PhxImage supplies its Content, any other Image its Bmp.
        if (shape instanceof PhxImage) {
            content = ((PhxImage) shape).Content;
        } else {
            content = shape.Bmp;
        }

        isContent = (content != null) && (content.length > 0);

        // Without image bytes the shape is written as a plain rectangle.
        if (!isContent) {
            writeRectangle(shape, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
            return;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ImageInfo ii = new ImageInfo();
        ii.setInput(in);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        String ext = ".BMP";
        String compressionTypeStr = "";

        // Bytes ImageInfo does not recognize are tested as an icon, and otherwise re-encoded
        // through saveBitmapToStream as .BMP.
        if (!ii.check()) {
            boolean isIco = false;

            // ICO header: reserved word 0, type word 1
            int idReserved = getShortLittleEndian(content, 0);
            int idType = getShortLittleEndian(content, 2);

            // An icon header starts with a zero reserved word followed by type 1. For example, the
            // bytes 00 00 01 00 pass this test.
            if (idReserved == 0 && idType == 1) {
                ByteArrayInputStream bis = new ByteArrayInputStream(content);
                // Only the first image in the icon is used, and it is re-encoded as PNG.
                List<ICOImage> images = ICODecoder.readExt(bis);

                if (!images.isEmpty()) {
                    ICOImage img = images.get(0);

                    if (!img.isPngCompressed()) {
                        img.setPngCompressed(true);
                    }

                    ImageIO.write(img.getImage(), "png", out);
                    isIco = true;
                    ext = ".PNG";
                    compressionTypeStr = " CompressionType=\"PNG\"";
                }
            }

            if (!isIco) {
                shape.saveBitmapToStream(out);
            }
        } else {
            // Recognized bytes are stored unchanged, with the extension taken from the format
            // name. Only format 3 is written without a CompressionType attribute.
            out.write(content);
            ext = "." + ii.getFormatName();

            if (ii.getFormat() != 3) {
                compressionTypeStr = String.format(" CompressionType=\"%s\"", ii.getFormatName());
            }
        }

        double xAngle;
        int xLayerIndex = getLayerIndex(shape);
        // Media items are numbered image1, image2 and so on across the whole export, not per page.
        VSDXItem xFileStream = addVsdxItem(_mediaList, "image", ext);
        xFileStream._bytes = out.toByteArray();

        // Media rIds start at MEDIA_BASE_INDEX + 1. They share the page's rels part with master
        // relationships, whose rIds start at MASTER_BASE_INDEX + 1, and the large base keeps the
        // two ranges apart.
        int xRelIndex = MEDIA_BASE_INDEX + _mediaList.size();
        _visioPagesRelsPage1XmlRelsPart.append(String.format(
                getRelationshipMediaTemplate(), xRelIndex, xFileStream._name));
        // Degrees become radians with the sign flipped, as for the other shapes.
        xAngle = shape.TransProps == null ? 0.0 : -_engine.NormAngle(shape.TransProps.Angle) * Math.PI / 180.0;

        double xCenterX = shape.TransProps == null ? 0.0 : shape.TransProps.CenterX;
        double xCenterY = shape.TransProps == null ? 0.0 : shape.TransProps.CenterY;
        double xScaleX = shape.TransProps == null ? 1.0 : shape.TransProps.ScaleX;
        double xScaleY= shape.TransProps == null ? 1.0 : shape.TransProps.ScaleY;
        // Offsets, size and pin follow the same formulas as fillShapeStyle. For example, a 50.8 mm
        // wide image with ScaleX -1 is 2 in wide, because the scale is taken as an absolute value.
        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
        double xWidth = Math.abs(mmToInch(shape.SideX)) * parentWidthCoeff * Math.abs(xScaleX);
        double xHeight = Math.abs(mmToInch(shape.SideY)) * parentHeightCoeff * Math.abs(xScaleY);
        double xLocPinX = (xWidth / 2) - xLocPinXOffset;
        double xLocPinY = (xHeight / 2) + xLocPinYOffset;
        double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2;
        double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2;

        String xCustomTagsContent = getGluePointsContent(shape, xPinX, xPinY, xLocPinX, xLocPinY)
                + getShapeRelationshipContent(shape);
        StringBuilder xCurrentPart;

        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }

        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";

        // Without a centre offset the LocPin formula stays at the middle of the shape.
        if ((Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance) && (xWidth > MIN_WIDTH_HEIGHT)) {
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
        }

        if ((Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance) && (xHeight > MIN_WIDTH_HEIGHT)) {
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
        }

        // A nested image's pin and size become fractions of its parent's Width and Height, so the
        // image follows when the parent group is resized.
        if (parentId != 0) {
            if (parentWidth > MIN_WIDTH_HEIGHT) {
                xPinXFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                xWidthFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
            }

            if (parentHeight > MIN_WIDTH_HEIGHT) {
                xPinYFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                xHeightFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
            }
        }

        // Glue overrides the pin formulas and adds any connector cells.
        if (getConnPointDef(shape, -1)) {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;
            xCustomTagsContent = xCustomTagsContent + _beginXYEndXYDef;
        }

        String transparent = "";

        // Transparency from 0..255 becomes 0..1. For example, 51 gives 0.2.
        if (shape.Transparent != 0) {
            final String transpVal = getTrueFloatValStr(((double) shape.Transparent) / 255.0);
            transparent = String.format("   <Cell V=\"%s\" N=\"Transparency\"/>", transpVal);
        }

        // ImgWidth and ImgHeight take the shape size again, so the picture fills the shape.
        xCurrentPart.append((String.format(getVisioPagesPageImageTemplate(), _shapeCount,
                getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                getTrueFloatValStr(xWidth), getTrueFloatValStr(xHeight), getTrueFloatValStr(xAngle),
                xLayerIndex, xCustomTagsContent, transparent, compressionTypeStr, xRelIndex)
        ));
    }

    /**
     * Writes a rectangle as a four-corner point shape, after removing and later restoring its
     * rotation. The recording pass only stores IDs for contained rectangles.
     */
    private void writeRectangle(Rectangle rectangle, int parentId, double parentWidth, double parentHeight,
            double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if(_relationshipTestMode) {
            if(rectangle.ContainerID != 0) {
                _relationshipHashTable.put(rectangle.ID, _shapeCount);
            }
            return;
        }

        double[] points = rectangle.getRectPoints();
        double angle = rectangle.TransProps == null ? 0.0 : rectangle.TransProps.Angle;

        // the rotation is passed to writeAsPolygon separately, so it is left out of the transform
        if (angle != 0) {
            rectangle.TransProps.Angle = 0.0;
        }

        double[] xTransform = SchemeEngine.GenTransform(rectangle);
        double[] pts = SchemeEngine.MulPointsTM(xTransform, points);

        for (int i = 1; i < pts.length; i += 2) {
            pts[i] = -pts[i];
        }

        writeAsPolygon(rectangle, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) {
            rectangle.TransProps.Angle = angle;
        }
    }

    private void writeGuide(Guide shape, int parentId, double parentWidth, double parentHeight,
            double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            return;
        }

        if (_useMasterPart) {
            return;
        }

        if (_curInsert != null && _usePageMasterDefMode) {
            return;
        }

        // Direct 1 turns the guide vertical with a quarter turn, in radians.
        double angle = shape.Direct == 1 ? Math.PI / 2.0 : 0.0;
        // A guide is as wide as the current page.
        String strWidth = "" + _pageWidth;
        String strHalfWidth = "" + (_pageWidth / 2.0);
        int xLayerIndex = getLayerIndex(shape);
        ShapeStyle xShapeStyle = new ShapeStyle();
        StringBuilder xCurrentPart = _visioPagesPage1Part;
        fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        xCurrentPart.append((String.format(getShapePageGuideTemplate(), _shapeCount, xShapeStyle.pinX, xShapeStyle.pinY,
                strWidth, strHalfWidth, angle, xLayerIndex, xShapeStyle.pColor, xShapeStyle.lineWeight,
                xShapeStyle.linePattern, "0", xShapeStyle.transparentBorder, strWidth)
        ));
    }

    /**
     * Builds the masters.xml entry for an instance's master. The display name falls back from the
     * caption to SourceName and then to "Примитив" plus the index, and is escaped. NameU is always
     * "Element" plus the index.
     */
    private String getMastersXmlContent(PhxGraphicInsert shape, int relIdx) throws Exception {
        // New random IDs are drawn on every call, so BaseID and UniqueID differ from one export to
        // the next.
        String xBaseId = UUID.randomUUID().toString();
        String xUniqueId = UUID.randomUUID().toString();
        String xName = shape.StringProps != null && shape.StringProps.Caption != null && !shape.StringProps.Caption.isEmpty()
                ? shape.StringProps.Caption : shape.SourceName;

        if (Strings.isVoid(xName)) {
            xName = "Примитив" + relIdx;
        }

        xName = correctText(xName);
        String xNameU = "Element" + relIdx;

        return String.format(getMasterTemplate(), xBaseId, xUniqueId, xName, xNameU, relIdx, relIdx);
    }
    //</editor-fold>


    /*
     * Visio writer
     */

    /**
     * This function performs output of a graphic instance to the VSDX parts.
     */
    private void writeGraphicInsert(PhxGraphicInsert graphic, int parentId,
                                    double parentWidth, double parentHeight,
                                    double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        // In the recording pass the instance goes on through the same traversal below, so
        // _shapeCount advances as in the writing pass. No XML is produced, because the templates
        // stay empty.
        if (_relationshipTestMode && graphic.ContainerID != 0) {
            _relationshipHashTable.put(graphic.ID, _shapeCount);
        }

        StringBuilder xRelationshipMasterTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
                    .append(" Target=\"%s\"/>");
        }

        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"")
                    .append(" PartName=\"/visio/masters/masters.xml\"/>");
        }

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId3\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
                    .append(" Target=\"masters/masters.xml\"/>");
        }

        StringBuilder xShapeTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xShapeTemplate.append("<Shape ID=\"%d\" Type=\"Group\" Master=\"%d\">")
                    .append(" <Cell N=\"PinX\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"PinY\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"Width\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"Height\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"Angle\" V=\"%s\"/>")
                    .append(" <Cell N=\"LayerMember\" V=\"%d\"/>")
                    .append(" <Cell N=\"FlipX\" V=\"%s\"/>")
                    .append(" <Cell N=\"FlipY\" V=\"%s\"/>")
                    .append("%s%s%s%s")
                    .append("</Shape>");
        }

        int xLayerIndex = getLayerIndex(graphic);
        _curInsert = graphic; // set current reference graphic instance
        // Each instance starts a new master buffer. It is turned into a master only when no cached
        // master applies.
        _visioMastersMasterPart = new StringBuilder();

        MasterHashEntry xMasterHashEntry;
        // Taken before any writeShape call, so the master's first shape ID (kept in the
        // MasterHashEntry made below) and the page group shape share this value.
        int xShapeID = _shapeCount;
        // No primitive found in the libraries, or one without graphics, writes nothing for this
        // instance.
        Primitive prim = _scheme.findPrimInLibsById(_curInsert.SourceID, _curInsert.LibID); // finds graphic primitive in scheme libraries by ID

        if (prim != null && prim.BG != null) { // If no graphic primitive found in libraries, we will not render to Visio
            _primBlock = (GraphicBlock) prim.BG; // set current primitive graphic block of the current reference graphic instance

            // An instance-specific block, when present, replaces the library block.
            if (_curInsert.getInternalPrimGraphicBlock() != null) {
                _primBlock = _curInsert.getInternalPrimGraphicBlock();
            }

            if (_primBlock != null && _primBlock.Objects != null && !_primBlock.Objects.isEmpty()) { // If no shapes found, we will not render to Visio
                // An empty parameter list borrows the primitive's list, so both refer to the same
                // list from here on.
                if (_primBlock.BlockParams.size() == 0) {
                    _primBlock.BlockParams = prim.PrimParams;
                }

                // The following is the Visio Master Part generation (first part of VSDX Sections)
                xMasterHashEntry = null;

                // A master is reused only when neither the block nor the primitive has params.
                // The BlockParams assignment above makes the block share the primitive's list, so a
                // parameterised block always gets its own master.
                if (_primBlock.BlockParams.size() == 0) { // we can use the previous master for the same _primBlock (it is the same instance of _primBlock for that case)
                    xMasterHashEntry = _hashTable.get(_curInsert.SourceID);
                }

                // Builds the master: _useMasterPart routes the primitive's shapes to
                // _visioMastersMasterPart at the origin, with layer 0 and without page-only
                // features.
                if (xMasterHashEntry == null) {
                    _useMasterPart = true;

                    boolean oldIsHidden = _isHidden;

                    // Hidden state is cleared while building, so the master is always visible. It
                    // is restored after.
                    _isHidden = false;

                    writeShape(_primBlock, 0, 0.0, 0.0, 1.0, 1.0); // writes shape(s) for the current primitive block

                    _isHidden = oldIsHidden;
                    _useMasterPart = false;

                    // form master parts of the content
                    if (!_relationshipTestMode) {
                        // The first master of the export registers masters.xml once, whether it is
                        // created here or in prepareDynamicLineMaster.
                        if (_masterList.isEmpty()) { // form part of the list in the XML content once
                            _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                            _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
                        }

                        VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
                        // fill the single master in that part of the master list in the XML content
                        xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(),
                                _visioMastersMasterPart.toString()).getBytes("UTF-8");
                        // form part of the master list in the XML content
                        _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));
                        // With a zero base this equals the master's position in _masterList, which
                        // is also its ID.
                        int xRelIndex = MASTER_BASE_INDEX + _masterList.size();
                        _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
                        _visioMastersMastersPart.append(getMastersXmlContent(_curInsert, xRelIndex));
                        // masterIdStart records the instance's shape ID. The master's shapes were
                        // numbered on from it, one per writeShape call, and the override pass
                        // below replays those numbers through _pageMasterDefID.
                        xMasterHashEntry = new MasterHashEntry(_masterList.size(), xShapeID, xRelIndex, "../masters/" + xFileStream._name);
                        // Cached under SourceID. A repeated SourceID replaces the earlier entry,
                        // and parameterised blocks are written anew each time.
                        _hashTable.put(_curInsert.SourceID, xMasterHashEntry);
                    }
                }

                // The page gets one relationship per master. In the recording pass no master entry
                // exists, and this check is skipped.
                if (!_relationshipTestMode && !xMasterHashEntry._used) {
                    _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
                    xMasterHashEntry._used = true;
                }

                double xAngle = 0.0; // radians; in Visio angle will be stored with inverted sign (clockwise)
                double xCenterX = 0.0, xCenterY = 0.0;
                double xScaleX = 0.0, xScaleY = 0.0;
                double xSizeX = 0.0, xSizeY = 0.0;
                double xLocPinXOffset = 0.0, xLocPinYOffset = 0.0;
                double xWidth = 0.0, xHeight = 0.0, xLocPinX = 0.0, xLocPinY = 0.0;
                double xPinX = 0.0, xPinY = 0.0;
                String xFlipXStr = null, xFlipYStr = null;

                if (!_relationshipTestMode) {
                    // The instance's group geometry. Angle, centre offset and scale come from its
                    // TransProps, the size from the primitive block's extents, and the pin is
                    // measured from the parent's centre.
                    xAngle = -SchemeEngine.NormAngle(_curInsert.TransProps == null ? 0.0 : _curInsert.TransProps.Angle) * Math.PI / 180.0;
                    xCenterX = _curInsert.TransProps == null ? 0.0 : _curInsert.TransProps.CenterX;
                    xCenterY = _curInsert.TransProps == null ? 0.0 : _curInsert.TransProps.CenterY;
                    xScaleX = _curInsert.TransProps == null ? 1.0 : _curInsert.TransProps.ScaleX;
                    xScaleY = _curInsert.TransProps == null ? 1.0 : _curInsert.TransProps.ScaleY;
                    xSizeX = Math.abs(_primBlock.MaxPtX - _primBlock.MinPtX); // in mm
                    xSizeY = Math.abs(_primBlock.MaxPtY - _primBlock.MinPtY); // in mm
                    xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
                    xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
                    xWidth = Math.abs(mmToInch(xSizeX)) * parentWidthCoeff * Math.abs(xScaleX);
                    xHeight = Math.abs(mmToInch(xSizeY)) * parentHeightCoeff * Math.abs(xScaleY);
                    xLocPinX = xWidth / 2.0 - xLocPinXOffset;
                    xLocPinY = xHeight / 2.0 + xLocPinYOffset; // mirroring
                    xPinX = mmToInch(_curInsert.OrgX) * parentWidthCoeff + parentWidth / 2.0; // origin is at the middle of the parent
                    xPinY = mmToInch(-_curInsert.OrgY) * parentHeightCoeff + parentHeight / 2.0; // mirroring
                    // A negative scale becomes a flip rather than a negative size.
                    xFlipXStr = xScaleX < 0.0 ? "1" : "0";
                    xFlipYStr = xScaleY < 0.0 ? "1" : "0";
                }

                // The following is the Visio Content Part generation (second part of VSDX Sections).
                _usePageMasterDefMode = true;
                // A new override buffer for this instance.
                _pageMasterDef = new StringBuilder();

                if (!_relationshipTestMode) {
                    // Replaying from masterIdStart makes each override's MasterShape equal the ID
                    // its shape had when the master was written, provided this traversal visits
                    // the block's shapes in the same order.
                    _pageMasterDefID = xMasterHashEntry._masterIdStart;
                    _pageMasterDef.append("<Shapes>"); // open tag of packet that wraps shapes for reference graphic instance (Master)
                }

                // write the reference graphic instance content (Master)
                if (_primBlock != null) {
                    // The children's size coefficients multiply in the instance's absolute scale.
                    // For example, ScaleX -2 inside a parent coefficient of 1 gives 2.
                    writeShape(_primBlock, xShapeID, xWidth, xHeight,
                            parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY)); // writes shape(s) for the current primitive block
                }

                // Attributes are written with override mode off, so they become ordinary page
                // shapes whose formulas refer to the instance. writeShape flushes them to the page
                // stream before the instance group is appended below.
                _usePageMasterDefMode = false;

                // write attributes
                ArrayList<BaseGraphic> Attributes = _curInsert.Attributes;

                if (Attributes != null && !Attributes.isEmpty()) {
                    int attrCount = Attributes.size();

                    for (int i = 0; i < attrCount; i++) {
                        final Attribute attr = (Attribute) Attributes.get(i);

                        if (!attr.invisible() && !attr.getText().isEmpty()) {
                            final RectTextLine line = attr.Lines.get(0);

                            if (!line.FontName.equalsIgnoreCase("symbol")) {
                                // Inscribed attributes are laid out against the primitive block,
                                // after borrowing the writer's engine if they have none.
                                if (attr.Inscribe && _primBlock != null) {
                                    if (attr.getEngine() == null) {
                                        attr.setEngine(_engine);
                                    }

                                    attr.setInscribeExt(_primBlock, true, true, false);
                                }

                                writeShape(attr, xShapeID,
                                        xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX),
                                        parentHeightCoeff * Math.abs(xScaleY)); // writes shape(s) for the current attribute
                            }
                        }
                    }
                }

                // The group shape is assembled last: geometry cells and formulas, Property
                // section, container relationship, glue data, then the override shapes as the
                // group's children.
                if (!_relationshipTestMode) {
                    _pageMasterDef.append("</Shapes>"); // close tag of packet that wraps shapes for reference graphic instance (Master)

                    // form the contents of the VSDX Sections' Packet
                    String xPinXFStr = "", xPinYFStr = "", xWidthFStr = "", xHeightFStr = "",
                            xLocPinXFStr = " F=\"Width*0.5\"", xLocPinYFStr = " F=\"Height*0.5\"";

                    // An offset centre pin becomes a fraction of Width, and MIN_WIDTH_HEIGHT keeps the
                    // divisor away from zero. With Width 2 and LocPinX 0.5 the formula is
                    // Width*0.25. Otherwise it stays Width*0.5.
                    if (Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > MIN_WIDTH_HEIGHT) { // division by zero is not allowed
                        // For example, with a width of 4 and a LocPinX of 3, the formula becomes
                        // Width*0.75.
                        xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
                    }

                    if (Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > MIN_WIDTH_HEIGHT) { // division by zero is not allowed
                        xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
                    }

                    if (parentId != 0) {
                        if (parentWidth > MIN_WIDTH_HEIGHT) { // division by zero is not allowed
                            xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                            xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
                        }

                        if (parentHeight > MIN_WIDTH_HEIGHT) { // division by zero is not allowed
                            xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                            xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
                        }
                    }

                    String xCustomTagsContent = getGluePointsContent(graphic, xPinX, xPinY, xLocPinX, xLocPinY);

                    // Glue is checked with the instance's own shape ID instead of _shapeCount,
                    // because writing the children has moved the counter on.
                    if (getConnPointDef(graphic, xShapeID)) {
                        xPinXFStr = _pinXStrDef;
                        xPinYFStr = _pinYStrDef;
                        xCustomTagsContent += _beginXYEndXYDef;
                    }

                    // Master references use the cached master's ID. A reused master keeps the ID
                    // of its first instance.
                    int xMasterID = xMasterHashEntry._masterId;

                    // write a graphic instance to _visioPagesPage1Part
                    _visioPagesPage1Part.append(String.format(xShapeTemplate.toString(), xShapeID, xMasterID,
                            getTrueFloatValStr(xPinX), xPinXFStr,
                            getTrueFloatValStr(xPinY), xPinYFStr,
                            getTrueFloatValStr(xWidth), xWidthFStr,
                            getTrueFloatValStr(xHeight), xHeightFStr,
                            getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                            getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                            getTrueFloatValStr(xAngle), xLayerIndex, xFlipXStr, xFlipYStr,
                            getShapePropertySectionContent(graphic), getShapeRelationshipContent(graphic),
                            xCustomTagsContent, _pageMasterDef.toString()));
                }

                // Cleared only after an instance is written. When no primitive or no shapes were
                // found, the previous value stays.
                _curInsert = null;
            }
        }
    }

    /**
     * The function defines if group using during render of graphic block is necessary.
     *
     * @param block - block of graphic object, that should be rendered.
     * @return true if group using is necessary.
     */
    private boolean checkUseGroup(GraphicBlock block) {
        int xIsGroupPresent = 0;
        boolean xIsNotGroupPresent = false;
        GraphicBlock xParentBlock = null;

        // The primitive block is compared with itself here, so it never becomes a group and its
        // children reference the instance directly.
        if (block == _primBlock) {
            xParentBlock = _primBlock;
        } else {
            xParentBlock = (GraphicBlock) block.ParentGB;
        }

        if (xParentBlock == null) {
            return true;
        }

        if (block == _primBlock) {
            return false;
        }

        // define, is there a group within the list of unhidden elements of xParentBlock
        for (int j = 0; j < xParentBlock.Objects.size(); j++) {
            // Children are counted only when they would actually be written. Attribute references
            // are skipped, and attribute definitions count only when visible and non-empty; inside
            // the primitive block itself every child counts.
            if ((!(xParentBlock.Objects.get(j) instanceof AttributeRef) || xParentBlock == _primBlock) &&
                    (!(xParentBlock.Objects.get(j) instanceof AttributeDef) || xParentBlock == _primBlock ||
                            (!((AttributeDef) xParentBlock.Objects.get(j)).invisible() &&
                                    !((AttributeDef) xParentBlock.Objects.get(j)).getText().isEmpty()))) {
                if (xParentBlock.Objects.get(j) instanceof GraphicBlock) {
                    xIsGroupPresent++;
                } else {
                    xIsNotGroupPresent = true;
                }
            }
        }

        // A group is needed when the parent has more than one block child, or one block next to
        // other elements. For example, two blocks give true, and a single block with nothing
        // beside it gives false.
        if (xIsGroupPresent > 1) { // separated group
            return true;
        } else {
            if (xIsGroupPresent == 1 && xIsNotGroupPresent) { // group + elements
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the group and its nested blocks and appends every layer index not yet in hash as
     * ";index", skipping attribute objects. For example, a starting string "0" with children on
     * layers 0, 2 and 2 ends as "0;2".
     */
    private void fillLayerMemberStr(GraphicBlock group, HashSet<Integer> hash, StringBuilder layerMemberStr) {
        if (group == null || group.Objects == null || hash == null || layerMemberStr == null) {
            return;
        }

        for (int m = 0; m < group.Objects.size(); m++) {
            if (!(group.Objects.get(m) instanceof AttributeRef) && !(group.Objects.get(m) instanceof AttributeDef)) {
                final int xLayerIndex = getLayerIndex(group.Objects.get(m));

                if (hash.add(xLayerIndex)) {
                    layerMemberStr.append(";").append(xLayerIndex);
                }


                if (group.Objects.get(m) instanceof GraphicBlock) {
                    fillLayerMemberStr((GraphicBlock) group.Objects.get(m), hash, layerMemberStr);
                }
            }
        }
    }

	
	/**
	 * Contains Id of headings for current selected Scheme objects
	 * 
	 * Will be used for setting correct rotation angle value
	 * 
	 */
	private double _currentHeadingId = 0.0;               // идентификатор шапки для текущего фрейма
	
	/**
	 * Contains edge of headings for current selected Scheme objects.
	 * 
	 * Will be used for setting correct rotation angle value & position in current Shape
	 */
	private byte _currentHeadingEdge = 0;               // край шапки для текущего фрейма
	
	/**
	 * Write graphic block
	 */
	private void writeGraphicBlock(GraphicBlock block, int parentId, double parentWidth, 
			double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception
    {
		// Records only blocks inside a container. The traversal below still runs, to keep
		// _shapeCount in step.
		if (_relationshipTestMode && block.ContainerID != 0)
		{
			_relationshipHashTable.put(block.ID, _shapeCount);			
		}

		// An empty block writes nothing, although its ID has already been used.
		if (block.Objects == null || block.Objects.isEmpty())
			return;
		
		HashSet<Integer>  layerHash = new HashSet<Integer>();
		int layerIndex = getLayerIndex(block); //default value
		StringBuilder layerMemberStr = new StringBuilder();
		if (!_relationshipTestMode)
		{
			layerMemberStr.append(layerIndex);
		}
		
		// Same layer fallback as writeShape. When none resolves, nothing is written.
		SchemeObject layerObj = _scheme.layerById(block.LayerID);
		if (layerObj == null)
		{
			if (_curInsert != null)
				layerObj = _scheme.layerById(_curInsert.LayerID);
			else
				layerObj = getCosmeticLayer();
			if (layerObj == null)
			{
				if (!_relationshipTestMode)
				{
					Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");					
				}
				return;
			}
		}
		
		BaseGraphic layerGraphic = layerObj.BG;
		// Only page groups list every layer their contents use. Masters get a fixed "0" below.
		if (!_relationshipTestMode && !_useMasterPart &&
				layerGraphic != null && (layerGraphic instanceof PhxLayer))		
		{
			layerHash.add(layerIndex);
			fillLayerMemberStr(block, layerHash, layerMemberStr);			
		}
		
		String customTagsContent = "";
		double locPinXOffset = 0;
		double locPinYOffset = 0;
		double width = 0;
		double height = 0;
		double locPinX = 0;	//mm -> inch + K
		double locPinY = 0;	//mm -> inch + K
		double pinX = 0;	//mm -> inch + K
		double pinY = 0;	//mm -> inch + K
		String pinXFStr = "";
		String pinYFStr = "";
		String widthFStr = "";
		String heightFStr = "";
		String locPinXFStr = " F=\"Width*0.5\"";
		String locPinYFStr = " F=\"Height*0.5\"";
		double angle = 0;
		double centerX = 0;
		double centerY = 0;
		double scaleX = 0;
		double scaleY = 0;
		double sizeX = 0;
		double sizeY = 0;
		String flipXStr = null;
		String flipYStr = null;
		
		
		double parentWC = parentWidthCoeff;
		double parentHC = parentHeightCoeff;
		boolean heading90 = false;
		
		if (!_relationshipTestMode)
		{
			angle = -SchemeEngine.NormAngle(block.TransProps == null ? 0 : block.TransProps.Angle)*Math.PI/180;
			centerX = block.TransProps == null ? 0 : block.TransProps.CenterX;
			centerY = block.TransProps == null ? 0 : block.TransProps.CenterY;
			scaleX = block.TransProps == null ? 1: block.TransProps.ScaleX;
			scaleY = block.TransProps == null ? 1: block.TransProps.ScaleY;
			sizeX = Math.abs(block.MaxPtX - block.MinPtX);
			sizeY = Math.abs(block.MaxPtY - block.MinPtY);
		// A master's root block gets zero text margins here and a zero pin below, because the
		// master's own origin replaces its page position.
		if (_useMasterPart && block == _primBlock)
		{
			customTagsContent = String.format(getMargnsTemplate(), "0", "0", "0", "0");
		}
		else
		{
			customTagsContent = getShapeRelationshipContent(block);
			// A block that is the current container's heading gets the heading User section with
			// that container's edge.
			if ( block.ID == _currentHeadingId)
			{
				customTagsContent += getContainerHeadingContent(_currentHeadingEdge);
			}
		}
			locPinXOffset = mmToInch(centerX) * parentWC * Math.abs(scaleX);
			locPinYOffset = mmToInch(centerY) * parentHC * Math.abs(scaleY);
			width = Math.abs(mmToInch(sizeX)) * parentWC * Math.abs(scaleX);
			height = Math.abs(mmToInch(sizeY)) * parentHC * Math.abs(scaleY);

		// A heading on the left or right edge that is rotated 270° swaps axes. Its width is scaled
		// by the parent's height coefficient and its height by the width coefficient.
		heading90 = parentId != 0 && block.ID == _currentHeadingId && _currentHeadingEdge != 2 && _currentHeadingEdge != 3 && block.TransProps != null  && SchemeUtils.isEqual(block.TransProps.Angle, 270);
		if (heading90)
		{
			locPinXOffset = mmToInch(centerX) * parentHC * Math.abs(scaleX);
			locPinYOffset = mmToInch(centerY) * parentWC * Math.abs(scaleY);
			width = Math.abs(mmToInch(sizeX)) * parentHC * Math.abs(scaleX);
			height = Math.abs(mmToInch(sizeY)) * parentWC * Math.abs(scaleY);
		}
			
			locPinX = width / 2 - locPinXOffset;
			locPinY = height / 2 + locPinYOffset;
			
			// The pin is measured from the parent's centre, with Y mirrored.
			pinX = mmToInch(block.OrgX)*parentWidthCoeff + parentWidth / 2; //mm -> inch
			pinY = mmToInch(-block.OrgY)*parentHeightCoeff + parentHeight / 2; //mm -> inch
			if (_useMasterPart && block == _primBlock)
			{
				pinX = 0;
				pinY = 0;
			}
			
			// Without a centre offset the LocPin formula stays at the middle of the shape.
			if (Math.abs(locPinXOffset) > BaseGraphic.FloatTolerance && width > MIN_WIDTH_HEIGHT)
				locPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(locPinX/width));			
			if (Math.abs(locPinYOffset) > BaseGraphic.FloatTolerance && height > MIN_WIDTH_HEIGHT)
				locPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(locPinY/height));
			
			flipXStr = (scaleX < 0 ? "1" : "0");
			flipYStr = (scaleY < 0 ? "1" : "0");
			
			// A nested group's pin and size become fractions of the parent sheet's Width and
			// Height. For example, a parent 4 in wide and a pin at 3 in give Sheet.N!Width*0.75.
			if (parentId != 0)
			{
				if (parentWidth > MIN_WIDTH_HEIGHT)
				{
					pinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(pinX/parentWidth));
					widthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(width/parentWidth));
					
				}
				if (parentHeight > MIN_WIDTH_HEIGHT)
				{
					pinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(pinY/parentHeight));
					heightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(height/parentHeight));
				}
				// With the swapped axes, Width follows the parent's Height and Height follows the
				// parent's Width.
				if (heading90)
				{
					if (parentHeight > MIN_WIDTH_HEIGHT)
						widthFStr=String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(width/parentHeight));
					if (parentWidth > MIN_WIDTH_HEIGHT)
						heightFStr=String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(height/parentWidth));
				}
			}
			// Glue overrides the pin formulas and appends any connector cells.
			if (getConnPointDef(block, -1))
			{
				pinXFStr = _pinXStrDef;
				pinYFStr = _pinYStrDef;
				customTagsContent +=_beginXYEndXYDef;				
			}

			
		}
		
		//страничное определение
		if (_curInsert != null && _usePageMasterDefMode)
		{
			// Instance override branch: nested blocks become override groups only where
			// checkUseGroup asks for one. Otherwise their children hang directly under the
			// enclosing parent.
			int actualParentId = parentId;
			boolean useGroup = false;
			if (!_relationshipTestMode)
			{
				useGroup = checkUseGroup(block);
				if (useGroup)
				{
					// The children's formulas then refer to this group's own sheet ID.
					actualParentId = _shapeCount;
				}
				
				//mustered header					
				if (useGroup)
				{
					 _pageMasterDef.append(String.format(getShapeMasterGroupHeaderTemplate(),
							 _shapeCount,
							 _pageMasterDefID, 
							 getTrueFloatValStr(pinX),
							 pinXFStr, 
							 getTrueFloatValStr(pinY), 
							 pinYFStr, 
							 getTrueFloatValStr(width),
							 widthFStr, 
							 getTrueFloatValStr(height), 
							 heightFStr, 
							 getTrueFloatValStr(locPinX), 
							 locPinXFStr,
							 getTrueFloatValStr(locPinY),
							 locPinYFStr, 
							 customTagsContent));
				}
			}
			
			// Attribute objects are skipped. Instance attributes are written separately by
			// writeGraphicInsert.
			for (int i = 0; i < block.Objects.size(); ++i)
			{
				if (block.Objects.get(i) instanceof AttributeRef)
					continue;
				if (block.Objects.get(i) instanceof AttributeDef)
					continue;
				
				writeShape(block.Objects.get(i), actualParentId, width, height, parentWC * Math.abs(scaleX), parentHC * Math.abs(scaleY));
			}
			
			if (!_relationshipTestMode && useGroup)
			{
				//mustered footer
				_pageMasterDef.append("</Shapes></Shape>");
			}
			
			return;
		}
		
		// A library primitive with parameters replaces the block's own parameter list, which then
		// feeds the master Property section.
		Primitive prim = _scheme.findPrimInLibsById(block.SourceID, block.LibID);
		if (prim != null && !prim.PrimParams.isEmpty())
		{
			block.BlockParams = prim.PrimParams;
		}
		
		if (!_relationshipTestMode)
			customTagsContent += getGluePointsContent(block, pinX, pinY, locPinX, locPinY);
		
		
		StringBuilder currentPart = null;
		if (!_relationshipTestMode)
		{
			// Master groups carry no layer list, only layer 0.
			if (_useMasterPart)
			{
				currentPart = _visioMastersMasterPart;
				layerMemberStr = new StringBuilder();
				layerMemberStr.append("0");	
			}
			else
				currentPart = _visioPagesPage1Part;
			
			// Opens the group shape. The template leaves Shapes open, and it is closed after the
			// children.
			currentPart.append(String.format(
					getVisioPagesPageGroupMainTemplate(), 
					this._shapeCount, 
					getTrueFloatValStr(pinX), 
					pinXFStr, 
					getTrueFloatValStr(pinY),
					pinYFStr, 
					getTrueFloatValStr(width), 
					widthFStr, 
					getTrueFloatValStr(height),
					heightFStr,  
					getTrueFloatValStr(locPinX), 
					locPinXFStr,
					getTrueFloatValStr(locPinY), 
					locPinYFStr, 
					flipXStr, 
					flipYStr, 
					getTrueFloatValStr(angle), 
					layerMemberStr.toString(),  
					customTagsContent,
					getMasterPropertySectionContent(block))
				);
		}
		
		// Taken before the children advance _shapeCount, so it is this group's own ID.
		int parentShapeId = this._shapeCount;	
        for (int i = 0; i < block.Objects.size(); ++i)
        {
        	if (block.Objects.get(i) instanceof AttributeRef)
        		continue;
        	if (block.Objects.get(i) instanceof AttributeDef)
        		continue;
        
        	// A rotated heading passes its coefficients on swapped, matching its own swapped size.
        	if (heading90)
        	{
        		writeShape(block.Objects.get(i), parentShapeId, width, height, parentHC * Math.abs(scaleX), parentWC * Math.abs(scaleY));        		
        	}
        	else
        	{
        		writeShape(block.Objects.get(i), parentShapeId, width, height, parentWC * Math.abs(scaleX), parentHC * Math.abs(scaleY));
        	}
        	
        }
        
        // Attribute definitions are written after the other children, and never inside masters.
        // Invisible, empty and symbol-font attributes are skipped.
        if (block.Objects != null && !block.Objects.isEmpty())
        {
	        int count = block.Objects.size();
	        for (int i=0;i<count;i++)
	        {
	        	BaseGraphic bg=block.Objects.get(i);
	        	if (bg==null) continue;
	        	if (!(bg instanceof AttributeDef)) continue;
	        	if (_useMasterPart == true) continue;
	        	Attribute attr=(Attribute)bg;
	        	if (attr.invisible()) continue;
	        	if (attr.getText().isEmpty()) continue;
	        	RectTextLine line=attr.Lines.get(0);
	        	if (line.FontName.equalsIgnoreCase("symbol")) continue;
		        // Inscribed attributes that are not auto-sized are laid out against this block.
		        if (attr.Inscribe && !attr.AutoSize)
		        {
		            if (attr.getEngine() == null) attr.setEngine(_engine);
		            attr.setInscribeExt(block, true, true, false);
		        }
	        	// Non-inscribed attributes never shrink with the block but can grow. For example,
	        	// scaleX 0.5 uses 1 and scaleX 2 keeps 2.
	        	double attrScaleX = (_relationshipTestMode == false && attr.Inscribe == false && scaleX < 1) ? 1 : scaleX;
	        	double attrScaleY = (_relationshipTestMode == false && attr.Inscribe == false && scaleY < 1) ? 1 : scaleY;
	        	writeShape(attr, parentShapeId, width, height, parentWC*Math.abs(attrScaleX), parentHC*Math.abs(attrScaleY));
	        }
        }

        // Closes the group opened above. In the recording pass nothing was opened.
        if (!_relationshipTestMode && currentPart != null)
        {
	        currentPart.append("</Shapes>");
	        currentPart.append("</Shape>");
        }
    }


    /**
     * Fixed templates built once in the constructor and written unchanged by prepareVSDXFile.
     */
    private final StringBuilder _docPropsCustomTemplate = new StringBuilder(); //Шаблоны для XML-фрагментов
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();
    private final StringBuilder _relsRelsTemplate = new StringBuilder();
    private final StringBuilder _visioDocumentTemplate = new StringBuilder();

    /**
     * Writes a container or list as a group carrying Visio container metadata. In the recording
     * pass it records its own ID, always, not only when nested. From that,
     * getShapeRelationshipContent resolves members' ContainerID, and this method, in the writing
     * pass, finds every recorded object whose ContainerID is this container's ID.
     */
    private void writeContainer(Container container, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if(_relationshipTestMode) {
            _relationshipHashTable.put(container.ID, _shapeCount);
        }
        // Empty containers stop here, after the recording pass has already stored their ID.
        if((container.Objects == null) || container.Objects.isEmpty()) return;

        HashSet<Integer> xHash = new HashSet<>();
        int xLayerIndex = getLayerIndex(container);
        StringBuilder xLayerMemberStr = new StringBuilder();
        if(!_relationshipTestMode) xLayerMemberStr.append(xLayerIndex);

        // Same layer fallback as writeShape. When none resolves, nothing is written.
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
            // Centre offset, scale and size come from the container's TransProps and extents, as
            // for graphic blocks.
            xCenterX = container.TransProps == null ? 0 : container.TransProps.CenterX;
            xCenterY = container.TransProps == null ? 0 : container.TransProps.CenterY;
            xScaleX = container.TransProps == null ? 1 : container.TransProps.ScaleX;
            xScaleY = container.TransProps == null ? 1 : container.TransProps.ScaleY;
            xSizeX = abs(container.MaxPtX - container.MinPtX);
            xSizeY = abs(container.MaxPtY - container.MinPtY);
            // The formula lists every member sheet after DEPENDSON type 2 for lists or 1 for
            // containers. For example, members 9 and 12 give
            // SUM(DEPENDSON(1,Sheet.9!SheetRef(),Sheet.12!SheetRef())).
            StringBuilder containerRelationship = new StringBuilder();
            containerRelationship.append("<Cell V=\"15\" N=\"ShapePlaceStyle\"/>");
            if (container.AsList) {
                containerRelationship.append("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(2");
            } else {
                containerRelationship.append("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(1");
            }

            // запись данных контейнеров
            boolean isRelationship = false;
            // Visits every recorded object on the page and keeps those whose ContainerID is this
            // container's ID.
            Iterator<DoubleIntegerMap.Cursor> it = _relationshipHashTable.iterator();
            while (it.hasNext()) {
                DoubleIntegerMap.Cursor cursor = it.next();
                SchemeObject obj = _scheme.getObjectSilent(cursor.key);
                if (obj != null && obj.BG != null && obj.BG.ContainerID == container.ID) {
                    isRelationship = true;
                    containerRelationship.append(String.format(",Sheet.%d!SheetRef()", cursor.value));
                }
            }
            // Empty category fields get defaults, and commas become semicolons. For example, "A,B"
            // becomes "A;B".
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
            containerRelationship.append("))\"/>");
            // Without members the ShapePlaceStyle and Relationships cells are both left out, and
            // only the User section remains.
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
                if (xWidth > MIN_WIDTH_HEIGHT) xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
            }
            if (abs(xLocPinYOffset) > BaseGraphic.FloatTolerance) {
                if (xHeight > MIN_WIDTH_HEIGHT) xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
            }
            xFlipXStr = (xScaleX < 0) ? "1" : "0";
            xFlipYStr = (xScaleY < 0) ? "1" : "0";

            // задание условий для графического размещения фигуры на странице в случае, если она вложена в другую фигуру
            if (parentId != 0) {
                if (parentWidth > MIN_WIDTH_HEIGHT) {
                    xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                    xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
                }
                if (parentHeight > MIN_WIDTH_HEIGHT) {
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
                // When grouping, the children's formulas refer to this group's sheet ID. Otherwise
                // they refer to the enclosing parent.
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
            if(xUseGroup && !_relationshipTestMode) _pageMasterDef.append("</Shapes></Shape>");
            return;
        }

        StringBuilder xCurrentPart = null;
        if(!_relationshipTestMode) {
            // запись шапки группы фигуры
            if (_useMasterPart) {
                // Masters get only layer 0.
                xCurrentPart = _visioMastersMasterPart;
                xLayerMemberStr = new StringBuilder();
                xLayerMemberStr.append("0");
            } else {
                xCurrentPart = _visioPagesPage1Part;
                // A page container nested in another container also gets its own membership
                // formula.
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
        // The heading ID and edge are set before the children, so writeGraphicBlock recognizes the
        // heading among them.
        _currentHeadingId = container.getHeadingId();
        _currentHeadingEdge = container.getHeadingEdge();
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
            // Attribute definitions go after the other children, and never inside masters.
            for (int i = 0, count = container.Objects.size(); i < count; i++) {
                BaseGraphic bg = container.Objects.get(i);
                if ((bg != null) && (bg instanceof AttributeDef) && !_useMasterPart) {
                    Attribute attr = (Attribute)bg;
                    if (attr.invisible()) continue;
                    if (!attr.getText().isEmpty()) {
                        RectTextLine line = attr.Lines.get(0);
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

        // Reset to 0, not to an outer container's value.
        _currentHeadingId = 0;
        if(!_relationshipTestMode) {
            // завершение записи группы фигуры
            xCurrentPart.append("</Shapes>");
            xCurrentPart.append("</Shape>");
        }
    }

    /**
     * Writes the fixed document-level parts and the folder entries before any page. Every part
     * written later must come after these in the stream.
     */
    private void prepareVSDXFile() throws Exception {
        putStateCaption("Выполняется экспорт схемы");
        putStateText("Статус: подготавливается VSDX-файл");
        // Names ending in a slash create empty directory entries in the archive.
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


    private final StringBuilder _contentTypesTemplate = new StringBuilder();
    private final StringBuilder _visioWindowsTemplate = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

    /**
     * Writes the parts whose content is known only after every page is written, then finishes the
     * ZIP without closing the caller's stream.
     */
    private void finishVSDXFile() throws Exception { //Запись XML-фрагментов в архив и его завершение
        _zipOutputStream.putNextEntry(new ZipEntry("visio/windows.xml"));
        // Uses the first page's view centre and the scheme's grid flag.
        String buffStr = String.format(_visioWindowsTemplate.toString(),
                getTrueFloatValStr(_posPageXFirst),
                getTrueFloatValStr(_posPageYFirst),
                _scheme.showGrid ? 1 : 0);
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("[Content_Types].xml"));
        // Masters fill the first slot and pages the second.
        buffStr = String.format(_contentTypesTemplate.toString(), _contentTypeMastersPart.toString(), _contentTypePagePart.toString());
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("visio/_rels/document.xml.rels"));
        buffStr = String.format(_visioRelsDocumentXmlRelsTemplate.toString(), _visioRelsDocumentXmlRelsMastersPart.toString());
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/pages.xml"));
        _zipOutputStream.write(_visioPagesPagesPart.toString().getBytes("UTF-8"));

        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/pages.xml.rels"));
        _zipOutputStream.write(_visioPagesRelsPagesXmlRelsPart.toString().getBytes("UTF-8"));

        //В цикле добавляются связи страниц
        for(int i = 0; i < _pageXmlRelsList.size(); i++){
            // One rels part per page part, in the same numbering.
            _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/" + _pageXmlRelsList.get(i)._name));
            _zipOutputStream.write(_pageXmlRelsList.get(i)._bytes);
        }

        if(_mediaList.size() > 0){
            for(int i = 0; i < _mediaList.size(); i++){
                _zipOutputStream.putNextEntry(new ZipEntry("visio/media/" + _mediaList.get(i)._name));
                _zipOutputStream.write(_mediaList.get(i)._bytes);
            }
        }

        // Masters, masters.xml and their relationships are written only when at least one master
        // exists.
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
        // Moves progress to the total shape count, so it reads complete.
        putStateProgressPosition(_scheme.SortShapes.size());
        putStateText("Статус: VSDX-файл сформирован");
    }

    /**
     * Null becomes black. For example, Color(255, 128, 0) gives "#FF8000".
     */
    private String getColorCode(Color color) {
        if (color == null)
            color = Color.BLACK;
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    //Вещественные числа следует писать через точку, а не запятую
    private String getTrueFloatValStr(double value){
        // Double.toString already uses a dot in every locale. Values below 10^-3 or from 10^7 up
        // come out in E notation, e.g. 1.0E-5.
        return String.valueOf(value).replace(",", ".");
    }

    /**
     * The core and app properties are fixed, with a single page title whatever the page count.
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

    /**
     * Images are typed by the lowercase extensions bmp, png and jpeg. Master and page overrides
     * fill the two slots.
     */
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
     * Package-level relationships to the document and the property parts. Their rIds are fixed.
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
     * Slots are the view centre X and Y in inches and the grid flag 0 or 1.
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

    /**
     * Document settings written unchanged, with no slots.
     */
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
     * The single slot receives the masters relationship, rId3, only when masters exist.
     */
    private void fillVisioRelsDocumentXmlRelsTemplate() throws Exception {
        _visioRelsDocumentXmlRelsTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("   <Relationship Id=\"rId2\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/windows\" Target=\"windows.xml\"/>")
                .append("   <Relationship Id=\"rId1\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/pages\" Target=\"pages/pages.xml\"/>")
                .append("   %s")
                .append("</Relationships> ");
    }

    /**
     * The slot receives one Relationship per master part.
     */
    private void fillVisioMastersRelsMastersXmlRelsTemplate() throws Exception {
        _visioMastersRelsMastersXmlRelsTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("%s")
                .append("</Relationships>");
    }

    /**
     * The slot receives one Master element per master part.
     */
    private void fillVisioMastersMastersTemplate() throws Exception {
        _visioMastersMastersTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Masters xml:space=\"preserve\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                .append("   xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\">")
                .append("%s")
                .append("</Masters> ");
    }

    /**
     * The slot receives the master's shape XML.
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




    /**
     * The fixed connector master shape. Its BeginX/EndX formulas drive Width and the pin, and page
     * connectors override the begin and end cells.
     */
    private String getVisioMastersDynamicLineMasterTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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
        return template.toString();
    }

    /**
     * Ends with an open Shapes element. writePage closes it after the page's shapes.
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
     * Slots, in order: ID, pin, size, LocPin with formulas, image width and height, angle, layer,
     * custom tags, transparency, the CompressionType attribute, and the media rId.
     */
    private String getVisioPagesPageImageTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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
        return template.toString();
    }

    /**
     * Opens a group and leaves its Shapes element open. Callers append the children and then close
     * with </Shapes></Shape>.
     */
    private String getVisioPagesPageGroupMainTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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

        return template.toString();
    }

    /**
     * Slots are direction, angle, and three stop colours with the middle stop's position. The last
     * stop is fixed at position 1.
     */
    private String getShapeFillGradientPartTempalte() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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
        return template.toString();
    }

    /**
     * Same layout as the fill gradient, applied to the line of open shapes.
     */
    private String getShapeLineGradientPartTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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
        return template.toString();
    }

    /**
     * Leaves the shape open after the two trailing slots, which take the fill and line
     * transparency cells. Callers add geometry and close the shape.
     */
    private String getShapePageShapeBaseTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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

        return template.toString();
    }

    /**
     * Slots are ID, pin, width, half width, angle, layer, line colour, weight, pattern, cap,
     * transparency cell, and width again for the infinite line's A cell.
     */
    private String getShapePageGuideTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template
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

        return template.toString();
    }



    private String getVisioPagesPageBackgroundTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        // This is a complete page part holding one filled rectangle as shape ID 1. Arguments:
        // PinX, PinY, Width, Height, LocPinX, LocPinY in inches (U="MM" names only the unit shown),
        // then FillForegnd.
        template.append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xml:space=\"preserve\">");
        template.append("   <Shapes>");
        template.append("       <Shape ID=\"1\" Type=\"Shape\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">");
        template.append("           <Cell N=\"PinX\" V=\"%s\" U=\"MM\"/>");
        template.append("           <Cell N=\"PinY\" V=\"%s\" U=\"MM\"/>");
        template.append("           <Cell N=\"Width\" V=\"%s\" U=\"MM\"/>");
        template.append("           <Cell N=\"Height\" V=\"%s\" U=\"MM\"/>");
        // V should hold half the Width passed above to agree with the formula, e.g. Width 11.69
        // gives LocPinX 5.845.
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

    /**
     * Opens a Geometry section with the section index, NoFill and NoShow. Callers append rows and
     * close the section.
     */
    private String getShapePageShapeGeometryHeaderTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Section N=\"Geometry\" IX=\"%d\">");
        template.append("   <Cell N=\"NoFill\" V=\"%s\"/>");
        template.append("   <Cell N=\"NoLine\" V=\"0\"/>");
        template.append("   <Cell N=\"NoShow\" V=\"%d\"/>");
        template.append("   <Cell N=\"NoSnap\" V=\"0\"/>");
        template.append("   <Cell N=\"NoQuickDrag\" V=\"0\"/>");
        return template.toString();
    }

    /**
     * Override cells for an instance shape, referring to its master shape. It is left open for
     * gradient cells, and callers close it.
     */
    private String getShapeMasterShapeBaseTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">");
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

    /**
     * Opens an override group and leaves its Shapes element open.
     */
    private String getShapeMasterGroupHeaderTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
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

    /**
     * A run's character, tab and paragraph indices followed by its text.
     */
    private String getAttribTextCellTemplate() throws Exception {
        return "<cp IX=\"%d\"/><tp IX=\"%d\"/><pp IX=\"%d\"/>%s";
    }

    /**
     * Slots: row index, font, colour, style, size, strikethrough, font scale, position, and
     * transparency from 0 to 1.
     */
    private String getAttribChrSectnTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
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

    /**
     * Slots: margin, resize value, locked flag, categories, required categories, and excluded
     * categories.
     */
    private String getContainerTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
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

    /**
     * The same as the container template, with list alignment and direction after the locked flag.
     */
    private String getListTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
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

    /**
     * Slots: row index, X with an optional formula, and Y with an optional formula.
     */
    private String getGPTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Row IX=\"%d\">");
        template.append("<Cell V=\"%s\" N=\"X\"%s/>");
        template.append("<Cell V=\"%s\" N=\"Y\"%s/>");
        template.append("<Cell V=\"0\" N=\"Type\"/>");
        template.append("<Cell V=\"0\" N=\"DirX\"/><Cell V=\"1\" N=\"DirY\"/><Cell V=\"0\" N=\"AutoGen\"/>");
        template.append("</Row>");
        return template.toString();
    }

    /**
     * Both %d slots receive the same index, so a master's ID always equals its rId in
     * masters.xml.rels.
     */
    private String getMasterTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Master MasterType=\"2\" PatternFlags=\"0\" BaseID=\"%s\" UniqueID=\"%s\" ");
        template.append("Name=\"%s\" NameU=\"%s\" ID=\"%d\" MatchByName=\"0\" AlignName=\"2\">");
        template.append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">");
        template.append("       <Cell V=\"2\" N=\"PageWidth\"/>");
        template.append("       <Cell V=\"1\" N=\"PageHeight\"/>");
        template.append("       <Cell V=\"1\" N=\"PageScale\"/>");
        template.append("       <Cell V=\"1\" N=\"DrawingScale\"/>");
        template.append("       <Section N=\"Layer\">");
        template.append("           <Row IX=\"0\">");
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

    /**
     * Same Ellipse row as the page version in writeEllipse, for instance overrides.
     */
    private String getEllipseGeomTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Section N=\"Geometry\" IX=\"0\">");
        template.append("   <Row T=\"Ellipse\" IX=\"1\">");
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

    /**
     * Text margins in inches.
     */
    private String getMargnsTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Cell V=\"%s\" N=\"LeftMargin\" U=\"MM\"/>");
        template.append("<Cell V=\"%s\" N=\"RightMargin\" U=\"MM\"/>");
        template.append("<Cell V=\"%s\" N=\"TopMargin\" U=\"MM\"/>");
        template.append("<Cell V=\"%s\" N=\"BottomMargin\" U=\"MM\"/>");
        return template.toString();
    }

    /**
     * Slots: index, name, Visible, Lock, and the name again for NameUniv.
     */
    private String getPagesLayerTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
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

    /**
     * Slots: page ID, view centre X and Y, size, the RefBy page ID, print settings, scale, and
     * rId.
     */
    private String getPageBackgroundHeaderFooterTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Page ID=\"%d\" Name=\"Подложка\" Background=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" ViewScale=\"1\">");
        template.append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">");
        template.append("       <Cell N=\"PageWidth\" V=\"%s\"/>");
        template.append("       <Cell N=\"PageHeight\" V=\"%s\"/>");
        template.append("       <Trigger N=\"RecalcColor\">");
        template.append("           <RefBy T=\"Page\" ID=\"%d\"/>");
        template.append("       </Trigger>");
        template.append("       %s");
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
        template.append("   </PageSheet>");
        template.append("   <Rel r:id=\"rId%d\"/>");
        template.append("</Page>");
        return template.toString();
    }

    // Opening part of a page entry; the closing tags are appended by the caller
    private String getPageHeaderTemplate() throws Exception {
        // The %s after ViewScale receives either the BackPage attribute with its leading space or
        // an empty string.
        StringBuilder template = new StringBuilder();
        template.append("<Page ID=\"%d\" Name=\"%s\" Background=\"%d\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" ViewScale=\"1\" %s>");
        template.append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">");
        template.append("       <Cell N=\"PageWidth\" V=\"%s\"/>");
        template.append("       <Cell N=\"PageHeight\" V=\"%s\"/>");
        template.append("       %s");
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


   /**
    * Set as a side effect of convertFillPattern and read by fillShapeStyle right after that call.
    */
   private int    _fillGradientDir = 0;      // заливка: направление градиента
   private double _fillGradientAngle = 0;    // заливка: угол градиента

    /**
     * Bounding box of an interleaved x, y array. A null array or fewer than two points gives 0 ×
     * 0.
     */
    private static class Sides {

        public Sides(double[] Points) {
            if (Points == null) {
                SideX = 0;
                SideY = 0;
                return;
            }
            if (Points.length / 2 < 2) {
                SideX = 0;
                SideY = 0;
                return;
            }
            double xmin, ymin, xmax, ymax;

            xmin = Points[0]; ymin = Points[1];
            xmax = Points[0]; ymax = Points[1];

            // Scans every pair, starting from the first point. For example, points (0, 0), (4, 1)
            // and (2, 3) give SideX 4.
            for (int i = 0; i < Points.length; i += 2) {
                if (xmin > Points[i]) {
                    xmin = Points[i];
                }
                if (xmax < Points[i]) {
                    xmax = Points[i];
                }
                if (ymin > Points[i + 1]) {
                    ymin = Points[i + 1];
                }
                if (ymax < Points[i + 1]) {
                    ymax = Points[i + 1];
                }
            }
            SideX = xmax - xmin;
            // The result is never positive: points (0,0) and (3,5) give SideX 3 and SideY -5.
            // SideY is min minus max, so it is zero or negative. fillShapeStyle takes Math.abs after
            // the unit conversion, so the sign does not reach the output.
            SideY = ymin - ymax; // The Y-axis in opposite direction
        }

        double SideX, SideY;
    }

   /**
    * Closes the page sheet and the Page element opened by a page header, and links the page to its
    * part.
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
    * The single slot receives the page's master and image relationships.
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
    * Slots: four margins, pages across and down, orientation, and paper kind.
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
    * The same margins, orientation and paper kind as the full print settings, without the page
    * counts.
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
    * A BrushPattern of -1 inherits from a layer: the primitive block's layer while building a
    * master, the instance's layer for overrides, and otherwise the shape's own layer with the
    * usual fallbacks. Returns 0 when no layer resolves.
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
    * Resolves a PenPattern of -1 from a layer in the same order as getBrushPattern.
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
    * Swaps 0 and 1, keeps 2, and sends every other value to 1.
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
    * Collects a shape's styles and geometry into shapeStyle, in inches with parent coefficients
    * applied, and produces both numbers and strings. Width and height come from Rectangle sides or
    * from pts' bounding box. It also runs getConnPointDef, which overwrites pin and size formulas
    * for glued shapes. When no layer resolves it returns early and leaves the fields unset.
    */
   private void fillShapeStyle( BaseShape shape, ShapeStyle shapeStyle, int parentId,
                                double parentWidth, double parentHeight, double parentWidthCoeff,
                                double parentHeightCoeff, double orgAngle, double[] pts ) throws Exception
   {
      // The factor that undoes the inches-per-millimetre form of _schemeScale. It is 1 inside
      // masters.
      double xSchemeScale = _schemeScale * 25.4; // переводим в милиметры

      PhxLayer xLayer = null;

      if ( _useMasterPart )
         xSchemeScale = 1;

      // On pages the shape's own layer supplies defaults, with the usual fallbacks. In masters it
      // is the primitive block's layer, and for overrides the instance's layer.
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

      // Must run before convertFillPattern below, which needs the resolved pattern.
      int xBrushPattern = getBrushPattern( shape );

      int xNoFill = 0;

      // Open lines and pattern 1 take both colours from one source: the layer when the pattern is
      // inherited, otherwise the shape, even where its colour is null. Null then turns to white
      // below.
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

      // Pie type 0 and open lines are drawn without fill.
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
      // Transparency follows the layer when TransparentByLayer is set, otherwise the shape. For
      // example, 128 gives 128 / 255 ≈ 0.502.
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

      // Also resets and sets _fillGradientDir and _fillGradientAngle, which are copied on the next
      // lines.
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

      // These codes place the two colours at the gradient stops: symmetric three-stop patterns
      // with the middle stop at 0.5, or two-colour patterns ending at position 1.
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
      // A width of -1 inherits from the layer. Either way it becomes inches times the scale
      // factor, so 0.5 mm at factor 1 gives ≈ 0.0197.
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
      double xLocPinYOffset = mmToInch( xPropCenterY ) * parentHeightCoeff * Math.abs( xPropScaleY );

      // размеры фигуры
      double xWidth = 0, xHeight = 0;

      // A paragraph is at least as wide as its exportSidesX.
      if( shape instanceof Rectangle )
      {
         double sideX = ( (Rectangle) shape ).SideX;

         if( shape instanceof Paragraph )
         {
            Paragraph para = ( (Paragraph) shape );
            sideX = Math.max( sideX, para.exportSidesX );
         }

         // Scale signs are dropped, because the size is always positive.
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
      // For example, points spanning 0..50.8 mm give a width of 2 in at coefficient 1.
      xHeight = Math.abs( mmToInch( xHeight ) ) * parentHeightCoeff;

      // координаты локальной точки привязки
      double xLocPinX = xWidth / 2 - xLocPinXOffset;
      double xLocPinY = xHeight / 2 + xLocPinYOffset;

      // координаты точки привязки относительно родителя
      double xPinX = mmToInch( shape.OrgX ) * parentWidthCoeff + parentWidth / 2;
      // The pin is measured from the parent's centre, with Y mirrored.
      double xPinY = mmToInch( -shape.OrgY ) * parentHeightCoeff + parentHeight / 2;

      // Dimension lines of type 0 or 1 are pinned at the midpoint of their first segment. pts are
      // already mirrored, so the midpoint is not negated again.
      if( shape instanceof Polyline &&
          (shape instanceof Region) == false &&
          (shape instanceof Polygon) == false &&
          shape.ParentGB != null &&
          shape.ParentGB instanceof Dimension &&
          (((Dimension) shape.ParentGB).DimType == 0 ||
          ((Dimension) shape.ParentGB).DimType == 1) )
      {
         double xDimOrgX = ( pts[0] + pts[2] ) / 2;
         double xDimOrgY = ( pts[1] + pts[3] ) / 2;
         xPinX = mmToInch( xDimOrgX ) * parentWidthCoeff + parentWidth / 2;
         xPinY = mmToInch( xDimOrgY ) * parentHeightCoeff + parentHeight / 2;
      }

      // для вписанного атрибута привязка и размеры берутся от родителя
      if( shape instanceof Attribute )
      {
         Attribute att = (Attribute) shape;

         // An inscribed attribute fills its parent, so its size is the parent's and its local pin
         // equals its pin.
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

      // Without a centre offset the LocPin formula stays at the middle of the shape.
      if ( Math.abs( xLocPinXOffset ) > BaseGraphic.FloatTolerance && xWidth > MIN_WIDTH_HEIGHT )
         shapeStyle.locPinXFStr = String.format( " F=\"Width*%s\"", getTrueFloatValStr( xLocPinX / xWidth ) );

      if ( Math.abs( xLocPinYOffset ) > BaseGraphic.FloatTolerance && xHeight > MIN_WIDTH_HEIGHT )
         shapeStyle.locPinYFStr = String.format( " F=\"Height*%s\"", getTrueFloatValStr( xLocPinY / xHeight ) );

      // For nested shapes, pin and size become fractions of the parent sheet.
      if ( parentId != 0 )
      {
         if ( parentWidth > MIN_WIDTH_HEIGHT )
         {
            shapeStyle.pinXFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xPinX / parentWidth ) );
            shapeStyle.widthFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xWidth / parentWidth ) );
         }

         if ( parentHeight > MIN_WIDTH_HEIGHT )
         {
            shapeStyle.pinYFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xPinY / parentHeight ) );
            shapeStyle.heightFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xHeight / parentHeight ) );
         }
      }

      // Glue replaces the pin formulas, drops the LocPin formulas for connectors, and takes the
      // size formulas from getConnPointDef.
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

      // The numeric values are kept for geometry and glue calculations. The strings below are what
      // the templates receive.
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



    // Maps a scheme fill pattern to a Visio fill pattern; gradient codes also
    // set the gradient angle or direction.
    private int convertFillPattern(int fillPattern) {
        // The gradient fields are reset on every call, so a non-gradient pattern leaves direction
        // and angle at 0.
        this._fillGradientDir = 0;
        this._fillGradientAngle = 0;
        switch (fillPattern) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 5;

            case 6:
                return 7;
            case 7:
                return 6;
            case 8:
                return 8;

            case 9:
                return 8;
            case 10:
                return 8;
            case 11:
                return 9;
            case 12:
                return 10;
            case 13:
                return 11;
            case 14:
                return 12;
            case 15:
                return 6;
            case 16:
                return 6;
            case 17:
                return 19;
            case 18:
                return 13;
            case 19:
                return 19;
            case 20:
                return 7;
            case 21:
                return 7;
            case 22:
                return 20;
            case 23:
                return 14;
            case 24:
                return 14;
            case 25:
                return 2;
            case 26:
                return 2;
            case 27:
                return 22;
            case 28:
                return 16;
            case 29:
                return 16;
            case 30:
                return 5;
            case 31:
                return 5;
            case 32:
                return 21;
            case 33:
                return 15;
            case 34:
                return 15;
            case 35:
                return 3;
            case 36:
                return 3;
            case 37:
                return 23;
            case 38:
                return 23;
            case 39:
                return 23;
            case 40:
                return 24;
            case 41:
                return 24;
            case 42:
                return 24;
            case 43:
                return 17;
            case 44:
                return 17;
            case 45:
                return 17;
            case 46:
                return 17;
            case 47:
                return 4;
            case 48:
                return 12;
            case 49:
                return 12;
            case 50:
                return 4;
            case 51:
                return 4;
            case 52:
                return 4;
            case 53:
                return 4;
            case 54:
                return 23;
            case 55:
                return 18;
            case 56:
                return 23;
            case 57:
                return 4;
            case 58:
                return 4;
            case 59:
                return 12;
            case 60:
                return 4;
            case 61:
                return 4;
            case 62:
                return 4;
            case 63:
                return 4;
            case 64:
                return 4;
            case 65:
                return 4;
            case 66:
                return 12;
            case 67:
                return 3;

            // Gradient codes return 1 and set an angle that is a multiple of π/4 or, for 10019 and
            // 10020, direction 10. Any code not listed also returns 1.
            case 10002:
                this._fillGradientAngle = Math.PI;
                return 1;
            case 10003:
                this._fillGradientAngle = Math.PI / 2;
                return 1;
            case 10004:
                this._fillGradientAngle = Math.PI * 3 / 2;
                return 1;
            case 10005:
                this._fillGradientAngle = Math.PI * 3 / 4;
                return 1;
            case 10006:
                this._fillGradientAngle = Math.PI * 7 / 4;
                return 1;
            case 10007:
                this._fillGradientAngle = Math.PI * 5 / 4;
                return 1;
            case 10008:
                this._fillGradientAngle = Math.PI / 4;
                return 1;

            case 10013:
            case 10014:
                this._fillGradientAngle = Math.PI / 2;
                return 1;
            case 10015:
                this._fillGradientAngle = Math.PI * 7 / 4;
                return 1;
            case 10016:
                this._fillGradientAngle = Math.PI * 7 / 4;
                return 1;
            case 10017:
                this._fillGradientAngle = Math.PI / 4;
                return 1;
            case 10018:
                this._fillGradientAngle = Math.PI / 4;
                return 1;
            case 10019:
                this._fillGradientDir = 10;
                return 1;
            case 10020:
                this._fillGradientDir = 10;
                return 1;
            default:
                return 1;
        }
    }

    // Maps a scheme line pattern to a Visio line pattern index.
    private static int convertLinePattern(int linePattern) {
        // Codes 0..4 map through the table. Codes above 1000 give 1 and any other code gives 0.
        switch (linePattern) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 10;
            case 3:
                return 11;
            case 4:
                return 12;
            default:
                if (linePattern > 1000) {
                    return 1;
                }
                return 0;
        }
    }

    /**
     * For example, 25.4 mm gives 1 in.
     */
    private static double mmToInch(double mm) {
        return mm / 25.4;
    }
    /**
     * Inches. Sizes at or below this are not used as divisors, so degenerate shapes keep absolute
     * coordinates.
     */
    private static final double MIN_WIDTH_HEIGHT = 1E-5;

    /**
     * Called at the start of each page, so every page's rels part gets its own relationship to
     * every master it uses.
     */
    private void resetAllUsedMasterHashEntries() {
        for (Map.Entry<Double, MasterHashEntry> entry : _hashTable.entrySet()) {
            MasterHashEntry value = entry.getValue();
            value._used = false;
        }
    }

    private static final String SHAPE_MASTER_GROUP_FOOTER_TEMPLATE = "</Shapes></Shape>";

    private static final String BEGIN_ARROW_SIZE_TEMPLATE
            = "<Cell V=\"%d\" N=\"BeginArrowSize\"/>";
    private static final String END_ARROW_SIZE_TEMPLATE
            = "<Cell V=\"%d\" N=\"EndArrowSize\"/>";
    private static final String BEGIN_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrow\"/>";
    private static final String END_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrow\"/>";
    private static final String DBL_CLICK_EVENT_TEMPLATE
            = "<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>";
    private static final String HIDE_TEXT_TEMPLATE = "<Cell V=\"1\" N=\"HideText\"/>";
    private static final String TXTBGND_COLOR_TEMPLATE
            = "<Cell N=\"TextBkgnd\" V=\"%s\"/>";

// id index bases
    private static final int MASTER_BASE_INDEX = 0;
    /**
     * Keeps image rIds apart from master rIds within a page's rels part.
     */
    private static final int MEDIA_BASE_INDEX = 100000;

// default page size and view
    private static final double DEFAULT_PAGE_WIDTH = 8.26771653543307;  // A4 paper
    /**
     * 297 / 25.4, with DEFAULT_PAGE_WIDTH above being 210 / 25.4.
     */
    private static final double DEFAULT_PAGE_HEIGHT = 11.69291338582677; // 210x297

    private static final double DEFAULT_VIEW_CENTER_X = 4.1207350731691;
    private static final double DEFAULT_VIEW_CENTER_Y = 5.8442697003757;

//special ident in ID
    private static final double DYNAMIC_LINE_ID = -1000.0;

// Description: used to describe path styles
    private static final int ptArc = 0;
    private static final int ptSector = 1;
    private static final int ptChord = 2;

    /**
     * Filled by fillShapeStyle and read by the shape writers. Fields ending in N are numbers in
     * inches, the rest are strings ready for the templates, and the FStr fields are formula
     * attributes with a leading space, or empty.
     */
    private static class ShapeStyle {

        double pinXN = 0;
        double pinYN = 0;
        double locPinXN = 0;
        double locPinYN = 0;

        double locPinXOffsetN = 0;
        double locPinYOffsetN = 0;

        double widthN = 0;
        double heightN = 0;

        String pinX = null;
        String pinY = null;
        String width = null;
        String height = null;
        String locPinX = null;
        String locPinY = null;
        String angle = null;

        String pColor = null;
        String bkColor = null;
        String color = null;
        String fontColor = null;

        String lineWeight = null;
        String linePattern = null;
        int lineCap = 0;

        String fillPattern = null;
        String transparent = null;
        String transparentBorder = null;
        String fillGradientDir = null;
        String fillGradientAngle = null;
        String fillGradientEnabled = null;
        String colorRowIX0 = null;
        String colorRowIX1 = null;
        String colorRowIX2 = null;
        String stopPositionIX1 = null;
        String noFill = null;

        public ShapeStyle() {
        }
        String pinXFStr = null;
        String pinYFStr = null;
        String widthFStr = null;
        String heightFStr = null;
        String locPinXFStr = null;
        String locPinYFStr = null;
    }

    /**
     * Optional receiver for progress and status. Every putState method does nothing when it is
     * null.
     */
    private ServerSideHost stateHost;

    /**
     * Call before saveToStream for progress to be reported.
     */
    public void setStateHost(ServerSideHost host) {
        this.stateHost = host;
    }

    private void putStateCaption(String caption) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateCaption(caption);
    }

    private void putStateText(final String value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateText(value);
    }

    private void putStateInstruction(final String value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateInstruction(value);
    }

    /**
     * Unlike the other reporters, this one logs a host failure instead of passing it to the
     * caller.
     */
    private void putStateLog(final String value) {
        if (this.stateHost == null) {
            return;
        }

        try {
            this.stateHost.putRequestStateLog(value);
        } catch (Exception ex) {
            Core.logger.error("", ex);
        }
    }

    private void putStateProgressMin(final int value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateProgressMin(value);
    }

    private void putStateProgressMax(final int value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateProgressMax(value);
    }

    private void putStateProgressPosition(final int value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateProgressPosition(value);
    }

}
