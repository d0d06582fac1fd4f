/*
 * Extends the window-bridging hyperlink so it can hold a child widget. A div is appended inside
 * the hyperlink's anchor element and wrapped by a SimplePanel, and every HasWidgets method
 * delegates to that panel. Child content therefore sits inside the link, and its clicks reach the
 * inherited click handling.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

/**
 * Non-middle-clickable hyperlink. Wraps given widget into div element,
 * that would be middle-clickable.
 */
public class WindowBridgeHyperlinkPanel extends WindowBridgeHyperlink implements HasWidgets, HasWidgets.ForIsWidget {
    private final SimplePanel panel;

    public WindowBridgeHyperlinkPanel() {
        Element div = DOM.createDiv();
        // getElement is the hyperlink's anchor, so the div becomes the anchor's child rather than
        // a sibling.
        AnchorElement.as(getElement()).appendChild(div);
        // The panel adopts the div already placed in the anchor instead of creating its own
        // element; SimplePanel's element constructor is protected, hence the small subclass.
        panel = new ExposedSimplePanel(div);
    }

    public boolean remove(Widget w) {
        return panel.remove(w);
    }

    public boolean remove(IsWidget child) {
        return panel.remove(child);
    }

    public Iterator<Widget> iterator() {
        return panel.iterator();
    }

    public void add(IsWidget child) {
        panel.add(child);
    }

    public void add(Widget widget) {
        panel.add(widget);
    }

    public void clear() {
        panel.clear();
    }

    /**
     * SimplePanel with its protected constructor exposed
     */
    private static class ExposedSimplePanel extends SimplePanel {
        public ExposedSimplePanel(Element element) {
            super(element);
        }
    }
}
