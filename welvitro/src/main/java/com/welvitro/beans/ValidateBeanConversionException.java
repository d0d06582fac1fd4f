/*
 * Exception that carries a message for the user about a form value that could not be converted,
 * and keeps the underlying failure as its cause.
 */
package com.welvitro.beans;

/**
 * A form value could not be converted to its bean property; the message names the property and
 * the value and is shown to the user.
 */
public class ValidateBeanConversionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidateBeanConversionException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
