package com.welvitro.ccollab.datamodel.client.unversioned;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of {@link IUnversionedClientApi} whose result the browser may cache: the client
 * sends such a call as an HTTP GET with its arguments in the URL. Its parameters must be
 * primitives, strings or enums.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cache
{
}
