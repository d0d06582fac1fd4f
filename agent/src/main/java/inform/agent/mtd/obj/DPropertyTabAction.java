/*
 * Object property describing a tab action: an id plus caption, hint, and visible, enabled,
 * auto-check and checked flags. Storing writes the id under tag 52 and packs the rest into a
 * nested tagged block written raw under tag 202. Loading reads the tags 1 to 6 of such a block and
 * leaves the id to setActionId. Tags 3 and 6 are empty tags whose presence sets their flag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPropertyTabAction extends DObject
    {
    public DPropertyTabAction(DProperty object, String name, int propOptions)
        {
        super(object, name, propOptions);
        }
//-----------------------------------------------------------------------------

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
        {
        int tag;
        // Reads until tag 0; unknown tags are ignored by the switch.
        while ((tag = in.getNextTag()) != 0)
            {
            switch (tag)
                {
                case 1:
                    caption.loadTaggedContent(in);
                    break;
                case 2:
                    hint.loadTaggedContent(in);
                    break;
                case 3:
                    // Presence of the empty tag sets the flag, and there is no payload to read.
                    actionAutoCheck.value = true;
                    break;
                case 4:
                    actionVisible.loadTaggedContent(in);
                    break;
                case 5:
                    actionEnabled.loadTaggedContent(in);
                    break;
                case 6:
                    actionChecked.value = true;
                    break;
                }
            }
        }
//-----------------------------------------------------------------------------

        public void setActionId(int actionId)
            {
            this.actionId.value = actionId;
            }

//-----------------------------------------------------------------------------

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
            {
            // Nothing is written, not even the id, when every storable property is default.
            if (isDefault()) return;

            // The id goes to the outer stream, ahead of the nested block.
            actionId.storeTaggedContentAs(52, out);

            // the remaining properties are written as a nested tagged block
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // A separate writer over a byte buffer collects the nested tags so they can be emitted
            // as one raw block.
            TaggedWriter stream = new TaggedWriter(data);

            // An empty caption or hint is left out.
            if (!caption.isEmpty())
                caption.storeTaggedContentAs(1, stream);
            if (!hint.isEmpty())
                hint.storeTaggedContentAs(2, stream);

            actionVisible.storeTaggedContentAs(4, stream);
            actionEnabled.storeTaggedContentAs(5, stream);

            // Written as an empty tag only when true, matching the presence check on load.
            if (actionAutoCheck.value)
                {
                stream.putEmpty(3);
                }

            if (actionChecked.value)
                {
                stream.putEmpty(6);
                }


            // Flushing first makes the buffer hold all nested tags before it is copied out.
            stream.flush();
            out.putRaw(202, data);
            }

//-----------------------------------------------------------------------------

        @Override
        public boolean isDefault()
            {
            // Only a storable property that differs from its default makes the object non-default.
            for (DProperty p : properties)
                if (!p.isDefault() && p.isStorable())
                    return false;
            return true;
            }

//-----------------------------------------------------------------------------
        protected final DPropertyInt actionId = new DPropertyInt(this, "actionId", 32770);
        protected final DPropertyString caption = new DPropertyString(this, "actionCaption",
            524290);
        protected final DPropertyString hint = new DPropertyString(this, "actionHint",
            524290);
        /**
         * actionAutoCheck and actionChecked default to false, matching flags that are written only
         * when true.
         */
        protected final DPropertyBool actionAutoCheck = new DPropertyBool(this, "actionAutoCheck",
            4098, false);
        protected final DPropertyBool actionVisible = new DPropertyBool(this, "actionVisible",
            4098);
        protected final DPropertyBool actionEnabled = new DPropertyBool(this, "actionEnabled",
            4098);
        protected final DPropertyBool actionChecked = new DPropertyBool(this, "actionChecked",
            4098, false);
    }
