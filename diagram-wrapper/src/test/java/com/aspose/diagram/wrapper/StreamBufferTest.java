/*
 * Checks that StreamBuffer returns written bytes in chunks of at most the requested size and the
 * shorter remainder last. Once drained it returns null, and after reset reading starts again from
 * the first byte.
 */
package com.aspose.diagram.wrapper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StreamBufferTest {

    @Test
    void readsWrittenBytesInChunksAndRestartsAfterReset() throws Exception {
        StreamBuffer buffer = new StreamBuffer();
        buffer.write(new byte[] {1, 2, 3, 4, 5});

        assertArrayEquals(new byte[] {1, 2}, buffer.read(2));
        assertArrayEquals(new byte[] {3, 4}, buffer.read(2));
        assertArrayEquals(new byte[] {5}, buffer.read(2));
        assertNull(buffer.read(2));

        buffer.reset();
        assertArrayEquals(new byte[] {1, 2, 3}, buffer.read(3));
    }
}
