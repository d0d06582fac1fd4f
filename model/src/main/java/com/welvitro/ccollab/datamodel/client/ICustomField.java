package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A custom field that a review's template defines for the review, its participants, its defects or
 * a checklist.
 */
public interface ICustomField extends Serializable
{
	int getId();

	String getTitle();

	String getDescription();

	boolean isRequired();

	/** Who may change the field's value. */
	CustomFieldModifyRole getModifyRole();

	/** The phases in which the field is shown. */
	HashSet<Phase> getVisiblePhases();

	/** The phases that need a value in the field before the review can move on. */
	HashSet<Phase> getMandatoryPhases();

	boolean isAnyPhaseMandatory();

	/** True when the field may stay empty while the review moves between inspection and rework. */
	boolean isAllowInspectionReworkMoving();

	/** Why the value is not valid for the field, or null when it is. */
	String getErrorMessage(Set<String> value, boolean ignoreRequired, boolean trimmed);

	<R> R accept(ICustomFieldVisitor<R> visitor);

	/** Does something different for each kind of custom field. */
	interface ICustomFieldVisitor<R>
	{
		R visit(ICustomFieldString field);

		R visit(ICustomFieldStringBig field);

		R visit(ICustomFieldSelection field);

		R visit(ICustomFieldMultiSelection field);

		R visit(ICustomFieldTreeSelection field);
	}
}
