/*
 * CSS resource whose accessors return class names for text diff tables, their section kinds
 * (context, elided, add, delete, change), row selection states and conversation icons.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.gwt.resources.client.CssResource;

public interface ITextDiffStyle extends CssResource {
    // shared between unified and dual-scroll views:
    String scrollPanel();
    String hideOutline();
    String textDiffTable();
    String contextSection();
    String elidedContextSection();
    String addSection();
    String deleteSection();
    String changeSection();
    String selectedRow();
    String selectionStartRow();
    String selectionEndRow();
    String convoIcon();
}
