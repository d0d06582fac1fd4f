/*
 * Renders the review's conversation threads as one titled table per thread, either as HTML or as
 * BIRT design elements. Both print paths take all threads, sort them by version and drop threads
 * on versions outside the review's most recent ones. They also skip threads whose title comes back
 * empty (annotation locators) and threads whose table ends up with no visible rows. createTable
 * and fillTable must run in that order for each thread, since fillTable styles participantColumn,
 * a field that createTable replaces on every call. printToBirt also creates a scripted data set
 * per thread and stacks title labels and tables in one grid appended to the report body.
 */
package com.welvitro.ccollab.report.detailreport;

import com.google.common.base.Strings;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnUser;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.RowOperationParameters;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.TableHandle;

/**
 * Review Detail Report Review conversations section. The report contains overall and file conversations
 */
public class ReviewDetailReportReviewConversation extends ReviewDetailReportSection
{

    //for html controller
    private static final String INDENT_HTML = "<br>&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * Title of the user column; its length also gives the width tracking a starting value.
     */
    private static final String PARTICIPANT_FIELD_NAME = "Participant";
    /**
     * Used for date formatting and for the theme text colour in fillTable. initialize must set it
     * before either print method runs.
     */
    private User currentUser;
    private IReportRunnable reportRunnable;
    /**
     * The participant column of the table created most recently. fillTable sets its width style,
     * which reaches the correct table only when fillTable follows createTable for that same table.
     */
    private DataColumnUser participantColumn;

    private static final Log LOG = LogFactory.getLog(ReviewDetailReportReviewConversation.class);

    public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser,
    		IReportRunnable reportRunnable, boolean isPrintable) {
        super.initialize(engine, review, summary, isPrintable);
        this.currentUser = currentUser;
        this.reportRunnable = reportRunnable;
    }

    /**
     * The comment type alone decides for the listed types: acceptance and all defect events are
     * shown, while read marks, file uploads and removals, annotations and moves are hidden. Any
     * other type falls through to its publish state, shown when sent and hidden when redacted.
     */
    private static boolean isCommentSignificantToDisplay( Comment comment )
    {
        switch( comment.getType() )
        {
            case ACCEPT:
            {
                return true;
            }
            case MARK_READ:
            {
                return false;
            }
            case FILE_UPLOAD:
            {
                return false;
            }
            case FILES_REMOVED:
            {
                return false;
            }
            case FILE_ANNOTATION:
            {
                return false;
            }
            case DEFECT_NEW:
            {
                return true;
            }
            case DEFECT_CHANGE:
            {
                return true;
            }
            case DEFECT_DELETE:
            {
                return true;
            }
            case DEFECT_MARK_FIXED:
            {
                return true;
            }
            case DEFECT_MARK_OPEN:
            {
                return true;
            }
            case DEFECT_MARK_EXTERNAL:
            {
                return true;
            }
            case DEFECT_MARK_NOT_EXTERNAL:
            {
                return true;
            }
            case COMMENT_MOVED:
            {
                return false;
            }
        }
        return comment.getPublishState().accept( DISPLAY_IN_PUBLISH_STATE );

    }    

    /**
     * Maps a publish state to the display decision: sent comments are shown, redacted ones are
     * not.
     */
    private static final PublishState.IPublishStateVisitor<Boolean> DISPLAY_IN_PUBLISH_STATE = new PublishState.IPublishStateVisitor<Boolean>()
    {
        @Override
        public Boolean visitSent()
        {
            return true;
        }

        @Override
        public Boolean visitRedacted()
        {
            return false;
        }
    };

    /**
     * HTML title. The overall review thread gets a fixed title; annotation threads return "",
     * which callers treat as "skip". Other threads get the file path, wrappable for the browser,
     * then an indented line with "(Overall File Conversation)" or the locator text, all wrapped in
     * a link. The link points to the review summary when the thread has no origin version, and
     * otherwise to the file view at that version and location.
     */
    private String getTableTitle(ChatThread convo, Browser browser)
    {
        if (convo.isOverall())
        {
            return "Overall Review Conversation";
        }
        String fileName = CollabReusable.getWrappablePathHtml(convo.getLogicalVersion().getHistory().getFilePath(), browser);
        switch (convo.getLocator().getType())
        {
            case ANNOTATION:
                return "";
            case OVERALL:
                fileName += INDENT_HTML + "(Overall File Conversation)";
                break;
            default:
                fileName += INDENT_HTML + "(" + convo.getLocator() + ")";
                break;
        }
        URI uri;
        if (convo.getOriginVersion() == null) {
        	uri = WebUi.getReviewSummaryLink(review.getId());
        } else {
        	uri = WebUi.getReviewFile(review.getId(), convo.getOriginVersion().getId(), convo.getOriginLocation(), true);
        }
        fileName = "<a href=\"" + uri + "\">" + fileName + "</a>";

        return fileName;
    }

    /**
     * Plain-text title for BIRT with the same rules but no markup or link. The suffix is appended
     * straight to the path, so an overall-file thread on src/A.java gives "src/A.java(Overall File
     * Conversation)".
     */
    private String getTableTitle(ChatThread convo)
    {
        if (convo.isOverall())
        {
            return "Overall Review Conversation";
        }
        String fileName = convo.getLogicalVersion().getHistory().getFilePath();
        switch (convo.getLocator().getType())
        {
            case ANNOTATION:
                return "";
            case OVERALL:
                fileName += "(Overall File Conversation)";
                break;
            default:
                fileName += "(" + convo.getLocator() + ")";
                break;
        }

        return fileName;
    }

    /**
     * Builds three columns, plus a Version column for non-overall threads, matching the three- or
     * four-value rows added in fillTable. Also replaces participantColumn.
     */
    private DataTable createTable(ChatThread convo)
    {
        DataTable table = new DataTable();
        table.setCssClass("FillContainer");
        participantColumn = new DataColumnUser(PARTICIPANT_FIELD_NAME);
        table.addColumn(participantColumn);
        DataColumn textColumn = new DataColumnFormatted("Text");
        textColumn.setCssClass("wrappableText");
        table.addColumn(textColumn);
        // Creation dates are formatted for the current user.
        IDataColumn createdOnColumn = new DataColumnDateTime("Created On", currentUser);
        createdOnColumn.setCssStyle("width:15em;");
        table.addColumn(createdOnColumn);
        if (!convo.isOverall()) {
            table.addColumn(new DataColumnFormatted("Version"));
        }
        return table;
    }

    private void fillTable(DataTable table, ChatThread convo)
    {
        // Gives the inherited width tracking the header length first, then each creator name.
        this.setUserColumnMaxWidth(PARTICIPANT_FIELD_NAME.length());
        for (Comment c : convo.getComments())
        {
            String displayName = c.getCreator().getDisplayName();
            // Names are measured for every comment, including those skipped just below.
            this.setUserColumnMaxWidth(displayName);
            if (!c.getType().isVisible() || !isCommentSignificantToDisplay(c)) {
                continue;
            }
            // Goes through the overridable getUserMessageText, with the current theme's workspace
            // text colour as the accent colour.
            String text = getUserMessageText(c, currentUser.getWebUITheme().getWindowParts().getWorkspaceTextColor());
            if (convo.isOverall()) {
            	table.addRow(c.getCreator(), text, c.getCreationDate());
            } else {
            	// The Version cell is derived from the thread's origin version.
            	table.addRow(c.getCreator(), text, c.getCreationDate(), ReviewDetailReportUtils.getVersionColumnData(convo.getOriginVersion()));
            }
        }
        // The width style is applied only after every comment has been measured.
        participantColumn.setCssStyle(this.getUserColumnMaxWidthCssStyle());
    }

    @Override
    public void print(HtmlWriter htmlWriter) throws IOException
    {
		List<Version> versions = review.getMostRecentVersions();
        HashSet<Version> mostRecentVersions = new HashSet<Version>(versions);
		List<ChatThread> chatsThreadList = review.getConversations().getAllThreads(true);
        // Sorts the returned list in place, so tables appear in version order.
        Collections.sort(chatsThreadList, ChatThread.BY_VERSION_COMPARATOR);
		for (ChatThread convo : chatsThreadList) {
            // Threads with a null version are always kept.
            Version version = convo.getVersion();
            //skip conversations on versions that are not among the most recent ones
            if (convo.getVersion() != null && !mostRecentVersions.contains(version)) {
                continue;
            }
			String tableTitle = getTableTitle(convo, htmlWriter.getBrowser());
			if (Strings.isNullOrEmpty(tableTitle)) {
				continue;
			}
            DataTable table = createTable(convo);
            fillTable(table, convo);
            // Checked after filling, because every comment may have been filtered out; such a
            // thread prints neither heading nor table.
            if (table.getRows().size() == 0) {
            	continue;
            }
            htmlWriter.print("<h2>");
            htmlWriter.print(tableTitle);
            htmlWriter.println("</h2>");
        
            table.setPrintable(isPrintable);
			table.print( htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), false );
        }
    }

    @Override
    public void printToBirt(Map<String, Object> dataTables) throws IOException
    {
        List<Version> versions = review.getMostRecentVersions();
        HashSet<Version> mostRecentVersions = new HashSet<Version>(versions);
        List<ChatThread> chatsThreadList = review.getConversations().getAllThreads(true);
        Collections.sort(chatsThreadList, ChatThread.BY_VERSION_COMPARATOR);
        
      	ElementFactory designFactory = reportRunnable.getDesignHandle().getElementFactory();
        ModuleHandle designHandle = reportRunnable.getDesignHandle().getModuleHandle();

		try
        {
			GridHandle gridItem = null;
            // Index i runs over the full sorted list, skipped threads included, and ties together
            // the data set name, the map key and the table binding. If thread 1 is skipped, the
            // names jump from ConversationDS0 to ConversationDS2.
            for(int i = 0; i<chatsThreadList.size(); i++) {
				ChatThread convo = chatsThreadList.get(i);
                Version version = convo.getVersion();
                //skip conversations on versions that are not among the most recent ones
                if (convo.getVersion() != null && !mostRecentVersions.contains(version)) {
                    continue;
                }
				String tableTitle = getTableTitle(convo);
                if (Strings.isNullOrEmpty(tableTitle)) {
                	continue;
                }
                DataTable dataTable = createTable(convo);
                fillTable(dataTable, convo);
                if (dataTable.getRows().size() == 0) {
                	continue;
                }

                // Each kept thread gets its own scripted data set, bound to the design's data
                // source named ScriptedDS.
                ScriptDataSetHandle dataSet = designFactory.newScriptDataSet("ConversationDS" + i);
                dataSet.setDataSource("ScriptedDS");				
               
                //put dataTable to parameters
                dataTables.put("conversation"+i+"DataTable", dataTable);
     

                //open
				String openContent =
						"dataTable = reportContext.getParameterValue(\"conversation"+i+"DataTable\");\n"+
		                //row iterator
		                "rowsiter = (dataTable != null) ? dataTable.getRows().iterator() : null;";

				// The open script fetches the DataTable from reportContext.getParameterValue with
				// the same key just put into dataTables, and leaves the iterator null when it is
				// absent.
				dataSet.setOpen(openContent);
                //fetch
				String fetchContent =
                	"if (rowsiter == null) {\n"+
                		"return false;\n" +
                	"}\n" +
					"if(rowsiter.hasNext()) {\n"+
						//get next row
                		"\tobj = rowsiter.next();\n"+
						//iterate the row and put each value into the data set row with the column title as key
                		"\tfor (index = 0; index < obj.length; index++) {\n"+
                			"\t\tdata = obj[index];\n"+
		    	        	"\t\tcolumn = dataTable.getColumns().get(index);\n"+
		    	        	"\t\trow[column.getTitle()] = column.getContent(data);\n"+		    	       					    	       				
						"\t}\n"+
						"\treturn true;\n"+
					"} else {\n" +
						//no more rows
						"\treturn false;\n" +
					"}";

                // The fetch script returns false when there is no iterator or no rows remain.
                // Otherwise it copies each cell into the BIRT row through column.getContent, keyed
                // by column title, so the column titles act as the data set's field names.
                dataSet.setFetch(fetchContent);
                designHandle.getDataSets().add(dataSet);
                // The grid is created lazily for the first kept thread, so no empty grid is
                // produced when every thread is skipped.
                if (gridItem == null) {
 			        //create main grid with 1 column and no rows
    	            gridItem = designFactory.newGridItem("conversation_grid", 1, 0);    	           
                }

                //add new rows to main grid
                int count = gridItem.getRows().getCount();
                // Each kept thread adds two rows: the title label at index count, then the table
                // at count+1. With two kept threads the grid ends with four rows.
                gridItem.insertRow(new RowOperationParameters(2, -1, count));
                //get newly added row 
                RowHandle row = (RowHandle)gridItem.getRows().get(count);
                //get cell in the row and add the title label
                CellHandle cell = (CellHandle)row.getCells().get(0);
                // The label name carries the row index, which keeps it unique across threads.
                LabelHandle label = designFactory.newLabel("ConversationLabel"+count);
                label.setProperty("fontWeight", "bold");
                label.setProperty("paddingTop", "5");
                label.setText(tableTitle);
                cell.getContent().add(label);
                count++;

                //add new rows to main grid for inserting Table 
                gridItem.insertRow(new RowOperationParameters(2, -1, count));
                //get newly added row 
                row = (RowHandle)gridItem.getRows().get(count);
                //get cell in the row and add table
                cell = (CellHandle)row.getCells().get(0);
                // The table is bound by name to the data set created above for this thread.
                TableHandle tableHendler = buildReportDynamicTable(engine, reportRunnable, dataTable, "ConversationDS"+i);
                cell.getContent().add(tableHendler);
            }
            //add main gridItem to report section
            if (gridItem != null) {
            	// Appended to body slot 6 only when at least one thread produced a table.
            	reportRunnable.getDesignHandle().getSlot(6).add(gridItem);
            }
		}catch(Exception e){
			// Any exception is logged and swallowed. The grid is then not attached, while data
			// sets and map entries added earlier remain.
			LOG.error("Error: ", e);		
		}
   }
}
