/*
 * Filters a user-login column by letting the user pick one person from a combo box.
 * getDropDownItems builds a UserChoice for each user the engine returns as a possible review
 * participant. Each choice shows the display name with the login and matches rows whose column
 * equals that login. getUser and getHumanReadableValue read whichever choice the superclass has
 * selected.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Filter for DB field of type user_login
 */

public class DbFilterUser extends AbstractDbFilterChoices {
	/**
	 * Declared as a non-static inner class so that getSql can reach the enclosing filter's column
	 * SQL through DbFilterUser.this.
	 */
	class UserChoice extends AbstractDbFilterChoices.AbstractFilterChoice {
		public User user;

		public UserChoice(final User user) {
			this.user = user;
		}

		@Override
		public String getDisplayName() {
			return user.getDisplayName() + " (" + user.getLogin() + ")";
		}

		@Override
		public String getValue() {
			return user.getLogin();
		}

		@Override
		public String getSql(final IDatabaseDialect dialect, final Engine engine) {
			final String sqlField = DbFilterUser.this.getFieldSql(dialect, engine);
			final String sqlValue = dialect.getStringConstant(getValue());
			return dialect.getStringComparisonExpression(sqlField, "=", sqlValue);
		}
	}

	public DbFilterUser(final IDbColumn column) {
		super(column);
	}

	@Override
	protected boolean useComboBox() {
		return true;
	}
	
	@Override
	public String getTitle() {
		String title = super.getTitle();
		// Strips every occurrence of " Login", so a title such as "Creator Login" is shown as
		// "Creator".
		title = StringUtils.remove(title, " Login"); // clean title
		return title;
	}
	
	@Override
	public String getHumanReadableValue(Engine engine) {
		final User user = getUser(engine);
		// When nothing is selected, or the selected choice is not a UserChoice, the wording comes
		// from the superclass.
		if (user == null) {
			return super.getHumanReadableValue(engine);
		}
		return String.format("%s (%s)", user.getDisplayName(), user.getLogin());
	}

	@Override
	protected List<? extends AbstractDbFilterChoices.AbstractFilterChoice> getDropDownItems(final Engine engine) {
		List<User> users = engine.usersPossibleReviewParticipants(null);
		ArrayList<UserChoice> choices = new ArrayList<UserChoice>(users.size());

		for (User user : users) {
			choices.add(new UserChoice(user));
		}

		return choices;
	}

	public User getUser(final Engine engine) {
		AbstractDbFilterChoices.AbstractFilterChoice choice = getSelectedChoice();
		if (choice instanceof UserChoice) {
			return ((UserChoice)choice).user;
		}
		return null;
	}
}
