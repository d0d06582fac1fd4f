package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

/**
 * Datasource object.
 */
public class DDatasource extends DDatamodelNode {
    /**
     * Creates datasource object.
     *
     * @param object    -  parent property
     * @param nodeType  -  node type
     */
    public DDatasource(DProperty object, int nodeType, DDatamodelNode parent) {
        // Uses "MtdForm.datasource" as the default dsl name.
        this(object, nodeType, parent, "MtdForm.datasource");
    }

    public DDatasource(DProperty object, int nodeType, DDatamodelNode parent, String dsl) {
        // nodeType is assigned only after the base constructor returns, so anything that
        // constructor does still sees the previous node type.
        super(object, null, 32, parent, dsl);
        this.nodeType.value = nodeType;
    }

    /**
     * Returns true if object can be converted to string.
     *
     * @return boolean      -  true if object can be converted to string
     */
    @Override
    public boolean isTextNameStorable() {
        // Must agree with storeTextName: a text name is storable only when scriptName is
        // non-empty.
        return !scriptName.isEmpty();
    }

    /**
     * Returns string representation of the object.
     *
     * @param out          -  string buffer
     */
    @Override
    public StringBuilder storeTextName(StringBuilder out) {
        // Without a script name, the parent's naming is used instead.
        if (scriptName.isEmpty()) {
            return super.storeTextName(out);
        }
        return out.append(scriptName.value);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        // Reads one tag of the main block. Hex and decimal cases share one number space: 0x0024 is
        // 36, 0x0026 is 38 and 0x002A is 42, which are the numbers the writer uses. Tags not
        // listed here go to the parent.
        switch (in.getCurrentTag()) {
        // The table node is read as a double. In the writer, 0.0 means no table.
        case 151:
            tableNode.value = in.getDouble();
            break;
        // The extra block has its own tag numbers and is parsed only by loadExtraTag. There,
        // 0x0006 is the after-change event, not this tag.
        case 0x0006: // DATASOURCE_EXTRA_PROPS_exp:  Options
            loadExtra(in.getSubStreamReader());
            break;
        case 41: // DATASOURCE_PERIODIC_BIND_exp:  Periodic binding options
            periodicBind.loadTaggedContent(in.getSubStreamReader());
            break;
        // Tags 21 and 25 read from the current reader, not from a sub-stream.
        case 21: // DATASOURCE_LINK_exp:  Start binding to parent table
            link.loadTaggedContent(in);
            break;
        case 25: // DATASOURCE_SRC_NODE_exp:  Source database path to table.
            searchNode.loadTaggedContent(in);
            break;
        case 43: // DATASOURCE_SEARCH_NODE_TYPE_exp
            searchNodeType = in.getInt();
            break;
        case 26: // DATASOURCE_PARAMS_exp:  Properties of search parameters
            parameters.loadTaggedContent(in.getSubStreamReader());
            break;
        // Takes effect only when no search node has been read yet, so this depends on tag 25
        // coming before 48. The writer never emits 48 itself; it always writes parameters as 26.
        case 48: // DATASOURCE_PARAMS_DS_exp: Parameters requiered for virtual dsl datasource
            if (searchNode.isEmpty()) {
                parameters.loadTaggedContent(in.getSubStreamReader());
            }
            break;
        case 28: // DATASOURCE_RESORT_exp:  Resort
            handSort.loadTaggedContent(in);
            break;
        // Attaches to the field created by the most recent tag 22. If it arrives before any 22, it
        // is dropped. The writer emits 22, 23, 27 for each field in that order.
        case 23: // DATASOURCE_SORT_COLUMN_NODE_exp:  Source database path to table to sort by
            DDatasourceSortField field = sorting.lastField();
            if (field != null) {
                field.datasource.loadTaggedContent(in);
            }
            break;
        case 22: // DATASOURCE_SORT_COLUMN_exp:  sort column
            // Each tag 22 starts a new sort field. Tags 23 and 27 that follow belong to it.
            field = new DDatasourceSortField(this);
            sorting.properties.add(field);
            field.fieldId.loadTaggedContent(in);
            break;
        case 27: // DATASOURCE_SORT_dir_exp:  Sort direction for last column
            field = sorting.lastField();
            if (field != null) {
                field.direction.loadTaggedContent(in);
            }
            break;
        // The bare presence of this tag sets subType to 1, and no payload is read. The writer
        // emits it only when subType is 1.
        case 0x0020: // DATASOURCE_SUBTYPE_exp:  Orm datamodel vertical/horizontal partition
            subType.value = 1;
            break;
        case 31: // DATASOURCE_FETCH_COUNT_exp:  Fetch count
            loadOptions.fetchLimit.loadTaggedContent(in);
            break;
        case 51: // DATASOURCE_FETCH_IS_PAGE_exp:  Flag that fetch count load is paged
            loadOptions.isPageFetch.loadTaggedContent(in);
            break;
        case 56: // DATASOURCE_FETCH_IS_GRADUAL_LOADING_exp:  Flag that we load data gradually
            loadOptions.isGradualLoading.loadTaggedContent(in);
            break;
        case 58: // DATASOURCE_FETCH_IS_ASYNC_LOADING_exp:  Flag that we load data asynchronously
            loadOptions.isAsyncLoading.loadTaggedContent(in);
            break;
        case 57: // DATASOURCE_FETCH_DATA_CHUNK_SIZE_exp:  Data chunk size for asynchronous data loading
            loadOptions.dataChunkSize.loadTaggedContent(in);
            break;
        // Read and ignored. The writer emits this empty tag (0x001E, which is 30) every time.
        case 30: // DATASOURCE_CLASSIC_fetch_exp:  FETCH mode: compound tables
            break;
        case 33: // DATASOURCE_FETCH_KIND_exp:  Fetch mode
            loadOptions.fetchKind.loadTaggedContent(in);
            break;
        // Presence alone sets recordCache to 2. When tag 44 follows, as the writer arranges, its
        // value replaces this one.
        case 0x0028: // DATASOURCE_CACHE_BY_ALIAS_exp:  Flag that we should use less cache
            loadOptions.recordCache.value = 2;
            break;
        case 44: // DATASOURCE_CACHE_RECORDS_exp:  Flag that we should use less cache
            loadOptions.recordCache.loadTaggedContent(in);
            break;
        case 54: // DATASOURCE_CACHE_CURSOR_exp:  Flag that we should use always cache the cursor
            loadOptions.cursorCache.loadTaggedContent(in);
            break;
        case 0x0026: // DATASOURCE_BOUND_FIELDS_exp:  List of bound fields for the FULL mode
            loadOptions.fieldMatch.loadTaggedContent(in.getSubStreamReader());
            break;
        case 0x0024: // DATASOURCE_RELATION_TYPE_exp:  Type of relation: Left, Inner, Outer
            relationType.loadTaggedContent(in);
            break;
        case 0x002A: // DATASOURCE_RETURNED_FIELDS_exp:  List of returning fields
            returnedFields.loadTaggedContent(in.getSubStreamReader());
            break;
        case 45: // DATASOURCE_RECEIVE_BLOB_TYPE_exp:  Method of blob field receiving: stream, memory, etc
            loadOptions.blobReceiving.loadTaggedContent(in);
            break;
        case 46: // DATASOURCE_GEOMETRY_FORMAT_exp:  Format for geometry field data
            loadOptions.geometryFormat.loadTaggedContent(in);
            break;
        case 47: // DATASOURCE_ON_DELETE_REFERENCES_MSG_exp:  Message to return on server when there is problem for deleting record because of references
            checkReferencesMessage.loadTaggedContent(in);
            break;
        // Uses getStreamReader rather than getSubStreamReader. The writer emits this tag as raw
        // bytes.
        case 53: // DATASOURCE_PREFETCH_OPTIONS_exp:  Prefetch optionas for ORM generation
            loadOptions.prefetchOptions.loadTaggedContent(in.getStreamReader());
            break;
        case 55: // DATASOURCE_USE_ACTIVATION_REFRESH_exp:  Flag for virtual application - refresh the dataset on app
        	loadOptions.virtualDatasourceRefreshType.value = 1;
            break;

        default:
            super.loadTag(in);
            break;
        }
    }

    /**
     * Reads one tag of the extra block. Numbers 47, 50, 18, 53, 51, 19 and 30 overlap main-block
     * tags but mean different things here.
     */
    protected void loadExtraTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        // The ten row event scripts (0x0001 to 0x000A) are not loaded when subType is 2. subType
        // must therefore be known before the extra block is read; the writer emits it earlier in
        // the stream.
        case 0x0001: // DATASOURCE_EXTRA_ON_BEFORE_SCROLL_exp
            if (subType.value != 2) {
                onBeforeScroll.loadTaggedContent(in);
            }
            break;
        case 0x0002: // DATASOURCE_EXTRA_ON_AFTER_SCROLL_exp
            if (subType.value != 2) {
                onAfterScroll.loadTaggedContent(in);
            }
            break;
        case 0x0003: // DATASOURCE_EXTRA_ON_BEFORE_APPEND_exp
            if (subType.value != 2) {
                onBeforeAppend.loadTaggedContent(in);
            }
            break;
        case 0x0004: // DATASOURCE_EXTRA_ON_AFTER_APPEND_exp
            if (subType.value != 2) {
                onAfterAppend.loadTaggedContent(in);
            }
            break;
        case 0x0005: // DATASOURCE_EXTRA_ON_BEFORE_CHANGE_exp
            if (subType.value != 2) {
                onBeforeChange.loadTaggedContent(in);
            }
            break;
        case 0x0006: // DATASOURCE_EXTRA_ON_AFTER_CHANGE_exp
            if (subType.value != 2) {
                onAfterChange.loadTaggedContent(in);
            }
            break;
        case 0x0007: // DATASOURCE_EXTRA_ON_BEFORE_DELETE_exp
            if (subType.value != 2) {
                onBeforeDelete.loadTaggedContent(in);
            }
            break;
        case 0x0008: // DATASOURCE_EXTRA_ON_AFTER_DELETE_exp
            if (subType.value != 2) {
                onAfterDelete.loadTaggedContent(in);
            }
            break;
        case 0x0009: // DATASOURCE_EXTRA_ON_FILL_DATA_exp
            if (subType.value != 2) {
                onFillData.loadTaggedContent(in);
            }
            break;
        case 0x000A: // DATASOURCE_EXTRA_ON_SCROLLED_exp
            if (subType.value != 2) {
                onScrolled.loadTaggedContent(in);
            }
            break;
        case 0x000B: // DATASOURCE_EXTRA_SECURITY_exp: String with list of recording operations that can be performed
            security.loadTaggedContent(in);
            break;
        case 0x000C: // DATASOURCE_EXTRA_ON_CHECK_CONSTRAINTS_exp: Event triggered on the server when CHANGE,ADD,DELETE operations are exec
            onCheckConstraints.loadTaggedContent(in);
            break;
        case 0x000D: // DATASOURCE_EXTRA_ON_DELETE_MESSAGE_exp: Message string to display when deleting data without constraints condition
            deleteMessage.loadTaggedContent(in);
            break;
        case 0x000E: // DATASOURCE_EXTRA_ON_APPLY_FILTER_exp:  Event on applying filter, modifying query, or timer ticked event
            onApplyFilter.loadTaggedContent(in);
            break;
        // A true value here also sets refreshOnExternalChanges. Tag 18, written after 47 only when
        // 47 is false, can set the external flag on its own.
        case 47: // DATASOURCE_REFRESH_EVENTS_exp:  Refresh dataset dynamically
        	loadOptions.refreshOnServerModification.loadTaggedContent(in);
        	loadOptions.refreshOnExternalChanges.value = loadOptions.refreshOnServerModification.value;
            break;
        case 50: // DATASOURCE_REFRESH_PERIOD_exp:  Specifies a dynamic refresh period (seconds) for a query based datasource set up for the RefreshSQL property:
        	loadOptions.refreshPeriod.loadTaggedContent(in);
            break;
        case 18: // DATASOURCE_REFRESH_ON_EXTERNAL_CHANGES_FLAG_exp:  refresh on external changes
        	loadOptions.refreshOnExternalChanges.loadTaggedContent(in);
            break;
        case 0x000F: // DATASOURCE_KEEP_STATISTIC_exp:  Flag to keep operation statistic
            keepOperationHistory.loadTaggedContent(in);
            break;
        case 53: // DATASOURCE_LOAD_COMPRESSED_DATA_exp:  Flag to request data from server as a compressed block of data
        	loadOptions.doCompressData.loadTaggedContent(in);
            break;
        case 0x0010: // DATASOURCE_NULL_SORT_MODE_exp:  Node mode specify how wil be sorted null value.
            nullSortType.loadTaggedContent(in);
            break;
        case 0x0011: // DATASOURCE_EXTRA_ON_GET_RECORD_DESCRIPTION_exp
            onGetRecordDescription.loadTaggedContent(in);
            break;
        case 51: // Flag to drop blob cache on save
        	loadOptions.dropBlobCacheOnSave.loadTaggedContent(in);
            break;
        case 19: // DATASOURCE_EXECUTION_TYPE_exp:  Specifies where Datasource query should be executed (client, server, auto)
        	loadOptions.datasourceExecutionType.loadTaggedContent(in);
            break;
        // The field id is read as an int before the new property loads the rest of the tag. Each
        // occurrence appends another redefined parameter.
        case 30: // DATASOURCE_PROPERTY_PARAM_exp:  Redefined params
        	DPropertyDatamodelField redefinedProp = new DPropertyDatamodelField(this);
        	redefinedProp.fieldId.value = in.getInt();
        	redefinedProp.loadTaggedContent(in);
        	redefinedParams.properties.add(redefinedProp);
            break;
        // Unknown extra tags go to addUnhandled() rather than super.loadTag, because the parent
        // does not know the extra block's numbering.
        default:
            addUnhandled().loadTaggedContent(in);
            break;
        }
    }

    /**
     * Processes tags until the extra sub-reader has no more.
     */
    protected void loadExtra(TaggedReader in) throws IOException {
        while (in.next()) {
            loadExtraTag(in);
        }
    }

    /**
     * Converts object data to string representation and adds it to the string buffer.
     * This is a hook for kind of visitor pattern. Classes can redefine this method
     * to prevent actual content storing and/or to add some additional information
     * for parent classes.
     *
     * @param textOptions   -  text storing options
     * @param out           -  string buffer
     * @param level         -  indent level
     * @param needComma     -  true if comma should be written before any other text
     * @return                 result of the parent implementation
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    /**
     * @param out       -  output stream
     * @throws IOException
     * @see DDatamodelNode#internalStoreTaggedContent
     */
    @Override
    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        // The base content comes first. Everything below follows it in the same block.
        super.internalStoreTaggedContent(out);

        // +++ HERE LINKS +++
        tableNode.storeTaggedContentAs(151, out);
        link.storeTaggedContentAs(21, out);                            // DATASOURCE_LINK_exp:  Start binding to parent table
        handSort.storeTaggedContentAs(28, out);                        // DATASOURCE_RESORT_exp:  Resort
        // The order 22, 23, 27 per field is required: the loader attaches 23 and 27 to the field
        // opened by the latest 22. Entries that are not DDatasourceSortField are skipped.
        for (DProperty p : sorting.properties) {
            if (p instanceof DDatasourceSortField) {
                DDatasourceSortField f = (DDatasourceSortField)p;
                f.fieldId.storeTaggedContentAs(22, out);        // DATASOURCE_SORT_COLUMN_exp:  column type
                f.datasource.storeTaggedContentAs(23, out);    // DATASOURCE_SORT_COLUMN_NODE_exp:  Source database path to table to sort by
                f.direction.storeTaggedContentAs(27, out);            // DATASOURCE_SORT_dir_exp:  Sort direction
            }
        }
        // searchNodeType is refreshed from the engine node when one is found. Otherwise the loaded
        // value, or the default 19, is written. Tag 43 precedes tag 25.
        if (searchNode.value != 0.0) {
            Node node = MtdEngine.getNode(searchNode.value);
            if (node != null) {
                searchNodeType = node.getType();
            }
            out.putInt32(43, searchNodeType);
            searchNode.storeTaggedContentAs(25, out);
            // Both branches write parameters as tag 26, only when the map has entries.
            if (!parameters.properties.isEmpty()) {
                parameters.storeTaggedContentAsNonEmptyStream(26, out);
            }
        } else if (!parameters.properties.isEmpty()) {
            parameters.storeTaggedContentAsNonEmptyStream(26, out);
        }

        // +++ HERE SQL +++
        relationType.storeTaggedContentAs(36, out);

        loadOptions.dataChunkSize.storeTaggedContentAs(57, out);

        // subType 1 is encoded only by the tag's presence. Other values are not written here.
        if (subType.value == 1) {
            out.putEmpty(0x0020);  // MTD_DATAMODEL_SUB_TYPE_exp:  Orm datamodel vertical/horizontal partition
        }
        loadOptions.fetchLimit.storeTaggedContentAs(31, out);  // DATASOURCE_FETCH_COUNT_exp:  Fetch count
        loadOptions.isPageFetch.storeTaggedContentAs(51, out);  // DATASOURCE_FETCH_IS_PAGE_exp:  Flag that fetch count load is paged
        loadOptions.isGradualLoading.storeTaggedContentAs(56, out);  // DATASOURCE_FETCH_IS_GRADUAL_LOADING_exp:  Flag that we load data gradually
        loadOptions.isAsyncLoading.storeTaggedContentAs(58, out);  // DATASOURCE_FETCH_IS_ASYNC_LOADING_exp:  Flag that we load data asynchronously
        out.putEmpty(0x001E); // DATASOURCE_CLASSIC_fetch_exp:  FETCH mode: compound tables
        // The 0x0028 marker (40) must precede tag 44, so that on load 44 supplies the final
        // recordCache value.
        if (loadOptions.recordCache.value == 2) {
        	out.putEmpty(0x0028);  // DATASOURCE_CACHE_BY_ALIAS_exp:  Flag to use cache by aliases. Shrink table
        }
        loadOptions.recordCache.storeTaggedContentAs(44, out);  // DATASOURCE_CACHE_RECORDS_exp:  Flag that we should use less cache
        loadOptions.cursorCache.storeTaggedContentAs(54, out);  // DATASOURCE_CACHE_CURSOR_exp:  Flag that we should use always cache the cursor
        loadOptions.blobReceiving.storeTaggedContentAs(45, out);  // DATASOURCE_RECEIVE_BLOB_TYPE_exp:  Method of blob field receiving: stream, memory, etc
        loadOptions.geometryFormat.storeTaggedContentAs(46, out);  // DATASOURCE_GEOMETRY_FORMAT_exp:  Format for geometry field data

        // The prefetch options are serialized into a buffer first, so that no tag 53 is emitted
        // when they produce no bytes.
        ByteArrayOutputStream rawData = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(rawData);
        loadOptions.prefetchOptions.storeTaggedContent(stream);
        stream.flush();
        if (rawData.size() != 0) {
            out.putRaw(53, rawData); // DATASOURCE_PREFETCH_OPTIONS_exp:  Series of prefetch optionas for ORM generation
        }

        // +++ HERE FIELDS BUTTONS +++

        loadOptions.fetchKind.storeTaggedContentAs(33, out);  // DATASOURCE_FETCH_KIND_exp:  Fetch mode
        // Bound fields are written only for fetch kind 1, although the loader accepts them
        // whatever the kind.
        if (loadOptions.fetchKind.value == 1) {
            loadOptions.fieldMatch.storeTaggedContentAsNonEmptyStream(38, out);  // DATASOURCE_BOUND_FIELDS_exp:  List of bound fields for the FULL mode
        }
        if (!returnedFields.properties.isEmpty()) {
            returnedFields.storeTaggedContentAsNonEmptyStream(42, out);  // DATASOURCE_RETURNED_FIELDS_exp:  List of returning fields
        }
        // Periodic bind is written only for a table-based datasource (a table node and no search
        // node) whose table descriptor exists and has periodic storage.
        if (tableNode.value != 0.0 && searchNode.value == 0.0) {
            TableDescriptor table = TableDescriptor.getIfExists(tableNode.value);
            if (table != null && table.isHasPeriodicStorage()) {
                periodicBind.storeTaggedContentAsNonEmptyStream(41, out);
            }
        }
        checkReferencesMessage.storeTaggedContentAs(47, out);  // DATASOURCE_ON_DELETE_REFERENCES_MSG_exp:  Message to return on server when there is problem for deleting record because of references

        // +++ HERE TAG EPILOGUE +++
        if (loadOptions.virtualDatasourceRefreshType.value == 1) {
        	// Only value 1 is encoded, by the tag's presence.
        	out.putEmpty(55); // DATASOURCE_USE_ACTIVATION_REFRESH_exp:  Flag for virtual application - refresh the dataset on app
        }

        // +++ HERE TAG EXTRA PROLOGUE +++
        rawData.reset();
        // The buffer and writer are reused for the extra block. The reset above keeps the prefetch
        // bytes out of it.
        stream.reset(rawData);
        storeExtra(stream);
        stream.flush();
        if (rawData.size() != 0) {
            // Written only when storeExtra produced bytes: an empty 0x0006 followed by the extra
            // bytes under 0xCA.
            out.putEmpty(0x0006);  // DATASOURCE_EXTRA_PROPS_exp:  Generic Extra props storage (Options for code editor)
            out.putRaw(0xCA, rawData); // MTD_NODE_SUB_extra_props_exp:  Generic Extra props storage
        }
    }

    /**
     * Tag numbers must match loadExtraTag. Tag 47 is written before 18 so that, on load, 18 can
     * still set the external-changes flag after 47 has copied its value.
     */
    protected void storeExtra(TaggedWriter out) throws IOException {
        onBeforeScroll.storeTaggedContentAs(0x0001, out);  // DATASOURCE_EXTRA_ON_BEFORE_SCROLL_exp
        onAfterScroll.storeTaggedContentAs(0x0002, out);  // DATASOURCE_EXTRA_ON_AFTER_SCROLL_exp
        onBeforeAppend.storeTaggedContentAs(0x0003, out);  // DATASOURCE_EXTRA_ON_BEFORE_APPEND_exp
        onAfterAppend.storeTaggedContentAs(0x0004, out);  // DATASOURCE_EXTRA_ON_AFTER_APPEND_exp
        onBeforeChange.storeTaggedContentAs(0x0005, out);  // DATASOURCE_EXTRA_ON_BEFORE_CHANGE_exp
        onAfterChange.storeTaggedContentAs(0x0006, out);  // DATASOURCE_EXTRA_ON_AFTER_CHANGE_exp
        onBeforeDelete.storeTaggedContentAs(0x0007, out);  // DATASOURCE_EXTRA_ON_BEFORE_DELETE_exp
        onAfterDelete.storeTaggedContentAs(0x0008, out);  // DATASOURCE_EXTRA_ON_AFTER_DELETE_exp
        onFillData.storeTaggedContentAs(0x0009, out);  // DATASOURCE_EXTRA_ON_FILL_DATA_exp
        onScrolled.storeTaggedContentAs(0x000A, out);  // DATASOURCE_EXTRA_ON_SCROLLED_exp
        onCheckConstraints.storeTaggedContentAs(0x000C, out);  // DATASOURCE_EXTRA_ON_CHECK_CONSTRAINTS_exp: Event triggered on the server when CHANGE,ADD,DELETE operations are exec
        onApplyFilter.storeTaggedContentAs(0x000E, out);  // DATASOURCE_EXTRA_ON_APPLY_FILTER_exp:  Event on applying filter, modifying query, or timer ticked event
        onGetRecordDescription.storeTaggedContentAs(0x0011, out);  // DATASOURCE_EXTRA_ON_GET_RECORD_DESCRIPTION_exp
        security.storeTaggedContentAs(0x000B, out);  // DATASOURCE_EXTRA_SECURITY_exp: String with list of recording operations that can be performed
        loadOptions.refreshOnServerModification.storeTaggedContentAs(47, out);  // DATASOURCE_REFRESH_EVENTS_exp:  Refresh dataset dynamically
        if (!loadOptions.refreshOnServerModification.value && loadOptions.refreshOnExternalChanges.value) {
        	// the external changes flag is written only when it is not implied by tag 47
            out.putEmpty(18);  // DATASOURCE_REFRESH_ON_EXTERNAL_CHANGES_FLAG_exp:  refresh on external changes            
        }
        loadOptions.dropBlobCacheOnSave.storeTaggedContentAs(51, out);  // Flag to drop blob cache on save
        loadOptions.doCompressData.storeTaggedContentAs(53, out);  // DATASOURCE_LOAD_COMPRESSED_DATA_exp:  Flag to request data from server as a compressed block of data
        loadOptions.refreshPeriod.storeTaggedContentAs(50, out);  // DATASOURCE_REFRESH_PERIOD_exp:  Specifies a dynamic refresh period (seconds) for a query based datasource set up for the RefreshSQL property:
        deleteMessage.storeTaggedContentAs(0x000D, out);  // DATASOURCE_EXTRA_ON_DELETE_MESSAGE_exp: Message string to display when deleting data without constraints condition
        keepOperationHistory.storeTaggedContentAs(0x000F, out);  // DATASOURCE_KEEP_STATISTIC_exp:  Flag to keep operation statistic
        nullSortType.storeTaggedContentAs(0x0010, out);  // DATASOURCE_NULL_SORT_MODE_exp:  Node mode specify how wil be sorted null value.
        loadOptions.datasourceExecutionType.storeTaggedContentAs(19, out);  // DATASOURCE_EXECUTION_TYPE_exp:  Specifies where Datasource query should be executed (client, server, auto)
        
        // Each redefined parameter writes its own content. The loader expects tag 30 with the
        // field id first.
        for (DProperty p : redefinedParams.properties) {
        	p.storeTaggedContent(out);
        }
    }

    /**
     * 0.0 in tableNode or searchNode means unset; the writer tests for that value.
     */
    protected final DPropertyMetadataNode tableNode = new DPropertyMetadataNode(this, "tableNode", 0);
    protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
    /**
     * Written as tag 43 when no engine node is found for the search node.
     */
    protected int searchNodeType = 19;
    protected final DParametersMap parameters = new DParametersMap(this);
    protected final DDatasourceSorting sorting = new DDatasourceSorting(this, "sorting");
    protected final DPropertyBool handSort = new DPropertyBool(this, "handSort", 2);
    protected final DPropertyInt link = new DPropertyInt(this, "link", 32770);

    /**
     * Set to 1 by tag 0x0020. The value 2 suppresses loading of the row event scripts.
     */
    protected final DPropertyEnum subType = new DPropertyEnum(this, "subType", 2, DDatasource.DATAMODEL_TABLE_SUB_TYPE_NAMES);
    protected final DDatasourceLoadOptions loadOptions = new DDatasourceLoadOptions(this, "loadOptions");
    protected final DPropertyEnum relationType = new DPropertyEnum(this, "relationType", 32770, DDatasource.DATAMODEL_RELATION_TYPE_NAMES);

    protected final DReturnedFields returnedFields = new DReturnedFields(this, "returnedFields", this);

    protected final DPropertySecurity security = new DPropertySecurity(this, "security");

    protected final DPropertyPeriodicBind periodicBind = new DPropertyPeriodicBind(this, "periodicBind");
    protected final DPropertyString checkReferencesMessage = new DPropertyString(this, "checkReferencesMessage", 2097154);
    protected final DPropertyString deleteMessage = new DPropertyString(this, "deleteMessage", 2097154);
    protected final DPropertyBool keepOperationHistory = new DPropertyBool(this, "keepOperationHistory", 4098);
    protected final DPropertyEnum nullSortType = new DPropertyEnum(this, "nullSortType", 32770, DDatasource.DATAMODEL_NULL_SORT_KIND_NAMES);

    protected final DPropertyString onBeforeScroll = new DPropertyString(this, "onBeforeScroll", 2097154);
    protected final DPropertyString onAfterScroll = new DPropertyString(this, "onAfterScroll", 2097154);
    protected final DPropertyString onBeforeAppend = new DPropertyString(this, "onBeforeAppend", 2097154);
    protected final DPropertyString onAfterAppend = new DPropertyString(this, "onAfterAppend", 2097154);
    protected final DPropertyString onBeforeChange = new DPropertyString(this, "onBeforeChange", 2097154);
    protected final DPropertyString onAfterChange = new DPropertyString(this, "onAfterChange", 2097154);
    protected final DPropertyString onBeforeDelete = new DPropertyString(this, "onBeforeDelete", 2097154);
    protected final DPropertyString onAfterDelete = new DPropertyString(this, "onAfterDelete", 2097154);
    protected final DPropertyString onFillData = new DPropertyString(this, "onFillData", 2097154);
    protected final DPropertyString onScrolled = new DPropertyString(this, "onScrolled", 2097154);
    protected final DPropertyString onCheckConstraints = new DPropertyString(this, "onCheckConstraints", 2097154);
    protected final DPropertyString onApplyFilter = new DPropertyString(this, "onApplyFilter", 2097154);
    protected final DPropertyString onGetRecordDescription = new DPropertyString(this, "onGetRecordDescription", 2097154);
    
    protected final DArray redefinedParams = new DArray(this, "redefinedParams", 2, DPropertyDatamodelField::new);
}
