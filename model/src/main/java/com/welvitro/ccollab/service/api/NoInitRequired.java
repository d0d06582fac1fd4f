package com.welvitro.ccollab.service.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a service interface that may be called before the server (and the calling
 * user) are initialized; the server checks that they are before every other call. It must be on
 * the interface's method, since that is what a dynamic proxy sees.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoInitRequired
{
}
