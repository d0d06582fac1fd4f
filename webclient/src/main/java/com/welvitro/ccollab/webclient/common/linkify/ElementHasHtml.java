/*
 * Implements HasHTML and HasSafeHtml over a DOM element that subclasses supply, reading and
 * writing its inner text or HTML directly. Setters do nothing while isAttached is false, but
 * getters always call getElement, which may throw NoSuchElementException.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.client.HasSafeHtml;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HasHTML;

import java.util.NoSuchElementException;

/**
 * An implementation of the HasHTML interface that delegates to an Element object. Use this to avoid constructing an extra GWT
 * object wrapper around a raw DOM element.
 */
public abstract class ElementHasHtml implements HasHTML, HasSafeHtml {

    protected abstract boolean isAttached();
    protected abstract Element getElement() throws NoSuchElementException;

    @Override
    public String getText() {
        return getElement().getInnerText();
    }

    @Override
    public void setText(String text) {
        // Content set while detached is dropped, not kept for later.
        if (isAttached()) {
            getElement().setInnerText(text);
        }
    }

    @Override
    public void setHTML(SafeHtml html) {
        if (isAttached()) {
            getElement().setInnerSafeHtml(html);
        }
    }

    @Override
    public String getHTML() {
        return getElement().getInnerHTML();
    }

    @Override
    public void setHTML(String html) {
        if (isAttached()) {
            getElement().setInnerHTML(html);
        }
    }
}
