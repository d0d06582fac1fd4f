/*
 * Renders the issue tracking remote systems tab: a tutorial box, the create form, and the list of
 * WORKITEM systems built by the base class. When a system is selected, it adds an edit header and
 * form. For a JIRA_LEGACY system, and only while the global legacy JIRA integration is turned on,
 * it also lists the active review templates, linked back to this page.
 */
package com.welvitro.ccollab.controllers.remotesystems.tabs;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemCreateForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemEditForm;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.ReviewTemplateList;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.WordUtils;
import org.owasp.esapi.ESAPI;

public class WorkitemConfigTab extends BaseRemoteSystemConfigTab
{
    /**
     * Same pattern as the base class constant: {0} is the token label and {1} is the encoded
     * title.
     */
    private static final String HTML_TITLE_EDITING_REMOTE_SYSTEM = "Edit \"{0} - {1}\"";
    private static final String CONFIGURE_REMOTE_SYSTEMS_TUTORIAL = "<p>These are your existing remote system integrations for issue tracking systems like JIRA, TFS Work Items. You may use this screen to make changes.</p>";

    private RemoteSystemCreateForm configCreateForm;
    private RemoteSystemEditForm configEditForm;

    public WorkitemConfigTab(String title, RemoteSystem remoteSystem, RemoteSystemCreateForm configCreateForm, RemoteSystemEditForm configEditForm, Controller controller)
    {
        super(title, title, title, new Form[]{configCreateForm, configEditForm}, controller, remoteSystem);
        this.configCreateForm = configCreateForm;
        this.configEditForm = configEditForm;
    }

    @Override
    public void printTabContent(HtmlWriter out) throws IOException
    {
        CommonHtml.printTutorialBoxStart(out, false);
        out.println("<p>" + CONFIGURE_REMOTE_SYSTEMS_TUTORIAL + "</p>");
        CommonHtml.printTutorialBoxEnd(out);

        out.println(Strings.indentHeaderHtml("New Remote System Configuration"));
        configCreateForm.printAsLongForm(controller, out);

        out.println(Strings.indentHeaderHtml("Remote System Configurations List"));
        // A single-element set limits the list to WORKITEM systems; pull request types are listed
        // on their own tab.
        getRemoteSystemTable(Collections.singleton(RemoteSystemType.WORKITEM))
                .print(out, engine, CollabReusable.getDefaultTextDecorator());

        if (remoteSystem != null)
        {
            // Token FOO_BAR and title Main yield Edit "Foo Bar - Main"; both parts are
            // HTML-encoded before going into the raw header HTML.
            out.println(Strings.indentHeaderHtml(Strings.substitute(
                    HTML_TITLE_EDITING_REMOTE_SYSTEM,
                    new String[]{
                            ESAPI.encoder().encodeForHTML(WordUtils.capitalizeFully(remoteSystem.getToken().replace("_", " "))),
                            ESAPI.encoder().encodeForHTML(remoteSystem.getTitle()) })));
            configEditForm.printAsLongForm(controller, out);
            // The template list needs both a JIRA_LEGACY token, matched case-insensitively against
            // the enum name, and the system-wide legacy JIRA switch; if either is false, the list
            // is skipped.
            if (RemoteSystemToken.JIRA_LEGACY.name().equalsIgnoreCase(remoteSystem.getToken()) && engine.getSystemGlobals().getEnableJiraLegacyIntegration())
            {
                // Only active templates are requested, so inactive ones never appear in this list.
                List<ReviewTemplate> templates = engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 1000);
                // The base URL carries the selected system's remoteSystemId, so links from the
                // template list come back to this controller with the same system selected.
                ReviewTemplateList templateList = new ReviewTemplateList(engine, controller.getUrlToSelf()+ "&remoteSystemId="+remoteSystem.getId());
                templateList.setReviewTemplates(templates);
                templateList.emitForJiraConfiguration(out);
            }
        }
    }
}
