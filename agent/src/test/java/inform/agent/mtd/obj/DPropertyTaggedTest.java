/*
 * Exercises the typed scalar properties and composite objects of the metadata model in three
 * forms: tagged binary, DSL text and Rhino script objects. Sample holds one property of each kind,
 * so its own load and store can number the properties by position. The store and text helpers
 * capture an item's bytes and its rendered text. Most tests fill an object, store it, load the
 * bytes into a fresh instance and compare values, bytes or text. Others feed hand-made or cut
 * streams to show how unknown tags and short data are handled.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class DPropertyTaggedTest {

    /** One of each scalar kind, in the storage variants their option bits choose. */
    static class Sample extends DObject {
        Sample() {
            super(null, "sample");
        }

        /**
         * Every option value in Sample includes the 2 bit, which is why an untouched Sample stores
         * nothing. The higher bits pick the storage variant.
         */
        final DPropertyInt int32 = new DPropertyInt(this, "int32", 2);
        final DPropertyInt int16 = new DPropertyInt(this, "int16", 65538);
        final DPropertyInt int8 = new DPropertyInt(this, "int8", 131074);
        final DPropertyInt uint8 = new DPropertyInt(this, "uint8", 262146);
        final DPropertyDouble dbl = new DPropertyDouble(this, "dbl", 2);
        final DPropertyString str = new DPropertyString(this, "str", 2);
        final DPropertyString ansi = new DPropertyString(this, "ansi", 524290);
        final DPropertyString unicode = new DPropertyString(this, "unicode", 1048578);
        final DPropertyBool bool = new DPropertyBool(this, "bool", 2);
        final DPropertyBool marker = new DPropertyBool(this, "marker", 4098);
        /**
         * Enum values are indexes into the names, so "right" is 2.
         */
        final DPropertyEnum mode = new DPropertyEnum(this, "mode", 2, new String[] {"none", "left", "right"});
        /**
         * The mask pairs each bit with a name: a=1, b=2, c=4.
         */
        final DPropertyMaskSet flags = new DPropertyMaskSet(this, "flags", 2, new int[] {1, 2, 4}, new String[] {"a", "b", "c"});
        final DPropertyDateTime date = new DPropertyDateTime(this, "date", 2);

        /**
         * Tag n loads the property at index n - 1 of properties, so the tags depend on the order
         * in which the fields register with this object. Tag 0 ends the loop.
         */
        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {
            int tag;
            while ((tag = in.getNextTag()) != 0)
                properties.get(tag - 1).loadTaggedContent(in);
        }

        /**
         * Mirrors the loader: property i goes out under tag i + 1. storeTaggedContentAs decides
         * for each property whether to write anything at all.
         */
        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            for (int i = 0; i < properties.size(); i++)
                properties.get(i).storeTaggedContentAs(i + 1, out);
        }
    }

    private static byte[] store(DItem item) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        item.storeTaggedContent(w);
        w.flush();
        return buf.toByteArray();
    }

    private static String text(DItem item) {
        StringBuilder sb = new StringBuilder();
        item.storeTextContent(0, sb, 0, false);
        return sb.toString();
    }

    /**
     * The values sit near the edges of each kind. -300 needs 16 bits, -5 fits a signed byte and
     * 200 fits only an unsigned byte. The strings mix Cyrillic and quotes, and "[a, c]" sets bits
     * 1 | 4 = 5.
     */
    private static Sample filled() {
        Sample s = new Sample();
        s.int32.setValue(70000);
        s.int16.setValue(-300);
        s.int8.setValue(-5);
        s.uint8.setValue(200);
        s.dbl.value = 2.5;
        s.str.setValue("Привет, \"мир\"");
        s.ansi.setValue("Отчёт");
        s.unicode.setValue("Ω∑");
        s.bool.setValue(true);
        s.marker.setValue(true);
        s.mode.setValue("right");
        s.flags.setValue("[a, c]");
        s.date.value = 45322.5; // 2024-01-31 12:00 UTC
        return s;
    }

    @Test
    void everyPropertyKindReadsBackWhatWasStored() throws IOException {
        Sample loaded = new Sample();
        loaded.loadTaggedContent(new TaggedReader(store(filled())));
        assertEquals(70000, loaded.int32.getValue());
        assertEquals(-300, loaded.int16.getValue());
        assertEquals(-5, loaded.int8.getValue());
        assertEquals(200, loaded.uint8.getValue());
        assertEquals(2.5, loaded.dbl.value);
        assertEquals("Привет, \"мир\"", loaded.str.getValue());
        assertEquals("Отчёт", loaded.ansi.getValue());
        assertEquals("Ω∑", loaded.unicode.getValue());
        assertTrue(loaded.bool.getValue());
        assertTrue(loaded.marker.getValue());
        assertEquals(2, loaded.mode.getValue());
        assertEquals(5, loaded.flags.getValue());
        assertEquals(45322.5, loaded.date.value);
        // Storing the loaded copy gives the same bytes, so loading keeps every value exactly.
        assertArrayEquals(store(filled()), store(loaded));
    }

    @Test
    void defaultsAreLeftOutAndNarrowValuesAreCut() throws IOException {
        assertEquals(0, store(new Sample()).length);

        Sample s = new Sample();
        // int8 keeps only the low byte: 300 - 256 = 44.
        s.int8.setValue(300);
        Sample loaded = new Sample();
        loaded.loadTaggedContent(new TaggedReader(store(s)));
        assertEquals(44, loaded.int8.getValue());

        // without option 2 a property is stored even at its default value
        DObject owner = new DObject(null, "o");
        DPropertyInt always = new DPropertyInt(owner, "always", 0);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        always.storeTaggedContentAs(1, w);
        w.flush();
        // Item 1 is present and reads 0, even though 0 is the default.
        assertEquals(0, new TaggedReader(buf.toByteArray()).getInt(1));
    }

    @Test
    void objectsTravelAsRawItemsOrNestedStreams() throws IOException {
        DObject root = new DObject(null, "root");
        DFieldAction action = new DFieldAction(root, "action");
        action.caption.setValue("Open");
        action.checked.setValue(true);
        DSmartFieldMap map = new DSmartFieldMap(root, "map");
        map.fieldName.setValue("NAME");
        DOverrideFormProps props = new DOverrideFormProps(root, "props");
        props.explicitShow.setValue(3);
        DPropertyTabAction tab = new DPropertyTabAction(root, "tab", 2);
        tab.setActionId(12);
        tab.caption.setValue("Закрыть");
        tab.actionVisible.setValue(true);
        tab.actionChecked.setValue(true);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        action.storeTaggedContentAs(5, w);
        // The non-empty map is written under tag 6 as a nested stream; the empty one at tag 7
        // writes nothing.
        map.storeTaggedContentAsNonEmptyStream(6, w);
        new DSmartFieldMap(root, "emptyMap").storeTaggedContentAsNonEmptyStream(7, w);
        // The tab action writes its own tags directly into w rather than under one item.
        tab.storeTaggedContent(w);
        w.flush();

        DObject root2 = new DObject(null, "root");
        DFieldAction action2 = new DFieldAction(root2, "action");
        DSmartFieldMap map2 = new DSmartFieldMap(root2, "map");
        DOverrideFormProps props2 = new DOverrideFormProps(root2, "props");
        DPropertyTabAction tab2 = new DPropertyTabAction(root2, "tab", 2);
        TaggedReader r = new TaggedReader(buf.toByteArray());
        assertEquals(5, r.getNextTag());
        // Each store call is paired with its matching reader: getStreamReader for
        // storeTaggedContentAs, and getSubStreamReader for the non-empty stream.
        action2.loadTaggedContent(r.getStreamReader());
        assertEquals(6, r.getNextTag());
        map2.loadTaggedContent(r.getSubStreamReader());
        // the empty map wrote nothing; the tab action writes its id and then a nested stream
        tab2.setActionId(r.getInt(52));
        tab2.loadTaggedContent(r.getSubStreamReader());
        assertFalse(r.next());
        // props is stored and loaded on its own, as a whole stream.
        props2.loadTaggedContent(new TaggedReader(store(props)));

        assertEquals("Open", action2.caption.getValue());
        assertTrue(action2.checked.getValue());
        assertEquals("NAME", map2.fieldName.getValue());
        assertEquals(3, props2.explicitShow.getValue());
        assertEquals(12, tab2.actionId.getValue());
        assertEquals("Закрыть", tab2.caption.getValue());
        assertTrue(tab2.actionVisible.getValue());
        assertTrue(tab2.actionChecked.getValue());
        // actionAutoCheck was never set, so it must stay false after loading.
        assertFalse(tab2.actionAutoCheck.getValue());
    }

    @Test
    void dslTextListsTheNonDefaultProperties() {
        DObject root = new DObject(null, "root");
        DFieldAction action = new DFieldAction(root, "action");
        action.caption.setValue("Open \"file\"");
        action.visible.setValue(true);
        DPropertyEnum mode = new DPropertyEnum(root, "mode", 2, new String[] {"none", "left", "right"});
        mode.setValue(2);
        DPropertyMaskSet flags = new DPropertyMaskSet(root, "flags", 2, new int[] {1, 2, 4}, new String[] {"a", "b", "c"});
        flags.setValue("a, c");
        new DPropertyInt(root, "unset", 2);
        DPropertyDateTime date = new DPropertyDateTime(root, "date", 2);
        date.value = 45322.5;

        // An object with several properties opens a block, with each property on its own line and
        // four spaces of indent per level. Strings escape their quotes. Enums and masks add the
        // names as comments, and the mask is shown in hex. The date appears as quoted text, and
        // the unset int with option 2 is left out.
        assertEquals("\nroot: \n{"
                + "\n    action: \n    {"
                + "\n        caption: \"Open \\\"file\\\"\","
                + "\n        visible: true"
                + "\n    },"
                + "\n    mode: 2/*right*/,"
                + "\n    flags: 0x5/*a, c*/,"
                + "\n    date: \"2024-01-31 12:00:00\""
                + "\n}", text(root));

        DObject one = new DObject(null, "one");
        new DPropertyBool(one, "flag", 0);
        // An object with a single property is written inline. A property without option 2 shows
        // even at its default.
        assertEquals("\none: {flag: false}", text(one));
    }

    @Test
    void expressionTermKeepsItsHeaderAsReadAndShowsItAmongUnknownTags() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        // A raw item of three bytes goes under tag 1; next() then makes it the current item for
        // the header to read.
        w.putRaw(1, new byte[] {1, 0, 2});
        w.flush();
        TaggedReader headerItem = new TaggedReader(buf.toByteArray());
        headerItem.next();

        DFieldExpression term = new DFieldExpression(new DObject(null, "root"), "term");
        // The header loads the current item as an unknown tag and keeps its bytes, which are later
        // read back and stored again unchanged.
        term.header.loadTaggedContent(headerItem);
        term.constValue.setValue("Итого");
        term.field.value = 12;
        term.operationArg.value = 0.5;

        DFieldExpression loaded = new DFieldExpression(new DObject(null, "root"), "term");
        loaded.loadTaggedContent(new TaggedReader(store(term)));
        assertEquals("Итого", loaded.constValue.getValue());
        assertEquals(12, loaded.field.value);
        // externalValue was never set and stays 0, so it is also missing from the text below.
        assertEquals(0, loaded.externalValue.value);
        assertEquals(0.5, loaded.operationArg.value);
        assertArrayEquals(store(term), store(loaded));
        assertArrayEquals(new byte[] {1, 0, 2}, loaded.header.unhandledItems.get(0).data);
        // The kept header item is listed under unknownTags, with its tag and its bytes as text.
        assertEquals("\nterm: \n{"
                + "\n    header: {"
                + "\n        unknownTags:"
                + "\n        ["
                + "\n            {tag: 1, data: \"AQAC\"}"
                + "\n        ]},"
                + "\n    constValue: \"Итого\","
                + "\n    field: 12,"
                + "\n    operationArg: 0.5"
                + "\n}", text(loaded));
    }

    @Test
    void unknownTagsAreKeptOrSkippedAsEachLoaderSays() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        w.putString(1, "Open");
        w.putInt32(9, 77);
        w.putBool(6, true);
        w.flush();
        byte[] data = buf.toByteArray();

        DFieldAction action = new DFieldAction(new DObject(null, "root"), "action");
        // DFieldAction takes tag 1 as caption and tag 6 as checked; the int under tag 9 does not
        // disturb them.
        action.loadTaggedContent(new TaggedReader(data));
        assertEquals("Open", action.caption.getValue());
        assertTrue(action.checked.getValue());

        DObject plain = new DObject(null, "plain");
        // A bare DObject has no properties, so every item is kept as unhandled and written back
        // byte for byte.
        plain.loadTaggedContent(new TaggedReader(data));
        assertEquals(3, plain.unhandledItems.size());
        assertArrayEquals(data, store(plain));
        assertTrue(text(plain).contains("unknownTags:"));
        assertTrue(text(plain).contains("{tag: 9, data: \"TQAAAA==\"}"));
    }

    @Test
    void cutStreamsFailInsteadOfLoadingGarbage() throws IOException {
        byte[] data = store(filled());
        Sample s = new Sample();
        // Taking three bytes off the end cuts the last item, so loading ends in EOFException
        // rather than a partial value.
        assertThrows(EOFException.class,
                () -> s.loadTaggedContent(new TaggedReader(Arrays.copyOf(data, data.length - 3))));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        w.putInt08(1, (byte) 1);
        w.flush();
        TaggedReader r = new TaggedReader(buf.toByteArray());
        r.next();
        // The int32 property tries to read four bytes from a one-byte item and fails.
        assertThrows(EOFException.class, () -> new Sample().int32.loadTaggedContent(r));
    }

    @Test
    void scriptObjectsSetOnlyTheGivenProperties() {
        // Rhino binds a Context to the current thread; the finally block exits it even when an
        // assertion fails.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            DObject root = new DObject(null, "root");
            DFieldAction fromScript = new DFieldAction(root, "a");
            // Only caption, visible and hint are given. The number 42 becomes the string "42", and
            // 1 becomes true.
            fromScript.loadScriptContent((ScriptableObject) cx.evaluateString(scope,
                    "({caption: 'Open', visible: 1, hint: 42})", "t", 1, null));
            assertEquals("Open", fromScript.caption.getValue());
            assertEquals("42", fromScript.hint.getValue());
            assertTrue(fromScript.visible.getValue());

            DFieldAction target = new DFieldAction(root, "b");
            target.checked.setValue(true);
            // assign copies only what the source set, so target keeps its own checked flag. An
            // object of another class is refused with IllegalArgumentException.
            target.assign(fromScript);
            assertEquals("Open", target.caption.getValue());
            assertTrue(target.checked.getValue());
            assertThrows(IllegalArgumentException.class, () -> target.assign(new DSmartFieldMap(root, "m")));

            DNodeTypeFilter types = new DNodeTypeFilter(root, "types");
            // A script array of type codes renders as a compact list.
            types.loadScriptContent((ScriptableObject) cx.evaluateString(scope, "[3, 5]", "t", 1, null));
            assertEquals("\ntypes: [3,5]", text(types));

            DPropertyDateTime date = new DPropertyDateTime(root, "date", 2);
            // A script Date becomes the day-count double stored in value, compared here within
            // 1e-9.
            date.loadScriptValue(cx.evaluateString(scope, "new Date(Date.UTC(2024, 0, 31, 12, 0, 0))", "t", 1, null));
            assertEquals(45322.5, date.value, 1e-9);
        } finally {
            Context.exit();
        }
    }
}
