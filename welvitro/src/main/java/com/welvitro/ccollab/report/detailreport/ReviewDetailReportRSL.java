/*
 * Builds the "Remote System Links" table, one row per remote system relation in the review
 * summary, with the system title, the linked item title without HTML and its current status. print
 * renders it as HTML. printToBirt creates no design elements and only puts the DataTable into the
 * data map.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ReviewDetailReportRSL extends ReviewDetailReportSection {
	
    public static final String REMOTE_SYSTEM_COLUMN = "Remote System";
    public static final String LINKED_ITEM_COLUMN = "Linked Item";
    public static final String STATUS_COLUMN = "Current Status";
    
    public static final String TITLE = "Remote System Links";

    @Override
	public void initialize(Engine engine, Review review, ReviewSummary summary, boolean isPrintable) {
    	super.initialize(engine, review, summary, isPrintable);
	}

    /**
     * Columns follow the three constants in order, and each row appends the remote system title,
     * the linked item title and the status in that same order.
     */
    private DataTable generateRemoteSystemLinkTable()
    {
        DataTable table = new DataTable();
        table.setCssClass("FillContainer");
        table.addColumn(new DataColumn(REMOTE_SYSTEM_COLUMN));
        table.addColumn(new DataColumn(LINKED_ITEM_COLUMN));
        table.addColumn(new DataColumn(STATUS_COLUMN));

        int numColumns = table.getColumns().size();
        RemoteSystemReviewRelation[] remoteSystemItems = summary.getRemoteSystemItems();
        // Rows keep the summary's order; an empty array gives a table with headers only.
        for(RemoteSystemReviewRelation item : remoteSystemItems )
        {
            ArrayList<Object> row = new ArrayList<Object>( numColumns );
            
            RemoteSystem rs = item.getRemoteSystem();
            if(rs != null) {
            	row.add(rs.getTitle());
            	row.add(item.getTitleWithoutHtml());
            	row.add(item.getStatus());
            }
            
            table.addRow( row.toArray() );
        }
        
        table.setTitle( TITLE );

        return table;
    }
	
	@Override
    public void print(HtmlWriter htmlWriter) throws IOException
	{
		DataTable table = generateRemoteSystemLinkTable();
		// Printable must be set before print, which renders at once.
		table.setPrintable(isPrintable);
        table.print( htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), false );
	}

    @Override
    public void printToBirt(Map<String, Object> data) throws IOException
    {
		DataTable table = generateRemoteSystemLinkTable();
		// Only the DataTable is handed on, under this key.
		data.put("remoteSystemLinkDataTable", table);
    }
}
