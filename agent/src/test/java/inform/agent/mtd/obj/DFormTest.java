/*
 * Checks the form metadata model against both of its encodings: the tagged binary that
 * storeTaggedContent writes and loadTaggedContent reads, and the DSL text that DslRuntime compiles
 * to that binary and storeTextContent renders back. The store and text helpers capture each
 * encoding, so a loaded copy can be compared with its original byte for byte or as text. Model
 * objects are filled by hand or from DSL, stored, and loaded into fresh instances. They are then
 * looked up through findDatasource and findComponent.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.nodes.BasicNode;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DFormTest {

    /**
     * The DSL sample has one region per section, marked by //#region and //#endregion comments.
     * The datasources refer to each other by uid (link 1, datasource 1), and the rendered text
     * annotates each such reference with the datasource name.
     */
    static final String DSL = "//#region PARAMETERS\n"
            + "const parameters = [{id: 1, name: \"period\", caption: \"Period\"}];\n"
            + "//#endregion PARAMETERS\n"
            + "//#region DATAMODEL\n"
            + "const lines = MtdForm.datasource({uid: 2, name: \"lines\", tableNode: 101, link: 1,\n"
            + "    loadOptions: {fetchKind: 1, fieldMatch: {dmBindings: [{fieldId: 2, datasource: 1}]}}});\n"
            + "const orders = MtdForm.datasource({uid: 1, name: \"orders\", tableNode: 100, datasources: [lines],\n"
            + "    sorting: [{datasource: 1, field: 3, direction: 1}]});\n"
            + "const datamodel = MtdForm.datamodel({datasources: [orders]});\n"
            + "//#endregion DATAMODEL\n"
            + "//#region COMPONENTS\n"
            + "const components = [\n"
            + "    {componentType: 5, id: 1, name: \"menu\", items: [{caption: \"Open\", onClick: \"open()\"}, {caption: \"Print\"}]},\n"
            + "    {componentType: 201, id: 2, name: \"report\", reportID: 300, outputType: 6},\n"
            + "    {componentType: 502, id: 3, fields: [{fieldId: 4}]}];\n"
            + "//#endregion COMPONENTS\n"
            + "//#region FORM\n"
            + "const form = {caption: \"Orders\", width: 640};\n"
            + "//#endregion FORM\n"
            + "//#region CLIENT SCRIPT\n"
            + "function open() { return 1; }\n"
            + "//#endregion CLIENT SCRIPT\n";

    /**
     * The node's name, "Orders", is what DslRuntime error messages quote.
     */
    static final BasicNode NODE = new BasicNode(15, "Orders", 11);

    /**
     * Writes the item's tagged content and flushes, since the writer passes items on to the buffer
     * only at flush.
     */
    private static byte[] store(DItem item) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        item.storeTaggedContent(w);
        w.flush();
        return buf.toByteArray();
    }

    private static String text(DItem item) {
        StringBuilder out = new StringBuilder();
        item.storeTextContent(0, out, 0, false);
        return out.toString();
    }

    @Test
    void dslTextBecomesTheBinaryFormAndComesBack() throws Exception {
        // DslRuntime gets three nulls plus the node and text here, so compiling needs nothing
        // beyond those two.
        byte[] binary = DslRuntime.getContent(null, null, null, NODE, DSL);
        DForm form = new DForm();
        form.loadTaggedContent(new TaggedReader(binary));
        String dsl = text(form);

        assertTrue(dsl.contains("const orders = MtdForm.datasource"), dsl);
        assertTrue(dsl.contains("datasource: 1/*orders*/"), dsl);
        assertTrue(dsl.contains("caption: \"Print\""), dsl);
        // The client script region is copied verbatim up to its closing marker.
        assertTrue(dsl.contains("function open() { return 1; }\n//#endregion CLIENT SCRIPT"), dsl);
        // Compiling the rendered text must give the same bytes as compiling the original, so
        // rendering loses nothing the binary keeps.
        assertArrayEquals(binary, DslRuntime.getContent(null, null, null, NODE, dsl));
    }

    @Test
    void checkDslContentReportsTheRegionAndPlaceOfASyntaxError() {
        InformException e = assertThrows(InformException.class, () -> DslRuntime.checkDslContent(null, null, null, NODE,
                "//#region DATAMODEL\nconst datamodel = MtdForm.datamodel({;\n//#endregion DATAMODEL\n"));
        assertTrue(e.getMessage().startsWith("Ошибка в текстовом представлении формы \"Orders\" (Модель данных, 1 : "),
                e.getMessage());
        // An empty text for another node is refused as well.
        assertThrows(InformException.class, () -> DslRuntime.checkDslContent(null, null, null, new BasicNode(16, "T", 3), ""));
    }

    @Test
    void datamodelTreeAndPeriodicBindSurviveStoring() throws IOException {
        // The descriptor is constructed only for what its constructor does with table 200; the
        // object itself is dropped.
        new TableDescriptor(200, true);
        DDatamodel model = new DDatamodel(null);
        // createNode with kind 2 yields a DDatasource under the given parent, but the caller still
        // has to add it to the parent's list.
        DDatasource top = (DDatasource) model.createNode(2, model);
        model.datasources.properties.add(top);
        top.uid.value = 4;
        top.tableNode.value = 200;
        top.periodicBind.bindType.value = 2;
        top.periodicBind.date.value = 45000.5;
        DDatasource child = (DDatasource) model.createNode(2, top);
        top.datasources.properties.add(child);
        child.uid.value = 7;
        child.scriptName.value = "child";

        DDatamodel copy = new DDatamodel(null);
        copy.loadTaggedContent(new TaggedReader(store(model)));

        assertEquals("child", copy.findDatasource(7).scriptName.value);
        // After loading, the uid generator stands at 7, the higher of the two uids read.
        assertEquals(7, copy.uidGenerator);
        assertEquals(45000.5, copy.findDatasource(4).periodicBind.date.value);
        // Equal text shows that the periodic bind, the nesting and the names all survived the
        // round trip.
        assertEquals(text(model), text(copy));
    }

    @Test
    void componentsAreBuiltByTypeCodeAndKeepUnknownOnes() throws IOException {
        DForm form = new DForm();
        // createComponent takes a type code, a component id and options. Type 5 gives a popup menu
        // with id 3 and options 9, as the loaded copy confirms.
        DPopupMenuComponent menu = (DPopupMenuComponent) DForm.createComponent(5, 3, 9);
        DPopupMenuItem item = new DPopupMenuItem(menu.items);
        item.caption.value = "Open";
        menu.items.properties.add(item);
        form.components.properties.add(menu);
        DScriptLauncher launcher = (DScriptLauncher) DForm.createComponent(301, 5, 0);
        DPropertyDatamodelField binding = new DPropertyDatamodelField(launcher.dmBindings);
        binding.fieldId.value = 2;
        binding.datasource.value = 1;
        launcher.dmBindings.properties.add(binding);
        form.components.properties.add(launcher);
        // The unknown type code 999 still yields a component. Its unhandled tag-40 item is written
        // back unchanged, which the byte comparison below checks.
        NonVisualComponent unknown = DForm.createComponent(999, 4, 0);
        unknown.addUnhandled().tag = 40;
        form.components.properties.add(unknown);

        DForm copy = new DForm();
        copy.loadTaggedContent(new TaggedReader(store(form)));

        DPopupMenuComponent menuCopy = (DPopupMenuComponent) copy.findComponent(3, DPopupMenuComponent.class);
        assertEquals(9, menuCopy.options);
        assertEquals("Open", ((DPopupMenuItem) menuCopy.items.properties.get(0)).caption.value);
        // findComponent with a null class finds the launcher by id alone.
        assertEquals(2, ((DPropertyDatamodelField) ((DScriptLauncher) copy.findComponent(5, null)).dmBindings.properties.get(0)).fieldId.value);
        assertArrayEquals(store(form), store(copy));
    }

    @Test
    void accessRightsAndFormatStoreTheirEntriesAndFlags() throws IOException {
        DObject owner = new DObject(null, "owner");
        DAccessRights rights = new DAccessRights(owner, "rights");
        DPropertyACLEntry entry = new DPropertyACLEntry(rights);
        entry.user.value = 12;
        entry.allowed.value = 1 | 4;
        entry.denied.value = 2;
        rights.properties.add(entry);
        DFormat format = new DFormat(owner, "format", 2);
        format.showCents.value = false;
        format.stringCase.value = 1;

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        // Both objects are written as items of one stream, under tags 1 and 2.
        rights.storeTaggedContentAs(1, w);
        format.storeTaggedContentAs(2, w);
        w.flush();
        TaggedReader in = new TaggedReader(buf.toByteArray());
        DObject owner2 = new DObject(null, "owner");
        DAccessRights rights2 = new DAccessRights(owner2, "rights");
        DFormat format2 = new DFormat(owner2, "format", 2);
        // get(1) positions the reader on item 1, and rights2 reads that item straight from the
        // outer reader. format2, by contrast, gets the payload of item 2 as a nested reader.
        in.get(1);
        rights2.loadTaggedContent(in);
        in.get(2);
        format2.loadTaggedContent(in.getStreamReader());

        assertEquals(text(owner), text(owner2));
        // allowed is 1 | 4 = 5, which is rendered in hex with the flag names read and insert.
        assertTrue(text(owner2).contains("allowed: 0x5/*read, insert*/"), text(owner2));
    }

    @Test
    void agreementComponentKeepsItsHandlersAndSubjects() throws Exception {
        // Only the components region is given; the other regions are left out of the text.
        byte[] binary = DslRuntime.getContent(null, null, null, NODE, "//#region COMPONENTS\n"
                + "const components = [{componentType: 801, id: 4, onAgree: \"ok()\",\n"
                + "    subjects: [{name: \"boss\", fieldId: 3}, {name: \"clerk\"}]}];\n"
                + "//#endregion COMPONENTS\n");
        DForm form = new DForm();
        form.loadTaggedContent(new TaggedReader(binary));

        DAgreementComponent agreement = (DAgreementComponent) form.findComponent(4, DAgreementComponent.class);
        // onAgree keeps the handler text as written. The subjects keep their order, and the second
        // one, which has no fieldId, still loads by name.
        assertEquals("ok()", agreement.onAgree.getValue());
        assertEquals(2, agreement.subjects.properties.size());
        assertEquals(3, ((DAgreementSubj) agreement.subjects.properties.get(0)).fieldId.getValue());
        assertEquals("clerk", ((DAgreementSubj) agreement.subjects.properties.get(1)).name.getValue());
    }

    @Test
    void formatLimitsSetAfterLoadingAreStored() throws IOException {
        DFormat format = new DFormat(new DObject(null, "owner"), "format", 2);
        // The minimum is set on a fresh format, not one read from a stream, and it must still be
        // written.
        format.minValue.setValue("10");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        format.storeTaggedContentAs(2, w);
        w.flush();

        DFormat copy = new DFormat(new DObject(null, "owner"), "format", 2);
        // getStreamReader(2) checks the tag and opens item 2's payload as the format's reader.
        copy.loadTaggedContent(new TaggedReader(buf.toByteArray()).getStreamReader(2));
        assertEquals("10", copy.minValue.getValue());
    }

    @Test
    void datasourceRefreshFlagSurvivesStoring() throws IOException {
        DDatamodel model = new DDatamodel(null);
        DDatasource source = (DDatasource) model.createNode(2, model);
        model.datasources.properties.add(source);
        source.uid.value = 4;
        // The refresh type sits inside loadOptions, an object nested in the datasource.
        source.loadOptions.virtualDatasourceRefreshType.value = 1;

        DDatamodel copy = new DDatamodel(null);
        copy.loadTaggedContent(new TaggedReader(store(model)));
        assertEquals(1, copy.findDatasource(4).loadOptions.virtualDatasourceRefreshType.getValue());
    }
}
