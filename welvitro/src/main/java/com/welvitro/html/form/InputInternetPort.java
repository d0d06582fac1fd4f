/*
 * Integer field limited to 2 through 65535, which also sizes the field to fit five digits.
 */
package com.welvitro.html.form;

public class InputInternetPort extends InputInteger
{
    public InputInternetPort()
    {
        setMinValue(2);
        setMaxValue(65535);
    }
}
