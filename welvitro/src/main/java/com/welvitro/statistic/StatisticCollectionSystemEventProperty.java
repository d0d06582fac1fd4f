/*
 * Method-only annotation kept at runtime, so reflection can find the marked getters and read the
 * required name.
 */
package com.welvitro.statistic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of a usage-statistics event as one reported property; name is the label it is
 * reported under.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface StatisticCollectionSystemEventProperty
{
    String name();
}
