/*
 * Reads all remaining bytes of a Stream into memory first. It then picks the charset from the
 * first bytes and decodes the rest in one go.
 */
package com.aspose.diagram.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the text of a stream: UTF-8 unless a byte order mark says UTF-16.
 */
public class StreamReader {

    private final Stream stream;

    public StreamReader(Stream stream) {
        this.stream = stream;
    }

    /**
     * The text from the stream's position to its end.
     */
    public String readToEnd() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int n;
        // The loop stops on any count of 0 or below, so a stream that signals its end with -1 also
        // ends it.
        while ((n = stream.read(block, 0, block.length)) > 0) {
            bytes.write(block, 0, n);
        }
        byte[] data = bytes.toByteArray();
        Charset charset = StandardCharsets.UTF_8;
        int skip = 0;
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            skip = 3;
        } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            skip = 2;
        } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            skip = 2;
        }
        // The byte order mark is skipped, not decoded. An empty stream gives "", and bytes without
        // a mark are read as UTF-8.
        return new String(data, skip, data.length - skip, charset);
    }
}
