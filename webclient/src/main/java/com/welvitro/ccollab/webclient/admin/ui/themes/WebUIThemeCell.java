/*
 * Renders each theme as its escaped title alone.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;

/**
 * Shows a theme in the theme list by its title.
 */
public class WebUIThemeCell extends AbstractCell<IWebUITheme> {

    @Override
    public void render(Context context, IWebUITheme webUITheme, SafeHtmlBuilder sb) {
        if (webUITheme == null) {
            return;
        }
        // Escaped so that markup in a title shows as text instead of being parsed.
        sb.appendEscaped(webUITheme.getTitle());
    }
}
