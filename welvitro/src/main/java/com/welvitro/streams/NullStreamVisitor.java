/*
 * Visitor whose accept always returns true, so a visit runs to the end unless a subclass overrides
 * accept.
 */
package com.welvitro.streams;

/**
 * A visitor that reads every item and does nothing with it; subclasses do what they need in
 * accept.
 *
 * @param <T> the items
 */
public class NullStreamVisitor<T> implements IStreamVisitor<T>
{
    @Override
    public boolean accept( T item )
    {
        return true;
    }
}
