/*
 * Object property that keeps a list of datamodel field bindings and moves them to and from tagged
 * streams. Each tag-30 record starts with the field id as an int, followed by the binding's own
 * tagged content. storeTaggedContent delegates to each binding in list order, and the object
 * counts as default when the list is empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPropertyFields extends DObject
{
public DPropertyFields(DProperty object, String name)
    {
    super(object, name, 2);
    }
//-----------------------------------------------------------------------------

@Override
public void loadTaggedContent(TaggedReader in) throws IOException
    {
    int tag;
    // Reads until tag 0; tags other than 30 are ignored by the switch.
    while((tag = in.getNextTag()) != 0)
        {
        switch(tag)
            {
            case 30://datamodel field binding
                {
                DPropertyDatamodelField fb = new DPropertyDatamodelField(this);
                // The id precedes the binding's nested content in the stream, so it is read first.
                fb.fieldId.value = in.getInt();
                fb.loadTaggedContent(in);
                dmBindings.properties.add(fb);
                break;
                }
            }
        }
    }
//-----------------------------------------------------------------------------

@Override
public void storeTaggedContent(TaggedWriter out) throws IOException
    {
    for(DProperty p : dmBindings.properties)
        p.storeTaggedContent(out);
    }
//-----------------------------------------------------------------------------

@Override
public boolean isDefault()
    {
    return dmBindings.isEmpty();
    }
//-----------------------------------------------------------------------------

protected final DArray dmBindings = new DArray(this, "dmBindings", 0, DPropertyDatamodelField::new);
}
