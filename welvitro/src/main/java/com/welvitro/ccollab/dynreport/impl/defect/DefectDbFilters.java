/*
 * Builds the filters a defect report offers, each tied to one column constant from
 * DefectDbColumnSingletons. Every create method returns a new filter on each call, and the filter
 * kind follows the column's data: integer filters for IDs, date filters in the caller's time zone
 * for dates, string filters for text, a choice list for state and a group hierarchy filter for the
 * review group. getDefectFilters collects them into one read-only list in a fixed order. Two of
 * them are conditional: the group filter depends on a product feature and the external-name filter
 * on a system setting.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterChoices;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.ccollab.dynreport.impl.DbFilterInteger;
import com.welvitro.ccollab.dynreport.impl.DbFilterString;
import com.welvitro.ccollab.dynreport.impl.DbFilterTimestampAsDate;
import com.welvitro.ccollab.dynreport.impl.review.DbFilterReviewGroupHierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public final class DefectDbFilters
{
	public static IDbFilter createDefectIdFilter()
	{
		return new DbFilterInteger(DefectDbColumnSingletons.DEFECT_ID, 0, null);
	}

	public static IDbFilter createDefectCreationDateFilter(TimeZone timezone)
	{
		return new DbFilterDate(DefectDbColumnSingletons.DEFECT_CREATION_DATE, timezone);
	}
	
	public static IDbFilter createDefectStateFilter()
	{
		// The anonymous subclass only supplies the drop-down items. Its choices come from the
		// DefectState enum rather than a query, so every engine gets the same list.
		return new AbstractDbFilterChoices(DefectDbColumnSingletons.DEFECT_STATE)
		{
			@Override
			protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine)
			{
				ArrayList<AbstractFilterChoice> choices = new ArrayList<AbstractFilterChoice>();
				for (DefectState state : DefectState.values()) {
					// Each choice shows the state's name but filters on its code as text, so the
					// column is matched against the code value, not the label.
					String value = state.getCode().toString();
					choices.add(new ConstantStringFilterChoice(getColumn(), state.getName(), value));
				}
				return choices;
			}
		};
	}
	
	public static IDbFilter createDefectCreatorLoginFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_CREATOR_LOGIN);
	}

	public static IDbFilter createDefectCreatorNameFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME);
	}

	public static IDbFilter createDefectPathFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_FILE);
	}
	
	public static IDbFilter createDefectTextFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_TEXT);
	}
	
	public static IDbFilter createDefectExternalNameFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_EXTERNAL_NAME);
	}
	
	public static IDbFilter createDefectChangelistIdFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_FILE_CHANGELIST_ID);
	}
	
	public static IDbFilter createDefectChangelistDateFilter(TimeZone timezone)
	{
		return new DbFilterDate(DefectDbColumnSingletons.DEFECT_FILE_CHANGELIST_DATE, timezone);
	}

	public static IDbFilter createDefectChangelistAuthorFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_FILE_CHANGELIST_AUTHOR);
	}
	
	public static IDbFilter createDefectChangelistCommentFilter()
	{		
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_FILE_CHANGELIST_COMMENT);
	}
	
	public static IDbFilter createDefectReviewIdFilter()
	{
		return new DbFilterInteger(DefectDbColumnSingletons.DEFECT_REVIEW_ID, 0, null);
	}
	
	public static IDbFilter createDefectReviewTitleFilter()
	{
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_REVIEW_TITLE);
	}
	
	public static IDbFilter createDefectReviewCreatedFilter(TimeZone timezone)
	{
		return new DbFilterDate(DefectDbColumnSingletons.DEFECT_REVIEW_CREATED, timezone);
	}

	public static IDbFilter createDefectReviewGroupFilter()
	{
		// Reuses the shared review group hierarchy filter from the review package, pointing it at
		// the defect's review group ID column.
		return new DbFilterReviewGroupHierarchy(
				"Defect Review",
				"Review {Group}",
				DefectDbColumnSingletons.DEFECT_REVIEW_GROUP_ID);
	}
	
	public static IDbFilter createDefectReviewCompletionDateFilter(TimeZone timezone)
	{
		// Review completion uses the timestamp-as-date filter, while review creation at the create
		// method above uses DbFilterDate.
		return new DbFilterTimestampAsDate(DefectDbColumnSingletons.DEFECT_REVIEW_COMPLETED, timezone);
	}
	
	public static List<IDbFilter> getDefectFilters(Engine engine, TimeZone timezone)
	{
		// Returns a new unmodifiable list on each call, with filters in the order they are added.
		// At most 17 are added, which is under the initial capacity of 30.
		ArrayList<IDbFilter> list = new ArrayList<IDbFilter>(30);
		list.add(createDefectIdFilter());
		list.add(createDefectReviewIdFilter());
		list.add(createDefectStateFilter());
		
		list.add(createDefectReviewTitleFilter());
		// The review group filter is included only when the product's feature set supports groups.
		if (Product.getFeatures().supportsGroups()) {
			list.add(createDefectReviewGroupFilter());
		}
		list.add(createDefectReviewCreatedFilter(timezone));
		list.add(createDefectReviewCompletionDateFilter(timezone));
		
		list.add(createDefectCreationDateFilter(timezone));
		list.add(createDefectCreatorLoginFilter());
		list.add(createDefectCreatorNameFilter());
		list.add(createDefectPathFilter());
		list.add(createDefectTextFilter());
		// The external-name filter depends on the collect-metrics system global, read from the
		// given engine on each call.
		if (engine.getSystemGlobals().getCollectMetrics()) {
			list.add(createDefectExternalNameFilter());
		}
		list.add(createDefectChangelistIdFilter());
		list.add(createDefectChangelistDateFilter(timezone));
		list.add(createDefectChangelistAuthorFilter());
		list.add(createDefectChangelistCommentFilter());
		return Collections.unmodifiableList(list);
	}
}
