/*
 * One sort column of a datasource: the source datasource, a field within it, and the sort
 * direction.
 */
package inform.agent.mtd.obj;

public class DDatasourceSortField extends DObject {
    public DDatasourceSortField(DProperty object) {
        super(object, null, 32);
    }

    protected DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
    /**
     * Declared after datasource because it receives that object; fields initialise in order.
     */
    protected DPropertyField fieldId = new DPropertyField(this, "field", 0, datasource);
    protected DPropertyEnum direction = new DPropertyEnum(this, "direction", 33280, DDatasourceSortField.SORT_DIRECTION_NAMES);
}
