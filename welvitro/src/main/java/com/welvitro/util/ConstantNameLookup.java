/*
 * Builds, once in the constructor, a map from value to field name over the public static final int
 * fields of a class, inherited public ones included, and answers lookups from that map. Values
 * without a constant fall back to their decimal text.
 */
package com.welvitro.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Names the int constants of a class (public static final int fields), e.g. for the codes a
 * library reports in its warnings.
 */
public class ConstantNameLookup
{
    private final Map<Integer, String> names = new HashMap<Integer, String>();

    public ConstantNameLookup( Class<?> constants )
    {
        for ( Field field : constants.getFields() )
        {
            final int modifiers = field.getModifiers();
            // Only int fields count; long, Integer or String constants are skipped.
            if ( Modifier.isStatic( modifiers ) && Modifier.isFinal( modifiers ) && field.getType() == int.class )
            {
                try
                {
                    // A static field is read with a null instance. When two constants share a
                    // value, the one getFields returns first keeps it, and getFields has no fixed
                    // order.
                    names.putIfAbsent( field.getInt( null ), field.getName() );
                }
                catch ( IllegalAccessException e )
                {
                    throw new IllegalStateException( e );
                }
            }
        }
    }

    /** The name of the constant with the value, or the value itself when none has it. */
    public String getConstantName( int value )
    {
        final String name = names.get( value );
        // An unknown value 42 comes back as "42".
        return name != null ? name : Integer.toString( value );
    }
}
