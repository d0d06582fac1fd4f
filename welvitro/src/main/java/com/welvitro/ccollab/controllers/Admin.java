/*
 * Site-wide administration wizard whose tabs come from a fixed list of AbstractAdminWizardPage
 * instances. It keeps only the pages whose getWhyNotEnabled gives a blank reason for the current
 * user. When no page qualifies, doInit skips wizard setup, getForms exposes no forms, and
 * doPageLoad sends the user to Home with an error. It also writes theme-driven CSS for the wizard
 * and tab elements. In the sidebar it writes the feature set's extra HTML, followed by any drift
 * JavaScript from the engine.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.welvitro.ccollab.controllers.highlighting.AdminEditHighlighting;
import com.welvitro.ccollab.controllers.highlighting.AdminHighlighting;
import com.welvitro.ccollab.controllers.remotesystems.AdminIssueTrackingServices;
import com.welvitro.ccollab.controllers.remotesystems.AdminRemoteSystem;
import com.welvitro.ccollab.controllers.remotesystems.AdminRepositoryHostingServices;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class Admin extends Wizard
{

    /**
     * Builds a fresh page list on each call and stops at the first page with a blank reason.
     * createPages uses the same test, so for the same user this is true exactly when createPages
     * would add at least one page.
     */
    private static boolean isAnyPageEnabled(final User user)
    {
        return Iterables.any(getPages(), new Predicate<AbstractAdminWizardPage>()
        {
            @Override
            public boolean apply(@Nonnull AbstractAdminWizardPage page)
            {
                return StringUtils.isBlank(page.getWhyNotEnabled(user));
            }
        });
    }

    /**
     * New page objects are made on every call, so state set on one list does not carry into the
     * next. The list order is the order in which createPages adds pages.
     */
    private static List<AbstractAdminWizardPage> getPages()
    {
        // these pages start out disabled or hidden
        AdminPreferences adminPreferences = new AdminPreferences();
        adminPreferences.enable(false);
        AdminEditGroup adminEditGroup = new AdminEditGroup();
        adminEditGroup.enable(false);
        AdminEditHighlighting adminEditHighlighting = new AdminEditHighlighting();
        adminEditHighlighting.setHidden(true);

        // There are twenty-four pages. Each page's getWhyNotEnabled result, not its position,
        // decides whether it is shown.
        return ImmutableList.<AbstractAdminWizardPage>of(
            new AdminSystem(),
            new AdminEmail(),
            new AdminScm(),
            new AdminTriggers(),
            new AdminLicensing(),
            new AdminStatus(),
            new AdminSso(),
            new AdminRemoteSystem(),
            new AdminRepositoryHostingServices(),
            new AdminIssueTrackingServices(),
            new AdminUsers(),
            adminPreferences,
            new AdminGroups(),
            adminEditGroup,
            new AdminTemplates(),
            new AdminCustomFields(),
            new AdminChecklists(),
            new AdminCustomizeRoles(),
            new AdminAutomaticLinks(),
            new AdminNotificationTemplates(),
            new AdminArchive(),
            new AdminSavingsReport(),
            new AdminHighlighting(),
            adminEditHighlighting
        );
    }

    @Override
    public String getPageTitle()
    {
        return "Site-Wide Administration";
    }

    @Override
    public void printThemeStyles(HtmlWriter out) throws IOException
    {
        super.printThemeStyles(out);

        IWebUITheme webUITheme = getCurrentUserTheme();
        // Without a theme, only the inherited styles are written.
        if (webUITheme == null)
            return;

        String controlBackgroundColor = webUITheme.getControlParts().getBackgroundColor();
        String controlTextColor = webUITheme.getControlParts().getTextColor();
        String controlSelectionBackgroundColor = webUITheme.getControlParts().getSelectionBackgroundColor();
        String controlSelectionTextColor = webUITheme.getControlParts().getSelectionTextColor();
        String tabItemTextColor = webUITheme.getWindowParts().getTabInactiveTextColor();
        String tabActiveItemTextColor = webUITheme.getWindowParts().getTabTextColor();
        String tabItemBackgroundColor = webUITheme.getWindowParts().getTabInactiveBackgroundColor();
        String tabActiveItemBackgroundColor = webUITheme.getWindowParts().getTabBackgroundColor();

        String tableBackgroundColor = webUITheme.getGridParts().getBackgroundColor();
        String tableBorderColor = webUITheme.getGridParts().getLineColor();
        String tableBorderDarkColor = webUITheme.getGridParts().getLineColor();
        // The light and dark table borders both use the grid line color, so the step table's
        // borders are uniform.
        String tableBorderLightColor = tableBorderDarkColor;
        String windowTextColor = webUITheme.getSectionParts().getTextColor();
        String borderRadiusValue = webUITheme.getSectionParts().getBorderRadius();

        out.println("<style type=\"text/css\">");
        out.println("TD.WizardContent H2 {color : " + windowTextColor + "; }");
        out.println("TD.WizardContent H2.workspace-header {color : " + windowTextColor + "; }");
        out.println("TD.WizardContent DIV.show H2 {color : " + windowTextColor + "; }");
        out.println("P.Prose { color : " + windowTextColor + "; }");
        out.println(".x-panel, .x-panel-body { width : 100% !important; min-height: 580px; }");
        out.println(".x-panel-body { background : " + tableBackgroundColor + "; }");
        out.println(".x-tab-panel-body { border-color : " + tableBorderColor + "; }");
        // The same radius rounds both top corners of tab bodies and of the first wizard step,
        // while the bottom corners stay square.
        out.println(".x-tab-panel-body { border-radius: " + borderRadiusValue + " " + borderRadiusValue + " 0 0; }");
        out.println(".x-tab-strip span.x-tab-strip-text { background : " + tabItemBackgroundColor + "; color : " + tabItemTextColor + "; }");
        out.println(".x-tab-strip-active span.x-tab-strip-text { background : " + tabActiveItemBackgroundColor + "; color : " + tabActiveItemTextColor + "; }");
        out.println("TABLE.WizardStepTable .WizardStepSelected { background : " + controlSelectionBackgroundColor + "; color : " + controlSelectionTextColor + ";}");
        out.println("TABLE.WizardStepTable TD { background : " + controlBackgroundColor + ";}");
        out.println("TABLE.WizardStepTable A { color : " + controlTextColor + ";}");
        out.println("TABLE.WizardStepTable TD { border-top : 1px solid " + tableBorderLightColor + "; border-bottom : 1px solid " + tableBorderDarkColor + ";}");
        out.println("TABLE.WizardStepTable TD { border-left : 1px solid " + tableBorderLightColor + "; border-right : 1px solid " + tableBorderDarkColor + ";}");
        out.println("TABLE.WizardStepTable .First { border-radius : " + borderRadiusValue + " " + borderRadiusValue + " 0 0;}");
        out.println("TABLE.WizardStepTable .WizardStepSelected { border-top : 1px solid " + tableBorderLightColor + "; border-bottom : 1px solid " + tableBorderDarkColor + ";}");
        out.println("TABLE.WizardStepTable .WizardStepSelected { border-left : 1px solid " + tableBorderLightColor + "; border-right : 1px solid " + tableBorderDarkColor + ";}");
        out.println("</style>");
    }

    @Override
    public void doInit()
    {
        // Setup is skipped entirely when the user has no usable page.
        if (!isAnyPageEnabled(getCurrentUser()))
            return;

        super.doInit();
    }

    @Override
    public Controller doPageLoad(boolean fillFormSuccessful)
    {
        // This check runs before the wizard's own page load, so a user with no usable page is sent
        // to Home with the error instead of seeing an empty wizard.
        if (!isAnyPageEnabled(getCurrentUser()))
        {
            appendError("No Admin pages available");
            return new Home();
        }

        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null)
            return redirect;

        return null;
    }


    @Override
    public List<Form> getForms()
    {
        // With no usable page the wizard contributes no forms, which matches the skipped setup in
        // doInit.
        return isAnyPageEnabled(getCurrentUser()) ? super.getForms() : Collections.<Form>emptyList();
    }

    @Override
    protected void createPages()
    {
        User currentUser = getCurrentUser();

        // Pages are added in getPages order, and a page with any non-blank reason is left out. For
        // example, a non-administrator on a normal server gets a reason from every page, so no
        // page is added.
        for (AbstractAdminWizardPage page : getPages())
        {
            if (StringUtils.isBlank(page.getWhyNotEnabled(currentUser)))
                addPage(page);
        }
    }

    @Override
    protected void printSidebarUnderMenu(HtmlWriter out) throws IOException
    {
        // A null value from the feature set means no note is drawn; the drift script is still
        // injected afterwards.
        String html = Product.getFeatures().getHtmlUnderAdminWizardSidebar();
        if (html != null)
        {
            out.println("<div class=\"WizardSidebarNote\" style=\"color: black\"><br>");
            out.println(html);
            out.println("</div>");
        }

        injectDrift(out);
    }

    private void injectDrift(HtmlWriter out) throws IOException
    {
        // Nothing is written when the engine supplies no script, so no empty script block is
        // emitted.
        String driftJavaScript = engine.getDriftJavaScriptContent();
        if (Strings.isNullOrEmpty(driftJavaScript))
            return;

        out.printJavaScriptStart();
        out.println(driftJavaScript);
        out.printJavaScriptEnd();
    }

}
