/*
 * Receives the UserDateTimeFormat DateUtils builds from the current user's patterns.
 */
package com.welvitro.ccollab.webclient.utils.date;

public interface IUserDateTimeFormat
{
	public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat);
}
