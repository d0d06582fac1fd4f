/*
 * Supplies the three UTF-8 byte order mark bytes to write ahead of encoded text.
 */
package com.welvitro.util;

/**
 * Unicode helpers.
 */
public final class UnicodeUtils
{
    private UnicodeUtils()
    {
    }

    /** The byte order mark of UTF-8, which tells programs such as spreadsheets the file's encoding. */
    public static byte[] getBomUtf8()
    {
        // A new array is made on every call, so a caller may change it freely.
        return new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
    }
}
