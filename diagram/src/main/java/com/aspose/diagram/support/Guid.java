/*
 * Immutable 16-byte identifier that only formats itself as text. Its bytes are checked and copied
 * on construction.
 */
package com.aspose.diagram.support;

/**
 * A 128-bit identifier in the layout of Windows GUIDs: the first three fields are stored little
 * endian, the last eight bytes as they stand.
 */
public class Guid {

    private final byte[] bytes;

    public Guid(byte[] bytes) {
        if (bytes.length != 16) {
            throw new IllegalArgumentException("A GUID has 16 bytes, not " + bytes.length + ".");
        }
        // The copy keeps later changes to the caller's array out of this identifier.
        this.bytes = bytes.clone();
    }

    /**
     * The text in the given form: "N" 32 digits, "D" with hyphens, "B" in braces, "P" in
     * parentheses.
     */
    public String format(String form) {
        StringBuilder sb = new StringBuilder(38);
        // Reverses the first 4 bytes, then the next 2, then the next 2 (the little-endian fields),
        // and leaves the last eight as stored.
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        // Only "N" drops hyphens, and only "B" and "P" add wrapping, so any other form, null
        // included, prints like "D".
        boolean hyphens = !"N".equalsIgnoreCase(form);
        for (int i = 0; i < 16; i++) {
            if (hyphens && (i == 4 || i == 6 || i == 8 || i == 10)) {
                sb.append('-');
            }
            // Example: bytes 00 to 0F in "D" form give 03020100-0504-0706-0809-0a0b0c0d0e0f, with
            // lowercase hex.
            sb.append(String.format("%02x", bytes[order[i]] & 0xFF));
        }
        if ("B".equalsIgnoreCase(form)) {
            return "{" + sb + "}";
        }
        if ("P".equalsIgnoreCase(form)) {
            return "(" + sb + ")";
        }
        return sb.toString();
    }
}
