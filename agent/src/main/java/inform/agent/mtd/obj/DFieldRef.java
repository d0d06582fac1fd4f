/*
 * Wraps a single field id, read and written as one int under tag 163 without a tag loop.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldRef extends DObject{

  public DFieldRef(DProperty object) {
    // Passes a null name and options 32 to DObject.
    super(object, null, 32);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Reads the value with a single getInt(163) call instead of looping over tags.
    fieldId.value = in.getInt(163);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    out.putInt32(163, fieldId.value);
  }

  public void setValue(int val) {
    this.fieldId.value = val;
  }

  @Override
  public boolean isDefault() {
    // Returns false as soon as a property is both non-default and storable; an empty properties
    // list yields true.
    for (DProperty p : properties)
      if (!p.isDefault() && p.isStorable()) {
        return false;
      }
    return true;
  }
  protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770, 0);
}
