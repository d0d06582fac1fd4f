/*
 * Encoding hook that the recipe calls on each run of plain text between edits.
 */
package com.welvitro.text;

/**
 * Encodes plain text for the output it goes into (e.g. HTML element text).
 */
public interface ContentEncoder
{
    String encode( String content );
}
