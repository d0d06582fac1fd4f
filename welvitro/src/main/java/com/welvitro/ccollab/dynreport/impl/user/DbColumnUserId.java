/*
 * Supplies the user ID column: its SQL comes from the plain user column with token "id", but its
 * cells render numeric ids as links to the user detail report.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.UserDetailReport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.Strings;

public class DbColumnUserId extends DbColumnUser {

	private static final String USER_ID = "userId";

	public DbColumnUserId() {
		super("id");
	}

	@Override
	public IDataColumn getDataColumn() {
		// A new display column titled "ID" is built on each call instead of returning the one the
		// superclass constructor stored.
		return new DataColumnUserId("ID");
	}

	public final static class DataColumnUserId extends DataColumnNumeric {
		public DataColumnUserId(String name) {
			super(name);
		}

		@Override
		public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean isCustomfield) {
			// Non-numeric values, null included, fall back to plain numeric rendering.
			if (!(obj instanceof Number))
				return super.getHtmlContent(engine, obj, decorator, browser, false);

			int userId = ((Number)obj).intValue();

			return "<a href=\"" + getUrl(userId) + "\">" + userId + "</a>";
		}
	}

	public static String getUrl(int userId) {
		StringBuilder url = new StringBuilder(CollabReusable.getUrlToControllerRelative(UserDetailReport.class));
		// The parameter is added after the controller's relative URL from "&", "userId", "=" and
		// the id, so id 42 gives a link ending in "&userId=42".
		Strings.build(url, "&", USER_ID, "=", userId);
		return url.toString();
	}

}
