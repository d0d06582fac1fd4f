/*
 * Holds the caption, hint and four boolean flags of a field action and moves them through a tagged
 * stream, using tags 1 to 6 in both directions. It is built as a child of another property under
 * the given name.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldAction extends DObject {

  public DFieldAction(DProperty object, String name) {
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
          caption.loadTaggedContent(in);
        }
        break;
        case 2:
        {
          hint.loadTaggedContent(in);
        }
        break;
        case 3:
        {
          autoCheck.loadTaggedContent(in);
        }
        break;
        case 4:
        {
          visible.loadTaggedContent(in);
        }
        break;
        case 5:
        {
          enable.loadTaggedContent(in);
        }
        break;
        case 6:
        {
          checked.loadTaggedContent(in);
        }
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    // Written with the same tag numbers that loadTaggedContent matches, so caption is tag 1 and
    // checked is tag 6.
    caption.storeTaggedContentAs(1, out);
    hint.storeTaggedContentAs(2, out);
    autoCheck.storeTaggedContentAs(3, out);
    visible.storeTaggedContentAs(4, out);
    enable.storeTaggedContentAs(5, out);
    checked.storeTaggedContentAs(6, out);
  }

  /**
   * The two strings use options 2097154 and the four flags 32770, the same values the other field
   * objects here use for their strings and flags.
   */
  protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
  protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
  protected final DPropertyBool autoCheck = new DPropertyBool(this, "autoCheck", 32770);
  protected final DPropertyBool visible = new DPropertyBool(this, "visible", 32770);
  protected final DPropertyBool enable = new DPropertyBool(this, "enable", 32770);
  protected final DPropertyBool checked = new DPropertyBool(this, "checked", 32770);
}
