/*
 * Describes one term of a field expression: a tagged header plus a constant string and three
 * numeric values, read and written under tags 1 to 5. Unlike the other field objects here, its
 * constructor passes options 2 to DObject.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldExpression extends DObject {

  public DFieldExpression(DProperty object, String name) {
    super(object, name, 2);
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
          header.loadTaggedContent(in);
        }
        break;
        case 2:
        {
          constValue.loadTaggedContent(in);
        }
        break;
        case 3:
        {
          field.loadTaggedContent(in);
        }
        break;
        case 4:
        {
          externalValue.loadTaggedContent(in);
        }
        break;
        case 5:
        {
          operationArg.loadTaggedContent(in);
        }
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    // header leads the output as tag 1, so a reader sees the term header before the values.
    header.storeTaggedContentAs(1, out);
    constValue.storeTaggedContentAs(2, out);
    field.storeTaggedContentAs(3, out);
    externalValue.storeTaggedContentAs(4, out);
    operationArg.storeTaggedContentAs(5, out);
  }

  /**
   * header is a nested tagged object owned by this expression, while field, externalValue and
   * operationArg hold doubles with options 2.
   */
  protected final DTagTermHeader header = new DTagTermHeader(this, "header");
  protected final DPropertyString constValue = new DPropertyString(this, "constValue", 2097154);
  protected final DPropertyDouble field = new DPropertyDouble(this, "field", 2);
  protected final DPropertyDouble externalValue = new DPropertyDouble(this, "externalValue", 2);
  protected final DPropertyDouble operationArg = new DPropertyDouble(this, "operationArg", 2);
}
