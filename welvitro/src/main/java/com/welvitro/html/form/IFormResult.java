/*
 * Outcome of a form operation: a success flag plus error, warning and message texts.
 */
package com.welvitro.html.form;

public interface IFormResult
{
    public boolean isSuccessful();
    public String[] getErrors();
    public String[] getWarnings();
    public String[] getMessages();
}
