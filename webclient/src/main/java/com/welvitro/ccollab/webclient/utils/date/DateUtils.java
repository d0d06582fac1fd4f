package com.welvitro.ccollab.webclient.utils.date;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

import java.util.Date;

/**
 * Utility methods for formatting date and time
 *
 */
public class DateUtils
{
	/**
	 * Created once through GWT.create and shared by every caller of getDateTimeTemplates.
	 */
	private static final IDateTimeTemplates DATE_TIME_TEMPLATES = GWT.create(IDateTimeTemplates.class);

	/**
	 * Returns a copy of date so the caller does not share the mutable instance
	 * 
	 * @param date
	 *            Date object to copy; may be null, in which case null is
	 *            returned
	 */
	public static Date getDateSafe(Date date)
	{
		return date == null? null: new Date(date.getTime());
	}


	/**
	 * Loads the current user's date and time patterns asynchronously and passes a fresh format to
	 * the receiver only on success. On failure the receiver is left unchanged.
	 */
	public static void setUserDateTimeFormatFromApi(final IUserDateTimeFormat userDateTimeFormatImpl,
			IUnversionedClientApiAsync api, final IErrorHandler errorHandler)
	{
		api.getCurrentUser(new AsyncCallback<User>()
		{
			@Override
			public void onSuccess(User currentUser)
			{
				// A blank user pattern keeps this object's default from DateTimePatterns.
				UserDateTimeFormat userDateTimeFormat = new UserDateTimeFormat();

				final String currentUserDatePattern = currentUser.getDateFormatPattern();
				userDateTimeFormat.setDateFormat(currentUserDatePattern);
				final String currentUserTimePattern = currentUser.getTimeFormatPattern();
				userDateTimeFormat.setTimeFormat(currentUserTimePattern);
				userDateTimeFormatImpl.setUserDateTimeFormat(userDateTimeFormat);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				errorHandler.onError(caught);
			}
		});
	}

	public static IDateTimeTemplates getDateTimeTemplates()
	{
		return DATE_TIME_TEMPLATES;
	}
}
