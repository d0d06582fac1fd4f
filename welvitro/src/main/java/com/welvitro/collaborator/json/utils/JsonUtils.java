/*
 * Builds the JSON API's objects and a Jackson mapper around one interface-to-class table. create
 * instantiates the class that the table gives for a type. createObjectMapper registers every table
 * entry as an abstract type mapping, so a property declared as HasId, HasGuid or ReviewInfo is
 * read into its concrete class. The mapper and getDateFormat share the same UTC date pattern.
 */
package com.welvitro.collaborator.json.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfoImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Creates the JSON API's objects and the Jackson mapper that reads and writes them.
 */
public final class JsonUtils {
    /**
     * ISO 8601 with the offset, e.g. 2014-12-01T10:01:13-06:00; dates are written in UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * The interfaces that requests or objects are typed as, and the class that is created for each.
     */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new LinkedHashMap<>();

    static {
        // Lookup is by exact class, so a subtype of these interfaces is not mapped unless it gets
        // an entry of its own.
        IMPLEMENTATIONS.put(HasId.class, HasId.Value.class);
        IMPLEMENTATIONS.put(HasGuid.class, HasGuid.Value.class);
        IMPLEMENTATIONS.put(ReviewInfo.class, ReviewInfoImpl.class);
    }

    private JsonUtils() {
    }

    /**
     * A new, empty object of the given type (of its implementation for an interface).
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<? extends T> type) {
        // A type missing from the table is instantiated itself. A concrete class with a
        // no-argument constructor works, while an unmapped interface has no constructor and ends
        // in the IllegalArgumentException below.
        Class<?> implementation = IMPLEMENTATIONS.getOrDefault(type, type);
        try {
            return (T) implementation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + type.getName(), e);
        }
    }

    /**
     * A new format each time, since a DateFormat is not thread safe.
     */
    public static DateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // With a zero UTC offset the XXX field prints Z, so 2014-12-01T10:01:13-06:00 is written
        // as 2014-12-01T16:01:13Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Dates as {@link #getDateFormat()} strings, unknown properties ignored, and the interfaces above
     * read into their implementations.
     */
    public static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(getDateFormat());
        // Extra properties in incoming JSON are skipped rather than failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule("JsonInterfaces");
        for (Map.Entry<Class<?>, Class<?>> entry : IMPLEMENTATIONS.entrySet()) {
            addMapping(module, entry.getKey(), entry.getValue());
        }
        mapper.registerModule(module);
        return mapper;
    }

    @SuppressWarnings("unchecked")
    private static <T> void addMapping(SimpleModule module, Class<T> type, Class<?> implementation) {
        // The table's wildcard classes are cast to Class<? extends T> so that
        // addAbstractTypeMapping accepts each pair.
        module.addAbstractTypeMapping(type, (Class<? extends T>) implementation);
    }
}
