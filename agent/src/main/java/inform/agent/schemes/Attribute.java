/*
 * Extends a text paragraph with the Inscribe flag and an engine reference that is used to fit the
 * text into its block. getText joins the lines' texts. setInscribeExt asks the engine for the
 * block's bounds and then resizes or recentres the attribute. The stored form adds tag 171 for the
 * flag to the paragraph's tags.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A text attribute of a block or an insert. An inscribed attribute is fitted into the box of
 * the block it belongs to.
 */
public class Attribute extends Paragraph {
    public boolean Inscribe;

    /**
     * Must be set before setInscribeExt, which calls it directly.
     */
    private SchemeEngine engine;

    public SchemeEngine getEngine() {
        return engine;
    }

    public void setEngine(SchemeEngine engine) {
        this.engine = engine;
    }

    /**
     * The text of all lines, one line after another, separated by line breaks.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Lines.size(); i++) {
            if (i > 0) {
                text.append('\n');
            }
            RectTextLine line = Lines.get(i);
            // A line's own Text is used only when the line has no parts. Otherwise the parts'
            // texts are joined with nothing between them.
            if (line.Parts.isEmpty()) {
                text.append(line.Text);
            }
            for (RectTextLine.PartTextLine part : line.Parts) {
                text.append(part.text);
            }
        }
        return text.toString();
    }

    public boolean invisible() {
        return Hidden;
    }

    /**
     * Fits the attribute into the bounds of the block, as the engine computes them: the width
     * and/or the height take the block's size, and unless keepOrigin the origin moves to the
     * block's centre.
     */
    public void setInscribeExt(GraphicBlock block, boolean byWidth, boolean byHeight, boolean keepOrigin) {
        // The bounds are computed first so that MinPt and MaxPt are current before they are read.
        engine.calcBlockBounds(block);
        if (byWidth) {
            // For example, a block from 10 to 50 on X gives SideX 40 and, without keepOrigin, OrgX
            // 30.
            SideX = block.MaxPtX - block.MinPtX;
        }
        if (byHeight) {
            SideY = block.MaxPtY - block.MinPtY;
        }
        if (!keepOrigin) {
            OrgX = (block.MinPtX + block.MaxPtX) / 2;
            OrgY = (block.MinPtY + block.MaxPtY) / 2;
        }
    }

    @Override
    public int shapeType() {
        return 215;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        // Tag 171 is handled here, and every other tag goes up the chain.
        if (tag == 171) {
            Inscribe = reader.getBoolean();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        // The paragraph's tags come first and 171 last. 171 is always written, even when the flag
        // is false.
        super.writeTags(writer);
        writer.putBool(171, Inscribe);
    }
}
