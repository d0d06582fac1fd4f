/*
 * Builds the participants table of the review detail report and emits it either as HTML or into a
 * BIRT report design. generateParticipantsTable picks the optional columns from system globals,
 * the review phase and product features. It then fills one row per assignment, reading person-time
 * from a summary array indexed in step with the assignments. print renders that table directly.
 * printToBirt cuts it into one or more BIRT tables placed in a fixed grid cell of the design, and
 * also puts the DataTable into the data map. initialize must run first, because both paths read
 * engine, review, summary and the report design.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAge;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

public class ReviewDetailReportParticipants extends ReviewDetailReportSection
{
	private final static Log LOG = LogFactory.getLog( ReviewDetailReportParticipants.class );

	/**
	 * BIRT design that printToBirt edits; only the five-argument initialize sets it, so it stays
	 * null if only the inherited initialize runs.
	 */
	private IReportRunnable reportRunnable;

    public void initialize(Engine engine, Review review, ReviewSummary summary, IReportRunnable report, boolean isPrintable)
    {
    	super.initialize(engine, review, summary, isPrintable);
    	reportRunnable = report;
    }
    
    /**
     * Columns are added here in the same order that each row appends its values below: Name, Role,
     * State, then optional Person-Hours, Signature Status and one column per participant custom
     * field. If the two orders drift apart, values land under the wrong header.
     */
    private DataTable generateParticipantsTable()
    {
        DataTable table = new DataTable();

        boolean showMetrics = engine.getSystemGlobals().getCollectMetrics();
        // The signature column exists only once the review is completed and e-signatures are
        // enabled in the system globals.
        boolean showSigState = review.getPhase() == Phase.COMPLETED && engine.getSystemGlobals().getEnableESigs();
        List<MetaDataDescription> pcFields = null;
        boolean showParticipantCustomFields = Product.current.getFeatures().supportsParticipantCustomFields();
        if (showParticipantCustomFields) {
            pcFields = review.getTemplate().getParticipantFieldDescriptions(true);
        }

        table.addColumn(new DataColumn("Name"));
        table.addColumn(new DataColumn("Role"));
        table.addColumn(new DataColumn("State"));
        if (showMetrics) {
            table.addColumn(new DataColumnAge("Person-Hours"));
        }
        if (showSigState)
        {
            table.addColumn(new DataColumn("Signature Status"));
        }
        // Custom-field columns take the place of the FillContainer CSS class. When the feature is
        // off or the template returns no descriptions, the table gets that class instead.
        if (!WelvitroUtils.isEmpty(pcFields)) {
            for (MetaDataDescription fd : pcFields) {
                table.addColumn(new DataColumn(fd.getTitle()));
            }
        } else {
            table.setCssClass("FillContainer");
        }
        int numColumns = table.getColumns().size();

        //populate table
        Assignment[] assigns = summary.getAssignments();
        // Parallel to assigns: entry index holds the value for assigns[index], so it must be at
        // least as long as the assignment array.
        long[] manMsByAssignment = summary.getManMsByAssignment();
        // Null when the feature is off; the row loop reads it only under
        // showParticipantCustomFields, which comes from the same feature check.
        MetaDataObject pcFieldValues = Product.current.getFeatures().supportsParticipantCustomFields() ?
                review.getParticipantFields() : null;
        Phase phase = review.getPhase();
        boolean isReviewCompleted = phase == Phase.COMPLETED;
        for( int index = 0; index < assigns.length; index++ )
        {
            Assignment assign = assigns[index];
            long manMs = manMsByAssignment[index];
            
            ArrayList<Object> row = new ArrayList<Object>( numColumns );
            row.add( assign.getUser().getDisplayName() );
            row.add( assign.getRole().getDisplayName() );
            // The short state text varies with whether the review is completed.
            row.add(assign.getState().getShortDescription(isReviewCompleted));
            
            if( showMetrics )
            {
                row.add( manMs );
            }
            if (showSigState) {
                // Roles not required to sign still get a placeholder value, so the signature cell
                // stays under its header.
                if (SystemGlobals.isRequiredToSign(engine, assign.getRole())) {
                    row.add(assign.getSignatureStatus().getDisplayName());
                } else {
                    row.add("(Role not required to sign)");
                }
            }
            if (showParticipantCustomFields) {
                for (MetaDataDescription fd : pcFields) {
                    String propName = fd.getTitle();
                    // The field value read without a user serves as the fallback for this
                    // participant's per-user display string.
                    String defValue = pcFieldValues.getObjectAsString( null, propName );
                    String value = pcFieldValues.getPerUserDisplayString(propName, defValue, ", ", assign.getUser());
                	row.add(value);
                }
            }
            table.addRow( row.toArray() );
        }
        
        table.setTitle( "Participants" );

        return table;
    }
	
	@Override
    public void print(HtmlWriter htmlWriter) throws IOException
	{
		DataTable table = generateParticipantsTable();
		// The printable flag must be set before print, since print renders the table immediately.
		table.setPrintable(isPrintable);
        table.print( htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), Integer.MAX_VALUE, true, "tableWrapper");
	}

    @Override
    public void printToBirt(Map<String, Object> data) throws IOException
    {
		DataTable table = generateParticipantsTable();
		try{
			// A wide table may be split across several BIRT tables. Table i starts at
			// countColumnOffsetForPrint(i), and every table after the first also repeats column 0,
			// so each part keeps the participant name.
			for(int i = 0; i<countTablesForPrint(table); i++)
			{
				int[] startColumns = i==0 ? new int[0] : new int[]{0};
				TableHandle tableHandle = 	buildReportDynamicTable(engine, reportRunnable, table, "ParticipantsDS", countColumnOffsetForPrint(i), 
						4, startColumns );		
			
				//the participants grid is the fifth element of the report body; the table goes into its second row
				RowHandle row = (RowHandle)((GridHandle)reportRunnable.getDesignHandle().getSlot(6).getContents().get(4)).getRows().get(1);
				// Each generated table is added to the first slot of the grid row's first cell,
				// after the ones before it, so the parts stack in order. The casts above need the
				// design to have a grid at that position.
				row.getCells().get(0).slotsIterator().next().add(tableHandle);
			}
			// Reached only when no SemanticException occurred; such an exception is logged, not
			// rethrown, and this data-map entry is then missing.
			data.put("participantsDataTable", table);
		}catch(SemanticException e){
			LOG.error("Can't build table for participants", e);		
		}
    }
}
