/*
 * Formats and parses ODG attribute strings. Formatting uses Locale.ROOT, so decimals always use a
 * dot.
 */
package inform.agent.schemes.converters.odg.content;

import java.awt.Color;
import java.util.Locale;

/**
 * Values of ODG style attributes: lengths ("0.5cm", with mm, in, pt and pc also read; the scheme
 * keeps millimetres, ODG is written in centimetres), percentages, and colours "#rrggbb".
 */
public class OdgUtils {

    /**
     * A length in millimetres written in centimetres: 5 gives "0.5cm".
     */
    public static String asStringWithCentimeter(double mm) {
        return String.format(Locale.ROOT, "%scm", stripZeros(mm / 10));
    }

    /**
     * A transparency (0 opaque .. 255 clear) as an opacity percentage: 0 gives "100%".
     */
    public static String asStringWithPercent(int transparent) {
        // Opacity is rounded to one decimal; transparency 64 gives 191/255 = 74.9%.
        return String.format(Locale.ROOT, "%s%%", stripZeros(Math.round(1000.0 * (255 - transparent) / 255) / 10.0));
    }

    public static String getColor(Color color) {
        // Written in lower-case hex; alpha is not written.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * "80%" gives 80.
     */
    public static double parsePercentValue(String value) {
        return Double.parseDouble(value.trim().replace("%", ""));
    }

    /**
     * A length in centimetres: "0.5cm", "5mm", "0.19685in", "14.17pt" and "1.18pc" all give 0.5.
     */
    public static double parseSizeValue(String value) {
        String v = value.trim();
        String[] units = {"cm", "mm", "in", "pt", "pc"};
        // Every unit has two letters, so cutting the last two characters leaves the number. A bare
        // number is taken as centimetres. Example: "5mm" gives 5 × 0.1 = 0.5.
        double[] toCm = {1, 0.1, 2.54, 2.54 / 72, 2.54 / 6};
        for (int i = 0; i < units.length; i++) {
            if (v.endsWith(units[i])) {
                return Double.parseDouble(v.substring(0, v.length() - 2)) * toCm[i];
            }
        }
        return Double.parseDouble(v);
    }

    private static String stripZeros(double value) {
        // Four decimals are formatted, then trailing zeros and a bare dot are removed: 0.5 becomes
        // "0.5" and 10 becomes "10".
        String s = String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
