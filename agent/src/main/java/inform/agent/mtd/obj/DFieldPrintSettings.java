/*
 * Stores a field's print width and height as two integer properties under tags 48 and 49, reading
 * them back in a loop that ends at tag 0.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldPrintSettings extends DObject {

  public DFieldPrintSettings(DProperty object, String name) {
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
        // Tag numbers 48 and 49 here must match those in storeTaggedContent; any other tag loads
        // nothing.
        case 48:
        {
          width.loadTaggedContent(in);
        }
        break;
        case 49:
        {
          height.loadTaggedContent(in);
        }
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    width.storeTaggedContentAs(48, out);
    height.storeTaggedContentAs(49, out);
  }

  /**
   * Both use options 32770, as the integer settings in the other field objects do.
   */
  protected final DPropertyInt width = new DPropertyInt(this, "width", 32770);
  protected final DPropertyInt height = new DPropertyInt(this, "height", 32770);
}
