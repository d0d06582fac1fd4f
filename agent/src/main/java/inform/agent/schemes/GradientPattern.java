/*
 * Maps each gradient fill to its integer brush code, which getValue returns.
 */
package inform.agent.schemes;

/**
 * The brush patterns that fill with a gradient between the fill colour and the background
 * colour (codes above 10000; the patterns up to 67 are hatches).
 */
public enum GradientPattern {
    /**
     * The codes run from 10001 to 10020 in declaration order, so ordinal() + 10001 equals
     * getValue(); no method here maps a code back to its constant.
     */
    LINEAR_0(10001), LINEAR_180(10002), LINEAR_90(10003), LINEAR_270(10004), LINEAR_135(10005),
    LINEAR_315(10006), LINEAR_225(10007), LINEAR_45(10008), RADIAL(10009), RECTANGULAR(10010),
    MIRROR_0(10011), MIRROR_0_INVERSE(10012), MIRROR_90(10013), MIRROR_90_INVERSE(10014),
    MIRROR_315(10015), MIRROR_315_INVERSE(10016), MIRROR_45(10017), MIRROR_45_INVERSE(10018),
    CENTER(10019), CENTER_INVERSE(10020);

    private final int value;

    GradientPattern(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
