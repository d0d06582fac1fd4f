/*
 * Pairs a library primitive's fixed IDs with its drawing and with a list of parameters that starts
 * empty and is filled by the caller.
 */
package inform.agent.schemes;

import java.util.ArrayList;

/**
 * A library primitive: its drawing (a GraphicBlock) and its parameters.
 */
public class Primitive {
    public final double ID;
    public final double LibID;
    public BaseGraphic BG;
    public ArrayList<PrimParam> PrimParams = new ArrayList<>();

    public Primitive(double id, double libId, BaseGraphic bg) {
        ID = id;
        LibID = libId;
        BG = bg;
    }
}
