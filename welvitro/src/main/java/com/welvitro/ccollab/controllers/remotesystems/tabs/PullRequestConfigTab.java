/*
 * Renders the pull request remote systems tab from top to bottom. It first prints a warning and a
 * transfer form if any GitHub polling configurations remain, then a tutorial box, the create form
 * and the list of pull request systems. Last comes the edit section for the selected system. The
 * list comes from the base class's getRemoteSystemTable, limited to
 * RemoteSystemType.pullRequestSystemTypes(), so its Edit and Delete links lead back to this
 * controller. Only the create and edit forms are given to the superclass; this tab prints the
 * transfer form directly.
 */
package com.welvitro.ccollab.controllers.remotesystems.tabs;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.remotesystems.forms.GitHubPollingTransferForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemCreateForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemEditForm;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.WordUtils;
import org.owasp.esapi.ESAPI;

public class PullRequestConfigTab extends BaseRemoteSystemConfigTab
{
    /**
     * Header used instead of the generic edit pattern for GitHub polling systems; {0} takes only
     * the encoded title, because the label part is fixed.
     */
    private static final String HTML_TITLE_EDITING_REMOTE_SYSTEM_GITHUB_POLLING = "Edit \"GitHub - {0}\" (GitHub Polling)";
    private static final String ACTIVE_GITHUB_POLLING_SYSTEM = "<b>"
            + "<p>"
            + "Collaborator now supports GitHub webhooks, which improves performance and provides additional capabilities."
            + "</p>"
            + "<p>"
            + "Click \"Transfer\" to convert your GitHub polling configurations to GitHub webhooks"
            + "</p>" + "</b>";
    /**
     * Package-visible tutorial text, printed as raw HTML inside the tutorial box.
     */
    static final String CONFIGURE_REMOTE_SYSTEMS_TUTORIAL = "<p>"
            + "These are your existing remote system integrations for pull requests. You may use this screen to make changes."
            + "</p>"
            + "<p>"
            + "The best way to add the pull request code review workflow to a new repository is the Easy Add Repository wizard tab at the top of this screen."
            + "</p>";
    
    private RemoteSystemCreateForm configCreateForm;
    private RemoteSystemEditForm configEditForm;
    /**
     * Printed only while at least one system with the GITHUB_POLLING token exists.
     */
    private GitHubPollingTransferForm gitHubPollingTransferForm;

    public PullRequestConfigTab(String title, RemoteSystem remoteSystem, RemoteSystemCreateForm configCreateForm, RemoteSystemEditForm configEditForm, GitHubPollingTransferForm gitHubPollingTransferForm, Controller controller)
    {
        super(title, title, title, new Form[]{configCreateForm, configEditForm}, controller, remoteSystem);
        this.configCreateForm = configCreateForm;
        this.configEditForm = configEditForm;
        this.gitHubPollingTransferForm = gitHubPollingTransferForm;
    }

    @Override
    public void printTabContent(HtmlWriter out) throws IOException
    {
        // Looks up systems that carry the GITHUB_POLLING token string; the only thing used is
        // whether any come back.
        List<RemoteSystem> remoteSystems =
                engine.remoteSystemsFind(
                        1000,
                        RemoteSystemToken.GITHUB_POLLING.toString());

        // When polling systems remain, the warning and the transfer form are printed before
        // everything else, so they appear at the top of the tab.
        if (!remoteSystems.isEmpty())
        {
            CommonHtml.printNoteBarStart(
                    out,
                    CommonHtml.NotebarVariant.WARNING);
            out.println("<p>"
                    + ACTIVE_GITHUB_POLLING_SYSTEM
                    + "</p>");
            CommonHtml.printNoteBarEnd(out);

            gitHubPollingTransferForm.printAsLongForm(
                    getController(),
                    out);
        }

        CommonHtml.printTutorialBoxStart(
                out,
                false);
        out.println("<p>"
                + CONFIGURE_REMOTE_SYSTEMS_TUTORIAL
                + "</p>");
        CommonHtml.printTutorialBoxEnd(out);
        out
                .println(Strings
                        .indentHeaderHtml("New Remote System Configuration"));
        configCreateForm
                .printAsLongForm(
                        controller,
                        out);

        out
                .println(Strings.indentHeaderHtml("Remote System Configurations List"));
        // Rows are filtered to pull request system types, so WORKITEM systems are left to the work
        // item tab.
        getRemoteSystemTable(
                RemoteSystemType.pullRequestSystemTypes())
                .print(
                        out,
                        engine,
                        CollabReusable.getDefaultTextDecorator());

        // The edit header and form appear only when a system was selected; otherwise the tab ends
        // with the list.
        if (remoteSystem != null)
        {
            // The token string is compared case-sensitively with the enum's toString value,
            // whereas the work item tab matches JIRA_LEGACY with equalsIgnoreCase.
            if (remoteSystem.getToken().equals(
                    RemoteSystemToken.GITHUB_POLLING.toString()))
            {
                out.println(Strings
                        .indentHeaderHtml(Strings
                                .substitute(
                                        HTML_TITLE_EDITING_REMOTE_SYSTEM_GITHUB_POLLING,
                                        new String[]{
                                                ESAPI
                                                        .encoder()
                                                        .encodeForHTML(
                                                                remoteSystem
                                                                        .getTitle()) })));
            }
            else
            {
                // The token becomes a label by turning underscores into spaces and capitalizing
                // each word, so FOO_BAR with title Main gives Edit "Foo Bar - Main". Both parts
                // are HTML-encoded because the header is written as raw HTML.
                out.println(Strings
                        .indentHeaderHtml(Strings
                                .substitute(
                                        BaseRemoteSystemConfigTab.HTML_TITLE_EDITING_REMOTE_SYSTEM,
                                        new String[]{
                                                ESAPI
                                                        .encoder()
                                                        .encodeForHTML(
                                                                WordUtils
                                                                        .capitalizeFully(remoteSystem
                                                                                .getToken()
                                                                                .replace(
                                                                                        "_",
                                                                                        " "))),
                                                ESAPI
                                                        .encoder()
                                                        .encodeForHTML(
                                                                remoteSystem
                                                                        .getTitle()) })));
            }

            // The edit form always follows its header, whichever of the two header variants was
            // printed.
            configEditForm.printAsLongForm(controller, out);
        }
    }
}
