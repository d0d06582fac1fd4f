/*
 * Holds where a field's saved file goes: datasource, data field and the fields for file name and
 * extension, as four int properties under tags 1 to 4.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldSaveSettings extends DObject {

  public DFieldSaveSettings(DProperty object, String name) {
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
        case 1:
        {
          datasourceID.loadTaggedContent(in);
        }
        break;
        case 2:
        {
          datafieldID.loadTaggedContent(in);
        }
        break;
        case 3:
        {
          fileNameField.loadTaggedContent(in);
        }
        break;
        case 4:
        {
          fileExtField.loadTaggedContent(in);
        }
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    // Order and tag numbers mirror the cases in loadTaggedContent, so changing one side requires
    // the same change on the other.
    datasourceID.storeTaggedContentAs(1, out);
    datafieldID.storeTaggedContentAs(2, out);
    fileNameField.storeTaggedContentAs(3, out);
    fileExtField.storeTaggedContentAs(4, out);
  }

  /**
   * Each property is bound to this object and named with the same string as its Java field.
   */
  protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
  protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
  protected final DPropertyInt fileNameField = new DPropertyInt(this, "fileNameField", 32770);
  protected final DPropertyInt fileExtField = new DPropertyInt(this, "fileExtField", 32770);
}
