/*
 * Loads the document sheet from a record node in two passes over its records. The first pass
 * handles only type 0xc9 name records: each one either names the sheet or merges its names into
 * the shared nameTable. The second pass sends each record type to a method that either fills a
 * part the sheet already owns (doc props, foreign, foreign data, style sheets, unique id) or
 * creates a new child under the sheet node, runs a sub-loader on it and appends it to the matching
 * collection. The loaders for connections with data, users, props and hyperlinks receive
 * nameTable, so they see every name gathered in the first pass.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.Guid;
import com.aspose.diagram.support.ByteUtil;

/**
 * Loads the document sheet by dispatching each record on its type, in record order, after a first
 * pass over the name records.
 */
class SheetLoader extends BaseLoader {
    private Diagram diagram;
    private DocumentSheet documentSheet;
    private LoadContext context;
    /**
     * Shared by the first pass, which fills it, and by the four sub-loaders that take it, which
     * read it.
     */
    private NameTable nameTable;
    /**
     * Built once over the root's records and handed to several sub-loaders, so they all index the
     * same record list.
     */
    private RecordIndex recordList;

    public SheetLoader(Diagram diagram, RecordNode record, LoadContext context) throws Exception {
        super(diagram.getDocumentSheet().getSheetNode(), record);
        this.diagram = diagram;
        documentSheet = diagram.getDocumentSheet();
        this.context = context;
        // This shared name table is filled by name records before the other records are
        // loaded.
        nameTable = new NameTable(context.getTextCodec());
        // root() is already usable here because the super call has bound the record node.
        recordList = new RecordIndex(root().getRecords());
    }

    @Override
    protected void finishLoad() {
    }

    @Override
    protected void loadBody() throws Exception {
        // Name records are applied first so that later loaders can resolve names.
        for (int i = 0; i < root().getRecords().getCount(); i += 1) {
            // The index is passed along so applySheetName can inspect the record that follows.
            if (root().getRecords().get(i).getType() == 0xc9) {
                applySheetName(root().getRecords().get(i), i);
            }
        }
        // Record types not listed below are skipped.
        for (int i = 0; i < root().getRecords().getCount(); i += 1) {
            DataRecord dataRecord = root().getRecords().get(i);
            // Records are handled in their stored order, so two records that fill the same part
            // apply in that order, the later one last.
            switch (dataRecord.getType()) {
                case 0xc:
                    loadForeignData(dataRecord);
                    break;

                case 0x42:
                    applyUniqueId(dataRecord);
                    break;

                case 0x4f:
                    applyStyleSheets(dataRecord);
                    break;

                case 0x98:
                    loadForeign(dataRecord);
                    break;

                case 0x99:
                    loadConnection(dataRecord);
                    break;

                case 0x9e:
                    loadScratch(dataRecord);
                    break;

                case 0xb4:
                    loadUser(dataRecord);
                    break;

                case 0xb6:
                    loadProp(dataRecord);
                    break;

                case 0xb9:
                    loadConnectionWithData(dataRecord);
                    break;

                case 0xbc:
                    loadDocProps(dataRecord);
                    break;

                case 0xc4:
                    loadHyperlink(dataRecord);
                    break;

                case 0xc5:
                    loadReviewer(dataRecord);
                    break;

                case 0xc6:
                    loadAnnotation(dataRecord);
                    break;

                case 0xc9:
                    // Already applied in the first pass.
                    break;
            }
        }
    }

    public void applyStyleSheets(DataRecord dataRecord) {
        // Reads the line, fill and text style ids as ints at byte offsets 42, 34 and 50. Style
        // sheets must already be loaded for these lookups to resolve.
        int lineStyleId = ByteUtil.readInt(dataRecord.getData(), 42);
        int fillStyleId = ByteUtil.readInt(dataRecord.getData(), 34);
        int textStyleId = ByteUtil.readInt(dataRecord.getData(), 50);
        // Each id is resolved through the diagram's style sheet collection; the three lookups are
        // independent of each other.
        documentSheet.setLineStyle(diagram.getStyleSheets().getStyleSheet(lineStyleId));
        documentSheet.setFillStyle(diagram.getStyleSheets().getStyleSheet(fillStyleId));
        documentSheet.setTextStyle(diagram.getStyleSheets().getStyleSheet(textStyleId));
    }

    public void applyUniqueId(DataRecord dataRecord) {
        // The GUID is read from the very start of the record data.
        documentSheet.setUniqueID(new Guid(ByteUtil.readGuid(dataRecord.getData(), 0)));
    }

    public void loadDocProps(DataRecord dataRecord) throws Exception {
        // Doc props are filled in place on the existing object; nothing is added to a collection.
        new DocPropsLoader(context, documentSheet.getDocProps(), dataRecord).run();
    }

    public void loadScratch(DataRecord dataRecord) throws Exception {
        // The new Scratch is added only after its loader returns, so a loader that throws leaves
        // the collection unchanged.
        Scratch scratch = new Scratch(documentSheet.getSheetNode());
        new ScratchLoader(context, scratch, dataRecord, recordList).run();
        documentSheet.getScratchs().add(scratch);
    }

    public void loadConnection(DataRecord dataRecord) throws Exception {
        Connection connection = new Connection(documentSheet.getSheetNode());
        new ConnectionLoader(context, connection, dataRecord, recordList).run();
        documentSheet.getConnections().add(connection);
    }

    public void loadConnectionWithData(DataRecord dataRecord) throws Exception {
        Connection connection = new Connection(documentSheet.getSheetNode());
        // Unlike loadConnection, this loader also gets nameTable, yet both results go into the
        // same connections collection.
        new ConnectionWithDataLoader(context, connection, dataRecord, nameTable, recordList).run();
        documentSheet.getConnections().add(connection);
    }

    public void loadUser(DataRecord dataRecord) throws Exception {
        User user = new User(documentSheet.getSheetNode());
        new UserLoader(context, user, dataRecord, recordList, nameTable).run();
        documentSheet.getUsers().add(user);
    }

    public void loadProp(DataRecord dataRecord) throws Exception {
        Prop prop = new Prop(documentSheet.getSheetNode());
        new PropLoader(context, prop, dataRecord, recordList, nameTable).run();
        documentSheet.getProps().add(prop);
    }

    public void loadHyperlink(DataRecord dataRecord) throws Exception {
        Hyperlink hyperlink = new Hyperlink(documentSheet.getSheetNode());
        new HyperlinkLoader(context, hyperlink, dataRecord, recordList, nameTable).run();
        documentSheet.getHyperlinks().add(hyperlink);
    }

    public void loadReviewer(DataRecord dataRecord) throws Exception {
        Reviewer reviewer = new Reviewer(documentSheet.getSheetNode());
        // Reviewers and annotations are loaded without the name table.
        new ReviewerLoader(context, reviewer, dataRecord, recordList).run();
        documentSheet.getReviewers().add(reviewer);
    }

    public void loadAnnotation(DataRecord dataRecord) throws Exception {
        Annotation annotation = new Annotation(documentSheet.getSheetNode());
        new AnnotationLoader(context, annotation, dataRecord, recordList).run();
        documentSheet.getAnnotations().add(annotation);
    }

    public void loadForeign(DataRecord dataRecord) throws Exception {
        // Like doc props, the foreign part is filled in place rather than created and added.
        new ForeignLoader(context, documentSheet.getForeign(), dataRecord).run();
    }

    public void loadForeignData(DataRecord dataRecord) throws Exception {
        // This loader is the only one given the raw record list instead of recordList, and it gets
        // no context.
        new ForeignDataLoader(documentSheet.getForeignData(), dataRecord, root().getRecords()).run();
    }

    /**
     * A name record that is the last record is ignored. When the next record has type 0x48, the
     * entry with id 0 names the sheet itself. Otherwise the names are merged into the shared
     * table.
     */
    public void applySheetName(DataRecord dataRecord, int index) throws Exception {
        int nextIndex = index + 1;
        // The bounds check comes before reading the next record; for example, with 5 records a
        // name record at index 4 gives nextIndex 5 and returns.
        if (nextIndex >= root().getRecords().getCount()) {
            return;
        }
        if (root().getRecords().get(nextIndex).getType() == 0x48) {
            // A separate, temporary NameTable is built from this record alone, so the sheet's own
            // names never enter the shared table.
            NameEntry entry = new NameTable(dataRecord, context.getTextCodec(), context.getFileVersion()).findById(0L);
            // With no entry for id 0 the sheet keeps its current names; if several records name
            // the sheet, the last one wins.
            if (entry != null) {
                documentSheet.setName(entry.getName());
                documentSheet.setNameU(entry.getNameU());
            }
        } else {
            // Only this branch adds to the shared table, using the file version taken from the
            // context.
            nameTable.addNames(dataRecord, true, context.getFileVersion());
        }
    }
}
