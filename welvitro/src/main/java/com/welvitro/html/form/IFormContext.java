package com.welvitro.html.form;

/**
 * Defines what forms need to provide to input validators when checking their values.
 */
public interface IFormContext
{
}
