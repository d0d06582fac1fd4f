/*
 * Wraps one BaseGraphic as an entry of a scheme's lists and ID index.
 */
package inform.agent.schemes;

/**
 * An entry of a scheme's object table: the graphic object it stands for.
 */
public class SchemeObject {
    public final BaseGraphic BG;

    public SchemeObject(BaseGraphic bg) {
        BG = bg;
    }
}
