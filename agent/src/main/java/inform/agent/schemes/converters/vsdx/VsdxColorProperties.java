/*
 * Applies the color modifiers collected in ColorModifications to a hex color and returns the
 * result as hex. Each modifier value is scaled down by 100000 before use.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.web.utils.Color;

import java.util.HashMap;
import java.util.Map;

public class VsdxColorProperties {
    String color;
    Map<String, String> ColorModifications = new HashMap<>();

    /**
     * Modifiers are applied in HashMap iteration order, not insertion order. A value that is not
     * numeric makes Double.parseDouble throw NumberFormatException.
     */
    public String mergeColorWithStyles(String color) {
        int[] rgb = Color.hexToRgb(color);
        double[] hsl;

        double val;
        for (Map.Entry<String, String> style : ColorModifications.entrySet()) {
            switch (style.getKey()) {
                case "tint":
                    val = Double.parseDouble(style.getValue());
                    // The scaled value is also halved. For tint=50000, val becomes 0.25, and a
                    // channel of 200 becomes 200*0.25 + 255*0.75 = 241 after truncation.
                    val = (val / 100000) / 2;
                    for (int i = 0; i < 3; i++) {
                        rgb[i] = (int) ((rgb[i] * val) + (255 * (1 - val)));
                    }
                    break;
                case "shade":
                    val = Double.parseDouble(style.getValue());
                    val = val / 100000;
                    for (int i = 0; i < 3; i++) {
                        // For shade=50000, val is 0.5, and a channel of 200 becomes 200*1.5/2 =
                        // 150.
                        rgb[i] = (int) ((rgb[i] * (1 + val)) / 2);
                    }
                    break;
                case "lumMod":
                    val = Double.parseDouble(style.getValue());
                    val = val / 100000;
                    hsl = VsdxColorParser.rgbToHsl(rgb);
                    // Lightness is multiplied in HSL space and converted back. Channels are then
                    // capped at 255, because a scaled lightness above 1 can push them over that
                    // value.
                    hsl[2] = hsl[2] * val;
                    rgb = VsdxColorParser.hslToRgb(hsl);
                    for (int i = 0; i < 3; i++) {
                        rgb[i] = Math.min(255, rgb[i]);
                    }
                    break;
                case "satMod":
                    val = Double.parseDouble(style.getValue());
                    val = val / 100000;
                    hsl = VsdxColorParser.rgbToHsl(rgb);
                    hsl[1] = hsl[1] * val;
                    rgb = VsdxColorParser.hslToRgb(hsl);
                    for (int i = 0; i < 3; i++) {
                        rgb[i] = Math.min(255, rgb[i]);
                    }
                    break;
                default:
                    break;
            }
        }
        return Color.rgbToHex(rgb);
    }
}
