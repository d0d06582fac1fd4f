/*
 * Holds one parameter's name, value, label, allowed values and types as an immutable row, set once
 * by the constructor and read through getters.
 */
package inform.agent.schemes;

import java.util.List;

/**
 * A parameter of a primitive or an insert, as a shape data row: name, value, label, the list of
 * allowed values, and the row's type (0 string, 1 fixed list, 2 number, ...) and value unit.
 */
public class PrimParam {
    private final String name;
    private final String value;
    private final String caption;
    private final List<String> dict;
    private final int visioParamType;
    private final String visioValueType;

    public PrimParam(String name, String value, String caption, List<String> dict, int visioParamType, String visioValueType) {
        this.name = name;
        this.value = value;
        this.caption = caption;
        // The list is kept as passed, not copied, so later changes the caller makes to it show
        // through getDict.
        this.dict = dict;
        this.visioParamType = visioParamType;
        this.visioValueType = visioValueType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Returns the stored list itself; a null dict stays null.
     */
    public List<String> getDict() {
        return dict;
    }

    public int getVisioParamType() {
        return visioParamType;
    }

    public String getVisioValueType() {
        return visioValueType;
    }
}
