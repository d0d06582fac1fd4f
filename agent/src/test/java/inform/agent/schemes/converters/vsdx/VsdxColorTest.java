/*
 * Checks the colour helpers used when reading VSDX: HSL and RGB conversion in both directions, the
 * hex test, and how mergeColorWithStyles applies one colour modification to a base colour. merge()
 * builds a property set that holds a single modifier and returns the merged hex string.
 */
package inform.agent.schemes.converters.vsdx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VsdxColorTest {

    private static String merge(String color, String key, String value) {
        VsdxColorProperties p = new VsdxColorProperties();
        p.color = color;
        p.ColorModifications.put(key, value);
        return p.mergeColorWithStyles(p.color);
    }

    @Test
    void hslAndRgbConvertBothWays() {
        assertArrayEquals(new int[] {255, 0, 0}, VsdxColorParser.hslToRgb(new double[] {0, 1, 0.5}));
        assertArrayEquals(new int[] {0, 255, 0}, VsdxColorParser.hslToRgb(new double[] {120, 1, 0.5}));
        // Grey at lightness 0.5 gives 0.5 × 255 = 127.5 per channel, truncated to 127.
        assertArrayEquals(new int[] {127, 127, 127}, VsdxColorParser.hslToRgb(new double[] {0, 0, 0.5}));
        // blue lies in the mirrored half of the hue circle
        assertArrayEquals(new double[] {240, 1, 0.5}, VsdxColorParser.hexToHsl("#0000FF"), 1e-9);
        assertArrayEquals(new double[] {120, 1, 0.5}, VsdxColorParser.hexToHsl("00ff00"), 1e-9);
        assertArrayEquals(new double[] {60, 1, 0.5}, VsdxColorParser.rgbToHsl(new int[] {255, 255, 0}), 1e-9);
        // l of exactly 0 or 1 keeps s at 0
        assertArrayEquals(new double[] {0, 0, 1}, VsdxColorParser.hexToHsl("#FFFFFF"), 1e-9);
    }

    @Test
    void isHexAcceptsSixDigitsWithOptionalHash() {
        assertTrue(VsdxColorParser.isHex("#1A2b3C"));
        assertTrue(VsdxColorParser.isHex("1A2b3C"));
        assertFalse(VsdxColorParser.isHex(null));
        // Exactly six hex digits are needed; five or seven fail, with or without the hash.
        assertFalse(VsdxColorParser.isHex("#12345"));
        assertFalse(VsdxColorParser.isHex("x12345"));
        assertFalse(VsdxColorParser.isHex("12345G"));
        assertFalse(VsdxColorParser.isHex("#1234567"));
    }

    @Test
    void modifiersChangeTheBaseColor() {
        // Modifier values are in thousandths of a percent, so 50000 is 50 %.
        assertEquals("#BFBFBF", merge("#000000", "tint", "50000"));
        assertEquals("#BF6000", merge("#FF8000", "shade", "50000"));
        // Red has lightness 0.5, and halving it gives 0.25. The top channel is then 0.5 × 255 =
        // 127.5, written as 7F.
        assertEquals("#7F0000", merge("#FF0000", "lumMod", "50000"));
        // Halving saturation to 0.5 at lightness 0.5 puts the channels at 0.75 and 0.25, that is
        // 191 (BF) and 63 (3F).
        assertEquals("#BF3F3F", merge("#FF0000", "satMod", "50000"));
        // a lightness pushed past 1 is capped at 255 per channel
        assertEquals("#FFFFFF", merge("#808080", "lumMod", "300000"));
        // unknown modifiers leave the color as it is
        assertEquals("#123456", merge("#123456", "alpha", "50000"));
    }
}
