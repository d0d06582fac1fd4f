/*
 * Keeps the count and the state text and rebuilds the label from both on every change, so the two
 * setters can be called in either order.
 */
package com.welvitro.ccollab.webclient.reviewsummary;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.InlineLabel;

/**
 * The number of a review's defects in one state, followed by the state's text (set from a
 * template), e.g. "3 open".
 */
public class DefectStateSummary extends Composite implements HasText {

    private final InlineLabel label = new InlineLabel();
    private String text = "";
    private int count;

    public DefectStateSummary() {
        initWidget(label);
        render();
    }

    public void setCount(int count) {
        this.count = count;
        render();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        // Null is stored as empty, so render never sees null.
        this.text = text == null ? "" : text;
        render();
    }

    private void render() {
        // With no text only the number shows: count 3 with text "open" shows "3 open", and with
        // empty text just "3".
        label.setText(text.isEmpty() ? String.valueOf(count) : count + " " + text);
    }
}
