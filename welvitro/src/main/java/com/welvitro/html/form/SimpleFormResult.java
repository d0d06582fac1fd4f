/*
 * Mutable IFormResult that starts out successful with empty message, warning and error arrays, and
 * grows the matching array by one element on each add call. The success flag does not depend on
 * the arrays: adding an error leaves it unchanged, so callers must clear it themselves.
 */
package com.welvitro.html.form;

import com.welvitro.util.commons.ArrayUtils;

public class SimpleFormResult implements IFormResult
{
	private boolean successful = true;
	private String[] messages;
	private String[] warnings;
	private String[] errors;

	public SimpleFormResult()
	{
		this.messages = ArrayUtils.EMPTY_STRING_ARRAY;
		this.warnings = ArrayUtils.EMPTY_STRING_ARRAY;
		this.errors = ArrayUtils.EMPTY_STRING_ARRAY;
	}

	public SimpleFormResult(boolean successful, String[] messages, String[] warnings, String[] errors)
	{
		this.successful = successful;
		// The arrays are cloned so later changes to the caller's arrays do not alter this result.
		// A null array throws NullPointerException.
		this.messages = messages.clone();
		this.warnings = warnings.clone();
		this.errors = errors.clone();
	}

	@Override
	public String[] getMessages()
	{
		return messages;
	}

	public void addMessage(String message)
	{
		messages = ArrayUtils.add(messages, message);
	}

	@Override
	public String[] getWarnings()
	{
		return warnings;
	}

	public void addWarning(String warning)
	{
		warnings = ArrayUtils.add(warnings, warning);
	}

	@Override
	public boolean isSuccessful()
	{
		return successful;
	}

	public void setSuccessful(boolean successful)
	{
		this.successful = successful;
	}

	@Override
	public String[] getErrors()
	{
		return errors;
	}

	public void addError(String message)
	{
		errors = ArrayUtils.add(errors, message);
	}

	public void addError(Throwable th)
	{
		// A throwable whose message is null adds nothing and leaves the errors unchanged.
		if (th.getMessage() != null)
			addError(th.getMessage());
	}
}
