/*
 * Holds a list of values for one property, each cast to the data type whose id the given enum
 * property carries, and prints them as text. loadScriptValue refills the list from a script value,
 * doAssign copies another instance's list, and storeTextContent writes the list with formatting
 * chosen by data type id.
 */
package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.util.ArrayList;
import java.util.Date;

import org.mozilla.javascript.NativeArray;

public class DPropertyValues extends DProperty {

	protected final DPropertyEnum dataType;

	public DPropertyValues(DProperty object, String name, DPropertyEnum dataType) {
		super(object, name, 2);

		this.dataType = dataType;
	}

	@Override
	public boolean isDefault() {
		// Loading a null script value leaves one null entry, so that state is not default; only an
		// empty list with option 2 set is.
		return checkPropOptions(2) && value.isEmpty();
	}

	@Override
	public void loadScriptValue(Object obj) {
		value.clear();

		final DataType type = DataType.getDataTypeById(dataType.value);

		if (obj == null) {
			value.add(null);
		} else if (obj instanceof NativeArray) {
			final NativeArray array = (NativeArray) obj;

			final long count = array.getLength();

			for (long index = 0; index < count; ++index) {
				value.add(ValueCaster.getCastedValue(type, array.get(index)));
			}
		} else {
			value.add(ValueCaster.getCastedValue(type, obj));
		}
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			value.clear();

			for (Object v : ((DPropertyValues) source).value)
				value.add(v);
		}
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {

		if (value.size() > 1) {
			// With more than one value, bit 1 is cleared for both addTextShiftLn calls, the one
			// before the name and the one before the closing bracket.
			textOptions &= ~1;
		}
		addTextShiftLn(textOptions, out, level).append(name).append(": ");

		final boolean multiple = value.size() > 1;

		if (multiple) {
			out.append('[');
		}

		// An empty list prints null without brackets and a single value prints bare; two null
		// values print as name: [null, null followed by a shifted ].
		if (value.isEmpty()) {
			out.append("null");
		} else {
			boolean comma = false;
			for (Object v : value) {
				if (comma) {
					out.append(", ");
				} else {
					comma = true;
				}

				if (v == null) {
					out.append("null");
					continue;
				}
				switch (dataType.value) {
					case -1:
					case 1:
					case 2:
					case 5:
					case 6:
					case 10: {
						out.append(ValueCaster.toString(v));
						break;
					}
					case 3:
					case 12:
					case 13: {
						textContentAddString(out, ValueCaster.toString(v));
						break;
					}
					case 4: {
						final Date date = ValueCaster.toDate(v);
						out.append('"').append(DateTime.toLogString(DateTime.fromUnixTime(date.getTime()))).append('"');
						break;
					}
					case 7:
					{
						out.append(ValueCaster.toBoolean(v));
						break;
					}
					case 8:
					{
						if (v instanceof byte[])
							out.append('"').append(java.util.Base64.getEncoder().encodeToString((byte[]) v)).append('"');
						else
							out.append("null");
						break;
					}
					default:
						out.append("null");
				}
			}
		}

		if (multiple) {
			addTextShiftLn(textOptions, out, level).append(']');
		}

		addComma(out, needComma);
		// Returns the element count, so an empty list returns 0 even though null was written.
		return value.size();
	}

	protected final ArrayList<Object> value = new ArrayList<>();
}
