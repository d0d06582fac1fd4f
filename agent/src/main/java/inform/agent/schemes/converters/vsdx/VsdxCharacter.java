/*
 * Raw strings of one Character row; VsdxShape keeps a list of them and finds rows by IX.
 */
package inform.agent.schemes.converters.vsdx;

/**
 * One row of a shape's Character section: the cell values as written in the file.
 */
public class VsdxCharacter {
    public String IX;
    public String Font, Size, Style, Color, Case, Strikethru, Pos, DoubleULine, DoubleStrikethrough, FontScale, ColorTrans;
}
