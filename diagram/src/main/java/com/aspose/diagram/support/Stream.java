/*
 * Abstract byte stream for the rest of the code. Subclasses supply reading, writing and
 * positioning, while StreamReader relies only on read returning how many bytes it filled.
 */
package com.aspose.diagram.support;

import java.io.IOException;

/**
 * A sequence of bytes with a position, read and written in blocks.
 */
public abstract class Stream {

    /**
     * Reads up to count bytes into the buffer; returns how many were read, 0 at the end.
     */
    public abstract int read(byte[] buffer, int offset, int count) throws IOException;

    public abstract void write(byte[] buffer, int offset, int count) throws IOException;

    public abstract long getPosition() throws IOException;

    public abstract void setPosition(long value) throws IOException;

    public abstract long getLength() throws IOException;

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void close() throws IOException {
    }
}
