package com.welvitro.html.form;

/**
 * Implements a validation rule for a field. These objects can be
 * used to implement custom validation. They return an error message
 * if the value cannot be validated.
 */
public interface IInputValidator
{
    /**
     * Receives the field's string value; the returned text is the error message for a value
     * failing the rule.
     */
    String validate( String value );
}
