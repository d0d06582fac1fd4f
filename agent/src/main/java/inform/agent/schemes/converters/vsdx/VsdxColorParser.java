package inform.agent.schemes.converters.vsdx;

import inform.agent.web.utils.Color;

public class VsdxColorParser {

    /**
     * Converts an HSL color value to RGB.
     * Assumes h is contained in [0, 360] and s and l are contained [0, 1] and returns r, g, and b in the set [0, 255].
     *
     * @param hsl The HSL color value
     * @return The RGB representation
     */
    public static int[] hslToRgb(double[] hsl) {
        double h = hsl[0];
        double s = hsl[1];
        double l = hsl[2];

        // d is the chroma (0..1) and m is the channel floor (0..255). Each 60-degree hue sector
        // decides which channel gets d, which gets x, and which stays at m. Example: hsl (0, 1,
        // 0.5) gives d=1, m=0, x=0, so the result is (255, 0, 0).
        double d = s * (1 - Math.abs(2 * l - 1));
        double m = 255 * (l - d / 2);

        double x = d * (1 - Math.abs(((h / 60) % 2) - 1));
        double r, g, b;
        if (h < 60) {
            r = 255 * d + m;
            g = 255 * x + m;
            b = m;
        } else if (h >= 60 && h < 120) {
            r = 255 * x + m;
            g = 255 * d + m;
            b = m;
        } else if (h >= 120 && h < 180) {
            r = m;
            g = 255 * d + m;
            b = 255 * x + m;
        } else if (h >= 180 && h < 240) {
            r = m;
            g = 255 * x + m;
            b = 255 * d + m;
        } else if (h >= 240 && h < 300) {
            r = 255 * x + m;
            g = m;
            b = 255 * d + m;
        } else {
            r = 255 * d + m;
            g = m;
            b = 255 * x + m;
        }
        // The cast truncates, so channels round down.
        return new int[] {(int) r, (int) g, (int) b};
    }

    /**
     * Converts an RGB color value to HSL.
     * Assumes r, g, and b are contained in the set [0, 255] and returns h in the set [0, 360] and s and l in the set
     * [0, 1].
     *
     * @param rgb The RGB color values R, G and B
     * @return The HSL representation
     */
    public static double[] rgbToHsl(int[] rgb) {
        double r = rgb[0];
        double g = rgb[1];
        double b = rgb[2];

        double M = Math.max(r, g);
        M = Math.max(M, b);

        double m = Math.min(r, g);
        m = Math.min(m, b);

        // For (255, 0, 0): d=1 and L=255/510=0.5, so S=1. When L is exactly 0 or 1, S stays 0.
        double d = (M - m) / 255;

        double L = (M + m) / 510;
        double S = 0.0;
        if (L > 0.0 && L < 1.0) {
            S = d / (1 - Math.abs(2 * L - 1));
        }

        double H = 0.0;
        if (d != 0) {
            // Hue comes from an arccos formula that only covers 0..180. When blue exceeds green
            // the hue is mirrored. Example: (0, 0, 255) gives body=-0.5, acos=120, and then
            // 360-120=240.
            double body = (r - g / 2 - b / 2) / Math.sqrt(r * r + g * g + b * b - r * g - r * b - g * b);
            H = Math.toDegrees(Math.acos(body));
        }
        if (b > g) {
            H = 360 - H;
        }
        return new double[] {H, S, L};
    }

    public static double[] hexToHsl(String hex) {
        return rgbToHsl(Color.hexToRgb(hex));
    }

    /**
     * Accepts exactly six hex digits, with an optional leading "#". Any other length or character
     * gives false.
     */
    public static boolean isHex(String hex) {
        if (hex == null) {
            return false;
        }
        switch (hex.length()) {
            case 6:
                break;
            case 7:
                if (hex.charAt(0) != '#') {
                    return false;
                }
                hex = hex.substring(1);
                break;
            default:
                return false;
        }
        for (char s : hex.toCharArray()) {
            if ((s >= '0' && s <= '9') || (s >= 'A' && s <= 'F') || (s >= 'a' && s <= 'f')) {
                continue;
            }
            return false;
        }
        return true;
    }
}
