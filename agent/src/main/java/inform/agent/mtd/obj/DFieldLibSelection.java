/*
 * Links a field to a library selection through a node number plus datasource and field ids. On
 * store they are packed into a nested block under tag 124; on load tags 151, 162 and 163 are read
 * directly from the given stream.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldLibSelection extends DObject {

  public DFieldLibSelection(DProperty object, String name) {
    super(object, name);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException
  {
    int tag;
    while((tag = in.getNextTag()) != 0)
    {
      switch(tag)
      {
        case 151:
        {
          // A 151 carrying 0 leaves node unchanged, so the trailing zero written by
          // storeTaggedContent does not overwrite a node read earlier; for example, 151=7.0
          // followed by 151=0 keeps 7.0.
          double nodeId = in.getDouble();
          if (nodeId != 0)
            node.value = nodeId;
        }
        break;
        case 162:
        {
          datasource.loadTaggedContent(in);
        }
        break;
        case 163:
        {
          field.loadTaggedContent(in);
        }
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    // The three properties are first written into a memory buffer so the whole block can go out as
    // one raw value under tag 124.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(baos);
    node.storeTaggedContentAs(151, writer);
    datasource.storeTaggedContentAs(162, writer);
    field.storeTaggedContentAs(163, writer);
    writer.putDouble(151, 0);
    // flush comes before the size check so that the buffer holds everything the writer has
    // produced.
    writer.flush();
    if (baos.size() != 0)
      out.putRaw(124, baos);
  }

  protected final DPropertyDouble node = new DPropertyDouble(this, "nodeID", 2);
  protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 2);
  protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 2);
}
