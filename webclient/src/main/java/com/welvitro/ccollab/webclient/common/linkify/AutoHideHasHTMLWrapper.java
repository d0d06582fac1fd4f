/*
 * Wraps a HasHTML so that setting empty or null text or HTML hides a given UIObject, and setting
 * anything else shows it, before the content is passed on. Reads go straight to the wrapped
 * object.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.UIObject;

public class AutoHideHasHTMLWrapper implements HasHTML {

    private final HasHTML inner;
    private final UIObject uiObject;

    public AutoHideHasHTMLWrapper(HasHTML hasHtml, UIObject uiObject) {
        this.inner = hasHtml;
        this.uiObject = uiObject;
    }

    public AutoHideHasHTMLWrapper(HTML html) {
        this(html, html);
    }

    @Override
    public String getText() {
        return inner.getText();
    }

    @Override
    public void setText(String text) {
        uiObject.setVisible(!Strings.isNullOrEmpty(text));
        inner.setText(text);
    }

    @Override
    public String getHTML() {
        return inner.getHTML();
    }

    @Override
    public void setHTML(String html) {
        uiObject.setVisible(!Strings.isNullOrEmpty(html));
        inner.setHTML(html);
    }

    @Override
    public int hashCode() {
        // Equality and hash use both the wrapped object and the UIObject, so two wrappers built
        // over the same pair are interchangeable, for instance as hash-map keys.
        return Objects.hashCode(inner, uiObject);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AutoHideHasHTMLWrapper)) {
            return false;
        }
        AutoHideHasHTMLWrapper other = (AutoHideHasHTMLWrapper) obj;
        return inner.equals(other.inner) && uiObject.equals(other.uiObject);
    }
}
