/*
 * Ordered list of sort fields for a datasource. lastField gives the entry that later path or
 * direction tags fill in, and doAssign copies the entries of another list.
 */
package inform.agent.mtd.obj;

public class DDatasourceSorting extends DArray {
    public DDatasourceSorting(DProperty object, String name) {
        super(object, name, 2, DDatasourceSortField::new);
    }

    @Override
    public boolean isDefault() {
        // Default only when checkPropOptions(2) passes and the list is empty.
        return checkPropOptions(2) && properties.isEmpty();
    }

    public DDatasourceSortField lastField() {
        // Returns null when the list is empty or its last entry is not a sort field.
        if (!properties.isEmpty()) {
            DProperty p = properties.get(properties.size() - 1);
            if (p instanceof DDatasourceSortField) {
                return (DDatasourceSortField)p;
            }
        }
        return null;
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            // Each copy is a new field owned by this list and is appended after any entries
            // already present; entries of other types are skipped.
            for(DProperty sourceProperty : ((DDatasourceSorting)source).properties) {
                if (checkAssignType(sourceProperty, DDatasourceSortField.class)) {
                    DDatasourceSortField sourceField = (DDatasourceSortField)sourceProperty;
                    DDatasourceSortField field = new DDatasourceSortField(this);
                    field.assign(sourceField);
                    properties.add(field);
                }
            }
        }
    }
}
