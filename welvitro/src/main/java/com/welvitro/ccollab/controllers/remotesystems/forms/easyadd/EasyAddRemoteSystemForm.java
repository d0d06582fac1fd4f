/*
 * Builds an HTML form for adding pull-request remote systems for many repositories at once, and
 * turns its submission into saved remote systems. The constructor registers the inputs plus Back
 * and Load Repositories submit buttons, whose clicks set hidden fields so the browser-side check
 * asks for a repository selection only on the main submit. Subclasses implement loadRepositories
 * to fill the repository multi-select with SelectRepo items. createRemoteSystems then takes the
 * selected URLs, or every loaded one, builds one JSON config per URL from the shared settings,
 * saves or updates each system, refreshes its webhooks and returns the collected errors as one
 * string.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;
import com.welvitro.ccollab.html.remotesystem.MultipleCheckboxesSelector;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputMultiSelect;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The token passed to the constructor fixes the kind of remote system used by every lookup, config
 * template and URL converter in this form.
 */
public abstract class EasyAddRemoteSystemForm extends Form {
    private static final Log log = LogFactory.getLog(EasyAddRemoteSystemForm.class);

    private static final String ADD_REPOSITORY = "addRepository";
    private static final String API_TOKEN = "api-token";
    private static final String LOAD_REPOSITORIES_BUTTON = "Load Repositories";
    private static final String BACK_BUTTON = "Back";
    private static final String NO_REPOSITORIES_FOUND = "No repositories were found for this configuration";
    /**
     * Returned by createRemoteSystems when a non-empty secret is shorter than 8 characters; an
     * empty secret passes.
     */
    private static final String SECRET_VALIDATION_ERROR = "Secret must be at least 8 characters long";

    Engine engine;
    private RemoteSystemToken remoteSystemToken;
    User currentUser;

    /**
     * Sends the token's name back with the form.
     */
    protected InputHidden remoteSystenToken;
    protected InputText inputUser;
    protected InputText inputToken;
    protected InputText inputHost;

    protected InputText inputSecret;
    protected InputCheckbox inputOverwriteExisting;
    /**
     * Not created by this constructor; while it is null, composeConfig records false for it.
     */
    protected InputBoolean inputStatusCheckRequired;
    protected InputText inputTrackedBranches;
    protected InputText inputIgnoredBranches;
    protected InputSelect inputAutoMerge;
    protected InputSelect inputAutoClose;
    protected MultipleCheckboxesSelector reopenReviewSelector;

    protected InputButton loadReposButton;
    protected InputHidden inputLoadRepos;
    protected InputMultiSelect selectRepos;
    protected InputButton backButton;
    protected InputHidden inputBack;
    protected InputBoolean inputWaitForSignature;
    /**
     * Not created by this constructor; while it is null, composeConfig records false for it.
     */
    protected InputBoolean inputAutoCompleteRelatedWorkItems;
    /**
     * Not created by this constructor; while it is null, composeConfig records false for it.
     */
    protected InputBoolean inputAssignReviewers;


    public EasyAddRemoteSystemForm(Engine engine, RemoteSystemToken remoteSystemToken, User currentUser) {
        super(ADD_REPOSITORY);
        setHasRevert(false);
        setSubmitTitle("Create for selected");
        // Blocks the browser submit only when neither Back nor Load Repositories set its hidden
        // marker and no repository is selected, so those two buttons still submit with an empty
        // selection.
        setOnSubmit("if(document.getElementsByName(\'inputBack\')[0].value!==\"back\" && " +
                "document.getElementsByName(\'inputLoadRepos\')[0].value!==\"loadRepos\" && " +
                "document.getElementById(\'select-repositories\').value===\"\") " +
                "{alert(\"You must select at least one repository from the \'Select repositories\' menu, before clicking \'Create for selected'.\"); " +
                "return false}");

        this.engine = engine;
        this.remoteSystemToken = remoteSystemToken;
        this.currentUser = currentUser;
        remoteSystenToken = new InputHidden("remoteSystemToken", remoteSystemToken.name());
        addInput(remoteSystenToken);
        inputUser = new InputText();
        inputSecret = new InputText();

        inputToken = new InputText();
        inputToken.setName(API_TOKEN);
        addInput(inputToken);
        inputHost = new InputText();
        inputHost.setName("host");
        addInput(inputHost);

        inputOverwriteExisting = InputCheckbox.create("overwrite-existing");
        inputOverwriteExisting.setTitle("Override existing configurations");
        inputOverwriteExisting.setEncodedHelpDoc(" If checked, existing integration for the same repository URI will be overwritten");
        addInput(inputOverwriteExisting);
        inputTrackedBranches = new InputText();
        inputTrackedBranches.setMaxLength(1000);
        inputTrackedBranches.setName("tracked-branches");
        inputTrackedBranches.setTitle("Branches to track");
        inputTrackedBranches.setEncodedHelpDoc("Comma-separated list of branches.<br>" +
                "<a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression can be used. Use ' * ' to track all branches.<br>" +
                "If left empty, only default branch will be tracked.");

        addInput(inputTrackedBranches);
        inputIgnoredBranches = new InputText();
        inputIgnoredBranches.setMaxLength(1000);
        inputIgnoredBranches.setName("ignored-branches");
        inputIgnoredBranches.setTitle("Ignore pushes for branches");
        inputIgnoredBranches.setEncodedHelpDoc("Comma-separated list of branches for which pushes should be ignored.<br>" +
                "<a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression can be used. Use ' * ' to ignore all branches.");

        addInput(inputIgnoredBranches);

        inputAutoMerge = new InputSelect();
        inputAutoMerge.setName("auto-merge");
        inputAutoMerge.setTitle("When review completed");
        addInput(inputAutoMerge);

        inputAutoClose = new InputSelect();
        inputAutoClose.setName("auto-close");
        inputAutoClose.setTitle("When review canceled/deleted/rejected");
        addInput(inputAutoClose);

        reopenReviewSelector = new MultipleCheckboxesSelector();
        reopenReviewSelector.setName("reopen-review");
        reopenReviewSelector.setTitle("Reopen a review when");
        addReopenOptions();
        addInput(reopenReviewSelector);

        backButton = new InputButton();
        backButton.setName("back");
        backButton.setTitle(BACK_BUTTON);
        // Marks the hidden inputBack field so the onSubmit check lets this submit through.
        backButton.setOnClick("document.getElementsByName(\'inputBack\')[0].value='back'");
        addSubmit(backButton);

        inputBack = new InputHidden("inputBack", "");
        addInput(inputBack);

        loadReposButton = new InputButton();
        loadReposButton.setName("selectRepos");
        loadReposButton.setTitle(LOAD_REPOSITORIES_BUTTON);
        // Marks the hidden inputLoadRepos field so the onSubmit check lets this submit through.
        loadReposButton.setOnClick("document.getElementsByName(\'inputLoadRepos\')[0].value='loadRepos'");
        addSubmit(loadReposButton);
        inputLoadRepos = new InputHidden("inputLoadRepos", "");
        addInput(inputLoadRepos);

        inputWaitForSignature = new InputBoolean("False", "True");
        inputWaitForSignature.setName("signature");
        inputWaitForSignature.setTitle("Wait for signature (if enabled) before merge");
        inputWaitForSignature.setEncodedHelpDoc("Merge pull request automatically on SIGNED status, not on status COMPLETE");
        inputWaitForSignature.setDefaultValue(false);
        addInput(inputWaitForSignature);

        selectRepos = new InputMultiSelect();
        selectRepos.setTitle("Select repositories");
        selectRepos.setName("select-repositories");
        selectRepos.setEncodedHelpDoc("Webhook for each selected repository will be created automatically");
        selectRepos.setMaxHeight(30);
        // The repository list starts invisible.
        selectRepos.setVisible(false);
        addInput(selectRepos);
    }

    /**
     * Adds three reopen triggers, all unchecked; subclasses may override this to offer a different
     * set.
     */
    protected void addReopenOptions() {
        reopenReviewSelector.addOption(ReviewReopenTrigger.PR_UPDATE, false);
        reopenReviewSelector.addOption(ReviewReopenTrigger.COMMENT, false);
        reopenReviewSelector.addOption(ReviewReopenTrigger.COMMIT_COMMENT, false);
    }

    /**
     * Compares the submitted button with the Back title set in the constructor.
     */
    public boolean backButtonSubmitted() {
        return getSubmittedButton().equals(BACK_BUTTON);
    }

    /**
     * Compares the submitted button with the Load Repositories title set in the constructor.
     */
    public boolean loadRepositoriesButtonSubmitted() {
        return getSubmittedButton().equals(LOAD_REPOSITORIES_BUTTON);
    }

    /**
     * Expected to put SelectRepo items into selectRepos, because getRepoUrls casts each item to
     * that type.
     */
    public abstract boolean loadRepositories() throws IOException;

    /**
     * Returns a validation message before saving anything, otherwise the space-joined errors from
     * saving and webhook updates; an empty string means no errors were reported.
     */
    public String createRemoteSystems() throws IOException {
        StringBuilder responseBuilder = new StringBuilder();
        String secret = inputSecret.getValue();
        // For example, secret "abc" has length 3, so the error is returned and nothing is saved.
        if (StringUtils.isNotEmpty(secret) && secret.length() < 8) {
            return SECRET_VALIDATION_ERROR;
        }

        List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(0, remoteSystemToken.name());
        // Existing systems of this kind are indexed by URL and looked up with a lowercased URL
        // below.
        final Map<String, RemoteSystem> repoUrlToRemoteSystem = RemoteSystemUtil.toUrlToRemoteSystemMap(remoteSystems, remoteSystemToken);
        // When nothing was selected, this may call loadRepositories and use every repository it
        // found.
        final List<String> repoUrls = getRepoUrls(selectRepos);
        if (repoUrls.isEmpty()) {
            return NO_REPOSITORIES_FOUND;
        }
        List<String> errors = new ArrayList<>();

        for (String repoUrl : repoUrls) {
            String config = composeConfig(repoUrl);
            RemoteSystem existing = repoUrlToRemoteSystem.get(repoUrl.toLowerCase());
            // The converter derives the repository full name that the save call needs from the
            // URL.
            RemoteSystemUrlConverter urlConverter = RemoteSystem.getUrlConverter(remoteSystemToken);
            urlConverter.setUrl(repoUrl);
            // Passes any existing system and the overwrite flag, so the lifecycle manager decides
            // whether to create, update or leave the system.
            errors.addAll(RemoteSystemLifecycleManager.saveOrUpdateWithErrors(currentUser, remoteSystemToken, urlConverter.getRepoFullName(),
                    config, engine, existing, inputOverwriteExisting.isChecked()));
            // Skips the webhook step for a repository that already had a system when overwrite is
            // unchecked.
            if (repoUrlToRemoteSystem.containsKey(repoUrl.toLowerCase()) &&
                    (!repoUrlToRemoteSystem.containsKey(repoUrl.toLowerCase()) || !inputOverwriteExisting.isChecked())) {
                continue;
            }
            // Fetches the system again by URL so webhooks are updated on the stored record.
            existing = engine.remoteSystemByRepo(repoUrl);
            errors.addAll(RemoteSystemLifecycleManager.updateWebhooks(existing));
        }
        errors.forEach(error -> responseBuilder.append(error).append(" "));
        return removeTrailingSemicolon(responseBuilder.toString());
    }

    /**
     * A non-null value is read as newline-separated URLs; a null value triggers loadRepositories
     * and uses every loaded item's URL, or an empty list if none were found.
     */
    private List<String> getRepoUrls(InputMultiSelect selectRepos) throws IOException {
        List<String> urls = new ArrayList<>();
        // A null selection means none was submitted. All repositories
        // are then loaded and every item's URL is used.
        if (selectRepos.getValue() == null) {
            loadRepositories();
            if (selectRepos.getItems().isEmpty()) {
                return Collections.emptyList();
            }
            selectRepos.getItems().forEach((repo) -> {
                // The cast relies on loadRepositories having filled the list with SelectRepo
                // items.
                urls.add(((SelectRepo) repo).getUrl());
            });
        } else {
            // For example, "u1\n\n u2 " yields ["u1", "u2"]: blank lines are dropped and each
            // entry is trimmed.
            Splitter splitter = Splitter.on("\n").omitEmptyStrings().trimResults();
            for (String repoUrl : splitter.split(selectRepos.getValue())) {
                urls.add(repoUrl);
            }
        }
        return urls;
    }

    /**
     * Strips one trailing ";</br>" if present, so "a;</br>" becomes "a"; any other ending is left
     * as is.
     */
    private String removeTrailingSemicolon(String s) {
        String end = ";</br>";
        return s.endsWith(end) ? s.substring(0, s.length() - end.length()) : s;
    }

    /**
     * Every repository gets the same settings from the form and differs only in its repoURI.
     */
    private String composeConfig(String repoUri) throws RemoteSystemIntegrationException {
        try {
            // Starts from the empty config for this token's kind and fills it through chained
            // setters.
            PrRemoteSystemConfig config = RemoteSystem.getEmptyConfig(remoteSystemToken);
            config
                    .repoURI(repoUri)
                    .userName(inputValue(inputUser))
                    .branch(inputValue(inputTrackedBranches))
                    .branchesToIgnore(inputValue(inputIgnoredBranches))
                    .autoMerge(inputValue(inputAutoMerge))
                    .autoClose(inputValue(inputAutoClose))
                    .reopenReview(inputValue(reopenReviewSelector))
                    .waitForSignature(inputValue(inputWaitForSignature))
                    .statusCheckRequired(inputValue(inputStatusCheckRequired))
                    .closeWorkItems(inputValue(inputAutoCompleteRelatedWorkItems))
                    .secretToken(inputValue(inputSecret))
                    .apiToken(inputValue(inputToken))
                    .assignReviewers(inputValue(inputAssignReviewers));
            ObjectMapper mapper = new ObjectMapper();
            // Jackson serialization failures are IOExceptions, which the catch below rethrows as
            // RemoteSystemIntegrationException.
            return mapper.writeValueAsString(config);
        } catch (IOException e) {
            throw new RemoteSystemIntegrationException("Can't create remote system configuration");
        }
    }

    /**
     * A missing input gives null, while an empty or null value gives "", so the config can tell an
     * absent field from a blank one.
     */
    private String inputValue(InputText input) {
        return input == null ? null : StringUtils.isEmpty(input.getValue()) ? "" : input.getValue();
    }

    /**
     * Both a missing input and an unset value read as false, so the config always gets a non-null
     * Boolean.
     */
    private Boolean inputValue(InputBoolean input) {
        return input == null || input.getValueBoolean() == null ? Boolean.FALSE : input.getValueBoolean();
    }

    /**
     * Returns null only when the select itself is absent; otherwise its raw value.
     */
    private String inputValue(InputSelect input) {
        return input == null ? null : input.getValue();
    }

    /**
     * Returns null only when the selector itself is absent; otherwise its raw value.
     */
    private String inputValue(MultipleCheckboxesSelector input) {
        return input == null ? null : input.getValue();
    }

    /**
     * Dropdown item for one repository: the URL is the submitted value and the second constructor
     * argument is the label shown.
     */
    protected static class SelectRepo implements IDropDownItem {

        private String value;
        private String url;

        public SelectRepo(String url, String value) {
            this.url = url;
            this.value = value;
        }

        @Override
        public String getValue() {
            // Returns the URL rather than the value field, so the multi-select submits URLs, which
            // getRepoUrls splits by line.
            return url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String getDisplayName() {
            return value;
        }

        @Override
        public String getHelpText() {
            // No help text is shown for repository items.
            return null;
        }
    }
}
