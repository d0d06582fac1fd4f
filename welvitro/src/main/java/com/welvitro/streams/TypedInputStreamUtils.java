/*
 * Static helper, never instantiated, that drives a visitor over a typed stream and closes the
 * stream afterwards.
 */
package com.welvitro.streams;

/**
 * Reading typed streams.
 */
public final class TypedInputStreamUtils
{
    private TypedInputStreamUtils()
    {
    }

    /**
     * Hands the visitor the stream's items until it returns false or the stream ends, and closes
     * the stream in any case, also when the visitor throws.
     */
    public static <T> void visitAndCloseAlways( ITypedInputStream<T> stream, IStreamVisitor<? super T> visitor )
    {
        try
        {
            T item;
            // Stops at the first null, so the visitor is never handed a null item.
            while ( ( item = stream.read() ) != null )
            {
                if ( !visitor.accept( item ) )
                    break;
            }
        }
        finally
        {
            // Runs also after a break or an exception from read or accept; an exception thrown by
            // close then replaces the earlier one.
            stream.close();
        }
    }
}
