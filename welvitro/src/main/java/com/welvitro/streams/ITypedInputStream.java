/*
 * Pull-style reader of typed items that ends with null and can be used in try-with-resources.
 */
package com.welvitro.streams;

/**
 * Items read one at a time; close it when done.
 *
 * @param <T> the items
 */
public interface ITypedInputStream<T> extends AutoCloseable
{
    /** The next item, null after the last one. */
    T read();

    /**
     * Redeclared without a checked exception, so callers need no catch around close.
     */
    @Override
    void close();
}
