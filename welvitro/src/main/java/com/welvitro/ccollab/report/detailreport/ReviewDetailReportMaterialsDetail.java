/*
 * Produces the review's materials table, with one row per most recent file version. Each row holds
 * the path, SCM version, latest annotation, line counts, number of counted comments and defect
 * names. createMaterialsTable takes the title, CSS class and column titles from the materials
 * detail section stored by initialize. fillTableData fills the rows by walking the review's
 * conversation threads for each version. print writes the table as HTML, while printToBirt only
 * places it in the parameters map under "materialsDetailDataTable" and creates no design elements.
 */
package com.welvitro.ccollab.report.detailreport;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.ccollab.report.detailreport.reviewdetail.materialsdetailsection.MaterialsDetailSection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.materialsdetailsection.MaterialsDetailTable;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReviewDetailReportMaterialsDetail
    extends ReviewDetailReportSection
{
    private MaterialsDetailSection materialsDetailSection;

    @Override
    public void initialize(Engine engine, Review review, ReviewSummary summary, boolean isPrintable)
    {
        super.initialize(engine, review, summary, isPrintable);

        // initialize must run before either output method, because createMaterialsTable reads the
        // section stored here.
        ReviewDetailReportSectionManager reviewDetailReportSectionManager = getReviewDetailReportSectionManager();
        materialsDetailSection = reviewDetailReportSectionManager.getMaterialsDetailSection();
    }

    private DataTable createMaterialsTable()
    {
        final MaterialsDetailTable materialsDetailTable = materialsDetailSection.getMaterialsDetailTable();

        DataTable table = new DataTable();
        table.setCssClass(materialsDetailTable.getCssClassName());
        table.setTitle(materialsDetailTable.getTitle());
        table.addColumn(new DataColumnPath(materialsDetailTable.getPathTitle()));
        table.addColumn(new DataColumnPath(materialsDetailTable.getVersionTitle()));
        table.addColumn(new DataColumnFormatted(materialsDetailTable.getAnnotationTitle()));
        table.addColumn(new DataColumnNumeric(materialsDetailTable.getLocTitle()));
        table.addColumn(new DataColumnNumeric(materialsDetailTable.getLocReworkedTitle()));
        table.addColumn(new DataColumnNumeric(materialsDetailTable.getCommentsCountTitle()));
        table.addColumn(new DataColumnFormatted(materialsDetailTable.getDefectsTitle()));

        return table;
    }

    /**
     * Only comments whose type is counted in the metrics summary add to the count; other comment
     * types are ignored.
     */
    private int getChatThreadCommentsCount(ChatThread thread)
    {
        int count = 0;

        for(Comment comment : thread.getComments())
        {
            if(comment.getType().isCountedInMetricsSummary())
            {
                ++count;
            }
        }

        return count;
    }

    private int getVersionCommentsCount(Version version, ChatThreadSet threadSet)
    {
        int commentsCount = 0;

        for(ChatThread thread : threadSet.getThreadsForVersion(version))
        {
            commentsCount += getChatThreadCommentsCount(thread);
        }

        return commentsCount;
    }

    private ArrayList<String> getVersionDefectsList(Version version, ChatThreadSet threadSet)
    {
        // Collects the defect names from all threads of the version, in thread order. The review's
        // total defect count is only an initial capacity.
        ArrayList<String> defects = new ArrayList<String>(summary.getNumDefects());

        for(ChatThread thread : threadSet.getThreadsForVersion(version))
        {
            for(Defect defect : thread.getDefects())
            {
                defects.add(defect.getName());
            }
        }

        return defects;
    }

    private String getVersionAnnotation(Version version, ChatThreadSet threadSet)
    {
        String annotation = null;

        // Each annotation thread that has comments overwrites the result, so the last comment of
        // the last such thread wins. A null result means there is no annotation, and it is shown
        // as an empty cell.
        for(ChatThread thread : threadSet.getThreadsForVersion(version))
        {
            if(thread.isAnnotation())
            {
                List<Comment> comments = thread.getComments();
                if(!WelvitroUtils.isEmpty(comments))
                {
                    annotation = thread.getComments().get(comments.size() - 1).getText();
                }
            }
        }

        return annotation;
    }

    private void fillTableData(DataTable table)
    {
        ChatThreadSet threadSet = review.getConversations();

        for(Version version : review.getMostRecentVersions())
        {
            int commentsCount = getVersionCommentsCount(version, threadSet);
            ArrayList<String> defects = getVersionDefectsList(version, threadSet);
            String annotation = getVersionAnnotation(version, threadSet);

            // Without metrics, both line-count cells show "N/A" instead of numbers.
            IFileMetrics metrics = version.getMetrics();
            // Defect names are joined with ", " and nulls are dropped. For example, D1, null, D3
            // gives "D1, D3", and no defects gives an empty string.
            table.addRow(version.getFilePath(), version.getScmVersion(), annotation == null ? "" : annotation, metrics == null ? "N/A" : metrics.getLines(), metrics == null ? "N/A" : metrics.getLinesAffected(), commentsCount, Joiner.on(", ").skipNulls().join(defects));
        }
    }

    @Override
    public void print(HtmlWriter htmlWriter) throws IOException
    {
        DataTable table = createMaterialsTable();
        fillTableData(table);
        table.setPrintable(isPrintable);

        table.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), false);
    }

    @Override
    public void printToBirt(Map<String, Object> parameters) throws IOException
    {
        // The same table as the HTML path, with the printable flag left unset, is handed over for
        // the report to bind by its parameter key.
        DataTable table = createMaterialsTable();
        fillTableData(table);

        parameters.put("materialsDetailDataTable", table);
    }
}
