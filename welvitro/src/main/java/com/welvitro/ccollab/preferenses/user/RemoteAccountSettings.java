/*
 * Builds a "Remote Accounts" settings tab where the user lists their usernames on each distinct
 * pull-request remote server, then reads the submitted form back into the user's server-to-alias
 * mapping. createRemoteAccountPrefs gives each server block an index i. Each input name joins
 * REMOTE_ACCOUNTS_TOKEN, a suffix (_rs_, _rsn_, _ru_, _jdp_) and that index, and
 * updateRemoteAccountPrefs rebuilds the same names from 0 upward until no _rs_ input exists.
 * initialize must run first, because every other method reads the controller, engine and user it
 * stores. Legacy JIRA systems also get a default-project select, which is saved straight onto the
 * user.
 */
package com.welvitro.ccollab.preferenses.user;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class RemoteAccountSettings {

    public static final String REMOTE_ACCOUNTS_TOKEN = "remoteAccounts";
    private static final String REMOTE_ACCOUNTS_FORM_NAME = "remoteAccountForm";
    /**
     * Each "&#10;" is the HTML line-feed character reference, so the text-area placeholder shows
     * three example aliases on separate lines.
     */
    private static final String REMOTE_SYSTEM_ALIASES_PLACEHOLDER = "JohnDoe&#10;Doe, John&#10;johndoe@email.com";
    private static final String REMOTE_SYSTEM_ALIASES_DESCRIPTION = "Enter each user alias on a new line.";
    private static final String TUTORIAL[] = new String[]{
            "To assign reviews to the appropriate individual, repository hosting service accounts must be linked to a Collaborator user account. Local Git user accounts should also be properly configured so that commits can be linked to the correct user.",
            "Account mapping information:",
            "- Each repository hosting service uses the email address in the commit header to link the commit to a remote user."+
             " <a href='https://help.github.com/en/articles/why-are-my-commits-linked-to-the-wrong-user'"+
             ">More information</a>",
            "- If for some reason configuring user accounts is impossible, Git user.name must be specified.",
            "- The Collaborator login name matches the repository hosting service name, the linking will be automatic.",
            "- If the Collaborator login name differs from the repository hosting service name, the repository hosting service name must be specified."
    };
    private Controller controller;
    private Engine engine;
    private User user;

    /**
     * Must be called before createRemoteAccountPrefs or updateRemoteAccountPrefs, which
     * dereference engine, controller and user without checks.
     */
    public void initialize(Controller controller, User user) {
        this.controller = controller;
        this.engine = controller.getEngine();
        this.user = user;
    }

    /**
     * Gives InputSelect a concrete item type that is both a DropDownItem and an IDropDownItem; the
     * id carries the project id and the name is the shown label.
     */
    private static class JiraProjectDropDownItem extends DropDownItem implements IDropDownItem {
        public JiraProjectDropDownItem(String projectId, String projectName) {
            super(projectId, projectName);
        }
    }

    public void createRemoteAccountPrefs(TabControl userPrefsTabControl) {
        Form mappingForm = new Form(REMOTE_ACCOUNTS_FORM_NAME);
        mappingForm.setSubmitTitle("Save");

        // Fetched once, keyed by server string, and shared by every block so each text area can be
        // prefilled with that server's saved aliases.
        Multimap<String, String> remoteUserMapping = engine.getUserRemoteUserMapping(user, null);

        int i = 0;
        List<String> processedRemoteServers = new ArrayList<String>();
        for (RemoteSystem remoteSystem : engine.findPullRequestRemoteSystems(0, null, null, true)) {
            // Systems with an empty repo get no inputs and so never take an index.
            if (remoteSystem.getRepo().isEmpty())
                continue;
            String remoteSystemServer = remoteSystem.getServer();
            // Aliases are stored per server, so only the first system seen for a server gets a
            // block; for example, two systems on one server yield one block, carrying the first
            // system's id and title.
            if (processedRemoteServers.contains(remoteSystemServer)) {
                continue;
            }
            prepareInputs(remoteSystem, remoteUserMapping, mappingForm, i);
            // The JIRA select reuses the same index i so that updateRemoteAccountPrefs finds it as
            // _jdp_ beside that block's _rs_ input.
            if (remoteSystem.getToken().equalsIgnoreCase(RemoteSystemToken.JIRA_LEGACY.name())){
                prepareJiraLegacyPrefs(remoteSystem, mappingForm, i);
            }
            processedRemoteServers.add(remoteSystemServer);
            // i grows only for rendered blocks, keeping indexes contiguous from 0; the update loop
            // stops at the first missing _rs_ index and would skip any block after a gap.
            ++i;
        }

        controller.addForm(mappingForm);
        SettingsFormTab tab = new SettingsFormTab(REMOTE_ACCOUNTS_TOKEN, "Remote Accounts", "Usernames on remote services", new Form[]{mappingForm}, controller);
        userPrefsTabControl.addTab(tab);

        if (user.wantTutorials()) {
            tab.setTutorial(TUTORIAL);
        }
    }

    private void prepareInputs(RemoteSystem remoteSystem, Multimap<String, String> remoteUserMapping, Form mappingForm, int i) {
        mappingForm.addInput(new InputHeader(remoteSystem.getServer()));
        InputHidden rsIdInput = new InputHidden(REMOTE_ACCOUNTS_TOKEN + "_rs_" + i, remoteSystem.getId().toString());
        mappingForm.addInput(rsIdInput);
        // The title is kept in a hidden input only so uniqueness errors on submit can name the
        // remote system.
        InputHidden rsTitleInput = new InputHidden(REMOTE_ACCOUNTS_TOKEN + "_rsn_" + i, remoteSystem.getTitle());
        mappingForm.addInput(rsTitleInput);
        InputText ruInput = new InputTextArea();
        ruInput.setMaxLength(255);
        ruInput.setName(REMOTE_ACCOUNTS_TOKEN + "_ru_" + i);
        // Underscores become spaces and each word is capitalized with the rest lowercased; for
        // example a token "FOO_BAR" gives the title "Foo Bar Username".
        ruInput.setTitle(WordUtils.capitalizeFully(remoteSystem.getToken().replace("_", " ")) + " Username");
        ruInput.setEncodedHelpDoc(REMOTE_SYSTEM_ALIASES_DESCRIPTION);
        ruInput.setPlaceholder(REMOTE_SYSTEM_ALIASES_PLACEHOLDER);
        String preparedAliases = prepareAlias(remoteUserMapping, remoteSystem.getServer());
        // A blank join, meaning no saved aliases, leaves the text area without a default, so the
        // placeholder shows.
        if (StringUtils.isNotBlank(preparedAliases)) ruInput.setDefaultValue(preparedAliases);
        ruInput.setMinLength(0);
        mappingForm.addInput(ruInput);
    }

    /**
     * Parse failures are only printed, leaving the config null, so no select is added. The
     * select's items come from the "JIRA Project" field of the AdminReviewFields metadata, not
     * from the config's project list. The config list only has to be non-empty for the select to
     * be added.
     */
    private void prepareJiraLegacyPrefs(RemoteSystem remoteSystem, Form mappingForm, int i) {
        ObjectMapper mapper = JsonUtils.createObjectMapper();
        JiraLegacyConfigJson jiraLegacyConfigJson = null;
        try {
            jiraLegacyConfigJson = mapper.readValue(remoteSystem.getConfig(), JiraLegacyConfigJson.class);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (jiraLegacyConfigJson != null && !jiraLegacyConfigJson.getProjectList().isEmpty()) {
            InputSelect<JiraProjectDropDownItem> jiraDefaultProjectSelect = new InputSelect<JiraProjectDropDownItem>();
            jiraDefaultProjectSelect.setName(REMOTE_ACCOUNTS_TOKEN + "_jdp_" + i);
            jiraDefaultProjectSelect.setTitle("JIRA Default Project");
            MetaDataObject obj = MetaDataObject.createFromCategory(engine, "AdminReviewFields", null);
            MetaDataDescription metaData = obj.getField("JIRA Project");
            if (metaData != null) {
                List<MetaDataSelectItem> mddItems = metaData.getDropDownMetaItems(true);
                if (mddItems != null) {
                    for (MetaDataSelectItem item : mddItems) {
                        jiraDefaultProjectSelect.addItem(new JiraProjectDropDownItem(item.getId().toString(), item.getDisplayName()));
                    }
                    // Preselects the user's saved project id as a string, or nothing when none is
                    // saved.
                    jiraDefaultProjectSelect.setDefaultValue(user.getJiraDefaultProject() != null ? user.getJiraDefaultProject().toString() : null);
                    mappingForm.addInput(jiraDefaultProjectSelect);
                }
            }
        }
    }

    /**
     * A Guava Multimap returns an empty collection for an absent key, which joins to ""; two
     * aliases "a" and "b" join to "a\rb".
     */
    private String prepareAlias(Multimap<String, String> remoteUserMapping, String remoteSystemServer) {
        Collection<String> userAliases = remoteUserMapping.get(remoteSystemServer);
        if (userAliases != null) {
            return Joiner.on("\r").join(userAliases);
        }
        return "";
    }

    /**
     * Does nothing unless a form with this name is registered on the controller.
     */
    public void updateRemoteAccountPrefs() {
        Form submittedForm = null;
        for (Form f : controller.getForms()) {
            if (f.getName().equals(REMOTE_ACCOUNTS_FORM_NAME)) {
                submittedForm = f;
                break;
            }
        }
        if (submittedForm == null) {
            return;
        }

        // HashMultimap keeps one copy of each server and alias pair, so an alias repeated on
        // several lines is stored once.
        Multimap<String, String> remoteUserMap = HashMultimap.create();
        for (int i = 0; submittedForm.getInputByName(REMOTE_ACCOUNTS_TOKEN + "_rs_" + i) != null; i++) {
            IFormInput rsInput = submittedForm.getInputByName(REMOTE_ACCOUNTS_TOKEN + "_rs_" + i);
            IFormInput ruInput = submittedForm.getInputByName(REMOTE_ACCOUNTS_TOKEN + "_ru_" + i);
            InputSelect<JiraProjectDropDownItem> selectProjects = (InputSelect) submittedForm.getInputByName(REMOTE_ACCOUNTS_TOKEN + "_jdp_" + i);
            // The default project is saved at once for each block that has a select, regardless of
            // alias validation below; an unparseable value is stored as 0.
            if (selectProjects != null) {
                user.setJiraDefaultProject(NumberUtils.parseInteger(selectProjects.getValue(), 0));
                user.save(true);
            }
            // Without a text area, an empty alias is recorded under the submitted remote system id
            // value rather than a server.
            if (ruInput == null) {
                remoteUserMap.put(rsInput.getValue(), "");
            }
            else {
                // An unparseable id becomes -1, which then blocks every alias of this block in the
                // check below.
                int remoteSystemId = NumberUtils.parseInteger(rsInput.getValue(), -1);
                String remoteUsername = ruInput.getValue();
                List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(Integer.MAX_VALUE, null, String.valueOf(remoteSystemId));
                // The system is looked up again by id, so a block whose system no longer exists is
                // skipped without error.
                if (CollectionUtils.isEmpty(remoteSystems) || remoteSystems.get(0) == null) {
                    continue; //rs might be already deleted
                }
                String remoteSystemServer = remoteSystems.get(0).getServer();
                for (String userAlias : remoteUsername.split("\r\n")) {
                    // With MULTILINE, the pattern matches each run of whitespace at a line start,
                    // and removing it trims leading blanks only; for example "  jdoe " becomes
                    // "jdoe ".
                    Pattern inputSpacesPattern = Pattern.compile("^([\\s]*)\\s", Pattern.MULTILINE);
                    userAlias = inputSpacesPattern.matcher(userAlias).replaceAll("");
                    if (StringUtils.isNotBlank(userAlias) && remoteSystemId != -1) {
                        // Each alias is checked for uniqueness on its server against other users.
                        // A clash drops only that alias and reports it under the system title
                        // taken from the hidden _rsn_ input, while the block's other aliases are
                        // kept.
                        if (engine.checkRemoteUserUniquiness(remoteSystemServer, userAlias, user.getId())) {
                            remoteUserMap.put(remoteSystemServer, userAlias);
                        } else {
                            IFormInput rsnInput = submittedForm.getInputByName(REMOTE_ACCOUNTS_TOKEN + "_rsn_" + i);
                            controller.appendError("Username " + userAlias + " is not unique for remote system " + rsnInput.getValue());
                        }
                    }
                }
            }
        }
        // The whole mapping gathered from all blocks is handed to the engine in one call after the
        // loop.
        engine.setUserRemoteUserMapping(user, remoteUserMap.asMap());
    }
}
