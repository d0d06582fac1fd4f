/*
 * Big-endian writer: writeInt(0x01020304) writes the bytes 01 02 03 04, and the byte casts keep
 * only the low 8 bits of each shift. Each call writes straight to the stream.
 */
package com.aspose.diagram.support;

import java.io.IOException;

/**
 * Writes big-endian numbers (the byte order of font files) to a stream.
 */
public class FontDataWriter {

    private final Stream stream;

    public FontDataWriter(Stream stream) {
        this.stream = stream;
    }

    public void writeByte(byte value) throws IOException {
        stream.write(new byte[] {value}, 0, 1);
    }

    public void writeInt(int value) throws IOException {
        stream.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 0, 4);
    }
}
