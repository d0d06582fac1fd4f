/*
 * Date-time column for when a review was completed. It is built on a review table passed in by the
 * caller, along with its token and group, so other reports can reuse it.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;

public class DbColumnReviewCompletionDate extends AbstractDbColumn
{
	public DbColumnReviewCompletionDate(String token, String group, IDbTable reviewTable)
	{
		super(token, group, reviewTable);
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnDateTime("Review Completion Date", DynReportUtils.REPORTING_TIMEZONE,
				DateFormats.DATETIME_WITH_TZ_NAME);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		// The dialect's conditional returns the last phase change time only when the phase code
		// equals the completed code, and NULL otherwise. A review not yet completed therefore has
		// no completion date.
		String phaseID = getTable().getAlias() + ".review_phaseid";
		String completedID = dialect.getIntegerConstant(Phase.COMPLETED.getDbCode());
		// The column name is normalized through the dialect against the Review class's table name,
		// rather than written literally.
		String reviewTableName = dialect.getNormalizedTableNameForFields(Review.class.getName());
		String reviewLastPhaseChangeDateCol = dialect.getNormalizedFieldName(reviewTableName, "lastPhaseChangeDateInSecs");
		
		return dialect.getSqlConditionalFunction(
				phaseID, completedID,
				getTable().getAlias() + "." + reviewLastPhaseChangeDateCol,
				"NULL");
	}
	
	@Override
	public Object postProcess(Object data)
	{
		// The stored value is in seconds, and it is multiplied by 1000 before being displayed as a
		// date. For example, 1000 becomes 1000000. Non-numeric values such as NULL pass through
		// unchanged.
		if (data instanceof Number) {
			return ((Number)data).longValue() * 1000L;
		}
		return data;
	}
}
