/*
 * Renders the Easy Add wizard tab: a tutorial box explaining what the wizard configures, followed
 * by exactly one of its two forms. The type-choosing form is shown until a remote system token is
 * present together with the second form, and then the repository form replaces it. Both forms are
 * handed to the superclass in one array, though only one of them is printed per request.
 */
package com.welvitro.ccollab.controllers.remotesystems.tabs;

import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddChooseTypeForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddRemoteSystemForm;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;

import java.io.IOException;

public class EasyAddTab extends SettingsFormTab
{
    private static final String EASY_ADD_REPO_TUTORIAL =
            "<p>This wizard allows you to easily configure code reviews for pull requests. It will configure Collaborator, " +
            "and the webhooks on the repository for you.</p>" +
            "<p>You can specify whether to add all repositories or only the selected repositories.<br>" +
            "The on-premise server host name should be provided if applicable.</p>" +
            "<p>Webhooks for the remote repositories will always point to the external URL, as configured " +
            "in the System->Settings section of Collaborator.<p/>" +
            "<p>Additional settings, such as branches to track, and what happens when a " +
            "review completes will be applied to all selected repositories. You may adjust " +
            "these settings by running this wizard again, or editing the associated entry on " +
            "the Configure Remote Systems tab above.</p>";

    private EasyAddChooseTypeForm easyAddChooseTypeForm;
    private EasyAddRemoteSystemForm easyAddRemoteSystemForm;
    /**
     * Only checked for null here; a non-null value moves the tab on to the second form.
     */
    private RemoteSystemToken easyAddRemoteSystemToken;

    public EasyAddTab(String title, EasyAddChooseTypeForm easyAddChooseTypeForm, EasyAddRemoteSystemForm easyAddRemoteSystemForm, RemoteSystemToken easyAddRemoteSystemToken, Controller controller)
    {
        // The title also serves as the tab token and the tooltip.
        super(title, title, title, new Form[]{easyAddChooseTypeForm, easyAddRemoteSystemForm}, controller);
        this.easyAddChooseTypeForm = easyAddChooseTypeForm;
        this.easyAddRemoteSystemForm = easyAddRemoteSystemForm;
        this.easyAddRemoteSystemToken = easyAddRemoteSystemToken;
    }

    @Override
    public void printTabContent(HtmlWriter out) throws IOException
    {
        CommonHtml.printTutorialBoxStart(out, false);
        // The tutorial constant already contains its own paragraph markup and is written as raw
        // HTML inside the box.
        out.println("<p>" + EASY_ADD_REPO_TUTORIAL + "</p>");
        CommonHtml.printTutorialBoxEnd(out);

        // Both values must be non-null; if either is missing, the tab falls back to the type
        // chooser, so the first step is shown again.
        if ((easyAddRemoteSystemToken != null) && (easyAddRemoteSystemForm != null))
        {
            easyAddRemoteSystemForm.printAsLongForm(getController(), out);
        }
        else
        {
            easyAddChooseTypeForm.printAsLongForm(getController(), out);
        }
    }
}
