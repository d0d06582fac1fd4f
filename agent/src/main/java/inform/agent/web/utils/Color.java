/*
 * Converts between hex colour text and three-channel arrays in both directions.
 */
package inform.agent.web.utils;

/**
 * Conversions between "#RRGGBB" strings and {r, g, b} arrays.
 */
public class Color {
    /**
     * Parses six hex digits, with or without a leading "#", into {r, g, b} (0..255 each).
     */
    public static int[] hexToRgb(String hex) {
        String s = hex.startsWith("#") ? hex.substring(1) : hex;
        if (s.length() != 6) {
            throw new IllegalArgumentException("Not a hex color: " + hex);
        }
        // The six hex digits are parsed as one int, so "#1A2B3C" gives 0x1A2B3C; a non-hex digit
        // raises NumberFormatException.
        int v = Integer.parseInt(s, 16);
        return new int[] {(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF};
    }

    /**
     * Formats {r, g, b} as "#RRGGBB" in upper case; channels are clamped to 0..255.
     */
    public static String rgbToHex(int[] rgb) {
        StringBuilder sb = new StringBuilder("#");
        for (int i = 0; i < 3; i++) {
            // Each channel is clamped, then printed as two upper-case digits: {300, -5, 16} gives
            // "#FF0010".
            sb.append(String.format("%02X", Math.max(0, Math.min(255, rgb[i]))));
        }
        return sb.toString();
    }
}
