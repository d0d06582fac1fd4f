package com.welvitro.collaborator.json.services;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that may be called without an authenticated user. The JSON command
 * handler skips its authentication check for such a method, and the web client's generated server
 * API does not log in before calling it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoAuthRequired
{
}
