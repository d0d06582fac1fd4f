/*
 * Fills a Diagram from a binary record tree supplied by a LoadContext. The constructor hands the
 * diagram's node to BaseLoader, and loadBody then prepares the source, stores the version derived
 * from its file version, and walks a fixed sequence of sections under root(): properties,
 * settings, colors, fonts, style sheets, the document sheet, masters, pages, extension settings,
 * event items, extra data, an optional part, e-mail routing bytes and embedded XML parts. Each
 * section is found by a numeric child record type, skipped when absent, and handed to a dedicated
 * loader. Names from name tables are applied only after the objects they label exist, and page
 * order and page links are fixed after all pages have loaded.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.CultureInfo;
import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.VersionNames;
import com.aspose.diagram.support.MemoryStream;
import com.aspose.diagram.support.ByteUtil;

class DiagramLoader extends BaseLoader {
    /**
     * Target that every section loader fills; the diagram's collections are appended to as
     * sections load.
     */
    private Diagram diagram;
    /**
     * Supplies the record list, file version and text codec; prepare() must run before any of
     * these is read.
     */
    private LoadContext source;

    public DiagramLoader(Diagram diagram, LoadContext source) throws Exception {
        super(diagram.getDiagramNode(), null);
        this.diagram = diagram;
        this.source = source;
    }

    @Override
    protected void loadBody() throws Exception {
        // Must come first: the version, name tables and text codec used by every later step all
        // depend on the prepared source.
        source.prepare();
        diagram.setVersion(VersionNames.fromFileVersion(source.getFileVersion()));
        // Applies names from a type-201 record in the top-level list; this call also sets the
        // fixed names of the first four style sheets if at least four already exist.
        applyStyleNames(source.getRecordList());
        loadDocumentProps();
        loadDocumentSettings();
        loadColors();
        loadFonts();
        loadStyles();
        loadDocumentSheet();
        loadMasters();
        loadPages();
        loadSettingsExt();
        loadEventItems();
        loadExtraData();
        loadOptionalPart();
        loadEmailRouting();
        loadSolutionParts();
        // Runs last because it reads the language id from the document sheet, which
        // loadDocumentSheet fills earlier.
        applyDocumentDefaults();
    }

    private void loadDocumentSettings() throws Exception {
        // Settings come from the root record's own payload, not a child record, and are read only
        // when the version string is not "3" and that payload is non-empty.
        if (!"3".equals(diagram.getVersion()) && root().getPayload().getBytes().length > 0) {
            new DocumentSettingsLoader(diagram.getDocumentSettings(), root()).run();
            return;
        }
    }

    private void loadDocumentProps() throws Exception {
        new DocumentPropsLoader(diagram, source).run();
    }

    private void loadColors() throws Exception {
        RecordNode colorRecord = root().getChild(22);
        if (colorRecord != null) {
            new ColorsLoader(diagram.getColors(), colorRecord).run();
        }
    }

    private void loadFonts() throws Exception {
        // Version "6" keeps fonts in child type 24 and all other versions use type 216; the same
        // FontsLoader reads both and is told the version.
        if ("6".equals(diagram.getVersion())) {
            RecordNode fontRecord = root().getChild(24);
            if (fontRecord != null) {
                new FontsLoader(diagram.getFonts(), fontRecord, diagram.getVersion()).run();
            }
        } else {
            RecordNode fontRecord = root().getChild(216);
            if (fontRecord != null) {
                new FontsLoader(diagram.getFonts(), fontRecord, diagram.getVersion()).run();
            }
        }
    }

    private void loadStyles() throws Exception {
        RecordNode styleRecord = root().getChild(26);
        if (styleRecord != null) {
            // Sheets are built first, because applyStyleNames only labels sheets it can find by
            // id.
            readStyleSheets(styleRecord.getRecords());
            applyStyleNames(styleRecord.getRecords());
        }
    }

    private void applyStyleNames(RecordList list) throws Exception {
        // Each entry of the type-201 name table supplies Name and NameU for the style sheet with
        // the same id; entries without a matching sheet are skipped.
        DataRecord names = list.findRecord(201);
        if (names != null) {
            // File version 5 ignores the name table, and because this returns from the method it
            // also skips the fixed renaming of the first four sheets below.
            if (source.getFileVersion() == 5) {
                return;
            }
            TextCodec codec = source.getTextCodec();
            for (NameEntry entry : (Iterable<NameEntry>) new NameTable(names, codec, source.getFileVersion())) {
                StyleSheet styleSheet = diagram.getStyleSheets().getStyleSheet(entry.getId());
                if (styleSheet != null) {
                    styleSheet.setName(entry.getName());
                    styleSheet.setNameU(entry.getNameU());
                }
            }
        }
        // With at least four sheets, the first four get localized NameU values from keys name0 to
        // name3, and Name is copied from NameU, overriding anything taken from the name table.
        if (diagram.getStyleSheets().getCount() >= 4) {
            diagram.getStyleSheets().get(0).setNameU(Localizer.getString("name0"));
            diagram.getStyleSheets().get(0).setName(diagram.getStyleSheets().get(0).getNameU());
            diagram.getStyleSheets().get(1).setNameU(Localizer.getString("name1"));
            diagram.getStyleSheets().get(1).setName(diagram.getStyleSheets().get(1).getNameU());
            diagram.getStyleSheets().get(2).setNameU(Localizer.getString("name2"));
            diagram.getStyleSheets().get(2).setName(diagram.getStyleSheets().get(2).getNameU());
            diagram.getStyleSheets().get(3).setNameU(Localizer.getString("name3"));
            diagram.getStyleSheets().get(3).setName(diagram.getStyleSheets().get(3).getNameU());
        }
    }

    /**
     * Splits the flat record list into groups that each start at a type-74 record and run up to
     * the next one; records before the first 74 are ignored. Example: types [1,74,5,6,74,7] yield
     * groups [74,5,6] and [74,7].
     */
    private void readStyleSheets(RecordList list) throws Exception {
        int start = list.indexOf(74);
        StyleSheetPool pool = new StyleSheetPool();
        while (start != -1) {
            RecordList group = new RecordList();
            int next = list.indexOfFrom(start + 1, 74);
            // When no later 74 exists, next is -1 and the group runs to the end of the list.
            for (int i = start; i < (next == -1 ? list.getCount() : next); i += 1) {
                group.add(list.get(i));
            }
            StyleSheet sheet = new StyleSheet(diagram.getStyleSheets().getCollectionNode());
            // All sheets share one pool, which is finished only after the collection has completed
            // loading and rebuilt its lookup.
            new StyleSheetLoader(sheet, group, this.source, pool, this.diagram).run();
            this.diagram.getStyleSheets().add(sheet);
            start = next;
        }
        this.diagram.getStyleSheets().completeLoad();
        this.diagram.getStyleSheets().rebuildLookup();
        pool.finish();
    }

    private void loadMasters() throws Exception {
        this.diagram.checkState();
        // Masters sit under child type 29, one type-30 child per master.
        RecordNode masterRoot = root().getChild(29);
        if (masterRoot != null) {
            RecordArray masterRecords = masterRoot.getChildren(30);
            for (int i = 0; i < masterRecords.getCount(); i += 1) {
                RecordNode masterRecord = masterRecords.get(i);
                Master master = new Master(diagram.getMasters().getCollectionNode());
                this.diagram.getMasters().add(master);
                new MasterLoader(diagram, master, masterRecord, source).run();
            }
            // Shortcuts must load before applyMasterNames, which indexes into both the master list
            // and the shortcut list.
            loadMasterShortcuts(masterRoot);
            applyMasterNames(masterRoot);
        }
    }

    private void loadMasterShortcuts(RecordNode record) throws Exception {
        for (RecordNode shortcutRecord : (Iterable<RecordNode>) record.getChildren(206)) {
            MasterShortcut shortcut = new MasterShortcut(diagram.getMasters().getCollectionNode());
            new MasterShortcutLoader(shortcut, shortcutRecord).run();
            diagram.getMasters().getMasterShortcuts().add(shortcut);
        }
    }

    private void applyMasterNames(RecordNode record) throws Exception {
        RecordNode nameRecord = null;
        // File version 3 keeps master names in child type 63; later versions use type 201.
        if (source.getFileVersion() == 3) {
            nameRecord = record.getChild(63);
        } else {
            nameRecord = record.getChild(201);
        }
        if (nameRecord != null) {
            TextCodec codec = source.getTextCodec();

            NameTable names = new NameTable(nameRecord, codec, source.getFileVersion());

            // recordIndex counts every child of the masters record, of any type, and becomes the
            // ID and name-table key of each master or shortcut, while masterIndex and
            // shortcutIndex step through the collections built earlier. The Nth type-30 child must
            // therefore be the Nth master added. Example: children [30,206,30] give master 0 ID 0,
            // shortcut 0 ID 1 and master 1 ID 2.
            int recordIndex = 0;
            int masterIndex = 0;
            int shortcutIndex = 0;
            for (RecordNode child : (Iterable<RecordNode>) record.getAllChildren()) {
                if (child.getType() == 30) {
                    this.diagram.getMasters().get(masterIndex).setID(recordIndex);
                    NameEntry entry = names.findById((long) recordIndex);
                    if (entry != null) {
                        this.diagram.getMasters().get(masterIndex).setName(entry.getName());
                        this.diagram.getMasters().get(masterIndex).setNameU(entry.getNameU());
                    }
                    masterIndex += 1;
                }
                if (child.getType() == 206) {
                    this.diagram.getMasters().getMasterShortcuts().get(shortcutIndex).setID(recordIndex);
                    NameEntry entry = names.findById((long) recordIndex);
                    if (entry != null) {
                        this.diagram.getMasters().getMasterShortcuts().get(shortcutIndex).setName(entry.getName());
                        this.diagram.getMasters().getMasterShortcuts().get(shortcutIndex).setNameU(entry.getNameU());
                    }
                    shortcutIndex += 1;
                }
                recordIndex += 1;
            }
        }
    }

    private void loadPages() throws Exception {
        this.diagram.checkState();
        // Pages sit under child type 39, one type-21 child per page.
        RecordNode pagesRoot = root().getChild(39);
        if (pagesRoot != null) {
            RecordArray pageRecords = pagesRoot.getChildren(21);
            int count = pageRecords.getCount();
            if (count > 0) {
                // With first-page-only loading, only the first page record is read, though later
                // ordering still uses the id list in the payload.
                if (this.diagram.isFirstPageOnly()) {
                    count = 1;
                }
                for (int i = 0; i < count; i += 1) {
                    RecordNode pageRecord = pageRecords.get(i);
                    Page page = new Page(this.diagram.getPages().getCollectionNode());
                    this.diagram.getPages().add(page);
                    // Called after the page is added, since applyPageName reaches the page by its
                    // index in the collection.
                    applyPageName(pagesRoot, i);
                    page.setPages(diagram.getPages());
                    new PageLoader(diagram, page, pageRecord, source).run();
                    // A page whose record header has type code 210 gets background value 2; every
                    // other page gets 1.
                    if (pageRecord.getHeader() != null && pageRecord.getHeader().getTypeCode() == 210) {
                        page.setBackground(2);
                    } else {
                        page.setBackground(1);
                    }
                }
                // The page id count sits at offset 16; the ids themselves fill the end of the payload.
                byte[] bs = pagesRoot.getPayload().getBytes();
                int pageIdCount = ByteUtil.readInt(bs, 0x10);
                // Example: a 100-byte payload with 3 ids starts reading at 88 and reads ints at
                // 88, 92 and 96.
                int offset = bs.length - pageIdCount * 4;
                int spare = 0;
                // The ordering pass runs only when the listed ids do not outnumber the loaded
                // pages; otherwise pages keep their order index until sorting.
                if (pageIdCount <= diagram.getPages().getCount()) {
                    for (int i = 0; i < pageIdCount; i += 1) {
                        int pageId = ByteUtil.readInt(bs, offset);
                        // A listed id matching a page sets that page's order to its list position;
                        // an unknown id instead marks the page at position i with background 2 and
                        // places it after the listed pages, at count + i.
                        Page page = diagram.getPages().getPage(pageId);
                        if (page != null) {
                            page.setOrderIndex(i);
                        } else {
                            page = diagram.getPages().get(i);
                            page.setBackground(2);
                            page.setOrderIndex(count + i);
                        }
                        offset += 4;
                    }
                    // When the counts differ, pages whose order index is still Integer.MAX_VALUE
                    // are moved to count + i. Example: 3 pages and ids for pages 0 and 2 give
                    // orders 0, 4, 1, so sorting yields page 0, page 2, page 1.
                    if (count != pageIdCount) {
                        for (int i = 0; i < count; i += 1) {
                            Page page = diagram.getPages().get(i);
                            if (page.getOrderIndex() == Integer.MAX_VALUE) {
                                page.setOrderIndex(count + i);
                            }
                        }
                    }
                }
                // Sorting and linking happen even when the ordering pass above was skipped.
                diagram.getPages().sortByOrderIndex();
                linkPages();
            }
        }
    }

    /**
     * Resolves each page's back page and associated page from their stored ids, then marks every
     * page used as a back page with background value 2.
     */
    private void linkPages() {
        for (Page page : (Iterable<Page>) diagram.getPages()) {
            page.setBackPage(diagram.getPages().getPage(page.getBackPageId()));
            page.setAssociatedPage(diagram.getPages().getPage(page.getAssociatedPageId()));
            if (page.getBackPage() != null) {
                Page page1 = diagram.getPages().getPage(page.getBackPage().getID());
                if (page1 != null) {
                    page1.setBackground(2);
                }
            }
        }
    }

    private void applyPageName(RecordNode pagesRoot, int index) throws Exception {
        RecordNode nameRecord = pagesRoot.getChild(201);
        // The name table is rebuilt on each call, once per page as pages are added.
        if (nameRecord != null) {
            // File version 5 sets only the ID, equal to the page's index, and leaves names unset.
            if (source.getFileVersion() == 5) {
                diagram.getPages().get(index).setID(index);
                return;
            }
            TextCodec codec = source.getTextCodec();
            NameTable names = new NameTable(nameRecord, codec, source.getFileVersion());
            // Pages beyond the table's entry count keep their ID and names unchanged.
            if (index < names.getCount()) {
                NameEntry entry = names.get(index);
                diagram.getPages().get(index).setID(entry.getId());
                diagram.getPages().get(index).setName(entry.getName());
                diagram.getPages().get(index).setNameU(entry.getNameU());
            }
        }
    }

    private void loadDocumentSheet() throws Exception {
        RecordNode sheetRecord = root().getChild(49);
        if (sheetRecord != null) {
            new SheetLoader(diagram, sheetRecord, source).run();
        }
    }

    private void loadSettingsExt() throws Exception {
        RecordNode settingsRecord = root().getChild(41);
        if (settingsRecord != null) {
            new SettingsExtLoader(diagram, settingsRecord).run();
        }
    }

    private void loadEventItems() throws Exception {
        RecordNode eventRecord = root().getChild(46);
        if (eventRecord != null) {
            new EventItemsLoader(diagram.getEventItems(), eventRecord, source.getFileVersion()).run();
        }
    }

    private void loadExtraData() throws Exception {
        RecordNode extraRecord = root().getChild(203);
        if (extraRecord != null) {
            new ExtraDataLoader(diagram, extraRecord).run();
        }
    }

    private void loadOptionalPart() throws Exception {
        RecordNode partRecord = root().getChild(13);
        if (partRecord != null) {
            // Any exception from the optional part is swallowed, so the rest of the load goes on
            // with whatever the loader had already set.
            try {
                new OptionalPartLoader(diagram, partRecord).run();
            } catch (Exception e) {
            }
        }
    }

    private void loadEmailRouting() {
        RecordNode routingRecord = root().getChild(48);
        if (routingRecord != null) {
            // The routing payload is kept as raw bytes, unparsed.
            diagram.setEmailRoutingData(routingRecord.getPayload().getBytes());
        }
    }

    private void loadSolutionParts() throws Exception {
        diagram.checkState();
        // Each type-209 part holds a sequence of strings starting at byte 20; they are read in
        // turn until one contains a known XML start tag.
        for (RecordNode part : (Iterable<RecordNode>) root().getChildren(209)) {
            byte[] bs = part.getPayload().getBytes();
            int offset = 20;
            while (offset < bs.length) {
                String blank = "";
                String s;
                // Version "6" reads strings with readFixedString, other versions with readString.
                if ("6".equals(diagram.getVersion())) {
                    s = ByteUtil.readFixedString(bs, offset);
                } else {
                    s = ByteUtil.readString(bs, offset);
                }
                // Tags are tried in this fixed order, so a string containing several is routed by
                // the first match; the fragment from that tag onward goes to its loader, and later
                // strings in the same part are not examined.
                int solutionIndex = s.indexOf("<SolutionXML");
                if (solutionIndex != -1) {
                    loadSolutionXml(s.substring(solutionIndex));
                    break;
                }
                int connectionIndex = s.indexOf("<vx:DataConnections");
                if (connectionIndex != -1) {
                    loadDataConnections(s.substring(connectionIndex));
                    break;
                }
                int recordSetIndex = s.indexOf("<vx:DataRecordSets");
                if (recordSetIndex != -1) {
                    loadDataRecordSets(s.substring(recordSetIndex));
                    break;
                }
                int validationIndex = s.indexOf("<v14:Validation");
                if (validationIndex != -1) {
                    loadValidation(s.substring(validationIndex));
                    break;
                }
                int ribbonIndex = s.indexOf("<v14:RibbonX");
                if (ribbonIndex != -1) {
                    loadRibbonX(s.substring(ribbonIndex));
                    break;
                }
                int customUiIndex = s.indexOf("<v14:UserCustomUI");
                if (customUiIndex != -1) {
                    loadUserCustomUI(s.substring(customUiIndex));
                    break;
                }
                // Advances by two bytes per character plus a two-byte terminator: a 10-character
                // string moves the offset by 22.
                offset += (s.length() + 1) * 2;
            }
        }
    }

    private void loadSolutionXml(String s) throws Exception {
        // Wraps the fragment in a VisioDocument root declaring the default, vx and v14 namespaces
        // so its prefixed tags parse; each of the five sibling loaders builds the same wrapper.
        byte[] bs = ByteUtil.toBytes(StringHelper.format("<VisioDocument xmlns:vx=\"http://schemas.microsoft.com/visio/2006/extension\" xmlns:v14=\"http://schemas.microsoft.com/office/visio/2010/extension\" xmlns=\"http://schemas.microsoft.com/visio/2003/core\">{0}</VisioDocument>", new Object[]{s}));
        MemoryStream stream = new MemoryStream(bs);
        XmlDocReader reader = new XmlDocReader(stream);
        // Adds nothing when no SolutionXML element is found; otherwise the Name attribute, empty
        // when missing, and the raw element content form one SolutionXML entry.
        if (reader.moveToElement("SolutionXML")) {
            String name = reader.getAttribute("Name", "");
            String xml = reader.readElementContent("SolutionXML");
            SolutionXML solutionXml = new SolutionXML(name, xml);
            diagram.getSolutionXMLs().add(solutionXml);
        }
    }

    private void loadDataConnections(String s) throws Exception {
        byte[] bs = ByteUtil.toBytes(StringHelper.format("<VisioDocument xmlns:vx=\"http://schemas.microsoft.com/visio/2006/extension\" xmlns:v14=\"http://schemas.microsoft.com/office/visio/2010/extension\" xmlns=\"http://schemas.microsoft.com/visio/2003/core\">{0}</VisioDocument>", new Object[]{s}));
        MemoryStream stream = new MemoryStream(bs);
        XmlDocReader reader = new XmlDocReader(stream);
        if (reader.moveToElement("DataConnections")) {
            // The reader is handed over already positioned on the DataConnections element.
            new DataConnectionsLoader(diagram.getDataConnections(), reader).run();
        }
    }

    private void loadDataRecordSets(String s) throws Exception {
        byte[] bs = ByteUtil.toBytes(StringHelper.format("<VisioDocument xmlns:vx=\"http://schemas.microsoft.com/visio/2006/extension\" xmlns:v14=\"http://schemas.microsoft.com/office/visio/2010/extension\" xmlns=\"http://schemas.microsoft.com/visio/2003/core\">{0}</VisioDocument>", new Object[]{s}));
        MemoryStream stream = new MemoryStream(bs);
        XmlDocReader reader = new XmlDocReader(stream);
        if (reader.moveToElement("DataRecordSets")) {
            // The reader is handed over already positioned on the DataRecordSets element.
            new DataRecordSetsLoader(diagram.getDataRecordSets(), reader).run();
        }
    }

    private void loadValidation(String s) throws Exception {
        byte[] bs = ByteUtil.toBytes(StringHelper.format("<VisioDocument xmlns:vx=\"http://schemas.microsoft.com/visio/2006/extension\" xmlns:v14=\"http://schemas.microsoft.com/office/visio/2010/extension\" xmlns=\"http://schemas.microsoft.com/visio/2003/core\">{0}</VisioDocument>", new Object[]{s}));
        MemoryStream stream = new MemoryStream(bs);
        XmlDocReader reader = new XmlDocReader(stream);
        if (reader.moveToElement("Validation")) {
            new ValidationLoader(diagram.getValidation(), reader).run();
        }
    }

    private void loadRibbonX(String s) throws Exception {
        byte[] bs = ByteUtil.toBytes(StringHelper.format("<VisioDocument xmlns:vx=\"http://schemas.microsoft.com/visio/2006/extension\" xmlns:v14=\"http://schemas.microsoft.com/office/visio/2010/extension\" xmlns=\"http://schemas.microsoft.com/visio/2003/core\">{0}</VisioDocument>", new Object[]{s}));
        MemoryStream stream = new MemoryStream(bs);
        XmlDocReader reader = new XmlDocReader(stream);
        if (reader.moveToElement("RibbonX")) {
            // RibbonX content is stored as a string rather than parsed further.
            diagram.setRibbonX(reader.readElementContent("RibbonX"));
        }
    }

    private void loadUserCustomUI(String s) throws Exception {
        byte[] bs = ByteUtil.toBytes(StringHelper.format("<VisioDocument xmlns:vx=\"http://schemas.microsoft.com/visio/2006/extension\" xmlns:v14=\"http://schemas.microsoft.com/office/visio/2010/extension\" xmlns=\"http://schemas.microsoft.com/visio/2003/core\">{0}</VisioDocument>", new Object[]{s}));
        MemoryStream stream = new MemoryStream(bs);
        XmlDocReader reader = new XmlDocReader(stream);
        if (reader.moveToElement("UserCustomUI")) {
            diagram.setUserCustomUI(reader.readElementContent("UserCustomUI"));
        }
    }

    private void applyDocumentDefaults() {
        // Metric is set to 1 on every load, whatever the file contains.
        diagram.setMetric(1);
        diagram.setDocLangID(diagram.getDocumentSheet().getDocProps().getDocLangID().getValue());
        // The cast to short keeps only the low 16 bits of the language id before it is mapped to a
        // culture.
        diagram.getDocumentProps().setLanguage(CultureInfo.fromLanguageId((short) diagram.getDocLangID()));
    }
}
