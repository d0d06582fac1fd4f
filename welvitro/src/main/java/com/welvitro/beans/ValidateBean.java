/*
 * A marker interface plus four runtime annotations placed on setter methods. Because they are
 * retained at runtime, ValidateBeanUtils can read them to build forms and convert text. Property
 * carries the form data, while TextArea, ClientAffinity and ScmAffinity refine where and how a
 * property is edited.
 */
package com.welvitro.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A settings bean (e.g. an integration's or a version-control system's configuration) whose
 * properties are edited in generated forms. A property takes part when its setter carries
 * {@link Property}; ValidateBeanUtils reads the annotations and converts form text into property
 * values.
 */
public interface ValidateBean
{
    /**
     * Declares a bean property for the forms: its token (the input name), the label and help text
     * shown, and the rules of its input.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.METHOD )
    @interface Property
    {
        /**
         * Also the key under which ScmOptions stores the value. It must be unique within a bean,
         * since two equal tokens would overwrite each other in the stored text, and it must stay
         * unchanged for old text to load.
         */
        String token();

        String label();

        /** Help text, as HTML. */
        String description() default "";

        /**
         * ScmOptions raises this to 1000 for its URL properties.
         */
        int maxLength() default 255;

        boolean required() default false;

        boolean password() default false;

        /**
         * Marks an access token; the unmasking counts below apply to it as to passwords.
         */
        boolean authToken() default false;

        /** Undocumented properties are never shown in a form. */
        boolean undocumented() default false;

        /** For passwords and tokens: the characters shown unmasked at the start, -1 for none given. */
        int firstHiddenCharIndex() default -1;

        /** For passwords and tokens: the characters shown unmasked at the end, -1 for none given. */
        int lastHiddenCharIndex() default -1;
    }

    /** The property is edited in a text area of that many rows. */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.METHOD )
    @interface TextArea
    {
        int rows() default 5;
    }

    /**
     * The clients that edit the property; a property without this annotation is edited by all of
     * them.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.METHOD )
    @interface ClientAffinity
    {
        Client[] value();

        enum Client
        {
            /** The server's own admin pages. */
            SERVER,
            /** The client tools that run on the user's machine. */
            CLIENT
        }
    }

    /**
     * The version-control systems (by token) whose configuration the property belongs to; see
     * ValidateBeanUtils.getValidateBeanPropertiesByScm.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.METHOD )
    @interface ScmAffinity
    {
        /**
         * Tokens as ScmOptions uses them, such as "git" or "subversion"; the array lets one
         * property list several.
         */
        String[] value();
    }
}
