/*
 * Identifies a variant of a field by a datasource, a field and a numeric value, each carried
 * through tags 1 to 3 on load and on store.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldVariantKey extends DObject {

  public DFieldVariantKey(DProperty object, String name) {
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
          datasource.loadTaggedContent(in);
        }
        break;
        case 2:
        {
          field.loadTaggedContent(in);
        }
        break;
        case 3:
        {
          value.loadTaggedContent(in);
        }
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    datasource.storeTaggedContentAs(1, out);
    field.storeTaggedContentAs(2, out);
    value.storeTaggedContentAs(3, out);
  }

  /**
   * The Java fields datasource and field give their properties the names datasourceID and fieldID,
   * which differ from the field names; value keeps its own name and options 2.
   */
  protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
  protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 32770);
  protected final DPropertyDouble value = new DPropertyDouble(this, "value", 2);
}
