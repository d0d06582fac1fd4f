package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

/**
 * Widget side of a field target. It holds the custom field views and the editable and done states,
 * and is driven by the FieldTargetActivity passed to setPresenter.
 */
public interface IFieldTargetView extends IsWidget
{
	void setPresenter( FieldTargetActivity presenter );

	/**
	 * Add a new custom field to the widget at the given position.
	 * @param field the field to represent
	 * @param positionIndex the position at which the field is inserted
	 * @return an added custom field
	 */
	ICustomFieldView addCustomField( ICustomField field, IHtmlLinkifier linkifier,
		IAsyncContext asyncContext, CustomFieldLayout layout,
		boolean showPermission, int positionIndex);

	/**
	 * Append a new custom field to the widget.
	 * @param field the field to represent
	 * @return an added custom field
	 */
	ICustomFieldView addCustomField( ICustomField field, IHtmlLinkifier linkifier,
		IAsyncContext asyncContext, CustomFieldLayout layout,
		boolean showPermission);

	/**
	 * Sets the editable state of this panel.
	 */
	void setEditable( boolean enabled, boolean allFieldsEditable );

	boolean isEditable();

	/**
	 * The done-enabled state has its own setter and getter, separate from the editable state that
	 * setEditable sets.
	 */
	public void setDoneEnabled( boolean doneEnabled );

	public boolean isDoneEnabled();

	void setWhyNotAllowedToModify( String whyNotAllowedToModify );
}
