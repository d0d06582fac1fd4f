/*
 * Stream over a RandomAccessFile. CREATE opens it read-write and empties it, OPEN opens it
 * read-only, and any other mode throws IllegalArgumentException. Position and length map straight
 * to the file pointer and the file length.
 */
package com.aspose.diagram.support;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A stream over a file.
 */
public class FileStream extends Stream {

    /**
     * Mode that creates the file, or empties it when it exists.
     */
    public static final int CREATE = 2;

    /**
     * Mode that opens an existing file.
     */
    public static final int OPEN = 3;

    private final RandomAccessFile file;

    public FileStream(String path, int mode) throws IOException {
        if (mode == CREATE) {
            file = new RandomAccessFile(path, "rw");
            // Truncating matters when the file exists: otherwise old bytes past the end of the new
            // content would remain.
            file.setLength(0);
        } else if (mode == OPEN) {
            // In read-only mode any write throws IOException from RandomAccessFile.
            file = new RandomAccessFile(path, "r");
        } else {
            throw new IllegalArgumentException("Unknown file mode: " + mode);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = file.read(buffer, offset, count);
        // RandomAccessFile reports end of file as -1, which is turned into 0; FontDataStream's
        // read loop treats any result of 0 or less as the end.
        return n < 0 ? 0 : n;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        file.write(buffer, offset, count);
    }

    @Override
    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void setPosition(long value) throws IOException {
        file.seek(value);
    }

    @Override
    public long getLength() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
