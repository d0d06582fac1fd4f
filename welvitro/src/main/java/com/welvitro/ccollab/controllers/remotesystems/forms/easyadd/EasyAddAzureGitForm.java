/*
 * Builds the Azure DevOps Git easy-add form. The constructor retitles the inherited host, user and
 * token inputs and adds the organization, status-check, work-item-completion and
 * reviewer-assignment inputs. It also fills the auto-merge and auto-close choices from the Azure
 * enums and assigns positions 1 to 14. loadRepositories turns the host and organization into a
 * base URL, asks AzureGitEasyAddHelper for the repositories reachable with the username and token,
 * and lists them in the inherited repository selector. The two private parse helpers both read the
 * same host field: one yields the bare host name and the other the protocol.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputText;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class EasyAddAzureGitForm extends EasyAddRemoteSystemForm {
    /**
     * Organization (collection) segment of the base URL. loadRepositories requires it unless the
     * host contains visualstudio.com.
     */
    private InputText inputOrganization=new InputText();

    public EasyAddAzureGitForm(Engine engine, RemoteSystemToken remoteSystemToken, User currentUser) {
        super(engine, remoteSystemToken, currentUser);

        inputHost.setTitle("Host name");
        inputHost.setEncodedHelpDoc("Specify where your Azure DevOps resides: dev.azure.com (default), myorg.visualstudio.com, " +
                "or URI of your on-premise server(https://myserver.com/, myserver.com, https://myserver.com/tfs, myserver.com/tfs)");

        // The inherited status-check field gets a new False/True boolean defaulting to false
        // before it is registered and positioned.
        inputStatusCheckRequired=new InputBoolean("False", "True");
        inputStatusCheckRequired.setName("status-check");
        inputStatusCheckRequired.setTitle("Status check required");
        inputStatusCheckRequired.setEncodedHelpDoc("Enforce status checks for the main branch and all tracked branches.");
        inputStatusCheckRequired.setDefaultValue(false);
        addInput(inputStatusCheckRequired);

        inputUser.setName("user");
        inputUser.setTitle("Username");
        inputUser.setEncodedHelpDoc("User account to use for authentication.");
        addInput(inputUser);

        inputToken.setTitle("Personal access token");
        inputToken.setEncodedHelpDoc("Your personal token to access Azure/Visual Studio resources.");

        inputOrganization.setName("org");
        inputOrganization.setTitle("Organization name (Collection)");
        inputOrganization.setEncodedHelpDoc("The name of your Azure DevOps organization account. Not required for  {org}.visualstudio.com hosts.");

        addInput(inputOrganization);

        // Positions 1 to 12 put the connection fields first (host, user, token, organization),
        // then the branch options, then the review behaviour. Positions 13 and 14 are assigned
        // further down, once those inputs exist.
        setInputPosition(inputHost, 1);
        setInputPosition(inputUser,2);
        setInputPosition(inputToken,3);
        setInputPosition(inputOrganization,4);
        setInputPosition(inputOverwriteExisting,5);
        setInputPosition(inputTrackedBranches,6);
        setInputPosition(inputIgnoredBranches,7);
        setInputPosition(inputStatusCheckRequired,8);
        setInputPosition(inputAutoClose,9);
        setInputPosition(inputAutoMerge,10);
        setInputPosition(reopenReviewSelector,11);
        setInputPosition(inputWaitForSignature,12);

        inputAutoMerge.setEncodedHelpDoc("Action on pull request when review is completed.");
        inputAutoMerge.addItems(AzureGitAutoMerge.values());
        inputAutoClose.setEncodedHelpDoc("Action on pull request when review is canceled / deleted / rejected.");
        inputAutoClose.addItems(AzureGitAutoClose.values());

        // Switch for completing related work items on merge. Like the other two switches, it is a
        // fresh False/True boolean defaulting to false, placed at 13.
        inputAutoCompleteRelatedWorkItems= new InputBoolean("False", "True");
        inputAutoCompleteRelatedWorkItems.setName("autocomplete");
        inputAutoCompleteRelatedWorkItems.setTitle("Auto close related work items");
        inputAutoCompleteRelatedWorkItems.setEncodedHelpDoc("Automatically complete related work items when pull request is merged.");
        inputAutoCompleteRelatedWorkItems.setDefaultValue(false);
        addInput(inputAutoCompleteRelatedWorkItems);
        setInputPosition(inputAutoCompleteRelatedWorkItems,13);

        inputAssignReviewers= new InputBoolean("False","True");
        inputAssignReviewers.setTitle("Auto assign reviewers");
        inputAssignReviewers.setName("assign-reviewers");
        inputAssignReviewers.setEncodedHelpDoc("Auto assign pull request reviewers when review is created");
        inputAssignReviewers.setDefaultValue(false);
        addInput(inputAssignReviewers);
        setInputPosition(inputAssignReviewers,14);
    }

    /**
     * Azure offers two reopen triggers, pull request updates and comments, each added with false
     * as its second argument.
     */
    @Override
    protected void addReopenOptions(){
        super.reopenReviewSelector.addOption(ReviewReopenTrigger.PR_UPDATE,false);
        super.reopenReviewSelector.addOption(ReviewReopenTrigger.COMMENT,false);
    }

    /**
     * Returns true only when at least one repository came back. In that case it makes the selector
     * visible and fills it; with none found it hides the selector. An empty organization on a
     * non-visualstudio.com host throws before any request is made.
     */
    @Override
    public boolean loadRepositories() throws IOException {
        String host= parseHostName();
        String protocol=parseProtocol();
        String organization = inputOrganization.getValue();

        // Only hosts containing visualstudio.com may leave the organization empty. For example,
        // dev.azure.com with no organization throws here.
        if(!host.contains("visualstudio.com") && Strings.isNullOrEmpty(organization)) {
            throw new RemoteSystemIntegrationException("Organization name (collection) is required for this type of URL");
        }

        String userName = inputUser.getValue();
        String token = inputToken.getValue();
        String baseUrl = protocol + "://" + host + "/" + (Strings.isNullOrEmpty(organization)? "":
                organization + "/");

        AzureGitEasyAddHelper easyAddHelper = new AzureGitEasyAddHelper();
        List<AzureGitRepository> repositories = easyAddHelper.getRepositories(baseUrl, userName, token);

        selectRepos.setVisible(CollectionUtils.isNotEmpty(repositories));

        // Places the repository selector at the input count from getInputs(false) minus one. This
        // runs after the constructor has registered all its inputs.
        setInputPosition(selectRepos,getInputs(false).size()-1);
        repositories.forEach(repo -> selectRepos.addItem(new SelectRepo(repo.getRepoUri(), repo.getFullName())));
        // The submit title changes even when the list came back empty; the return value tells the
        // caller whether anything was found.
        setSubmitTitle("Create for selected");
        return CollectionUtils.isNotEmpty(repositories);
    }

    /**
     * Reads the raw field, scheme included, because parseHostName strips the scheme. The protocol
     * choice, including for an empty field, is left to AzureGitUrlUtil.getProtocol.
     */
    private String parseProtocol() {
        String value = inputHost.getValue();
        return AzureGitUrlUtil.getProtocol(value);
    }

    private String parseHostName() {
        String host = (Strings.isNullOrEmpty(inputHost.getValue()) ? "dev.azure.com" : inputHost.getValue()).replace("https://", "")
                .replace("http://", "");
        if(host.endsWith("/")){
            host=host.substring(0,host.length()-1);
        }
        return host;
    }
}
