/*
 * Growable in-memory stream: bytes live in buffer, length marks how many are valid, and position
 * is the next read or write point. Reads and writes share the one position.
 */
package com.aspose.diagram.support;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A stream over a growing byte array.
 */
public class MemoryStream extends Stream {

    private byte[] buffer;
    private int length;
    private int position;

    public MemoryStream() {
        // The empty stream starts with 256 bytes of capacity and a length of 0.
        buffer = new byte[256];
    }

    /**
     * A stream over a copy of the data, positioned at its start.
     */
    public MemoryStream(byte[] data) {
        // The position stays 0, so reading starts at the first byte.
        buffer = data.clone();
        length = data.length;
    }

    @Override
    public int read(byte[] target, int offset, int count) {
        // n clamps to 0 when position is at or past length, so reading past the end returns 0
        // instead of throwing.
        int n = Math.max(0, Math.min(count, length - position));
        System.arraycopy(buffer, position, target, offset, n);
        position += n;
        return n;
    }

    @Override
    public void write(byte[] source, int offset, int count) {
        // Writing after a position set beyond length leaves a run of zero bytes in between, since
        // unused capacity is never written.
        int end = position + count;
        if (end > buffer.length) {
            // Growth takes the larger of the needed end and double the capacity, so a 256-byte
            // buffer written up to 300 grows to 512.
            buffer = Arrays.copyOf(buffer, Math.max(end, buffer.length * 2));
        }
        System.arraycopy(source, offset, buffer, position, count);
        position = end;
        // The length only grows: writing at an earlier position overwrites bytes without
        // shortening the stream.
        length = Math.max(length, end);
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void setPosition(long value) {
        // Rejects negative positions and those beyond int range; positions past the length are
        // allowed.
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Position out of range: " + value);
        }
        position = (int) value;
    }

    @Override
    public long getLength() {
        return length;
    }

    /**
     * A java.io view that writes into this stream at its position.
     */
    public OutputStream getOutputStream() {
        // The view adds no buffering of its own, so each write lands in the array at once and
        // advances the shared position.
        return new OutputStream() {
            @Override
            public void write(int b) {
                MemoryStream.this.write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                MemoryStream.this.write(b, off, len);
            }
        };
    }
}
