/*
 * Serves the participant dropdown as JSON. It filters by the "q" text and an optional group from
 * the "groupFilter" parameter. It writes the row count under userDropdownsResults and a "users"
 * array of id/name objects.
 */
package com.welvitro.ccollab.controllers.ajax;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.webframework.JsonControllerBase;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class UserDropdowns extends JsonControllerBase
{
	public static final int MAX_COUNTS_FOR_LOCAL_DATASTORE = 50;
	public static final String DATA_STORE_NAME = "userDataStoreName";

	public static final String ID = "userId";
	public static final String DISPLAY_NAME = "userDisplayName";
	public static final String PROPERTY = "userDropdownsResults";
	public static final String PROPERTY_KEY="users";

	@Override
	protected void createForms()
	{
	}

	@Override
	protected void registerPageState()
	{
	}

	@Override
	protected void print(JsonWriter json) throws IOException, CollabException
	{
		String query = StringUtils.defaultString(getRequest().getParameter("q"));
		// A missing or non-numeric groupFilter falls back to id 0 before the group is looked up.
		GroupDescription groupFilter = getEngine().loadEngineObjectById(GroupDescription.class, NumberUtils.parseInteger(getRequest().getParameter("groupFilter"), 0));
		Object[][] users = getEngine().getParticipantDropdownData(query, groupFilter, 30000);
		json.printObjectStart();
			json.printProperty(PROPERTY, users.length);
			json.printPropertyKey(PROPERTY_KEY);
			{
				json.printArrayStart();
				// Each row must hold an Integer id at index 0 and a String name at index 1.
				// Otherwise the casts below throw ClassCastException.
				for (Object[] user : users)
				{
					json.printObjectStart();
						json.printProperty(ID, ((Integer) user[0]).intValue());
						json.printProperty(DISPLAY_NAME, (String) user[1]);
					json.printObjectEnd();
				}
				json.printArrayEnd();
			}
		json.printObjectEnd();
	}
}
