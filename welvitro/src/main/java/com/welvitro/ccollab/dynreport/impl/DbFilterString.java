/*
 * Filters a single string column by a compare type and a target text, both held in one
 * InputStringFilter. The constructor names the input after the filter token, and getFormInput
 * hands that same instance to the form so that submitted values land in it. isFilterSpecified and
 * getSql later read those values back and build a SQL predicate through the dialect.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.InputStringFilter;

import org.apache.commons.lang.StringUtils;

public class DbFilterString extends AbstractDbFilterSingleColumn {
	protected final InputStringFilter input = new InputStringFilter();

	public DbFilterString(IDbColumn column) {
		super(column);

		input.setName(getToken());
	}

	/**
	 * Maps the compare type token to a predicate and returns null for an unknown type. A null
	 * token must not reach the switch, so getSql checks isFilterSpecified first.
	 */
	protected String getCompareExpression(final IDatabaseDialect dbDialect, final String compareType, final String fieldSql, final String value) {
		switch (InputStringFilter.getFilterTypeFromToken(compareType)) {
			case CONTAINS:
				return dbDialect.getSqlLike(fieldSql, value);

			case NOT_CONTAINS:
				return String.format("NOT (%s)", dbDialect.getSqlLike(fieldSql, value));

			case EQUALS:
				return dbDialect.getStringComparisonExpression(fieldSql, "=", dbDialect.getStringConstant(value));

			case NOT_EQUALS:
				return dbDialect.getStringComparisonExpression(fieldSql, "<>", dbDialect.getStringConstant(value));

			default:
				return null;
		}
	}

	public InputStringFilter getFormInput(final Engine engine) {
		input.setTitle(DataModelUtils.replaceCustomLabels(getTitle(), engine.getSystemGlobals()));
		return input;
	}

	/**
	 * A filter counts as set only when it has a known type and a non-null target; a blank target
	 * passes only for types that allow an empty target.
	 */
	public boolean isFilterSpecified() {
		final InputStringFilter.FilterType type = InputStringFilter.getFilterTypeFromToken(input.getFilterType());
		final String target = input.getFilterTarget();
		if (type == null || target == null) {
			return false;
		} else if (!type.isEmptyTargetAllowed() && StringUtils.isBlank(target)) {
			return false;
		} else {
			return true;
		}
	}

	public String getHumanReadableValue(final Engine engine) {
		final String type = input.getFilterType();
		String typeTitle = "<Unknown>";
		// Type tokens are matched to the drop-down values ignoring case; when none match, the text
		// reads <Unknown> followed by the quoted target.
		for (IDropDownItem item : InputStringFilter.getFilterTypeDropDownItems()) {
			if (item.getValue().equalsIgnoreCase(type)) {
				typeTitle = item.getDisplayName();
				break;
			}
		}
		return String.format("%s \"%s\"", typeTitle, input.getFilterTarget());
	}

	public String getSql(final IDatabaseDialect dialect, final Engine engine) {
		if (!isFilterSpecified()) {
			return null;
		}

		final String type = input.getFilterType();
		final String target = input.getFilterTarget();

		final String fieldSql = getFieldSql(dialect, engine);
		return getCompareExpression(dialect, type, fieldSql, target);
	}
}
