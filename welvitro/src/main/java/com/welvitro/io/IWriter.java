/*
 * Leaves the line separator of println, and any buffering, to each implementation; flush passes
 * buffered characters on.
 */
package com.welvitro.io;

import java.io.IOException;

/**
 * A character sink for the server's page, XML and CSV writers; each print call returns the
 * writer so that calls can be chained.
 */
public interface IWriter
{
    IWriter print( String s ) throws IOException;

    /** Writes count characters of s from start. */
    IWriter print( String s, int start, int count ) throws IOException;

    IWriter println( String s ) throws IOException;

    IWriter println() throws IOException;

    void flush() throws IOException;
}
