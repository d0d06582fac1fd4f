/*
 * Keeps the input stream and the last detected format. setInput must come before check, and
 * getFormat and getFormatName report what the last check found.
 */
package inform.agent.web.utils;

import java.io.ByteArrayInputStream;

/**
 * Recognises an image file by its first bytes: JPEG (format 0), GIF (1), PNG (2) or BMP (3).
 */
public class ImageInfo {
    private static final String[] FORMAT_NAMES = {"JPEG", "GIF", "PNG", "BMP"};

    private ByteArrayInputStream input;
    /**
     * -1 until check recognises a format, and reset to -1 at the start of every check.
     */
    private int format = -1;

    public void setInput(ByteArrayInputStream input) {
        this.input = input;
    }

    /**
     * Reads the start of the input; true when the format is one of the four.
     */
    public boolean check() {
        byte[] h = new byte[8];
        // Reads at most eight bytes and moves the stream past them; at the end of the stream n is
        // -1 and no test matches.
        int n = input.read(h, 0, h.length);
        format = -1;
        if (n >= 3 && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF) {
            format = 0;
        } else if (n >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8') {
            format = 1;
        } else if (n >= 8 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G'
                && h[4] == 0x0D && h[5] == 0x0A && h[6] == 0x1A && h[7] == 0x0A) {
            format = 2;
        } else if (n >= 2 && h[0] == 'B' && h[1] == 'M') {
            format = 3;
        }
        return format >= 0;
    }

    public int getFormat() {
        return format;
    }

    public String getFormatName() {
        return format < 0 ? null : FORMAT_NAMES[format];
    }
}
