package com.welvitro.html.form;

/**
 * Implemented by inputs that accept multiple submitted values.
 */
public interface IInputMultiValued
{
    /**
     * Receives every submitted value for the field name, for inputs such as checkboxes whose name
     * may be posted several times.
     */
    void setValueArray( String[] values );
}
