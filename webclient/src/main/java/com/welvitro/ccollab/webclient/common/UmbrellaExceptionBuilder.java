package com.welvitro.ccollab.webclient.common;

import com.google.common.collect.Sets;
import com.google.web.bindery.event.shared.UmbrellaException;
import com.welvitro.util.ToStringBuilder;

import java.util.Set;

/**
 * A utility class used to collect many exceptions.
 */
public class UmbrellaExceptionBuilder
{
    /**
     * Created on first add(), so null means nothing was collected; isEmpty() relies on this. As a
     * set, the same throwable added twice is kept once.
     */
    private Set<Throwable> throwables;

    /**
     * Adds a throwable which will subsequently be thrown by {@link #throwIfNotEmpty()}. If it is the only exception, it
     * will be rethrown directly.
     * @param aThrowable the exception to add
     */
    public void add(Throwable aThrowable)
    {
        if (throwables == null)
            throwables = Sets.newHashSetWithExpectedSize(1);
        throwables.add(aThrowable);
    }

    /**
     * Executes a runnable, and if it throws an exception, it is added to the set of exceptions.
     * @param aRunnable The runnable to execute
     */
    public void tryCatch(Runnable aRunnable)
    {
        try {
            aRunnable.run();
        }
        catch (Throwable t) {
            add(t);
        }
    }

    /**
     * Throws the exception or set of exceptions if the set of exceptions is not empty.
     */
    public void throwIfNotEmpty()
    {
        // The set is never cleared, so calling this again rethrows the same exceptions.
        if (throwables == null)
            return;
        // A single exception is thrown unchecked. Errors and RuntimeExceptions are thrown as they
        // are; checked ones are wrapped in a RuntimeException.
        if (throwables.size() == 1) {
            Throwable throwable = throwables.iterator().next();
            if (throwable instanceof Error)
                throw (Error) throwable;
            if (throwable instanceof RuntimeException)
                throw (RuntimeException) throwable;
            throw new RuntimeException(throwable);
        }
        // Two or more exceptions are thrown together in one UmbrellaException.
        throw new UmbrellaException(throwables);
    }

    public boolean isEmpty()
    {
        return throwables == null;
    }

    @Override
    public String toString()
    {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("tbls", throwables);
        return toStringBuilder.toString();
    }
}
