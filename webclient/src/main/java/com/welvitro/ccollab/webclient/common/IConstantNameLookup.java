/*
 * Declares a reverse lookup from a constant's value to its field name, by int or by String. Each
 * form has a variant that falls back to a given default. The annotation on a sub-interface picks
 * the class whose constants are searched.
 */
package com.welvitro.ccollab.webclient.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the name of a public static final int or String constant of the class named by
 * {@link ConstantClass}, from its value. Sub-interfaces are created with GWT.create; the
 * ConstantNameLookupGenerator writes their implementation at compile time.
 */
public interface IConstantNameLookup
{
	/**
	 * @return the constant's field name, or null when no constant (or more than one) has the value
	 */
	String getConstantName(int constantValue);

	/**
	 * @return the constant's field name, or defaultName where {@link #getConstantName(int)} gives null
	 */
	String getConstantName(int constantValue, String defaultName);

	/**
	 * The String counterpart of getConstantName(int).
	 */
	String getConstantName(String constantValue);

	String getConstantName(String constantValue, String defaultName);

	/**
	 * The class whose constants a lookup interface names.
	 */
	@Documented
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface ConstantClass
	{
		Class<?> value();
	}
}
