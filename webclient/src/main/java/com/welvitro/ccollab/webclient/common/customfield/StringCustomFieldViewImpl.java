/*
 * Shows a short text custom field as a single-line text box, built on the shared string-field base
 * class with the field's default value.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.TextBox;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

class StringCustomFieldViewImpl extends AbstractStringCustomFieldViewImpl<TextBox>
{
	public StringCustomFieldViewImpl(Grid parent, ICustomFieldString field,
		CustomFieldLayout layout, IHtmlLinkifier linkifier, IAsyncContext
		linkifyContext, int startColumnIndex)
	{
		super(parent, field, layout, linkifier, linkifyContext, new TextBox(),
			field.getDefaultValue(), startColumnIndex);

		// Typing in the box stops at the field's maximum length.
		widget.setMaxLength(field.getMaximumLength());
	}
}
