/*
 * A single-line text custom field, plus the text checks it shares with the multi-line field.
 * checkText applies, in order, a one-value rule, the minimum length, the maximum length and the
 * validator pattern, and returns the first failure's message or null. getValidator offers the same
 * pattern as a java.util.regex Pattern for server-side code.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.HashSet;
import java.util.Set;

import com.google.common.annotations.GwtIncompatible;
import com.google.gwt.regexp.shared.RegExp;
import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.CustomFieldType;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * A custom field with one line of text: its length must lie between the minimum and the maximum
 * (0 for no maximum), and it must match the validator, a regular expression, when there is one.
 */
public class DMCustomFieldString extends DMCustomField implements ICustomFieldString
{
	private static final long serialVersionUID = 1L;

	private String defaultValue;
	private int minimumLength;
	private int maximumLength;
	private String validator;

	/** For GWT-RPC. */
	protected DMCustomFieldString()
	{
	}

	public DMCustomFieldString(int id, String title, String description, boolean required,
			CustomFieldModifyRole modifyRole, HashSet<Phase> visiblePhases, HashSet<Phase> mandatoryPhases,
			boolean allowInspectionReworkMoving, String defaultValue, int minimumLength, int maximumLength, String validator)
	{
		super(id, title, description, required, modifyRole, visiblePhases, mandatoryPhases, allowInspectionReworkMoving);
		this.defaultValue = defaultValue;
		this.minimumLength = minimumLength;
		this.maximumLength = maximumLength;
		this.validator = validator;
	}

	@Override
	public CustomFieldType getType()
	{
		return CustomFieldType.STRING;
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	public int getMinimumLength()
	{
		return minimumLength;
	}

	@Override
	public int getMaximumLength()
	{
		return maximumLength;
	}

	/**
	 * The validator as a pattern for the server's own checks, or null when there is none. The
	 * browser has no java.util.regex, so GWT leaves this method out.
	 */
	@GwtIncompatible
	public java.util.regex.Pattern getValidator()
	{
		// Compiles anew on each call, without the anchors that checkText adds. An empty string
		// counts as no validator, as it does in checkText.
		return validator == null || validator.length() == 0 ? null : java.util.regex.Pattern.compile(validator);
	}

	@Override
	protected String getValueErrorMessage(Set<String> value)
	{
		return checkText(value, minimumLength, maximumLength, validator);
	}

	/** The checks of a text value shared with the multi-line field. */
	static String checkText(Set<String> value, int minimumLength, int maximumLength, String validator)
	{
		// When reached from getErrorMessage the set holds a non-blank string, so after this size
		// check the single text is non-null and non-blank. Its length is counted untrimmed.
		if (value.size() > 1)
			return "Only one value may be given.";
		String text = value.iterator().next();
		if (text.length() < minimumLength)
			return "The value must have at least " + minimumLength + " characters.";
		// A maximum of 0 means no limit, so only positive maxima are checked. Example: maximum 5
		// rejects "abcdef", which has 6 characters.
		if (maximumLength > 0 && text.length() > maximumLength)
			return "The value may have at most " + maximumLength + " characters.";
		// The pattern is wrapped as ^(?:...)$ so the whole text must match. For validator "a|b"
		// the group keeps both choices anchored, so "ab" fails. GWT's shared RegExp lets the same
		// check run in the browser and on the server.
		if (validator != null && validator.length() > 0 && !RegExp.compile("^(?:" + validator + ")$").test(text))
			return "The value does not have the required form.";
		return null;
	}

	@Override
	public <R> R accept(ICustomFieldVisitor<R> visitor)
	{
		return visitor.visit(this);
	}
}
