/*
 * Reads and writes the tagged binary form of a non-visual component with four settings: an integer
 * under tag 40 and three flags under tags 41 to 43. Loading stops at a zero tag and passes unknown
 * tags to the base class. Storing fills header slots 0, 1 and 6, then writes all four properties
 * in an order that differs from the tag order. The order does no harm because loading dispatches
 * by tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSpellCheckComponent extends NonVisualComponent
{

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 40:
                    letterHighlight.loadTaggedContent(in);
                    break;
                case 41:
                    doNotHighlightDigit.loadTaggedContent(in);
                    break;
                case 42:
                    wordScope.loadTaggedContent(in);
                    break;
                case 43:
                    spelling.loadTaggedContent(in);
                    break;

                // ---------- унаследованные поля

                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // Here type is the inherited field, since this class declares none of its own.
        header[0] = type.value;
        header[1] = id.value;
        header[6] = options;

        letterHighlight.storeTaggedContentAs(40, out);
        wordScope.storeTaggedContentAs(42, out);
        spelling.storeTaggedContentAs(43, out);
        doNotHighlightDigit.storeTaggedContentAs(41, out);
    }

    protected final DPropertyInt letterHighlight = new DPropertyInt(this, "letterHighlight", 32770);
    /**
     * Unlike its siblings, this flag gets an explicit false as an extra constructor argument.
     */
    protected final DPropertyBool doNotHighlightDigit = new DPropertyBool(this, "doNotHighlightDigit", 4098, false);
    protected final DPropertyBool wordScope = new DPropertyBool(this, "wordScope", 4098);
    protected final DPropertyBool spelling = new DPropertyBool(this, "spelling", 4098);

    public DSpellCheckComponent(int id, int options)
    {
        super(10, id, options);
    }

}
