/*
 * Turns a browser key event into a KeyShortCutType by encoding the modifier state and key code as
 * a string and looking that string up in a fixed table. getInputKeyString picks one modifier
 * prefix by precedence and appends the decimal key code. getPressedShortCutType returns null for
 * any combination the table lacks. All state is static and is set once when the class loads.
 */
package com.welvitro.ccollab.webclient.shortcut;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * The util class to get the {@link KeyShortCutType} pressed from the key event input
 */
public class KeyShortCuts {

    /**
     * A null platform becomes an empty string, so the "mac" check below is false and alt handling
     * stays active.
     */
    private static String platform = Window.Navigator.getPlatform() != null ? Window.Navigator.getPlatform().toLowerCase() : "";

    // markers for which combos are pressed
    public static final String HAS_CTRL_KEY_WITH = "HAS_CTRL_KEY_WITH:";
    /**
     * The ctrl and shift markers are stacked in that order, while the alt and no-ctrl markers
     * always stand alone in front of the code.
     */
    public static final String HAS_NO_CTRL_KEY_WITH = "HAS_NO_CTRL_KEY_WITH:";
    public static final String HAS_SHIFT_KEY_WITH = "HAS_SHIFT_KEY_WITH:";
    public static final String HAS_ALT_KEY_WITH = "HAS_ALT_KEY_WITH:";

    private static final int F7_KEYCODE = 118;
    private static final int F8_KEYCODE = 119;
    private static final int NEXT_LOCATION_KEYCODE = 190;
    private static final int PREV_LOCATION_KEYCODE = 188;
    private static final int NEXT_FILE_KEYCODE = 221;
    private static final int PREV_FILE_KEYCODE = 219;
    private static final int CREATE_COMMENT_DEFECT_KEYCODE = 222;
    private static final int PAGE_DOWN_KEYCODE = 34;
    private static final int PAGE_UP_KEYCODE = 33;
    private static final int HOME_KEYCODE = 36;
    private static final int END_KEYCODE = 35;
    private static final int ALT_P_KEYCODE = 80;
    private static final int ALT_Z_KEYCODE = 90;
    private static final int ALT_L_KEYCODE = 76;

    /**
     * Both a ctrl combination and a bare F-key lead to NEXT_LOCATION and PREV_LOCATION, while Home
     * and End match only with ctrl.
     */
    private static final Map<String, KeyShortCutType> KEY_SHORT_CUT_MAP = new HashMap<String, KeyShortCutType>() {
        {
            put(HAS_CTRL_KEY_WITH + NEXT_LOCATION_KEYCODE, KeyShortCutType.NEXT_LOCATION);
            put(HAS_CTRL_KEY_WITH + PREV_LOCATION_KEYCODE, KeyShortCutType.PREV_LOCATION);
            put(HAS_CTRL_KEY_WITH + HAS_SHIFT_KEY_WITH + NEXT_LOCATION_KEYCODE, KeyShortCutType.NEXT_LINE);
            put(HAS_CTRL_KEY_WITH + HAS_SHIFT_KEY_WITH + PREV_LOCATION_KEYCODE, KeyShortCutType.PREV_LINE);
            put(HAS_CTRL_KEY_WITH + CREATE_COMMENT_DEFECT_KEYCODE, KeyShortCutType.CREATE_COMMENT);
            put(HAS_CTRL_KEY_WITH + HAS_SHIFT_KEY_WITH + CREATE_COMMENT_DEFECT_KEYCODE, KeyShortCutType.CREATE_DEFECT);
            put(HAS_CTRL_KEY_WITH + NEXT_FILE_KEYCODE, KeyShortCutType.NEXT_FILE);
            put(HAS_CTRL_KEY_WITH + PREV_FILE_KEYCODE, KeyShortCutType.PREV_FILE);
            put(HAS_NO_CTRL_KEY_WITH + F8_KEYCODE, KeyShortCutType.NEXT_LOCATION);
            put(HAS_NO_CTRL_KEY_WITH + F7_KEYCODE, KeyShortCutType.PREV_LOCATION);
            put(HAS_NO_CTRL_KEY_WITH + PAGE_DOWN_KEYCODE, KeyShortCutType.PAGE_DOWN);
            put(HAS_NO_CTRL_KEY_WITH + PAGE_UP_KEYCODE, KeyShortCutType.PAGE_UP);
            put(HAS_CTRL_KEY_WITH + HOME_KEYCODE, KeyShortCutType.FIRST_PAGE);
            put(HAS_CTRL_KEY_WITH + END_KEYCODE, KeyShortCutType.LAST_PAGE);
            put(HAS_ALT_KEY_WITH + ALT_P_KEYCODE, KeyShortCutType.PUSHPIN_ON);
            put(HAS_ALT_KEY_WITH + ALT_L_KEYCODE, KeyShortCutType.LOCK_ON);
            put(HAS_ALT_KEY_WITH + ALT_Z_KEYCODE, KeyShortCutType.ZOOM_PAN_ON);
        }
    };

    /**
     * Get the {@link KeyShortCutType} for the key events
     *
     * @param event A native event, the event sent from Webclient
     * @return The {@link KeyShortCutType} corresponding to the native event input, If there is no
     * corresponding {@link KeyShortCutType} for a specified event, it will return <code>null</code>
     */
    public static KeyShortCutType getPressedShortCutType(NativeEvent event) {
        // For example, ctrl+shift with key code 222 yields
        // "HAS_CTRL_KEY_WITH:HAS_SHIFT_KEY_WITH:222", which maps to CREATE_DEFECT. Ctrl+shift with
        // 36 has no entry, so the result is null.
        return KEY_SHORT_CUT_MAP
                .get(getInputKeyString(event.getCtrlKey(), event.getShiftKey(), event.getAltKey(), event.getKeyCode()));
    }

    private static String getInputKeyString(boolean hasCtrlKey, boolean hasShiftKey, boolean hasAltKey, int keyInput) {
        // Alt on a non-mac platform takes precedence and drops ctrl and shift. Otherwise, when
        // ctrl is absent, shift is ignored, so shift+F8 still gives NEXT_LOCATION. Where the
        // platform contains "mac", alt is ignored, so alt with 80 and no ctrl forms a no-ctrl key
        // the table lacks.
        if (hasAltKey && !platform.contains("mac")) {
            return HAS_ALT_KEY_WITH + keyInput;
        } else if (!hasCtrlKey) {
            return HAS_NO_CTRL_KEY_WITH + keyInput;
        } else if (hasShiftKey) {
            return HAS_CTRL_KEY_WITH + HAS_SHIFT_KEY_WITH + keyInput;
        }
        return HAS_CTRL_KEY_WITH + keyInput;
    }
}
