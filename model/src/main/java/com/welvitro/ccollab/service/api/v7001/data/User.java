/*
 * Carries the logged-in user's login, display name and administrator flag, plus the date and time
 * patterns for showing dates. It is a bean with getters and setters and no checks.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

/**
 * The logged-in user as the service API describes them.
 */
public class User implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String login;
	private String displayName;
	/**
	 * False unless set.
	 */
	private boolean administrator;
	/**
	 * Kept as the given string; this class does not parse or check the date or the time pattern.
	 */
	private String dateFormatPattern;
	private String timeFormatPattern;

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public boolean isAdministrator()
	{
		return administrator;
	}

	public void setAdministrator(boolean administrator)
	{
		this.administrator = administrator;
	}

	public String getDateFormatPattern()
	{
		return dateFormatPattern;
	}

	public void setDateFormatPattern(String dateFormatPattern)
	{
		this.dateFormatPattern = dateFormatPattern;
	}

	public String getTimeFormatPattern()
	{
		return timeFormatPattern;
	}

	public void setTimeFormatPattern(String timeFormatPattern)
	{
		this.timeFormatPattern = timeFormatPattern;
	}
}
