/*
 * Creates the view that matches a custom field's concrete kind and adds it to a grid in one call.
 * The field's visitor picks the view class, and that class's constructor places the controls into
 * the grid as a side effect. The factory then sets whether the control can be edited. The enum has
 * no constants and only holds static methods.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.gwt.user.client.ui.Grid;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

public enum CustomFieldViewFactory {
    ;
    public static ICustomFieldView addToGrid(final Grid grid, ICustomField customField, final CustomFieldLayout layout,
            final IHtmlLinkifier linkifier, final IAsyncContext linkifyContext, boolean allowToModify) {
        // Uses 1 as the start column, which the base view reads only in the inline layout when
        // searching for a free cell.
        return addToGrid(grid, customField, layout, linkifier, linkifyContext, allowToModify, 1);
    }

    public static ICustomFieldView addToGrid(final Grid grid, ICustomField customField, final CustomFieldLayout layout,
            final IHtmlLinkifier linkifier, final IAsyncContext linkifyContext, boolean allowToModify, final int startColumnIndex) {
        // Each visit method builds the view for one field kind; by the time it returns, the view's
        // controls are already in the grid.
        ICustomFieldView widget = customField.accept(new ICustomField.ICustomFieldVisitor<ICustomFieldView>() {
            @Override
            public ICustomFieldView visit(ICustomFieldString field) {
                return new StringCustomFieldViewImpl(grid, field, layout, linkifier, linkifyContext, startColumnIndex);
            }

            @Override
            public ICustomFieldView visit(ICustomFieldStringBig field) {
                return new StringBigCustomFieldViewImpl(grid, field, layout, linkifier, linkifyContext, startColumnIndex);
            }

            @Override
            public ICustomFieldView visit(ICustomFieldSelection field) {
                return new SelectionCustomFieldViewImpl(grid, field, layout, linkifier, linkifyContext, startColumnIndex);
            }

            @Override
            public ICustomFieldView visit(ICustomFieldTreeSelection field) {
                return new TreeSelectionCustomFieldViewImpl(grid, field, layout, linkifier, linkifyContext, startColumnIndex);
            }

            @Override
            public ICustomFieldView visit(ICustomFieldMultiSelection field) {
                return new MultiSelectionCustomFieldViewImpl(grid, field, layout, linkifier, linkifyContext, startColumnIndex);
            }
        });

        // The enabled state is applied last and overrides whatever the view's constructor left, so
        // callers without edit rights get a disabled control.
        widget.setEnabled(allowToModify);

        return widget;
    }
}
