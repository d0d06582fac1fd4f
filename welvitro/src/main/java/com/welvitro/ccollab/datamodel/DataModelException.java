/*
 * Unchecked, so data model calls need not declare it; the cause may be null, as Comment passes.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The data model could not be read or written; the message says what failed.
 */
public class DataModelException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DataModelException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
