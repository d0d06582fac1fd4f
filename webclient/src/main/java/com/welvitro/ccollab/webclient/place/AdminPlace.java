/*
 * Place for the admin screen, keyed by a settings group, with a tokenizer for the "admin" history
 * prefix. The tokenizer maps "settingsGroup=X" to a place for X and back. A missing or empty group
 * becomes an empty token.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

public class AdminPlace extends Place {
	private final String settingsGroup;

	AdminPlace(String settingsGroup) {
		this.settingsGroup = settingsGroup;
	}

	public String getSettingsGroup() {
		return settingsGroup;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AdminPlace)) {
			return false;
		}
		AdminPlace objAdminPlace = (AdminPlace) obj;
		String thisSettingsGroup = getSettingsGroup();
		String objSettingsGroup = objAdminPlace.getSettingsGroup();

		// Groups are compared ignoring case; a null group on this side would throw here.
		return thisSettingsGroup.compareToIgnoreCase(objSettingsGroup) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getSettingsGroup());
	}

	@Prefix("admin")
	public static class Tokenizer implements PlaceTokenizer<AdminPlace> {
		/**
		 * The pattern is not anchored and takes everything after the first "settingsGroup=", for
		 * example "settingsGroup=email" gives "email".
		 */
		private static final RegExp TOKEN_REGEX = RegExp.compile("settingsGroup=(.+)");
		private static final int REGEX_GROUP_VALUE = 1;

		@Override
		public AdminPlace getPlace(String token) {
			// A token that does not match, including the empty token, gives an empty group rather
			// than null.
			String settingsGroup = "";
			MatchResult matchResult = TOKEN_REGEX.exec(token);
			if (matchResult != null) {
				settingsGroup = matchResult.getGroup(REGEX_GROUP_VALUE);
			}
			return new AdminPlace(settingsGroup);
		}

		@Override
		public String getToken(AdminPlace place) {
			String settingsGroup = place.getSettingsGroup();
			// Null and empty both produce an empty token, which parses back to an empty group.
			if (Strings.isNullOrEmpty(settingsGroup)) {
				return "";
			}
			return "settingsGroup=" + settingsGroup;
		}
	}
}
