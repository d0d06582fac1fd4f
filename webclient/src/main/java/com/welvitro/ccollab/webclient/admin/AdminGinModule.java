/*
 * Configures Gin dependency injection for the admin screens by binding each activity and view
 * interface to its concrete class. Activities are left unscoped, so each injection builds a new
 * instance, while views are bound as singletons and shared by every activity that asks for one.
 */
package com.welvitro.ccollab.webclient.admin;

import com.google.gwt.inject.client.AbstractGinModule;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.admin.ui.search.ISearchSettingsActivity;
import com.welvitro.ccollab.webclient.admin.ui.search.ISearchSettingsView;
import com.welvitro.ccollab.webclient.admin.ui.search.SearchSettingsActivity;
import com.welvitro.ccollab.webclient.admin.ui.search.SearchSettingsView;
import com.welvitro.ccollab.webclient.admin.ui.themes.IWebUIThemeActivity;
import com.welvitro.ccollab.webclient.admin.ui.themes.IWebUIThemeView;
import com.welvitro.ccollab.webclient.admin.ui.themes.IWebUIThemesActivity;
import com.welvitro.ccollab.webclient.admin.ui.themes.IWebUIThemesView;
import com.welvitro.ccollab.webclient.admin.ui.themes.WebUIThemeActivity;
import com.welvitro.ccollab.webclient.admin.ui.themes.WebUIThemeView;
import com.welvitro.ccollab.webclient.admin.ui.themes.WebUIThemesActivity;
import com.welvitro.ccollab.webclient.admin.ui.themes.WebUIThemesView;

public class AdminGinModule extends AbstractGinModule {

    protected void configure() {

        bind(IWebUIThemesActivity.class).to(WebUIThemesActivity.class);
        bind(IWebUIThemeActivity.class).to(WebUIThemeActivity.class);
        // Singleton scope means every activity injected with this view gets the same instance, so
        // widget state left on it by one activity is still there for the next.
        bind(IWebUIThemesView.class).to(WebUIThemesView.class).in(Singleton.class);
        bind(IWebUIThemeView.class).to(WebUIThemeView.class).in(Singleton.class);
        bind(ISearchSettingsActivity.class).to(SearchSettingsActivity.class);
        bind(ISearchSettingsView.class).to(SearchSettingsView.class).in(Singleton.class);
    }

}
