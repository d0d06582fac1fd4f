/*
 * Decodes big-endian values, most significant byte first, from a Stream. Every read goes through
 * readBytes. readBytes loops because a stream may return fewer bytes than asked, and treats a
 * result of 0 or less as the end. It then throws EOFException, so a partially read value is never
 * returned.
 */
package com.aspose.diagram.support;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads big-endian numbers (the byte order of font files) from a stream.
 */
public class FontDataStream {

    private final Stream stream;

    public FontDataStream(Stream stream) {
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    public byte readByte() throws IOException {
        return readBytes(1)[0];
    }

    /**
     * Exactly count bytes; an EOFException when the stream ends first.
     */
    public byte[] readBytes(int count) throws IOException {
        byte[] data = new byte[count];
        int done = 0;
        while (done < count) {
            int n = stream.read(data, done, count - done);
            if (n <= 0) {
                throw new EOFException("The stream ended after " + done + " of " + count + " bytes.");
            }
            done += n;
        }
        return data;
    }

    public short readShort() throws IOException {
        byte[] b = readBytes(2);
        // Example: bytes 0x01 0x02 give 258. Bytes 0xFF 0xFE give -2 here, and 65534 through
        // readUShort's mask.
        return (short) ((b[0] & 0xFF) << 8 | (b[1] & 0xFF));
    }

    public int readUShort() throws IOException {
        return readShort() & 0xFFFF;
    }

    public int readInt() throws IOException {
        byte[] b = readBytes(4);
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    public int readInt32() throws IOException {
        return readInt();
    }

    public long readUInt() throws IOException {
        // The mask keeps the value unsigned: four 0xFF bytes give 4294967295 instead of -1.
        return readInt() & 0xFFFFFFFFL;
    }
}
