package com.welvitro.streams;

/**
 * Is handed the items of a stream in turn.
 *
 * @param <T> the items
 */
public interface IStreamVisitor<T>
{
    /** Takes the item; false stops the reading. */
    boolean accept( T item );
}
