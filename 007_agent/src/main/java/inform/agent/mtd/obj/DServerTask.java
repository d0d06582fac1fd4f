package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Server task component; it passes component type 9 to the base class.
 */
public class DServerTask extends NonVisualComponent {
    public DServerTask(int guid, int objectMask) {
        super(9, guid, objectMask);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int type;

        while ((type = in.getNextTag()) != 0) {
            switch (type) {
                case 41:     taskMode.loadTaggedContent(in);     break;
                case 43:       closeMode.loadTaggedContent(in);    break;

                case 40:
                    // Tag 40 is an empty marker followed by tag 151, which holds the node
                    // reference. If the next tag is not 151, it is consumed and lost.
                    if (in.next() && in.getCurrentTag() == 151) nodeRef.loadTaggedContent(in);
                    break;

                case 42:         launchParams.loadTaggedContent(in.getSubStreamReader());    break;
                // Tag 45 has no payload, and its presence alone means true. Store writes it only
                // when the value is true.
                case 45:   dontAskParam.value = true;    break;

                case 44:         caption.value = in.getString();  break;
                case 46:       onComplete.loadTaggedContent(in); break;
                case 47:       onError.loadTaggedContent(in);   break;

                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);

        taskMode.storeTaggedContentAs(41, out);
        closeMode.storeTaggedContentAs(43, out);

        // Writes the 40 and 151 pair only for a non-default node reference, matching what loading
        // expects.
        if (!nodeRef.isDefault()) {
            out.putEmpty(40);
            nodeRef.storeTaggedContentAs(151, out);
        }

        if (dontAskParam.value) {
            out.putEmpty(45);
        }

        caption.storeTaggedContentAs(44, out);
        onComplete.storeTaggedContentAs(46, out);
        onError.storeTaggedContentAs(47, out);
        // Written last. Loading dispatches by tag, so this position is not required.
        launchParams.storeTaggedContentAs(42, out);
    }

    protected final DPropertyEnum taskMode = new DPropertyEnum(this, "taskMode", 32770,-1, SERVER_TASK_MODE);
    protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770,-1, SERVER_TASK_CLOSE_MODE);
    protected final DPropertyBool dontAskParam = new DPropertyBool(this, "dontAskParam", 4098);
    protected final DPropertyMetadataNode nodeRef = new DPropertyMetadataNode(this, "nodeRef", 2, 0.0);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097152);
    protected final DPropertyString onComplete = new DPropertyString(this, "onComplete", 524288);
    protected final DPropertyString onError = new DPropertyString(this, "onError", 524288);
    protected final DDmBinding launchParams = new DDmBinding(this, "launchParams");
}
