/*
 * Renders one settings group through a SafeHtml template: the icon's image HTML, then the title,
 * with the description in the div's title attribute.
 */
package com.welvitro.ccollab.webclient.admin;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;

/**
 * Shows a settings group in the admin list: its icon and title, with its description as the
 * hover title.
 */
public class SettingsGroupCell extends AbstractCell<ISettingsGroup> {

    interface Templates extends SafeHtmlTemplates {
        /**
         * The title and description are plain strings, so the template escapes them; only the icon
         * goes in as ready HTML.
         */
        @Template("<div title=\"{2}\">{0} <span>{1}</span></div>")
        SafeHtml settingsGroup(SafeHtml icon, String title, String description);
    }

    private static final Templates TEMPLATES = GWT.create(Templates.class);

    @Override
    public void render(Context context, ISettingsGroup settingsGroup, SafeHtmlBuilder sb) {
        // A null group renders nothing, which leaves the cell empty.
        if (settingsGroup == null) {
            return;
        }
        SafeHtml icon = AbstractImagePrototype.create(settingsGroup.getIcon()).getSafeHtml();
        sb.append(TEMPLATES.settingsGroup(icon, settingsGroup.getTitle(), settingsGroup.getDescription()));
    }
}
