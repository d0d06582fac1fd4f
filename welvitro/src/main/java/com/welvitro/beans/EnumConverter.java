/*
 * A Commons BeanUtils Converter made per enum type through create. convert passes null and real
 * constants straight through; otherwise it matches the trimmed text in three passes, and the first
 * match wins.
 */
package com.welvitro.beans;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts form text to a constant of one enum: by name, else by toString (the text a select
 * list shows), else by name ignoring case. Empty text gives null.
 */
public final class EnumConverter<E extends Enum<E>> implements Converter
{
    private final Class<E> enumType;

    private EnumConverter( Class<E> enumType )
    {
        this.enumType = enumType;
    }

    public static <E extends Enum<E>> EnumConverter<E> create( Class<E> enumType )
    {
        return new EnumConverter<E>( enumType );
    }

    @Override
    public <T> T convert( Class<T> type, Object value )
    {
        // type must be able to hold E, or type.cast throws ClassCastException.
        if ( value == null || enumType.isInstance( value ) )
            return type.cast( value );
        // Trimming comes first, so " SERVER " matches SERVER and whitespace-only text counts as
        // empty.
        final String text = value.toString().trim();
        if ( text.isEmpty() )
            return null;
        final E[] constants = enumType.getEnumConstants();
        for ( E constant : constants )
            if ( constant.name().equals( text ) )
                return type.cast( constant );
        for ( E constant : constants )
            if ( text.equals( constant.toString() ) )
                return type.cast( constant );
        // Example with ClientAffinity.Client: "server" fails the exact name and the default
        // toString, then matches SERVER in this pass.
        for ( E constant : constants )
            if ( constant.name().equalsIgnoreCase( text ) )
                return type.cast( constant );
        throw new ConversionException( "\"" + text + "\" is not one of the choices of " + enumType.getSimpleName() );
    }
}
