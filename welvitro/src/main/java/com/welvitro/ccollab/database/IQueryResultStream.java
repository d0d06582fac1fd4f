/*
 * A forward-only cursor over query rows: call read until it gives null, then close it, which
 * try-with-resources can do.
 */
package com.welvitro.ccollab.database;

/**
 * The rows of a query, read one at a time; close it when done.
 */
public interface IQueryResultStream extends AutoCloseable
{
    /**
     * The names of the columns, one for each value in the arrays read returns.
     */
    String[] getColumnNames();

    /** The next row's values, null after the last row. */
    Object[] read();

    /**
     * Declared again without a checked exception so callers need not catch Exception.
     */
    @Override
    void close();
}
