/*
 * Round-trips the tagged binary format through TaggedWriter and TaggedReader, and checks
 * LittleEndian's byte order on its own. Each test writes items under numeric tags, flushes, and
 * reads the bytes back in the same order. The reader acts as a cursor: getNextTag or next moves to
 * the following item, and typed getters read the current one. A getter given a tag both moves and
 * checks the tag. Damaged input must surface as EOFException or IOException.
 */
package inform.adt.taggedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.LittleEndian;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TaggedIOTest {

    @Test
    void everyValueKindReadsBackUnderItsTag() throws IOException {
        // The nested writer's flushed bytes become the payload of item 202, so the outer reader
        // can open them as a stream of their own.
        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        TaggedWriter sub = new TaggedWriter(nested);
        sub.putInt32(1, 99);
        sub.flush();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        w.putInt08(1, (byte) -56);
        w.putInt16(2, (short) -2);
        w.putInt32(3, 70000);
        w.putDouble(4, 45000.25);
        w.putBool(5, true);
        w.putString(6, "Привет");
        w.putAnsi(7, "Отчёт");
        w.putUnicode(8, "Ω∑");
        w.putEmpty(40);
        w.putRaw(202, nested);
        w.putRaw(9, new byte[] {1, 2, 3});
        w.flush();

        TaggedReader r = new TaggedReader(buf.toByteArray());
        assertEquals(1, r.getNextTag());
        // -56 is written as one signed byte, and masking with 0xff reads it unsigned: -56 + 256 =
        // 200.
        assertEquals(200, r.getByte() & 0xff);
        // get(2) moves to the next item and requires its tag to be 2, whereas getNextTag returns
        // whatever tag comes.
        r.get(2);
        assertEquals(-2, r.getShort());
        assertEquals(70000, r.getInt(3));
        assertEquals(4, r.getNextTag());
        assertEquals(45000.25, r.getDouble());
        assertTrue(r.next());
        assertTrue(r.getBoolean());
        assertEquals(6, r.getNextTag());
        assertEquals("Привет", r.getString());
        r.next();
        assertEquals("Отчёт", r.getAnsi());
        r.next();
        assertEquals("Ω∑", r.getUnicode());
        // Item 40 carries no payload; after skip, getSubStreamReader opens item 202 as a reader
        // that ends after its one int.
        assertEquals(40, r.getNextTag());
        r.skip();
        TaggedReader subReader = r.getSubStreamReader();
        assertEquals(99, subReader.getInt(1));
        assertFalse(subReader.next());
        assertEquals(9, r.getNextTag());
        assertArrayEquals(new byte[] {1, 2, 3}, r.getRaw());
        assertEquals(0, r.getNextTag());
    }

    @Test
    void tagbackLetsTheNextMoveReadTheSameItemAgain() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        w.putInt32(50, 2);
        w.putRaw(202, new byte[] {7});
        w.flush();

        TaggedReader r = new TaggedReader(buf.toByteArray());
        assertEquals(2, r.getInt(50));
        assertEquals(202, r.getNextTag());
        // tagback undoes the move that found tag 202, so getSubStreamData moves onto that item
        // again and returns its payload.
        r.tagback();
        assertArrayEquals(new byte[] {7}, r.getSubStreamData());
        assertEquals(0, r.getNextTag());
    }

    @Test
    void writerHandsOnOnlyFlushedItems() throws IOException {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(first);
        w.putInt32(1, 1);
        // Items stay buffered in the writer until flush; one int32 item then takes 10 bytes.
        assertEquals(0, first.size());
        w.flush();
        assertEquals(10, first.size());

        ByteArrayOutputStream second = new ByteArrayOutputStream();
        w.putInt32(2, 2);
        // reset drops the unflushed tag-2 item and points the writer at the new stream, so second
        // holds only tag 3.
        w.reset(second);
        w.putInt32(3, 3);
        w.flush();
        TaggedReader r = new TaggedReader(second.toByteArray());
        assertEquals(3, r.getInt(3));
        assertFalse(r.next());
    }

    @Test
    void damagedStreamsRaiseIOExceptions() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(buf);
        w.putInt08(1, (byte) 1);
        w.putString(2, "abcdef");
        w.flush();
        byte[] all = buf.toByteArray();

        TaggedReader r = new TaggedReader(all);
        r.next();
        // The current item holds one byte, which is too few for a four-byte int.
        assertThrows(EOFException.class, r::getInt);

        TaggedReader wrongTag = new TaggedReader(all);
        // The first item is tag 1, so asking for tag 150 fails the tag check.
        assertThrows(IOException.class, () -> wrongTag.get(150));

        TaggedReader cut = new TaggedReader(Arrays.copyOf(all, all.length - 2));
        assertEquals(1, cut.getNextTag());
        // Cutting two bytes leaves the first item whole but the string item short, so only the
        // move onto it fails.
        assertThrows(EOFException.class, cut::next);

        TaggedReader cutHeader = new TaggedReader(Arrays.copyOf(all, 3));
        // Three bytes cannot hold even the first item's header.
        assertThrows(EOFException.class, cutHeader::getNextTag);

        TaggedReader empty = new TaggedReader(new byte[0]);
        assertThrows(EOFException.class, empty::skipInt);
    }

    @Test
    void littleEndianPutsTheLowByteFirstAtTheGivenOffset() {
        byte[] data = new byte[12];
        LittleEndian.setInteger(0x01020304, data, 0);
        LittleEndian.setDouble(-2.5, data, 4);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Arrays.copyOf(data, 4));
        // -2.5 has the sign and exponent bits 0xC004 at the top of its 64-bit pattern, so its
        // highest byte, 0xC0, lands last at offset 4 + 7 = 11.
        assertEquals((byte) 0xC0, data[11]);
        assertEquals(0x01020304, LittleEndian.getInt(data, 0));
        assertEquals(-2.5, LittleEndian.getDouble(data, 4));
    }
}
