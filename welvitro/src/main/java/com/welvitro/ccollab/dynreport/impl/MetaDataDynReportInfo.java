/*
 * Builds report columns and filters for the custom metadata fields of one category. The
 * constructor walks the user-visible field descriptions, lets a visitor pick a column class for
 * each field type, and collects each column together with its filter, if it has one. Each column
 * joins its own value table, aliased by field id and restricted to that field and to the row given
 * by sqlTargetId, and reads the _value field from it. Select-type columns turn the stored integer
 * into its display name with a CASE expression.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IMetaDataVisitor;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.collections.Pair;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Metadata columns
 */

public class MetaDataDynReportInfo {
	/**
	 * Shown by the CASE expression of select columns for any stored value that has no listed name.
	 */
	private static final String SELECT_METADATA_NOT_AVAILABLE = "N/A";
	/**
	 * A raw SQL expression for the id of the owning row; it is pasted unquoted into each value
	 * table's join condition.
	 */
	private final String sqlTargetId;

	private final ArrayList<IDbColumn> columns = new ArrayList<IDbColumn>();
	private final ArrayList<IDbFilter> filters = new ArrayList<IDbFilter>();

	public MetaDataDynReportInfo(final Engine engine, final String category, final String sqlTargetId) {
		this.sqlTargetId = sqlTargetId;

		final List<MetaDataDescription> descs = engine.metaDataDescriptionsForCategory(category, true);

		final MetaDataColumnCreator columnCreator = new MetaDataColumnCreator(sqlTargetId);
		for (final MetaDataDescription desc : Iterables.filter(descs, MetaDataUtilities.USER_VISIBLE_PREDICATE)) {
			// The visitor keeps its result in a field, so the column is read right after each
			// visit, before the next description overwrites it; character and date fields leave
			// null and are skipped.
			desc.visit(columnCreator, null);

			final MetaDataColumn column = columnCreator.column;
			if (column != null) {
				columns.add(column);

				// getFilter builds a new filter on every call, so it is called once here and that
				// same instance is kept for the report.
				final IDbFilter filter = column.getFilter();
				if (filter != null) {
					filters.add(filter);
				}
			}
		}
	}

	/**
	 * Returns the live lists, not copies, so callers that change them change this object.
	 */
	public List<IDbColumn> getColumns() {
		return columns;
	}

	public List<IDbFilter> getFilters() {
		return filters;
	}

	private static final class MetaDataColumnCreator implements IMetaDataVisitor {
		public MetaDataColumnCreator(final String sqlTargetId) {
			this.sqlTargetId = sqlTargetId;
		}

		public void visitStringCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = new MetaDataColumnString(desc, sqlTargetId);
		}

		public void visitBigStringCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = new MetaDataColumnStringBig(desc, sqlTargetId);
		}

		public void visitCharacterCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = null;
		}

		public void visitDateCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = null;
		}

		public void visitIntegerCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = new MetaDataColumnInteger(desc, sqlTargetId);
		}

		public void visitSelectionCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = new MetaDataColumnSelect(desc, sqlTargetId);
		}

		public void visitTreeSelectionCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = new MetaDataColumnSelect(desc, sqlTargetId);
		}

		public void visitMultiSelectionCustomField(final MetaDataDescription desc, final MetaDataObject object) {
			column = new MetaDataColumnMultiSelect(desc, sqlTargetId);
		}

		/**
		 * Holds the result of the latest visit; null means the field type has no report column.
		 */
		public MetaDataColumn column = null;
		public final String sqlTargetId;
	}

	/**
	 * Base for one metadata field: it pairs the field's description with the value table that
	 * holds its values, and derives the group, token and title from the description.
	 */
	private static abstract class MetaDataColumn implements IDbColumn {
		private final MetaDataDescription desc;
		private final MetaDataValueTable table;

		public MetaDataColumn(final MetaDataDescription desc, final MetaDataValueTable table) {
			this.desc = desc;
			this.table = table;
		}

		public String getFieldSql(final IDatabaseDialect dialect) {
			// For field id 12 in a string table, with a dialect that keeps the name unchanged,
			// this gives mddv12.metadatavaluestring_value.
			return table.getAlias() + "." + dialect.getNormalizedTableNameForFields(table.getBaseTable()) + "_value";
		}

		public IDbTable getTable() {
			return table;
		}

		public Collection<? extends IDbTable> getTables() {
			return Collections.singleton(getTable());
		}

		public String getGroup() {
			return desc.getCategory();
		}

		public String getToken() {
			return desc.getId() + Strings.toJavaIdentifier(desc.getTitle());
		}

		public Object postProcess(final Object data) {
			return data;
		}

		protected IDbFilter getFilter() {
			return null;
		}

		protected final String getTitle() {
			return desc.getTitle();
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(final boolean isVisible) {
			this.visible = isVisible;
		}

		/**
		 * Columns start out visible until setVisible changes that.
		 */
		private boolean visible = true;
	}

	public static final class MetaDataColumnString extends MetaDataColumn {
		public MetaDataColumnString(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, new MetaDataValueTableString(desc, sqlTargetId));
		}

		public IDataColumn getDataColumn() {
			return new DataColumnFormatted(getTitle());
		}

		protected IDbFilter getFilter() {
			return new DbFilterString(this);
		}
	}

	public static final class MetaDataColumnStringBig extends MetaDataColumn {
		public MetaDataColumnStringBig(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, new MetaDataValueTableStringBig(desc, sqlTargetId));
		}

		public IDataColumn getDataColumn() {
			return new DataColumnFormatted(getTitle());
		}

		protected IDbFilter getFilter() {
			return new DbFilterStringBig(this);
		}
	}

	/**
	 * There is no getFilter override, so the base returns null and integer fields get no filter.
	 */
	public static final class MetaDataColumnInteger extends MetaDataColumn {
		public MetaDataColumnInteger(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, new MetaDataValueTableInteger(desc, sqlTargetId));
		}

		public IDataColumn getDataColumn() {
			return new DataColumnNumeric(getTitle());
		}
	}

	/**
	 * Single selections are stored as integers in the integer value table; items holds the field's
	 * drop-down list, read once at construction.
	 */
	public static class MetaDataColumnSelect extends MetaDataColumn {
		private final List<? extends IDropDownItem> items;

		public MetaDataColumnSelect(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, new MetaDataValueTableInteger(desc, sqlTargetId));

			items = desc.getDropDownItems(false);
		}

		public IDataColumn getDataColumn() {
			return new DataColumnFormatted(getTitle());
		}

		/**
		 * The string filter runs on the CASE expression from getFieldSql, so it compares display
		 * names, not stored ids.
		 */
		protected IDbFilter getFilter() {
			return new DbFilterString(this);
		}

		public String getFieldSql(final IDatabaseDialect dialect) {
			// Builds one WHEN pair per item, mapping the item's id as an integer constant to its
			// display name as a string constant.
			final ArrayList<Pair<String, String>> ifThenList = new ArrayList<Pair<String, String>>(items.size());
			for (final IDropDownItem item : items) {
				final Integer key = MetaDataObject.getDropDownValueAsId(item);
				final String value = item.getDisplayName();
				// Items with id 0 or an empty name get no branch, so they read as N/A, as does any
				// stored value that is not in the list.
				if (key != 0 && StringUtils.isNotEmpty(value)) {
					ifThenList.add(new Pair<String, String>(dialect.getIntegerConstant(key), dialect.getStringConstant(value)));
				}
			}
			return dialect.getSqlCaseFunction(super.getFieldSql(dialect), ifThenList, dialect.getStringConstant(SELECT_METADATA_NOT_AVAILABLE));
		}
	}

	/**
	 * Reuses the select column's CASE field and passes the same drop-down items to
	 * DbFilterMultiSelect.
	 */
	public static class MetaDataColumnMultiSelect extends MetaDataColumnSelect {
		public MetaDataColumnMultiSelect(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, sqlTargetId);
		}

		protected IDbFilter getFilter() {
			return new DbFilterMultiSelect(this, super.items);
		}
	}

	/**
	 * Join description for one field's value table; each field gets its own alias, mddv plus its
	 * id, so that several fields can be joined into one query.
	 */
	private static abstract class MetaDataValueTable implements IDbTable {
		private final MetaDataDescription desc;
		private final String sqlTargetIdValue;

		public MetaDataValueTable(final MetaDataDescription desc, final String sqlTargetId) {
			this.desc = desc;
			this.sqlTargetIdValue = sqlTargetId;
		}

		public Collection<IDbTable> getDependants() {
			return Collections.emptySet();
		}

		public String getAlias() {
			return "mddv" + desc.getId();
		}

		public final boolean isSubquery() {
			return false;
		}

		public final String getTableSql(final IDatabaseDialect dialect) {
			return dialect.getNormalizedTableName(getBaseTable());
		}

		public final String getTableJoinSql(final IDatabaseDialect dialect) {
			// For field 12 in the integer table, with a dialect that keeps names unchanged and
			// writes 12 as 12, this joins on mddv12.metadatavalueinteger_fieldid=12 AND
			// mddv12.metadatavalueinteger_targetid= followed by the target id SQL.
			final String sqlFieldId = getAlias() + "." + dialect.getNormalizedTableNameForFields(getBaseTable()) + "_fieldid";
			final String sqlFieldIdValue = dialect.getIntegerConstant(desc.getId());
			final String sqlTargetId = getAlias() + "." + dialect.getNormalizedTableNameForFields(getBaseTable()) + "_targetid";
			return sqlFieldId + "=" + sqlFieldIdValue + " AND " + sqlTargetId + "=" + sqlTargetIdValue;
		}

		/**
		 * Names the physical table; the table SQL and the field, join and value column names are
		 * all derived from it.
		 */
		protected abstract String getBaseTable();
	}

	private static final class MetaDataValueTableString extends MetaDataValueTable {
		public MetaDataValueTableString(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, sqlTargetId);
		}

		protected String getBaseTable() {
			return "metadatavaluestring";
		}
	}

	private static final class MetaDataValueTableStringBig extends MetaDataValueTable {
		public MetaDataValueTableStringBig(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, sqlTargetId);
		}

		protected String getBaseTable() {
			return "metadatavaluestringbig";
		}
	}

	private static final class MetaDataValueTableInteger extends MetaDataValueTable {
		public MetaDataValueTableInteger(final MetaDataDescription desc, final String sqlTargetId) {
			super(desc, sqlTargetId);
		}

		protected String getBaseTable() {
			return "metadatavalueinteger";
		}
	}
}
