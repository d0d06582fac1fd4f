package com.welvitro.ccollab.report;

import com.welvitro.ccollab.database.IQueryResultStream;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.IUpdatableDataSetRow;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ScriptedDataSetEventAdapter;
import org.eclipse.birt.report.engine.api.script.instance.IDataSetInstance;

/**
 * Represent handler for report with dynamic data source
 */
public class ReportHandler extends ScriptedDataSetEventAdapter
{
	private IQueryResultStream resultSet;

	/**
	 * Suppress the unused parameters warnings, since super has this signature, and the parameters are declared there
	 */
	@SuppressWarnings( "unused" )
	@Override
	public void beforeOpen(IDataSetInstance dataSet, IReportContext reportContext) throws ScriptException
	{
		super.beforeOpen( dataSet, reportContext );
		resultSet = (IQueryResultStream)reportContext.getParameterValue( "resultSet" );
	}

	/**
	 * Suppress the unused parameters warnings, since super has this signature, and the parameters are declared there
	 */
	@SuppressWarnings( "unused" )
	public boolean fetch(IDataSetInstance datSet, IUpdatableDataSetRow row) throws ScriptException
	{
		// A data set opened without a result stream returns no rows.
		if (resultSet == null)
			return false;

		Object[] rowObject = resultSet.read();
		if (rowObject == null)
			return false;

		// BIRT column indexes start at 1, so array slot i goes to column i + 1. Each row array
		// needs at least as many entries as there are column names.
		for (int i = 0; i < resultSet.getColumnNames().length; i++)
			row.setColumnValue( i + 1, rowObject[i] );

		return true;
	}


    @Override
    public void close( IDataSetInstance dataSet ) throws ScriptException
    {
        super.close( dataSet );
        // The stream is closed when the data set closes, not when fetch runs out of rows.
        if (resultSet != null)
        {
            resultSet.close();
        }
    }
}
