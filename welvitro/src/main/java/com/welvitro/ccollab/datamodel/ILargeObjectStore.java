/*
 * Content-addressed storage for file bodies: a caller computes the MD5 hex digest of a content and
 * uses it as the only key to write, test, read, size, date and delete it. Since the key comes from
 * the bytes themselves, writing the same content twice keeps a single copy. initialize must run
 * before the other calls can find the store. accept and getObjectSummaryEstimate walk the whole
 * store rather than one key.
 */
package com.welvitro.ccollab.datamodel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The store of file contents (versions, attachments), keyed by the MD5 digest (hex) of each
 * content.
 */
public interface ILargeObjectStore
{
    /** Visits stored contents. */
    interface ILargeObjectVisitor
    {
        /** @return false to stop the visit */
        boolean visit( String md5 ) throws IOException;
    }

    /** Number and total size of the stored contents. */
    interface IObjectSummary
    {
        /**
         * Count of the contents seen during the walk.
         */
        long getNumObjects();

        /**
         * Sum of the stored contents' sizes, in bytes.
         */
        long getTotalBytes();
    }

    /** Creates the store where it doesn't exist yet. */
    void initialize() throws IOException;

    /** Whether the store holds the content; an IOException tells that the store could not be read. */
    boolean exists( String md5 ) throws IOException;

    /** Reads the content; the caller closes the stream. */
    InputStream read( String md5 ) throws IOException;

    /** Stores the content under its digest (a content already stored is kept). */
    void write( String md5, InputStream content ) throws IOException;

    /** Visits every stored content (in no given order) until the visitor stops. */
    void accept( ILargeObjectVisitor visitor ) throws IOException;

    /** The number and size of the stored contents, counted now (contents added meanwhile may be missed). */
    IObjectSummary getObjectSummaryEstimate() throws IOException;

    /** Removes the content; removing a content that isn't stored does nothing. */
    void delete( String md5 ) throws IOException;

    /** The size of the stored content in bytes. */
    long getSize( String md5 ) throws IOException;

    /** When the content was first stored (milliseconds since 1970). */
    long getLastModified( String md5 ) throws IOException;
}
