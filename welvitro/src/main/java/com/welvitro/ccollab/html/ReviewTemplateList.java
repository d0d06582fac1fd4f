/*
 * Renders a list of review templates as a four-column table (icon, name, description, actions)
 * inside a title box, with two rendering paths. emit lists templates in the order given, and the
 * enabled flag decides whether a New Template toolbar link and per-row Edit actions appear.
 * emitForJiraConfiguration splits templates by whether their review fields include the "JIRA
 * Project" metadata description, sorts each group newest first, and gives each row only one Enable
 * or Disable action. Both paths read the shared templates, parentUrl and engine fields, and every
 * row link is parentUrl plus templateId and action parameters.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.CompareUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Renders review templates as a table inside a title box. setReviewTemplates must be called before
 * either emit method.
 */
public class ReviewTemplateList implements IHtmlObject
{
    /**
     * Null until setReviewTemplates is called; both emit paths check this. emit uses the list's
     * own order, while the JIRA path re-sorts it.
     */
    List<ReviewTemplate> templates;
    /**
     * Every link is formed by appending "&" parameters to this value. For example, with template
     * id 7 the edit link is parentUrl + "&templateId=7&action=edit".
     */
    String parentUrl;

    /**
     * Used for the metadata description lookup in the JIRA path and passed to DataTable.print when
     * rendering either table.
     */
    private Engine engine;
    /**
     * Defaults to false until setEnabled is called, so by default emit shows no toolbar item and
     * no Edit actions.
     */
    private boolean enabled;

    public ReviewTemplateList(Engine engine, String parentUrl)
    {
        this.engine = engine;
        this.parentUrl = parentUrl;
    }

    public void setReviewTemplates(List<ReviewTemplate> templates)
    {
        this.templates = templates;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public void emit(HtmlWriter output) throws IOException
    {
        // Rendering requires a template list, and an empty list is allowed.
        if (templates == null)
            throw new IllegalStateException("Templates must be specified before calling emit.");

        // The title box calls run in a fixed order: start, optional toolbar items, start of
        // content, table, end. A toolbar item must therefore be printed before
        // printTitleBoxStartContent.
        CommonHtml.printTitleBoxStart(output, "Review Templates");
        // enabled controls both the "New Template" toolbar item and the per-row Edit action.
        if (enabled)
        {
            CommonHtml.printTitleBoxToolbarItem(output, null, IconImage.FORM_ADD, "New Template", "Create a new review template", parentUrl + "&action=new");
        }
        CommonHtml.printTitleBoxStartContent(output);

        // The table is built fresh on each emit call, so changes to templates or enabled made
        // between calls show up on the next render.
        getDataTable().print(output, engine, CollabReusable.getDefaultTextDecorator());

        CommonHtml.printTitleBoxEnd(output);
    }

    /**
     * Same title box as emit, but with no toolbar item at all, whatever the enabled flag is, and
     * with the JIRA-grouped table in place of the plain list.
     */
    public void emitForJiraConfiguration(HtmlWriter output) throws IOException
    {
        if (templates == null)
            throw new IllegalStateException("Templates must be specified before calling emit.");

        CommonHtml.printTitleBoxStart(output, "Review Templates");

        CommonHtml.printTitleBoxStartContent(output);

        getDataTableForJiraConfiguration().print(output, engine, CollabReusable.getDefaultTextDecorator());

        CommonHtml.printTitleBoxEnd(output);
    }

    private DataTable getDataTableForJiraConfiguration() {
        DataTable result = new DataTable();

        // Each row supplies icon, name, description and actions, in this column order.
        result.addColumn(new DataColumnHtmlObject());
        result.addColumn(new DataColumn("Name")).setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
        result.addColumn(new DataColumnFormatted("Description"));
        result.addColumn(new DataColumnAction());

        // newest templates first
        final Comparator<ReviewTemplate> BY_ID = new Comparator<ReviewTemplate>() {
            @Override
            public int compare(ReviewTemplate x, ReviewTemplate y) {
                // The arguments are swapped to sort ids in descending order.
                return CompareUtils.compare(y.getId(), x.getId());
            }
        };

        // Because the sets are ordered by id, templates with equal ids keep only the first one
        // added.
        Set<ReviewTemplate> enabledJiraProjectTemplates = new TreeSet<ReviewTemplate>(BY_ID);
        Set<ReviewTemplate> disabledJiraProjectTemplates = new TreeSet<ReviewTemplate>(BY_ID);

        // If no "JIRA Project" field description exists, every template is listed in the disabled
        // group.
        List<MetaDataDescription> metaDataList = engine.metaDataDescriptionsFind(1, "AdminReviewFields", "JIRA Project");
        // The lookup passes the literal field name "JIRA Project", so only a description with that
        // exact name counts.
        if (metaDataList.isEmpty()) {
            disabledJiraProjectTemplates.addAll(templates);
        } else {
            // Only the first matching description is checked against each template.
            MetaDataDescription metaDataDescription = metaDataList.get(0);
            for (ReviewTemplate template : templates) {
                // Membership is tested with contains, so the match relies on MetaDataDescription
                // equality with the looked-up description.
                if (template.getReviewFieldDescriptions(true).contains(metaDataDescription)) {
                    enabledJiraProjectTemplates.add(template);
                } else {
                    disabledJiraProjectTemplates.add(template);
                }
            }
        }
        // Disabled rows come first, then enabled ones, each group newest first.
        displayTemplateListForJiraConfiguration(disabledJiraProjectTemplates, false, result);
        // The boolean passed here is the group flag, not the field. It shadows the field inside
        // the helper, so rows in this second group get Disable.
        displayTemplateListForJiraConfiguration(enabledJiraProjectTemplates, true, result);

        return result;
    }

    /**
     * Rows follow the templates list order with no sorting or de-duplication, unlike the
     * TreeSet-based JIRA table.
     */
    private DataTable getDataTable()
    {
        DataTable result = new DataTable();

        result.addColumn(new DataColumnHtmlObject());
        result.addColumn(new DataColumn("Name")).setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
        result.addColumn(new DataColumnFormatted("Description"));
        result.addColumn(new DataColumnAction());

        for (ReviewTemplate template : templates)
        {
            // For example, parentUrl "admin?page=t" and id 12 give "admin?page=t&templateId=12",
            // to which each action appends its own "&action=" value.
            String templateUrl = parentUrl + "&templateId=" + template.getId();
            if (enabled)
            {
                // Active templates get a Disable action and inactive ones get Enable, placed after
                // Edit. Example: an inactive template with id 3 gets Edit and Enable, linking to
                // templateId=3 with action=edit and action=enable.
                result.addRow(new ReviewTemplateIcon(template), template.getName(), template.getDescription(),
                        new IAction[]
                                {
                                        new ActionBase("Edit", templateUrl + "&action=edit", "Edit this template"),
                                        (template.isActive()) ? new ActionBase("Disable", templateUrl + "&action=disable", "Disable this template")
                                                : new ActionBase("Enable", templateUrl + "&action=enable", "Enable this template")
                                });
            } else
            {
                // When not enabled, rows get only the Enable or Disable action, with no Edit.
                result.addRow(new ReviewTemplateIcon(template), template.getName(), template.getDescription(),
                        new IAction[]
                                {
                                        (template.isActive()) ? new ActionBase("Disable", templateUrl + "&action=disable", "Disable this template")
                                                : new ActionBase("Enable", templateUrl + "&action=enable", "Enable this template")
                                });
            }
        }
        return result;
    }

    /**
     * Adds one row per template with Edit plus the Enable or Disable action chosen by the
     * template's own isActive flag, in the set's iteration order.
     */
    private void displayTemplateList(Set<ReviewTemplate> reviewTemplates, DataTable result) {
        for (ReviewTemplate template : reviewTemplates)
        {
            String templateUrl = parentUrl + "&templateId=" + template.getId();
            result.addRow(new ReviewTemplateIcon(template), template.getName(), template.getDescription(),
                    new IAction[]
                            {
                                    new ActionBase("Edit", templateUrl + "&action=edit", "Edit this template"),
                                    (template.isActive()) ? new ActionBase("Disable", templateUrl + "&action=disable", "Disable this template")
                                            : new ActionBase("Enable", templateUrl + "&action=enable", "Enable this template")
                            });
        }
    }

    // Do not display "Edit" action button for JIRA Configuration
    private void displayTemplateListForJiraConfiguration(Set<ReviewTemplate> reviewTemplates, boolean enabled, DataTable result) {
        // The action follows the group flag rather than template.isActive(), while the icon still
        // follows isActive. A template in the enabled group therefore always shows Disable.
        for (ReviewTemplate template : reviewTemplates)
        {
            String templateUrl = parentUrl + "&templateId=" + template.getId();
            result.addRow(new ReviewTemplateIcon(template), template.getName(), template.getDescription(),
                    new IAction[]
                            {
                                    enabled ? new ActionBase("Disable", templateUrl + "&action=disable", "Disable this template")
                                            : new ActionBase("Enable", templateUrl + "&action=enable", "Enable this template")
                            });
        }
    }

    /**
     * Icon built with the application context path so its image URL resolves from any page. The
     * image and title are both chosen from the template's active state.
     */
    private static class ReviewTemplateIcon extends Icon
    {
        private ReviewTemplateIcon(ReviewTemplate template)
        {
            // Active templates get the FORM icon titled "Enabled", and others get FORM_DISABLED
            // titled "Disabled".
            super(template.isActive() ? IconImage.FORM : IconImage.FORM_DISABLED, CollabReusable.getContextPath());
            setEncodedTitle(template.isActive() ? "Enabled" : "Disabled");
        }
    }
}
