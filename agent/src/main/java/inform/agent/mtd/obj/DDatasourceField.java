/*
 * Holds the per-field settings of a datasource field (renamed name, not-null flag, null
 * expression, must-input message, sort modifier, default value, change and validate handlers) and
 * reads and writes them as one tagged record. Loading takes the field id from the current tag,
 * then reads tags until the 0x001F terminator. Storing writes the id under 0x001E, each setting
 * under its own tag, and then that terminator, so both directions depend on the same framing.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * DatasourceField class
 */

public class DDatasourceField extends DObject {
    public DDatasourceField(DProperty object) {
        super(object, null, 32);
        dsl = "MtdForm.datasourceField";
    }

    @Override
    public boolean isEmpty() {
        // True only when every setting is at its default; fieldId is not checked, so a field that
        // carries only an id counts as empty.
        return redefinedName.isDefault() && notNull.isDefault() && expression.isDefault() && mustInputMessage.isDefault() &&
               sortModificator.isDefault() && defaultValue.isDefault() && onChange.isDefault() && onValidate.isDefault();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The id comes from the tag the reader is already on when this is called; the loop then
        // reads only the tags after it.
        fieldId.loadTaggedContent(in);

        while (in.next()) {
            switch(in.getCurrentTag()) {
            // This tag ends the field's record, so returning here stops before any tag that
            // belongs to the next field is consumed.
            case 0x001F: // DATASOURCE_FIELDS_LINE_END_exp
                return;
            case 0x0020: // DATASOURCE_FIELDS_REDEFINED_NAME_exp
                redefinedName.loadTaggedContent(in);
                break;
            case 0x0021: // DATASOURCE_FIELDS_ON_CHANGE_exp
                onChange.loadTaggedContent(in);
                break;
            case 0x002B: // DATASOURCE_FIELDS_MUST_BE_NOT_NULL_exp
                notNull.loadTaggedContent(in);
                break;
            case 0x002C: // DATASOURCE_FIELDS_NULL_SQL_exp
                // The expression sits in a nested sub-stream, matching
                // storeTaggedContentAsNonEmptyStream under 0x002C when storing.
                expression.loadTaggedContent(in.getSubStreamReader());
                break;
            case 0x0030: // DATASOURCE_FIELDS_MUST_INPUT_MSG_exp
                mustInputMessage.loadTaggedContent(in);
                break;
            case 0x0031: // DATASOURCE_EXTRA_ON_VALIDATE_exp
                onValidate.loadTaggedContent(in);
                break;
            case 0x0034: // DATASOURCE_FIELDS_SORT_TYPE_exp
                sortModificator.loadTaggedContent(in);
                break;
            // Every tag not listed above goes to defaultValue, so a new field tag needs its own
            // case here or defaultValue will swallow it.
            default:
                defaultValue.loadTaggedContent(in);
                break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // When isDefault reports true nothing is written, not even the 0x001F terminator.
        if (isDefault()) {
            return;
        }
        fieldId.storeTaggedContentAs(0x001E, out);                // DATASOURCE_FIELDS_ENTRY_FIELD_exp
        redefinedName.storeTaggedContentAs(0x0020, out);        // DATASOURCE_FIELDS_REDEFINED_NAME_exp
        onChange.storeTaggedContentAs(0x0021, out);        // DATASOURCE_FIELDS_ON_CHANGE_exp
        onValidate.storeTaggedContentAs(0x0031, out);                // DATASOURCE_EXTRA_ON_VALIDATE_exp
        // defaultValue writes under its own tag rather than one chosen here, mirroring the default
        // branch of loading.
        defaultValue.storeTaggedContent(out);            // DATASOURCE_FIELDS_VALUE_exp
        notNull.storeTaggedContentAs(0x002B, out);        // DATASOURCE_FIELDS_MUST_BE_NOT_NULL_exp
        expression.storeTaggedContentAsNonEmptyStream(0x002C, out);    // DATASOURCE_FIELDS_NULL_SQL_exp
        mustInputMessage.storeTaggedContentAs(0x0030, out);            // DATASOURCE_FIELDS_MUST_INPUT_MSG_exp
        sortModificator.storeTaggedContentAs(0x0034, out);            // DATASOURCE_FIELDS_SORT_TYPE_exp

        // Terminator that makes loadTaggedContent return.
        out.putEmpty(0x001F);
    }

    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32768);
    protected final DPropertyString redefinedName = new DPropertyString(this, "redefinedName", 2097154);
    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);
    protected final DPropertyRaw expression = new DPropertyRaw(this, "expression", 2);
    protected final DPropertyString mustInputMessage = new DPropertyString(this, "mustInputMessage", 2097154);
    protected final DPropertyEnum sortModificator = new DPropertyEnum(this, "sortModificator", 32770, DDatasourceField.SORT_MODIFICATOR);
    protected final DDefaultValue defaultValue = new DDefaultValue(this, "defaultValue", 2);
    protected final DPropertyString onChange = new DPropertyString(this, "onChange", 2097154);
    protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);
}
