/*
 * Place for the login screen that records where to go after login, with a tokenizer for the
 * "login" history prefix. The tokenizer maps "redirectTo=X" to a place for X and back. A missing
 * or empty target becomes an empty token.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

public class LoginPlace extends Place {
	private final String redirectTo;

	LoginPlace(String redirectTo) {
		this.redirectTo = redirectTo;
	}

	public String getRedirectTo() {
		return redirectTo;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LoginPlace)) {
			return false;
		}
		LoginPlace objLoginPlace = (LoginPlace) obj;
		String thisRedirectTo = getRedirectTo();
		String objRedirectTo = objLoginPlace.getRedirectTo();

		// Targets are compared ignoring case; a null target on this side would throw here.
		return thisRedirectTo.compareToIgnoreCase(objRedirectTo) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getRedirectTo());
	}

	@Prefix("login")
	public static class Tokenizer implements PlaceTokenizer<LoginPlace> {
		/**
		 * Everything after the first "redirectTo=" is kept whole, for example
		 * "redirectTo=review/id=5" gives "review/id=5".
		 */
		private static final RegExp TOKEN_REGEX = RegExp.compile("redirectTo=(.+)");
		private static final int REGEX_GROUP_VALUE = 1;

		@Override
		public LoginPlace getPlace(String token) {
			// No match, as with an empty token, leaves the target empty rather than null.
			String redirect = "";
			MatchResult matchResult = TOKEN_REGEX.exec(token);
			if (matchResult != null) {
				redirect = matchResult.getGroup(REGEX_GROUP_VALUE);
			}
			return new LoginPlace(redirect);
		}

		@Override
		public String getToken(LoginPlace place) {
			String redirectTo = place.getRedirectTo();
			// Null and empty both produce an empty token, which parses back to an empty target.
			if (Strings.isNullOrEmpty(redirectTo)) {
				return "";
			}
			return "redirectTo=" + redirectTo;
		}
	}
}
