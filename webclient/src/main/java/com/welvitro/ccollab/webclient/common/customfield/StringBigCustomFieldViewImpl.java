/*
 * Shows a large text custom field as an auto-resizing text area. It hands the field's default
 * value to the shared string-field base class.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.TextArea;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.autoresizetext.AutoResizeTextArea;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

class StringBigCustomFieldViewImpl extends AbstractStringCustomFieldViewImpl<TextArea>
{
	public StringBigCustomFieldViewImpl( final Grid parent, final ICustomFieldStringBig field,
										 CustomFieldLayout layout, final IHtmlLinkifier linkifier,
										 final IAsyncContext linkifyContext, int startColumnIndex )
	{
		super( parent, field, layout, linkifier, linkifyContext, new AutoResizeTextArea(), field.getDefaultValue(),
				startColumnIndex );

		// Sets the text area to four visible rows.
		widget.setVisibleLines( 4 );
	}
}
