/*
 * Finds, per ValidateBean class, the properties that have both a getter and a setter and whose
 * setter carries ValidateBean.Property, caches the sorted set in a shared concurrent map, and can
 * group the set by version-control system. Form text reaches a bean through set, which calls
 * convert and then invokes the setter by reflection. convert chooses, in order, the caller's
 * converter, plain pass-through for strings, an enum converter, URI parsing or strict standard
 * conversions. Every conversion or setter failure becomes a ValidateBeanConversionException whose
 * message names the property's label, so callers can show it to the user.
 */
package com.welvitro.beans;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;

/**
 * Reads the form-editable properties of ValidateBean classes and moves values between form text
 * and bean properties.
 */
public final class ValidateBeanUtils
{
    /** Standard conversions that fail on bad text instead of answering a default. */
    private static final ConvertUtilsBean STRICT_CONVERTERS = new ConvertUtilsBean();
    static
    {
        // register(throwException, defaultNull, defaultArraySize): the standard converters throw
        // ConversionException on text they can't parse, instead of answering a default such as 0.
        STRICT_CONVERTERS.register( true, false, 0 );
    }

    /**
     * Cache of the discovered property sets by bean class, shared by all threads; each value is an
     * unmodifiable sorted set.
     */
    private static final Map<Class<?>, Set<ValidateBeanProperty<ValidateBean>>> PROPERTIES =
        new ConcurrentHashMap<Class<?>, Set<ValidateBeanProperty<ValidateBean>>>();

    private ValidateBeanUtils()
    {
    }

    /**
     * The properties of the bean class whose setter carries ValidateBean.Property and that have a
     * getter too, sorted (see ValidateBeanProperty). The set is read-only.
     */
    public static Set<ValidateBeanProperty<ValidateBean>> getValidateBeanProperties( Class<? extends ValidateBean> beanClass )
    {
        // Checks and then computes without a lock: two threads may both introspect the same class,
        // and the later put replaces the set with an equal one, so callers get the same result
        // either way.
        Set<ValidateBeanProperty<ValidateBean>> properties = PROPERTIES.get( beanClass );
        if ( properties == null )
        {
            final Set<ValidateBeanProperty<ValidateBean>> found = new TreeSet<ValidateBeanProperty<ValidateBean>>();
            try
            {
                for ( PropertyDescriptor descriptor : Introspector.getBeanInfo( beanClass ).getPropertyDescriptors() )
                {
                    final Method setter = descriptor.getWriteMethod();
                    // Write-only and read-only properties are skipped, because get needs the
                    // getter and set needs the setter.
                    if ( setter == null || descriptor.getReadMethod() == null )
                        continue;
                    final ValidateBean.Property declaration = setter.getAnnotation( ValidateBean.Property.class );
                    if ( declaration != null )
                        found.add( new ValidateBeanProperty<ValidateBean>( descriptor, declaration ) );
                }
            }
            catch ( IntrospectionException e )
            {
                // Introspection failures become unchecked, so callers never handle
                // IntrospectionException.
                throw new IllegalArgumentException( "can't read the properties of " + beanClass.getName(), e );
            }
            properties = Collections.unmodifiableSet( found );
            PROPERTIES.put( beanClass, properties );
        }
        return properties;
    }

    /**
     * The properties of getValidateBeanProperties(beanClass) by the version-control system each
     * belongs to (its ValidateBean.ScmAffinity; a token no system has is left out). Systems with
     * no property have no entry; the map and its sets are new on each call.
     */
    public static Map<IScmSystem, Set<ValidateBeanProperty<ValidateBean>>> getValidateBeanPropertiesByScm( Class<? extends ValidateBean> beanClass )
    {
        final Map<IScmSystem, Set<ValidateBeanProperty<ValidateBean>>> result = new HashMap<IScmSystem, Set<ValidateBeanProperty<ValidateBean>>>();
        for ( ValidateBeanProperty<ValidateBean> property : getValidateBeanProperties( beanClass ) )
        {
            final ValidateBean.ScmAffinity affinity = property.beanProp.getWriteMethod().getAnnotation( ValidateBean.ScmAffinity.class );
            if ( affinity == null )
                continue;
            for ( String token : affinity.value() )
            {
                // A token that ScmUtils answers null for is skipped; a property that lists several
                // systems goes into the set of each one.
                final IScmSystem system = ScmUtils.getScmSystemFromToken( token );
                if ( system == null )
                    continue;
                Set<ValidateBeanProperty<ValidateBean>> properties = result.get( system );
                if ( properties == null )
                {
                    // A TreeSet keeps each system's set in the same label-then-token order as
                    // getValidateBeanProperties.
                    properties = new TreeSet<ValidateBeanProperty<ValidateBean>>();
                    result.put( system, properties );
                }
                properties.add( property );
            }
        }
        return result;
    }

    /** The property's current value in the bean. */
    public static Object get( ValidateBeanProperty<?> property, Object bean )
    {
        try
        {
            // Reflective call on the bean; a getter that throws ends up as the cause of the
            // IllegalStateException.
            return property.beanProp.getReadMethod().invoke( bean );
        }
        catch ( IllegalAccessException | InvocationTargetException e )
        {
            throw new IllegalStateException( "can't read " + property.token, e );
        }
    }

    /**
     * Sets the property from form text with the standard conversions (or, for an enum, the
     * converter registered for it with ConvertUtils, else an EnumConverter). Empty text sets
     * null; for a primitive property it is an error.
     */
    public static <B extends ValidateBean> void set( ValidateBeanProperty<B> property, String value, B bean )
        throws ValidateBeanConversionException
    {
        set( property, value, bean, null );
    }

    /** Like set(property, value, bean), converting with the given converter when it isn't null. */
    public static <B extends ValidateBean> void set( ValidateBeanProperty<B> property, String value, B bean, Converter converter )
        throws ValidateBeanConversionException
    {
        // The setter's declared type drives the conversion; a primitive type such as int stays
        // primitive here and is boxed only for the instance check in convert.
        final Class<?> type = property.beanProp.getPropertyType();
        final Object converted;
        try
        {
            converted = convert( type, value, converter );
        }
        catch ( ConversionException | IllegalArgumentException e )
        {
            // Example: text "abc" for an int property labelled Port gives the message Invalid
            // value for Port: "abc".
            throw new ValidateBeanConversionException( "Invalid value for " + property.label + ": \"" + value + "\"", e );
        }
        // Empty or blank text converts to null for every type except String, and a primitive
        // setter can't take null, so this is reported before the setter is invoked.
        if ( converted == null && type.isPrimitive() )
            throw new ValidateBeanConversionException( "A value is required for " + property.label, null );
        try
        {
            property.beanProp.getWriteMethod().invoke( bean, converted );
        }
        catch ( InvocationTargetException e )
        {
            // A setter that throws rejects the value, and its cause's message is shown: a setter
            // throwing "must be positive" gives "Invalid value for Port: must be positive".
            throw new ValidateBeanConversionException( "Invalid value for " + property.label + ": " + e.getCause().getMessage(), e.getCause() );
        }
        catch ( IllegalAccessException | IllegalArgumentException e )
        {
            throw new ValidateBeanConversionException( "Can't set " + property.label, e );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object convert( Class<?> type, String value, Converter converter )
    {
        // A converter from the caller takes precedence over every case below, including String
        // properties and empty text.
        if ( converter != null )
            return converter.convert( type, value );
        // Strings pass through untrimmed, and null or empty text stays exactly as given.
        if ( type == String.class )
            return value;
        if ( value == null || value.trim().isEmpty() )
            return null;
        if ( type.isEnum() )
        {
            Converter registered = ConvertUtils.lookup( type );
            if ( registered == null )
                registered = EnumConverter.create( (Class) type );
            return registered.convert( type, value );
        }
        if ( type == URI.class )
        {
            try
            {
                // The URI is parsed from the trimmed text, and a syntax error becomes a
                // ConversionException so that set reports it like any other bad value.
                return new URI( value.trim() );
            }
            catch ( URISyntaxException e )
            {
                throw new ConversionException( e.getMessage(), e );
            }
        }
        // Example: for an int property the text " 42 " is trimmed and becomes Integer 42, which
        // wrap(int.class) accepts; the text "4x" makes the strict converter throw.
        final Object converted = STRICT_CONVERTERS.convert( value.trim(), type );
        // A result that is not an instance of the property's boxed type, such as text answered
        // back for a type with no converter of its own, is rejected as a failed conversion.
        if ( converted != null && !wrap( type ).isInstance( converted ) )
            throw new ConversionException( "no conversion to " + type.getName() );
        return converted;
    }

    private static Class<?> wrap( Class<?> type )
    {
        // Reference types pass through unchanged, so that isInstance can test both kinds of
        // property; char is the only primitive left once the checks below fail.
        if ( !type.isPrimitive() )
            return type;
        if ( type == int.class ) return Integer.class;
        if ( type == long.class ) return Long.class;
        if ( type == boolean.class ) return Boolean.class;
        if ( type == double.class ) return Double.class;
        if ( type == float.class ) return Float.class;
        if ( type == short.class ) return Short.class;
        if ( type == byte.class ) return Byte.class;
        return Character.class;
    }
}
