/*
 * Shared base for the remote system settings tabs. It keeps the engine, the controller and the
 * currently selected remote system, and builds the configurations list table that subclasses
 * print. getRemoteSystemTable loads remote systems from the engine and keeps only those whose type
 * is in the requested set. It then emits one row per system: an Edit and a Delete action, followed
 * by the system's title. The selected system's Edit link shows an alert instead of navigating,
 * since subclasses already print its edit form below the list.
 */
package com.welvitro.ccollab.controllers.remotesystems.tabs;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.html.ActionBase;
import com.welvitro.html.IAction;
import com.welvitro.html.JavascriptAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.owasp.esapi.ESAPI;

public class BaseRemoteSystemConfigTab extends SettingsFormTab
{
    private static final String TOOLTIP_EDIT_REMOTE_SYSTEM_LINK = "Edit this remote system configuration";
    private static final String TEXT_ALREADY_EDITING_CONFIG_REMOTE_SYSTEM = "You are already editing this remote system. See below.";
    private static final String TITLE_EDIT_LINK = "Edit";
    private static final String TOOLTIP_DELETE_LINK = "Delete this configuration";
    private static final String TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG =
            "Are you sure you want to delete this remote system configuration?"
                    + "\n\nThis action cannot be undone.";
    /**
     * Package-visible header pattern for the edit section, filled with a readable token label for
     * {0} and the HTML-encoded title for {1}; for example, token JIRA_LEGACY and title Main give
     * Edit "Jira Legacy - Main".
     */
    static final String HTML_TITLE_EDITING_REMOTE_SYSTEM = "Edit \"{0} - {1}\"";

    protected Engine engine;
    /**
     * The system chosen for editing, or null when none is selected; each table row is compared
     * against it to decide whether Edit only raises an alert.
     */
    protected RemoteSystem remoteSystem;
    protected Controller controller;

    public BaseRemoteSystemConfigTab(String token, String title, String tooltip, Form[] forms, Controller controller, RemoteSystem remoteSystem)
    {
        super(token, title, tooltip, forms, controller);
        engine = controller.getEngine();
        this.remoteSystem = remoteSystem;
        this.controller = controller;
    }

    protected DataTable getRemoteSystemTable(Set<RemoteSystemType> remoteSystemTypes) {
        List<RemoteSystem> remoteSystems = new ArrayList<>();
        remoteSystems.addAll(engine.remoteSystemsFind(1000, null, null, null));

        // The stored type string is mapped back with RemoteSystemType.valueOf so it can be checked
        // against the requested set, and all other systems are dropped before any row is built.
        remoteSystems = remoteSystems.stream().filter(rs -> remoteSystemTypes.contains(RemoteSystemType.valueOf(rs.getType()))).collect(Collectors.toList());

        DataTable result = new DataTable();
        // Column order matters: addRow passes the action array first and the title second,
        // matching the action column and then the Configuration column.
        result.addColumn(new DataColumnAction());
        result.addColumn(new DataColumn("Configuration"));

        for (RemoteSystem remoteSystemTemp : remoteSystems) {
            IAction editMeAction;
            if (remoteSystemTemp.equals(remoteSystem)) {
                // this remote system is already being edited, the edit link only shows an alert
                String js = "alert( '"
                        + ESAPI
                        .encoder()
                        .encodeForJavaScript(
                                TEXT_ALREADY_EDITING_CONFIG_REMOTE_SYSTEM)
                        + "' );return false;";
                editMeAction =
                        new JavascriptAction(TITLE_EDIT_LINK,
                                TOOLTIP_EDIT_REMOTE_SYSTEM_LINK, js);
            } else {
                // Edit links back to this same controller and names the row's system through the
                // remoteSystemId parameter.
                HashMap<String, String> params = new HashMap<>();
                params.put("remoteSystemId",
                        remoteSystemTemp.getId().toString());
                String url = controller.getUrlToSelf(params);
                editMeAction =
                        new ActionBase(TITLE_EDIT_LINK, url,
                                TOOLTIP_EDIT_REMOTE_SYSTEM_LINK);
            }

            // A separate map keeps deleteSystemId out of the edit URL, and remoteSystemId out of
            // the delete URL.
            HashMap<String, String> params = new HashMap<>();
            params.put("deleteSystemId",
                    remoteSystemTemp.getId().toString());

            String title = "Delete";
            String url = controller.getUrlToSelf(params);
            // The message is escaped for use inside a JavaScript string literal, and the script
            // returns confirm's result so the user can cancel the delete.
            String js = "return confirm( '"
                    + ESAPI
                    .encoder()
                    .encodeForJavaScript(TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG)
                    + "');";
            IAction deleteMeAction =
                    new ActionBase(title, url, TOOLTIP_DELETE_LINK, js);

            result
                    .addRow(new IAction[] { editMeAction,
                                    deleteMeAction },
                            remoteSystemTemp.getTitle());
        }
        return result;
    }
}
