/*
 * Keeps an array of field path items, creating each item from a script value or copying it from
 * another path.
 */
package inform.agent.mtd.obj;

public class DFieldPath extends DArray {
  public DFieldPath(DProperty object, String name, int propOptions) {
    super(object, name, propOptions);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    // Each item is created with this array as its owner before it reads the script value.
    DFieldPathItem item = new DFieldPathItem(this);
    item.loadScriptValue(obj);
    return item;
  }


  @Override
  protected void doAssign(DItem source)
  {
    if (checkAssignType(source, this.getClass()))
    {
      DFieldPath sourceArray = (DFieldPath)source;

      // Entries that are not DFieldPathItem are skipped; the copies are appended after any
      // existing entries, which are not cleared first.
      for (DProperty sourceProperty : sourceArray.properties) {
        if (checkAssignType(sourceProperty, DFieldPathItem.class)) {
          DFieldPathItem sourceItem = (DFieldPathItem) sourceProperty;
          DFieldPathItem item = new DFieldPathItem(this);
          item.assign(sourceItem);
          properties.add(item);
        }
      }
    }

  }
}
