package com.welvitro.html.form;

/**
 * This interface marks input components that need to hook into the validation and storage
 * mechanism of the HTML form framework without relying on the classes of this package.
 */
public interface CustomFormInput
{
}
